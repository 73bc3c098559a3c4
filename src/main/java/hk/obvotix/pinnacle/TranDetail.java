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

    private String[] dDetail;
    final int detailFieldCount = 21;
    final int kName_Ref = 0, kName_Mem_no = 1, kName_Input = 2, kName_Nature = 3, kName_Usage = 4, kName_District = 5;
    final int kName_Building = 6, kName_Cbuilding = 7,
            kName_Street = 8, kName_Cstreet = 9,
            kName_Caddress = 10, kName_Eaddress = 11, kName_Gross = 12, kName_Price = 13, kName_Unitpriceg = 14,
            kName_Op = 15, kName_Le = 16, kName_Ler = 17, kName_Facing = 18, kName_Layout = 19, kName_Remark = 20;

    InitTask initTask;

    int lastCount = 0;

    DecimalFormat areaFormat = new DecimalFormat("#,##0");
    DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        setTitle(Language.MyLocalizedString(this, R.string.Transaction_Detail));

        setContentView(R.layout.trandetail);

        Bundle extras = getIntent().getExtras();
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

    public void setHeaderTextView(final int resId, final String text1, final String text2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView)findViewById(resId);
                if (text1.length() == 0) {
                    textView.setText(text2);
                } else {
                    textView.setText(text1);
                }
            }
        });
    }

    public void setDetailTextViewMultiLine(final int resId, final String text1, final String text2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView)findViewById(resId);
                if (text1.length() == 0) {
                    textView.setText(text2);
                } else {
                    textView.setText(text1);
                }
            }
        });
    }

    public void setDetailTextView(final int resId, final String text1, final String text2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView)findViewById(resId);
                if (text1.length() == 0) {
                    textView.setText(text2);
                } else {
                    textView.setText(text1);
                }
            }
        });
    }

    public boolean downloadXML() {
        boolean result = false;
        lastCount = 0;

        try {
            URL surl = null;
            if (Language.getLocale(activity).equals(Locale.ENGLISH))
                surl = new URL("http://app.listing-service.example/agent/rss/tran_detail_en.php?"+Utils.getDeviceInfoUrl(activity)+"&ref=" + pRef + "&yr=" + pYear);
            else
                surl = new URL("http://app.listing-service.example/agent/rss/tran_detail.php?lang="+Language.getLang(activity)+"&"+Utils.getDeviceInfoUrl(activity)+"&ref=" + pRef + "&yr=" + pYear);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(surl.openStream()));

            doc.getDocumentElement().normalize();
            NodeList ItemNodeList = doc.getElementsByTagName("item");

            lastCount = ItemNodeList.getLength();
            dDetail = new String[detailFieldCount];

            for (int n = 0; n < lastCount; n++) {
                Node node1 = ItemNodeList.item(n);
                NodeList ItemValueNodeList = node1.getChildNodes();

                for (int j = 0; j < ItemValueNodeList.getLength(); j++) {
                    Node node2 = ItemValueNodeList.item(j);
                    if (node2.getFirstChild() == null) continue;
                    String nodename = node2.getNodeName();
                    if (nodename.equalsIgnoreCase("ref"))
                        dDetail[kName_Ref] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("mem_no"))
                        dDetail[kName_Mem_no] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("input"))
                        dDetail[kName_Input] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("nature"))
                        dDetail[kName_Nature] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("usage"))
                        dDetail[kName_Usage] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("district"))
                        dDetail[kName_District] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("street"))
                        dDetail[kName_Street] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("cstreet"))
                        dDetail[kName_Cstreet] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("building"))
                        dDetail[kName_Building] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("cbuilding"))
                        dDetail[kName_Cbuilding] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("caddress"))
                        dDetail[kName_Caddress] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("eaddress"))
                        dDetail[kName_Eaddress] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("gross"))
                        dDetail[kName_Gross] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("price"))
                        dDetail[kName_Price] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("unitpriceg"))
                        dDetail[kName_Unitpriceg] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("op"))
                        dDetail[kName_Op] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("le"))
                        dDetail[kName_Le] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("ler"))
                        dDetail[kName_Ler] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("facing"))
                        dDetail[kName_Facing] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("layout"))
                        dDetail[kName_Layout] = node2.getFirstChild().getNodeValue().trim();
                    else if (nodename.equalsIgnoreCase("remark"))
                        dDetail[kName_Remark] = node2.getFirstChild().getNodeValue().trim();
                }
            }

            for (int b = 0; b < detailFieldCount; b++)
                if (dDetail[b] == null)
                    dDetail[b] = "";

            result = true;
        } catch (Exception e) { System.out.println("XML Pasing Excpetion = " + e); }

        return result;
    }

    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... arg0) {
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

                setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Eaddress], "--");
                setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Caddress], "--");
            }
            else {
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

            setDetailTextView(R.id.textInput, dDetail[kName_Input], "--");
            setDetailTextView(R.id.textNature, dDetail[kName_Nature], "--");
            setDetailTextView(R.id.textDistrict, dDetail[kName_District], "--");
            setDetailTextView(R.id.textUsage, dDetail[kName_Usage], "--");

            String grossString = "";
            if (dDetail[kName_Gross].length() == 0) {
                grossString = "--";
            }
            else {
                Double gross = Double.parseDouble(dDetail[kName_Gross]);
                grossString = areaFormat.format(gross) + " " + Language.MyLocalizedString(activity, R.string.sq_ft);
            }
            setDetailTextView(R.id.textGross, grossString, "");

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

            if (result.equals("XMLERROR"))
                Dialog.connectionFailed(activity);

            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            if (lastCount == 0)
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
        }
    }
}
