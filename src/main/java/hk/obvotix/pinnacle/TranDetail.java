/*
 * Fetches one transaction's details as XML and fills the detail screen with them. onChangeLocale
 * reads the ref and year extras and starts InitTask. Its background step calls downloadXML, which
 * stores the fields in dDetail and counts the item elements in lastCount, then pushes text to the
 * views through the runOnUiThread helpers. onPostExecute hides the loading view and shows either
 * the no-record or the detail layout, depending on lastCount. The current language decides both
 * the request endpoint and which building, street and address variants are displayed.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranDetail extends ABActivity {

    private Activity activity;
    private String pRef, pYear;

    /**
     * One slot per field, indexed by the kName constants; after a successful download every slot
     * is non-null, and a slot is empty when the XML gave no value.
     */
    private String[] dDetail;
    /**
     * Must be one more than the largest kName index (20), so that every constant is a valid index
     * into dDetail.
     */
    final int detailFieldCount = 21;
    final int kName_Ref = 0, kName_Mem_no = 1, kName_Input = 2, kName_Nature = 3, kName_Usage = 4, kName_District = 5;
    final int kName_Building = 6, kName_Cbuilding = 7,
            kName_Street = 8, kName_Cstreet = 9,
            kName_Caddress = 10, kName_Eaddress = 11, kName_Gross = 12, kName_Price = 13, kName_Unitpriceg = 14,
            kName_Op = 15, kName_Le = 16, kName_Ler = 17, kName_Facing = 18, kName_Layout = 19, kName_Remark = 20;

    InitTask initTask;

    /**
     * Number of item elements in the last response; it stays 0 after a failed download, which
     * makes onPostExecute show the no-record view.
     */
    int lastCount = 0;

    /**
     * Rounds to whole units and adds thousands separators, so 1500.4 becomes 1,500.
     */
    DecimalFormat areaFormat = new DecimalFormat("#,##0");
    DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Holds the whole screen setup, so each call resets the title and layout and starts a new
     * download in the current language.
     */
    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        setTitle(Language.MyLocalizedString(this, R.string.Transaction_Detail));

        setContentView(R.layout.trandetail);

        Bundle extras = getIntent().getExtras();
        // Without extras, pRef and pYear keep their earlier values, which are null on the first
        // run.
        if (extras != null) {
            pRef = extras.getString("ref");
            pYear = extras.getString("year");
        }

        activity = this;

        this.initTask = new InitTask();
        this.initTask.execute(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called from the background thread, so the view update is posted to the UI thread; an empty
     * text shows deftext instead.
     */
    public void setHeaderTextView(final int resId, final String text, final String deftext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView)findViewById(resId);
                if (text.length() == 0) {
                    textView.setText(deftext);
                } else {
                    textView.setText(text);
                }
            }
        });
    }

    /**
     * Same posting and empty-text fallback, used for the address and remark views.
     */
    public void setDetailTextViewMultiLine(final int resId, final String text, final String deftext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView)findViewById(resId);
                if (text.length() == 0) {
                    textView.setText(deftext);
                } else {
                    textView.setText(text);
                }
            }
        });
    }

    /**
     * Same posting and empty-text fallback, used for the single-line detail fields.
     */
    public void setDetailTextView(final int resId, final String text, final String deftext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView)findViewById(resId);
                if (text.length() == 0) {
                    textView.setText(deftext);
                } else {
                    textView.setText(text);
                }
            }
        });
    }

    public boolean downloadXML() {
        boolean result = false;
        // Reset up front so that any failure below leaves the count at zero.
        lastCount = 0;

        try {
            URL surl = null;
            // English uses its own endpoint; other languages pass the language code as a
            // parameter. Both requests carry the device info, pRef and pYear.
            if (Language.getLocale(activity).equals(Locale.ENGLISH))
                surl = new URL("http://app.listing-service.example/agent/rss/tran_detail_en.php?"+Utils.getDeviceInfoUrl(activity)+"&ref=" + pRef + "&yr=" + pYear);
            else
                surl = new URL("http://app.listing-service.example/agent/rss/tran_detail.php?lang="+Language.getLang(activity)+"&"+Utils.getDeviceInfoUrl(activity)+"&ref=" + pRef + "&yr=" + pYear);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(surl.openStream()));

            // Normalizing merges adjacent text nodes, so getFirstChild below returns a field's
            // full text rather than a fragment of it.
            doc.getDocumentElement().normalize();
            NodeList itemNodes = doc.getElementsByTagName("item");

            lastCount = itemNodes.getLength();
            // A fresh array is made on each call, so values from an earlier download never leak
            // into this one.
            dDetail = new String[detailFieldCount];

            // Fields from all item elements land in the same slots, so when several items are
            // present the last one holding a given tag wins.
            for (int n = 0; n < lastCount; n++) {
                Node itemNode = itemNodes.item(n);
                NodeList fields = itemNode.getChildNodes();

                for (int j = 0; j < fields.getLength(); j++) {
                    Node field = fields.item(j);
                    // An empty element has no child and is skipped, which leaves its slot null
                    // until the fill step below.
                    if (field.getFirstChild() == null) continue;
                    String tagName = field.getNodeName();
                    // Tag names are matched case-insensitively, values are trimmed of surrounding
                    // whitespace, and unrecognised tags are ignored.
                    if (tagName.equalsIgnoreCase("ref"))
                        dDetail[kName_Ref] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("mem_no"))
                        dDetail[kName_Mem_no] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("input"))
                        dDetail[kName_Input] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("nature"))
                        dDetail[kName_Nature] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("usage"))
                        dDetail[kName_Usage] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("district"))
                        dDetail[kName_District] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("street"))
                        dDetail[kName_Street] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("cstreet"))
                        dDetail[kName_Cstreet] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("building"))
                        dDetail[kName_Building] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("cbuilding"))
                        dDetail[kName_Cbuilding] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("caddress"))
                        dDetail[kName_Caddress] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("eaddress"))
                        dDetail[kName_Eaddress] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("gross"))
                        dDetail[kName_Gross] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("price"))
                        dDetail[kName_Price] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("unitpriceg"))
                        dDetail[kName_Unitpriceg] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("op"))
                        dDetail[kName_Op] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("le"))
                        dDetail[kName_Le] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("ler"))
                        dDetail[kName_Ler] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("facing"))
                        dDetail[kName_Facing] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("layout"))
                        dDetail[kName_Layout] = field.getFirstChild().getNodeValue().trim();
                    else if (tagName.equalsIgnoreCase("remark"))
                        dDetail[kName_Remark] = field.getFirstChild().getNodeValue().trim();
                }
            }

            // Turns every missing field into an empty string, so the display code can call
            // length() without null checks.
            for (int i = 0; i < detailFieldCount; i++)
                if (dDetail[i] == null)
                    dDetail[i] = "";

            // Reached only when the download and parsing finish without an exception; any
            // exception is just printed, and result stays false.
            result = true;
        } catch (Exception e) { System.out.println("XML Pasing Excpetion = " + e); }

        return result;
    }

    /**
     * Runs downloadXML off the UI thread; its String result is either XMLERROR or COMPLETE and is
     * read in onPostExecute.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... arg0) {
            // On failure no view is touched, and the error handling is left to onPostExecute.
            if (!downloadXML())
                return "XMLERROR";

            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                if (dDetail[kName_Building].length() != 0)
                    setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Building], "");
                else
                    setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_District], "");

                if (dDetail[kName_Street].length() != 0)
                    setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");
                else
                    setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Cstreet], "");

                // The view ids are crossed with the field names here, so textCaddress shows the
                // Eaddress field in English and the Caddress field otherwise.
                setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Eaddress], "--");
                setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Caddress], "--");
            }
            else {
                // Same fallbacks as the English branch, but preferring the Cbuilding and Cstreet
                // fields.
                if (dDetail[kName_Cbuilding].length() != 0)
                    setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cbuilding], "");
                else
                    setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_District], "");
                if (dDetail[kName_Cstreet].length() != 0)
                    setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Cstreet], "");
                else
                    setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");

                setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Caddress], "--");
                setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Eaddress], "--");
            }

            // These fields are shown as they are, with "--" when empty.
            setDetailTextView(R.id.textInput, dDetail[kName_Input], "--");
            setDetailTextView(R.id.textNature, dDetail[kName_Nature], "--");
            setDetailTextView(R.id.textDistrict, dDetail[kName_District], "--");
            setDetailTextView(R.id.textUsage, dDetail[kName_Usage], "--");

            // An empty gross shows "--"; otherwise the value is parsed and formatted with
            // areaFormat plus the localized unit, so "1234.6" becomes "1,235" followed by the unit
            // text.
            String grossString = "";
            if (dDetail[kName_Gross].length() == 0) {
                grossString = "--";
            }
            else {
                Double gross = Double.parseDouble(dDetail[kName_Gross]);
                grossString = areaFormat.format(gross) + " " + Language.MyLocalizedString(activity, R.string.sq_ft);
            }
            // An empty default is enough here because grossString is never empty at this point.
            setDetailTextView(R.id.textGross, grossString, "");

            // The price is not reformatted; a fixed suffix character is appended to the raw value,
            // and an empty price shows "--".
            String priceString = "";
            if (dDetail[kName_Price].length() == 0)
                priceString = "--";
            else
                priceString = dDetail[kName_Price] + "\u842c";
            setDetailTextView(R.id.textPrice, priceString, "");

            setDetailTextView(R.id.textOp, dDetail[kName_Op], "--");
            setDetailTextView(R.id.textLe, dDetail[kName_Le], "--");
            setDetailTextView(R.id.textLer, dDetail[kName_Ler], "--");
            setDetailTextView(R.id.textFacing, dDetail[kName_Facing], "--");
            setDetailTextView(R.id.textLayout, dDetail[kName_Layout], "--");
            setDetailTextViewMultiLine(R.id.textRemark, dDetail[kName_Remark], "--");

            return "COMPLETE";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread. A failed download shows the connection dialog, and because
            // lastCount is 0 in that case, the no-record layout is shown too.
            if (result.equals("XMLERROR"))
                Dialog.connectionFailed(activity);

            // The loading view is hidden whatever the outcome.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            // Decided by the item count alone, so a response with items but no recognised fields
            // still opens the detail layout, filled mostly with "--".
            if (lastCount == 0)
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
        }
    }
}
