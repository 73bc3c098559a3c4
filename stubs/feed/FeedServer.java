// stand-in for the agency's feed server: answers the XML feeds, HTML pages, images and uploads the app calls, worked
// out from each request and the plain data files in stubs/feed/data.
// Start from the project root: java stubs/feed/FeedServer.java   (-Dfeed.work=DIR, default target/feed; -Dfeed.log=true)
// Listens on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS) (-Dfeed.bind=ADDRESS for another one) and prints "feed ready"
// once both listen.

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class FeedServer {
    static final Path DATA = Path.of("stubs/feed/data");
    static final Path STRINGS = Path.of("src/main/res/values/strings.xml");
    static final String PHOTO_HOST = "app.listing-feed.example", NEWS_HOST = "app.listings.example";
    static final String PASS = "changeit";
    static final boolean LOG = Boolean.getBoolean("feed.log");
    static final AtomicInteger SEQ = new AtomicInteger();
    static Path work;

    record Resp(int status, String type, byte[] body, Map<String, String> headers) {}

    record Part(String name, String filename, byte[] data) {
        String text() { return new String(data, UTF_8).trim(); }
    }

    interface Handler { Resp handle(Req r) throws Exception; }

    static final class Req {
        final HttpExchange ex;
        final String scheme, host, path, rawPath, rawQuery;
        final Map<String, String> q;
        final byte[] body;

        Req(HttpExchange ex, String scheme, String host) throws IOException {
            URI u = ex.getRequestURI();
            this.ex = ex; this.scheme = scheme; this.host = host;
            path = u.getPath(); rawPath = u.getRawPath(); rawQuery = u.getRawQuery();
            q = form(rawQuery);
            body = ex.getRequestBody().readAllBytes();
        }
        String get(String k) { return q.getOrDefault(k, "").trim(); }
        Double num(String k) { return dbl(get(k)); }
        int num(String k, int def) { Double d = num(k); return d == null ? def : d.intValue(); }
        boolean post() { return ex.getRequestMethod().equalsIgnoreCase("POST"); }
        boolean en() { return path.endsWith("_en.php") || get("lang").toLowerCase(Locale.ROOT).startsWith("en"); }
    }

    // ---------------------------------------------------------------- data

    static List<Map<String, String>> props, bldgs, trans, arts, branches, agents, rates, banks, phones, ltvr;
    static Map<String, Map<String, String>> propByRef, bldgById, branchBySysid, agentById, tranByRef;
    static final Map<String, String[]> codes = new HashMap<>();
    static final Set<String> imageNames = new HashSet<>();
    static final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();

    static List<Map<String, String>> table(String file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(DATA.resolve(file), UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (head == null) { head = f; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i].trim(), i < f.length ? f[i].trim() : "");
            rows.add(row);
        }
        return rows;
    }

    static Map<String, Map<String, String>> index(List<Map<String, String>> rows, String key) {
        Map<String, Map<String, String>> m = new LinkedHashMap<>();
        rows.forEach(r -> m.put(r.get(key), r));
        return m;
    }

    static void load() throws IOException {
        props = table("properties.txt"); bldgs = table("buildings.txt"); trans = table("transactions.txt");
        arts = table("articles.txt"); branches = table("branches.txt"); agents = table("agents.txt");
        rates = table("mortgage_rates.txt"); banks = table("bankval.txt"); phones = table("phones.txt"); ltvr = table("ltvr.txt");
        propByRef = index(props, "ref"); bldgById = index(bldgs, "id"); branchBySysid = index(branches, "sysid");
        agentById = index(agents, "id"); tranByRef = index(trans, "ref");
        for (Map<String, String> c : table("codes.txt")) codes.put(c.get("kind") + ":" + c.get("code"), new String[]{c.get("zh"), c.get("en")});
        for (Map<String, String> p : props) {
            for (int i = 1; i <= (int) num(p.get("photos"), 0); i++) {
                imageNames.add(p.get("ref") + "_" + i + "_tn.jpg");
                imageNames.add(p.get("ref") + "_" + i + ".jpg");
            }
            if (p.get("floorplan").equals("Y")) imageNames.add(p.get("ref") + "_plan.jpg");
        }
        bldgs.forEach(b -> imageNames.add("map_" + b.get("id") + ".jpg"));
        branches.forEach(b -> imageNames.add("branch_" + b.get("sysid") + ".jpg"));
    }

    /** The app's own settings (app_agtcode, KEY_MORTGAGE), read from its strings.xml on every use. */
    static String setting(String name) {
        Map<String, String> m = new HashMap<>(Map.of("app_agtcode", "PNC", "app_agent_dir", "agent", "KEY_MORTGAGE", "pnc-mortgage-key"));
        try {
            Matcher mt = Pattern.compile("<string\\s+name=\"([^\"]+)\"[^>]*>(.*?)</string>", Pattern.DOTALL).matcher(Files.readString(STRINGS));
            while (mt.find()) {
                String v = mt.group(2).trim().replaceAll("^\"(.*)\"$", "$1").replace("\\'", "'").replace("\\\"", "\"")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
                m.put(mt.group(1), v);
            }
        } catch (IOException ignored) {
        }
        return m.get(name);
    }

    static boolean agtOk(Req r) { return r.get("agtcode").isEmpty() || r.get("agtcode").equals(setting("app_agtcode")); }

    static String code(String kind, String c, boolean en) {
        String[] n = codes.get(kind + ":" + c);
        return n == null ? c : n[en ? 1 : 0];
    }

    static Double dbl(String s) {
        try { return s == null || s.isBlank() ? null : Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static double num(String s, double def) { Double d = dbl(s); return d == null ? def : d; }

    static boolean within(Double v, Double lo, Double hi) {
        if (lo == null && hi == null) return true;
        return v != null && (lo == null || v >= lo) && (hi == null || v <= hi);
    }

    static <T> List<T> page(List<T> all, Req r) {
        int start = Math.max(0, r.num("start", 0)), count = r.num("count", 20);
        if (count <= 0 || count > 100) count = 20;
        return all.subList(Math.min(start, all.size()), Math.min(start + count, all.size()));
    }

    static String squash(String s) { return s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT); }

    static boolean bldgMatches(Map<String, String> b, String query) {
        String q = squash(query);
        return q.isEmpty() || Stream.of("cname", "ename", "cestate", "eestate").anyMatch(k -> squash(b.get(k)).contains(q));
    }

    static Map<String, String> bldgOf(Map<String, String> row) { return bldgById.get(row.get("bldg")); }

    static Map<String, String> branchOf(Map<String, String> p) {
        String d = bldgOf(p).get("district");
        return branches.stream().filter(b -> b.get("district").equals(d)).findFirst().orElse(branches.get(0));
    }

    static String img(String host, String name) { return "http://" + host + "/images/" + name; }

    /** {thumbnail, large} URL pairs: the data's photos, then the ones uploaded since. */
    static List<String[]> photos(Map<String, String> p) {
        String ref = p.get("ref");
        List<String[]> l = new ArrayList<>();
        for (int i = 1; i <= (int) num(p.get("photos"), 0); i++)
            l.add(new String[]{img(PHOTO_HOST, ref + "_" + i + "_tn.jpg"), img(PHOTO_HOST, ref + "_" + i + ".jpg")});
        File[] up = work.resolve("photos").resolve(ref).toFile().listFiles();
        if (up != null) {
            Arrays.sort(up);
            for (File f : up) {
                String u = "http://" + PHOTO_HOST + "/uploads/" + ref + "/" + f.getName();
                l.add(new String[]{u, u});
            }
        }
        return l;
    }

    static String layout(String l, boolean en) {
        String[] f = l.split("-");
        if (f.length != 2) return "";
        return en ? f[0] + " bedroom" + (f[0].equals("1") ? "" : "s") + ", " + f[1] + " bathroom" + (f[1].equals("1") ? "" : "s")
                : f[0] + "房" + f[1] + "廁";
    }

    static String unitText(Map<String, String> row, boolean en) {
        String fl = row.get("floor"), u = row.get("unit");
        return switch (row.get("usage")) {
            case "P" -> en ? "Car Park " + u + ", " + fl + "/F" : fl + "層" + u + "號車位";
            case "C" -> en ? "Shop " + u + ", " + fl + "/F" : (fl.equals("G") ? "地下" : fl + "樓") + u + "號舖";
            default -> en ? "Flat " + u + ", " + fl + "/F" : fl + "樓" + u + "室";
        };
    }

    static String ratio(String amount, String area, double mul, String fmt) {
        Double a = dbl(amount), s = dbl(area);
        return a == null || s == null || s == 0 ? "" : String.format(Locale.US, fmt, a * mul / s);
    }

    static LocalDate tranDate(Map<String, String> t) {
        return LocalDate.of(LocalDate.now().getYear() - (int) num(t.get("years_ago"), 0), (int) num(t.get("month"), 1), (int) num(t.get("day"), 1));
    }

    static List<Map<String, String>> tranSorted(Stream<Map<String, String>> s) {
        return s.sorted(Comparator.comparing(FeedServer::tranDate).reversed().thenComparing(t -> t.get("ref"))).collect(Collectors.toList());
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static boolean sameHash(String got, String want) {
        return !got.isEmpty() && got.replaceFirst("^0+", "").equalsIgnoreCase(want.replaceFirst("^0+", ""));
    }

    // ---------------------------------------------------------------- XML feeds

    static final class Xml {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        Xml open(String t) { sb.append('<').append(t).append(">\n"); return this; }
        Xml close(String t) { sb.append("</").append(t).append(">\n"); return this; }
        Xml el(String t, Object v) {  // an empty value is sent as an empty element
            String s = v == null ? "" : v.toString().trim();
            sb.append('<').append(t).append('>').append(esc(s)).append("</").append(t).append(">\n");
            return this;
        }
        Xml el(String t, Map<String, String> row, String key) { return el(t, row.get(key)); }
        Resp done() { return new Resp(200, "text/xml; charset=UTF-8", sb.append("</channel>\n</rss>\n").toString().getBytes(UTF_8), Map.of()); }
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String money(double d) { return String.format(Locale.US, "%,.0f", d); }

    static String plain(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    static Resp hotlist(Req r) {
        Xml x = new Xml();
        for (Map<String, String> p : props) {
            List<String[]> ph = photos(p);
            if (!p.get("hot").equals("Y") || ph.isEmpty()) continue;
            Map<String, String> b = bldgOf(p);
            String size = !p.get("saleable").isEmpty() ? "實用 " + p.get("saleable") + "呎" : !p.get("gross").isEmpty() ? "建築 " + p.get("gross") + "呎" : "--";
            String price = !p.get("price").isEmpty() ? (p.get("greenform").equals("Y") ? "綠表 $" : "售 $") + money(num(p.get("price"), 0)) + "萬" : "租 $" + money(num(p.get("rent"), 0));
            x.open("item").el("ref", p, "ref").el("district", code("district", b.get("district"), false)).el("building", b.get("cname"))
                    .el("size", size).el("price", price).el("rent", p, "rent").el("thumbnail", ph.get(0)[0]).close("item");
        }
        return x.done();
    }

    static Resp propertySearch(Req r) {
        Xml x = new Xml();
        if (!agtOk(r)) return x.done();
        String district = r.get("district"), usage = r.get("usage"), sort = r.get("sort");
        Double p1 = r.num("price1"), p2 = r.num("price2"), r1 = r.num("rent1"), r2 = r.num("rent2"), a1 = r.num("area1"), a2 = r.num("area2");
        Comparator<Map<String, String>> order;
        if (sort.equals("price") || sort.equals("rent")) {
            Comparator<Double> c = r.get("desc").equals("1") ? Comparator.reverseOrder() : Comparator.naturalOrder();
            order = Comparator.comparing(p -> dbl(p.get(sort)), Comparator.nullsLast(c));
        } else {
            order = Comparator.comparing((Map<String, String> p) -> p.get("update")).reversed();
        }
        List<Map<String, String>> found = props.stream().filter(p -> {
            Map<String, String> b = bldgOf(p);
            Double price = dbl(p.get("price")), area = dbl(p.get("gross").isEmpty() ? p.get("saleable") : p.get("gross"));
            return (district.isEmpty() || district.equals("ALL") || district.equals(b.get("district")))
                    && (usage.isEmpty() || usage.equals(p.get("usage"))) && bldgMatches(b, r.get("bldg"))
                    && within(price == null ? null : price / 100, p1, p2) && within(dbl(p.get("rent")), r1, r2) && within(area, a1, a2);
        }).sorted(order.thenComparing(p -> p.get("ref"))).collect(Collectors.toList());
        for (Map<String, String> p : page(found, r)) {
            Map<String, String> b = bldgOf(p);
            List<String[]> ph = photos(p);
            x.open("result").el("ref", p, "ref").el("thumbnail", ph.isEmpty() ? "" : ph.get(0)[0])
                    .el("address", code("district", b.get("district"), false) + " " + b.get("cname"))
                    .el("gross", p, "gross").el("saleable", p, "saleable").el("price", p, "price").el("floor", p, "floor")
                    .el("rent", p, "rent").el("update", p, "update").el("stockno", p, "stockno").el("cestate", b.get("cestate"))
                    .el("greenform", p, "greenform").el("hosprice", p, "hosprice").close("result");
        }
        return x.done();
    }

    static Resp propertyDetail(Req r) {
        boolean en = r.path.endsWith("_en.php");
        Xml x = new Xml();
        Map<String, String> p = propByRef.get(r.get("ref"));
        if (p == null || !agtOk(r)) return x.done();
        Map<String, String> b = bldgOf(p), br = branchOf(p);
        x.open("item").el("ref", p, "ref").el("stockno", p, "stockno").el("webser", br.get("webser")).el("sysid", br.get("sysid"))
                .el("cbranch", br.get(en ? "ename" : "cname")).el("update", p, "update").el("usage", code("usage", p.get("usage"), en))
                .el("district", code("district", b.get("district"), en)).el("street", b.get("street")).el("cstreet", b.get("cstreet"))
                .el("building", b.get("ename")).el("cbuilding", b.get("cname")).el("floor", p, "floor").el("block_no", p, "unit")
                .el("gross", p, "gross").el("saleable", p, "saleable").el("price", p, "price").el("hosprice", p, "hosprice")
                .el("greenform", p, "greenform").el("unitpriceg", ratio(p.get("price"), p.get("gross"), 10000, "%.0f"))
                .el("unitprices", ratio(p.get("price"), p.get("saleable"), 10000, "%.0f")).el("rent", p, "rent")
                .el("unitrentg", ratio(p.get("rent"), p.get("gross"), 1, "%.2f")).el("unitrents", ratio(p.get("rent"), p.get("saleable"), 1, "%.2f"))
                .el("op", b.get("op")).el("le", b.get("le"));
        List<Map<String, String>> contacts = Arrays.stream(p.get("contacts").split(",")).map(String::trim)
                .map(agentById::get).filter(Objects::nonNull).limit(3).collect(Collectors.toList());
        for (int i = 0; i < contacts.size(); i++)
            x.el("contact" + (i + 1), contacts.get(i).get(en ? "ename" : "cname")).el("tel" + (i + 1), contacts.get(i).get("tel"));
        x.el("whatsapptel", contacts.stream().map(a -> a.get("whatsapp")).filter(w -> !w.isEmpty()).findFirst().orElse(""))
                .el("facing", p.get("facing").isEmpty() ? "" : code("facing", p.get("facing"), en)).el("layout", layout(p.get("layout"), en))
                .el("decoration", p.get("decoration").isEmpty() ? "" : code("decoration", p.get("decoration"), en))
                .el("remark", p.get(en ? "remark_en" : "remark"))
                .el("floorplan", p.get("floorplan").equals("Y") ? img(PHOTO_HOST, p.get("ref") + "_plan.jpg") : "")
                .el("staticmap", img(PHOTO_HOST, "map_" + b.get("id") + ".jpg")).el("latitude", b.get("latitude")).el("longitude", b.get("longitude"));
        List<String[]> ph = photos(p);
        ph.forEach(u -> x.el("tnphoto", u[0]));
        ph.forEach(u -> x.el("largephoto", u[1]));
        for (Map<String, String> t : tranSorted(trans.stream().filter(t -> t.get("bldg").equals(b.get("id"))))) {
            x.open("tran_item").el("tran_ref", t, "ref").el("tran_input", tranDate(t)).el("tran_address", b.get(en ? "ename" : "cname"))
                    .el("tran_floor", t, "floor").el("tran_blockno", t, "unit").el("tran_price", t, "price").el("tran_gross", t, "gross")
                    .el("tran_year", tranDate(t).getYear()).close("tran_item");
        }
        return x.close("item").done();
    }

    static Resp tranSearch(Req r) {
        boolean en = r.en();
        Xml x = new Xml();
        if (!agtOk(r)) return x.done();
        String district = r.get("district"), usage = r.get("usage");
        Double a1 = r.num("area1"), a2 = r.num("area2"), yr = r.num("yr"), mth = r.num("mth");
        List<Map<String, String>> found = tranSorted(trans.stream().filter(t -> {
            Map<String, String> b = bldgOf(t);
            LocalDate d = tranDate(t);
            return (district.isEmpty() || district.equals("ALL") || district.equals(b.get("district")))
                    && (usage.isEmpty() || usage.equals(t.get("usage"))) && bldgMatches(b, r.get("bldg"))
                    && within(dbl(t.get("gross")), a1, a2) && (yr == null || d.getYear() == yr) && (mth == null || d.getMonthValue() == mth);
        }));
        for (Map<String, String> t : page(found, r)) {
            Map<String, String> b = bldgOf(t);
            x.open("result").el("ref", t, "ref").el("year", tranDate(t).getYear()).el("input", tranDate(t))
                    .el("district", code("district", b.get("district"), en)).el("address", b.get(en ? "ename" : "cname"))
                    .el("gross", t, "gross").el("price", t, "price").el("floor", t, "floor").el("block_no", t, "unit").close("result");
        }
        return x.done();
    }

    static Resp tranDetail(Req r) {
        boolean en = r.path.endsWith("_en.php");
        Xml x = new Xml();
        Map<String, String> t = tranByRef.get(r.get("ref"));
        if (t == null || (r.num("yr") != null && r.num("yr") != tranDate(t).getYear())) return x.done();
        Map<String, String> b = bldgOf(t);
        LocalDate d = tranDate(t);
        String dz = code("district", b.get("district"), false), de = code("district", b.get("district"), true);
        return x.open("item").el("ref", t, "ref").el("mem_no", String.format("%ty%<tm%<td%s", d, t.get("ref").replaceAll("\\D", "0")))
                .el("input", d).el("nature", code("nature", t.get("nature"), en)).el("usage", code("usage", t.get("usage"), en))
                .el("district", en ? de : dz).el("street", b.get("street")).el("cstreet", b.get("cstreet"))
                .el("building", b.get("ename")).el("cbuilding", b.get("cname"))
                .el("caddress", dz + b.get("cstreet") + " " + b.get("cname") + " " + unitText(t, false))
                .el("eaddress", unitText(t, true) + ", " + b.get("ename") + ", " + b.get("street") + ", " + de)
                .el("gross", t, "gross").el("price", t, "price").el("unitpriceg", ratio(t.get("price"), t.get("gross"), 10000, "%.0f"))
                .el("op", b.get("op")).el("le", b.get("le"))
                .el("ler", b.get("le").isEmpty() ? "" : ((int) num(b.get("le"), 0) - d.getYear()) + (en ? " years" : "年"))
                .el("facing", t.get("facing").isEmpty() ? "" : code("facing", t.get("facing"), en)).el("layout", layout(t.get("layout"), en))
                .el("remark", t.get(en ? "remark_en" : "remark")).close("item").done();
    }

    static Resp articleSearch(Req r) {
        Xml x = new Xml();
        if (!agtOk(r)) return x.done();
        String author = r.get("author_code");
        List<Map<String, String>> found = arts.stream().filter(a -> author.isEmpty() || a.get("author_code").equals(author))
                .sorted(Comparator.comparing((Map<String, String> a) -> a.get("writedate")).thenComparing(a -> a.get("pid")).reversed())
                .collect(Collectors.toList());
        for (Map<String, String> a : page(found, r))
            x.open("result").el("pid", a, "pid").el("author_code", a, "author_code").el("writedate", a, "writedate").el("title", a, "title")
                    .el("link", "http://" + NEWS_HOST + "/agent/rss/article.php?pid=" + a.get("pid")).close("result");
        return x.done();
    }

    static Resp branch(Req r) {
        Xml x = new Xml();
        if (!agtOk(r)) return x.done();
        Map<String, String> b = branches.get(0);
        return x.open("item").el("name", b, "cname").el("caddress", b, "caddress").el("eaddress", b, "eaddress").el("tel", b, "tel")
                .el("fax", b, "fax").el("website", b, "website").el("email", b, "email")
                .el("map", img(NEWS_HOST, "branch_" + b.get("sysid") + ".jpg")).el("latitude", b, "latitude").el("longitude", b, "longitude")
                .close("item").done();
    }

    static Resp mapSearch(Req r) {
        boolean en = r.path.endsWith("_en.php");
        Xml x = new Xml();
        Double la1 = r.num("lat1"), la2 = r.num("lat2"), lo1 = r.num("long1"), lo2 = r.num("long2");
        if (!agtOk(r) || la1 == null || la2 == null || lo1 == null || lo2 == null) return x.done();
        for (Map<String, String> b : bldgs) {
            double lat = num(b.get("latitude"), 999), lng = num(b.get("longitude"), 999);
            long count = props.stream().filter(p -> p.get("bldg").equals(b.get("id"))).count();
            if (count > 0 && lat >= Math.min(la1, la2) && lat <= Math.max(la1, la2) && lng >= Math.min(lo1, lo2) && lng <= Math.max(lo1, lo2))
                x.open("item").el("cbsname", b.get(en ? "ename" : "cname")).el("count", count)
                        .el("latitude", b.get("latitude")).el("longitude", b.get("longitude")).close("item");
        }
        return x.done();
    }

    // ---------------------------------------------------------------- logins and uploads

    static Resp adminLogin(Req r) {
        Map<String, String> challenge = Map.of("WWW-Authenticate", "Basic realm=\"adminlogin\"");
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> br = branchBySysid.get(r.get("sysid"));
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6) && br != null && agtOk(r)) {
            String cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
            if (cred.substring(cred.indexOf(':') + 1).equals(br.get("password")))
                return text(200, md5("YOUR_LOGIN_SECRET" + setting("app_agtcode") + br.get("sysid")));
        }
        return new Resp(401, "text/plain; charset=UTF-8", "Unauthorized".getBytes(UTF_8), challenge);
    }

    static Resp listing(Req r) throws IOException {
        if (!r.post()) return text(405, "ERROR POST only");
        Map<String, Part> parts = multipart(r);
        if (parts == null) return text(200, "ERROR not multipart/form-data");
        Map<String, String> f = new LinkedHashMap<>();
        parts.values().stream().filter(p -> p.filename() == null).forEach(p -> f.put(p.name(), decode(p.text())));
        String ts = f.getOrDefault("ts", "");
        if (ts.isEmpty() || !sameHash(f.getOrDefault("cid", ""), md5(ts + "YOUR_SECRET_SALT"))) return text(200, "ERROR bad cid");
        for (String k : List.of("propaddress", "building", "size", "price", "name", "tel"))
            if (f.getOrDefault(k, "").isBlank()) return text(200, "ERROR missing " + k);
        store(work.resolve("listings"), System.currentTimeMillis() + "-" + SEQ.incrementAndGet() + ".txt", f);
        return text(200, "UPLOADCOMPLETE_200");
    }

    static Resp enquiry(Req r) throws IOException {
        if (!r.post()) return text(405, "ERROR POST only");
        if (!Objects.toString(r.ex.getRequestHeaders().getFirst("Content-Type"), "").toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
            return text(200, "ERROR not application/x-www-form-urlencoded");
        Map<String, String> f = form(new String(r.body, UTF_8));
        String ref = f.getOrDefault("ref", "").trim();
        if (!propByRef.containsKey(ref)) return text(200, "ERROR unknown ref");
        if (!f.getOrDefault("agtcode", "").trim().equals(setting("app_agtcode"))) return text(200, "ERROR unknown agtcode");
        for (String k : List.of("name", "phone", "message"))
            if (f.getOrDefault(k, "").isBlank()) return text(200, "ERROR missing " + k);
        store(work.resolve("enquiries"), System.currentTimeMillis() + "-" + SEQ.incrementAndGet() + "-" + ref + ".txt", f);
        return text(200, "ENQUIRYCOMPLETE_200");
    }

    static Resp uploadPhoto(Req r) throws IOException {
        if (!r.post()) return text(405, "ERROR POST only");
        Map<String, Part> parts = multipart(r);
        if (parts == null) return text(200, "ERROR not multipart/form-data");
        String ref = parts.containsKey("ref") ? parts.get("ref").text() : "";
        if (!propByRef.containsKey(ref)) return text(200, "ERROR unknown ref");
        if (!parts.containsKey("agtcode") || !parts.get("agtcode").text().equals(setting("app_agtcode"))) return text(200, "ERROR unknown agtcode");
        Part photo = parts.get("photo");
        if (photo == null || photo.data().length == 0) return text(200, "ERROR missing photo");
        String name = photo.filename() == null ? "" : photo.filename().toLowerCase(Locale.ROOT);
        String ext = name.matches(".*\\.(jpe?g|png|gif|webp)$") ? name.substring(name.lastIndexOf('.')) : ".jpg";
        Path dir = Files.createDirectories(work.resolve("photos").resolve(ref));
        Files.write(dir.resolve(System.currentTimeMillis() + "-" + SEQ.incrementAndGet() + ext), photo.data());
        return text(200, "UPLOADCOMPLETE_200");
    }

    static void store(Path dir, String file, Map<String, String> fields) throws IOException {
        StringBuilder sb = new StringBuilder("# received " + new Date() + "\n");
        fields.forEach((k, v) -> sb.append(k).append('=').append(v.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n")).append('\n'));
        Files.writeString(Files.createDirectories(dir).resolve(file), sb, UTF_8);
    }

    static Map<String, Part> multipart(Req r) {
        String ct = Objects.toString(r.ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(ct);
        if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find()) return null;
        byte[] body = r.body, delim = ("--" + bm.group(1).trim()).getBytes(ISO_8859_1), blank = "\r\n\r\n".getBytes(ISO_8859_1), lflf = "\n\n".getBytes(ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start), head = indexOf(body, blank, start), gap = 4;
            if (next < 0) break;
            if (head < 0 || head > next) { head = indexOf(body, lflf, start); gap = 2; }  // bare LF line ends
            if (head >= 0 && head < next) {
                String headers = new String(body, start, head - start, UTF_8);
                Matcher n = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
                int end = next >= 2 && body[next - 2] == '\r' ? next - 2 : next - 1;
                if (n.find()) parts.put(n.group(1), new Part(n.group(1), fn.find() ? fn.group(1) : null, Arrays.copyOfRange(body, head + gap, Math.max(head + gap, end))));
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));  // the last one wins
        }
        return m;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** %XX decoding only ('+' stays), for comparing a hash made over the URL before the client escaped it. */
    static String unescape(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else out.writeBytes(String.valueOf(c).getBytes(UTF_8));
        }
        return out.toString(UTF_8);
    }

    // ---------------------------------------------------------------- HTML pages

    static Resp html(int status, String title, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;font-size:14px;margin:8px}table{border-collapse:collapse;width:100%}"
                + "td,th{border:1px solid #ccc;padding:4px;text-align:right}th{background:#f0f0f0}td:first-child{text-align:left}</style></head>\n<body>\n<h3>"
                + esc(title) + "</h3>\n" + body + "\n</body></html>\n";
        return new Resp(status, "text/html; charset=UTF-8", page.getBytes(UTF_8), Map.of());
    }

    static String row(String cell, Object... cells) {
        StringBuilder sb = new StringBuilder("<tr>");
        for (Object c : cells) sb.append('<').append(cell).append('>').append(c).append("</").append(cell).append('>');
        return sb.append("</tr>\n").toString();
    }

    static Resp mortgage(Req r) {
        boolean en = r.en();
        String raw = Objects.toString(r.rawQuery, ""), cid = r.get("cid");
        int at = raw.indexOf("&cid=");
        String signed = "http://" + r.host + r.rawPath + "?" + (at < 0 ? raw : raw.substring(0, at)), key = setting("KEY_MORTGAGE");
        if (at < 0 || !(sameHash(cid, md5(signed + key)) || sameHash(cid, md5(unescape(signed) + key))))
            return html(403, en ? "Error" : "錯誤", en ? "<p>Invalid request (cid check failed).</p>" : "<p>請求無效（cid 驗證失敗）。</p>");
        Double p = r.num("p"), l = r.num("l"), y = r.num("y"), i = r.num("i");
        if (p == null || l == null || y == null || i == null || p <= 0 || l <= 0 || l > 100 || y <= 0 || y > 50 || i < 0)
            return html(400, en ? "Error" : "錯誤", en ? "<p>Please check the price, loan ratio, term and rate.</p>" : "<p>請檢查樓價、按揭成數、年期及利率。</p>");
        double loan = Math.round(p * l / 100), mr = i / 1200;
        int n = (int) Math.round(y * 12);
        double pay = mr == 0 ? loan / n : loan * mr / (1 - Math.pow(1 + mr, -n));
        Double ex = r.get("cur").equals("CNY") ? r.num("exrate") : null;
        StringBuilder b = new StringBuilder("<table>\n");
        b.append(row("td", en ? "Property price" : "樓價", "$" + money(p)))
                .append(row("td", en ? "Loan (" + plain(l) + "%)" : "貸款額（" + plain(l) + "%）", "$" + money(loan)))
                .append(row("td", en ? "Down payment" : "首期", "$" + money(p - loan)))
                .append(row("td", en ? "Term / rate" : "年期 / 年利率", plain(y) + (en ? " years / " : "年 / ") + plain(i) + "%"))
                .append(row("td", en ? "Monthly payment" : "每月供款", "$" + money(pay)))
                .append(row("td", en ? "Total interest" : "總利息", "$" + money(pay * n - loan)))
                .append(row("td", en ? "Total repayment" : "總還款額", "$" + money(pay * n)));
        if (ex != null && ex > 0)
            b.append(row("td", en ? "Loan (CNY)" : "貸款額（人民幣）", "¥" + money(loan * ex)))
                    .append(row("td", en ? "Monthly payment (CNY)" : "每月供款（人民幣）", "¥" + money(pay * ex)))
                    .append(row("td", en ? "Exchange rate" : "匯率", plain(ex) + " " + esc(r.get("curupdatetime"))));
        b.append("</table>\n<h4>").append(en ? "Amortisation by year" : "每年還款概覽").append("</h4>\n<table>\n")
                .append(row("th", en ? "Year" : "年", en ? "Principal" : "本金", en ? "Interest" : "利息", en ? "Balance" : "結欠"));
        double bal = loan;
        for (int yr = 1, m = 0; m < n; yr++) {
            double prin = 0, intr = 0;
            for (int k = 0; k < 12 && m < n; k++, m++) {
                double it = bal * mr, pr = Math.min(bal, pay - it);
                intr += it; prin += pr; bal -= pr;
            }
            b.append(row("td", yr, "$" + money(prin), "$" + money(intr), "$" + money(Math.max(0, bal))));
        }
        return html(200, en ? "Mortgage Detail" : "按揭詳情", b.append("</table>").toString());
    }

    static Resp mortgageRates(Req r) {
        double hibor = rates.stream().filter(x -> x.get("bank").equals("HIBOR")).mapToDouble(x -> num(x.get("prime"), 0)).findFirst().orElse(0);
        StringBuilder b = new StringBuilder("<p>一個月HIBOR：" + hibor + "%</p>\n<table>\n")
                .append(row("th", "銀行", "最優惠利率", "按揭計劃", "實際息率", "每百萬貸款月供（30年）", "現金回贈"));
        for (Map<String, String> x : rates) {
            if (x.get("bank").equals("HIBOR")) continue;
            double prime = num(x.get("prime"), 0), cap = prime - num(x.get("p_minus"), 0);
            Double h = dbl(x.get("h_plus"));
            double rate = h == null ? cap : Math.min(hibor + h, cap), mr = rate / 1200;
            String plan = h == null ? String.format("P-%s%%", x.get("p_minus")) : String.format("H+%s%%（封頂 P-%s%%）", x.get("h_plus"), x.get("p_minus"));
            b.append(row("td", esc(x.get("bank")), x.get("prime") + "%", plan, String.format("%.3f%%", rate),
                    "$" + money(1_000_000 * mr / (1 - Math.pow(1 + mr, -360))), x.get("cashback") + "%"));
        }
        return html(200, "按揭利率", b.append("</table>").toString());
    }

    static Resp bankVal(Req r) {
        StringBuilder b = new StringBuilder("<table>\n").append(row("th", "銀行", "估價熱線", "網上估價"));
        for (Map<String, String> x : banks)
            b.append(row("td", esc(x.get("bank")), "<a href=\"tel:" + x.get("tel").replace(" ", "") + "\">" + esc(x.get("tel")) + "</a>",
                    "<a href=\"" + esc(x.get("website")) + "\">" + esc(x.get("bank_en")) + "</a>"));
        return html(200, "銀行估價", b.append("</table>").toString());
    }

    static Resp phone(Req r) {
        StringBuilder b = new StringBuilder();
        for (String cat : phones.stream().map(x -> x.get("category")).distinct().collect(Collectors.toList())) {
            b.append("<h4>").append(esc(cat)).append("</h4>\n<table>\n");
            for (Map<String, String> x : phones)
                if (x.get("category").equals(cat))
                    b.append(row("td", esc(x.get("name")), "<a href=\"tel:" + x.get("tel").replace(" ", "") + "\">" + esc(x.get("tel")) + "</a>"));
            b.append("</table>\n");
        }
        return html(200, "相關電話", b.toString());
    }

    static Resp ltvr(Req r) {
        boolean en = r.en();
        StringBuilder b = new StringBuilder("<table>\n").append(row("th", en ? "Property value" : "物業價值",
                en ? "Self-use" : "自住", en ? "Non self-use" : "非自住", en ? "Max. loan at top of band" : "上限樓價最高貸款"));
        for (Map<String, String> x : ltvr) {
            Double to = dbl(x.get("to"));
            b.append(row("td", esc(x.get(en ? "en" : "zh")), x.get("self_use") + "%", x.get("non_self_use") + "%",
                    to == null ? "--" : "$" + money(to * num(x.get("self_use"), 0) / 100)));
        }
        return html(200, en ? "Loan-to-Value Ratio" : "按揭成數上限", b.append("</table>").toString());
    }

    static Resp article(Req r) {
        Map<String, String> a = arts.stream().filter(x -> x.get("pid").equals(r.get("pid"))).findFirst().orElse(null);
        if (a == null) return html(404, "找不到文章", "<p>找不到文章。</p>");
        String paras = Arrays.stream(a.get("body").split("\\s*//\\s*")).map(s -> "<p>" + esc(s) + "</p>").collect(Collectors.joining("\n"));
        return html(200, a.get("title"), "<p><small>" + a.get("writedate") + "</small></p>\n" + paras);
    }

    // ---------------------------------------------------------------- images

    static Resp image(Req r) throws IOException {
        String name = r.path.substring("/images/".length());
        if (!imageNames.contains(name)) return text(404, "ERROR no image " + name);
        byte[] jpg = imageCache.get(name);
        if (jpg == null) {
            boolean tn = name.contains("_tn");
            int w = tn ? 160 : 320, h = tn ? 120 : 240;
            float hue = (name.hashCode() & 0xffff) / 65536f;
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setColor(Color.getHSBColor(hue, 0.45f, 0.85f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.getHSBColor(hue, 0.6f, 0.55f));
            g.fillRect(0, h * 3 / 4, w, h / 4);
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, tn ? 12 : 18));
                g.drawString(name.replaceFirst("\\.jpg$", ""), 8, h - h / 10);
            } catch (Throwable noFonts) {
                // the picture stays a plain colour
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, "jpg", out);
            imageCache.put(name, jpg = out.toByteArray());
        }
        return new Resp(200, "image/jpeg", jpg, Map.of());
    }

    static Resp uploaded(Req r) throws IOException {
        String[] seg = r.path.split("/");  // "", "uploads", ref, file
        if (seg.length == 4 && propByRef.containsKey(seg[2]) && seg[3].matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            Path f = work.resolve("photos").resolve(seg[2]).resolve(seg[3]);
            if (Files.isRegularFile(f)) {
                String ext = seg[3].substring(seg[3].lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                return new Resp(200, ext.equals("jpg") ? "image/jpeg" : "image/" + ext, Files.readAllBytes(f), Map.of());
            }
        }
        return text(404, "ERROR no such photo");
    }

    // ---------------------------------------------------------------- server

    static Resp text(int status, String s) { return new Resp(status, "text/plain; charset=UTF-8", (s + "\n").getBytes(UTF_8), Map.of()); }

    static final Map<String, Handler> routes = new LinkedHashMap<>();

    static void route(String url, Handler h) { routes.put(url, h); }

    static void serve(HttpExchange ex) {
        try {
            String scheme = ex instanceof HttpsExchange ? "https" : "http";
            String host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "localhost").toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            Resp resp;
            try {
                Req r = new Req(ex, scheme, host);
                Handler h = routes.get(scheme + "://" + host + r.path);
                boolean ours = routes.keySet().stream().anyMatch(k -> k.contains("://" + host + "/"));
                if (h == null && ours && r.path.startsWith("/images/")) h = FeedServer::image;
                if (h == null && ours && r.path.startsWith("/uploads/")) h = FeedServer::uploaded;
                resp = h == null ? text(404, "ERROR no " + r.path + " on " + scheme + "://" + host) : h.handle(r);
            } catch (Exception e) {
                resp = text(500, "ERROR " + e);
            }
            if (LOG) System.err.println(ex.getRequestMethod() + " " + scheme + "://" + host + ex.getRequestURI() + " -> " + resp.status());
            ex.getResponseHeaders().set("Content-Type", resp.type());
            resp.headers().forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(resp.status(), resp.body().length == 0 ? -1 : resp.body().length);
            ex.getResponseBody().write(resp.body());
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    static void ensureKeys(Collection<String> hosts) throws Exception {
        Path ks = work.resolve("keystore.p12"), ts = work.resolve("truststore.p12"), crt = work.resolve("feed-cert.pem");
        if (Files.exists(ks) && Files.exists(ts) && Files.exists(crt)) return;
        for (Path p : List.of(ks, ts, crt)) Files.deleteIfExists(p);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String san = hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(",")) + ",dns:localhost,ip:127.0.0.1";
        run(keytool, "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=app.agency-feed.example, O=Feed stand-in", "-ext", "SAN=" + san,
                "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-rfc", "-alias", "feed", "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-file", crt.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "feed", "-file", crt.toString(), "-keystore", ts.toString(), "-storetype", "PKCS12", "-storepass", PASS);
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        work = Path.of(System.getProperty("feed.work", "target/feed")).toAbsolutePath();
        for (String d : List.of("listings", "enquiries", "photos")) Files.createDirectories(work.resolve(d));
        load();

        String rss = "/agent/rss/";
        route("https://app.agency-feed.example" + rss + "hotlistv2.php", FeedServer::hotlist);
        route("http://app.homefinder.example" + rss + "property_search.php", FeedServer::propertySearch);
        route("http://app.listing-feed.example" + rss + "property_detail.php", FeedServer::propertyDetail);
        route("http://app.listing-feed.example" + rss + "property_detail_en.php", FeedServer::propertyDetail);
        route("http://app.listing-feed.example" + rss + "prop_enquiry.php", FeedServer::enquiry);
        route("http://app.listing-feed.example" + rss + "prop_upload_photo.php", FeedServer::uploadPhoto);
        for (String p : List.of("adminlogin/", "adminlogin", "adminlogin/index.php"))
            route("https://s1.app.listing-feed.example" + rss + p, FeedServer::adminLogin);
        route("http://app.listings.example" + rss + "tran_search.php", FeedServer::tranSearch);
        route("http://app.listings.example" + rss + "article_search_cpm.php", FeedServer::articleSearch);
        route("http://app.listings.example" + rss + "article.php", FeedServer::article);
        route("http://app.listings.example" + rss + "branch.php", FeedServer::branch);
        route("https://app.listings.example" + rss + "listing.php", FeedServer::listing);
        route("http://app.listing-service.example" + rss + "tran_detail.php", FeedServer::tranDetail);
        route("http://app.listing-service.example" + rss + "tran_detail_en.php", FeedServer::tranDetail);
        route("http://data.example" + rss + "map_search.php", FeedServer::mapSearch);
        route("http://data.example" + rss + "map_search_en.php", FeedServer::mapSearch);
        route("http://data.example" + rss + "mortgage_rate.php", FeedServer::mortgageRates);
        route("http://data.example" + rss + "bankval.php", FeedServer::bankVal);
        route("http://data.example" + rss + "phone.php", FeedServer::phone);
        route("http://www.calc-host.example" + rss + "mortgage2v_detail.php", FeedServer::mortgage);
        route("http://app.listing.example" + rss + "ltvr.php", FeedServer::ltvr);

        Set<String> hosts = routes.keySet().stream().map(u -> URI.create(u).getHost()).collect(Collectors.toCollection(TreeSet::new));
        ensureKeys(hosts);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("keystore.p12"))) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        String bind = System.getProperty("feed.bind", "127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", FeedServer::serve);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("feed ready");
        System.out.flush();
    }
}
