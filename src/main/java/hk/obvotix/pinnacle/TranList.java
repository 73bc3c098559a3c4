/*
 * Shows transaction search results a page at a time. The search filters arrive as intent extras,
 * and createQueryString turns them into URL parameters. downloadXML fetches one page of XML into
 * the d* arrays, and appendRecord copies those into the growing m* lists. InitTask loads the first
 * page off the main thread, then sets up a ListAdapter whose items are only row indices; later
 * pages are fetched through the EndlessAdapter hooks as the list scrolls. Both paths share
 * recordStart, lastCount and the d* arrays, so each download has to be followed by appendRecord
 * before the next download replaces the arrays.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranList extends ABActivity {
    /**
     * Assigned in InitTask.doInBackground. That runs before the adapter that uses it in getView is
     * created.
     */
    private LayoutInflater inflater=null;
    /**
     * Built once by createQueryString and added to every page request; each part begins with "&"
     * so it can follow the fixed parameters directly.
     */
    private String queryString;

    /**
     * A value of -1 (the extras default) means the filter is left out of the query; TranSearcher
     * fills these from spinner positions and seek bar progress.
     */
    private int searchInfoDistrict;
    private int searchInfoUsage;
    private String searchInfoBuilding;
    private int searchInfoArea;
    private int searchInfoYear;
    private int searchInfoMonth;

    private Activity activity;

    /**
     * One downloaded page as parallel arrays: index i holds a field of the i-th result element, or
     * null if that element was missing or empty. appendRecord sets them to null after copying.
     */
    private String dRef[];
    private String dYear[];
    private String dInput[];
    private String dDistrict[];
    private String dAddress[];
    private String dGross[];
    private String dFloor[];
    private String dBlock_no[];
    private String dPrice[];

    /**
     * Accumulated results from every page loaded so far, kept parallel so that list position p
     * reads entry p of each list; appendRecord fills them with placeholders, never nulls.
     */
    ArrayList<String> mRef=new ArrayList<>();
    ArrayList<String> mYear=new ArrayList<>();
    ArrayList<String> mInput=new ArrayList<>();
    ArrayList<String> mDistrict=new ArrayList<>();
    ArrayList<String> mAddress=new ArrayList<>();
    ArrayList<String> mFloor=new ArrayList<>();
    ArrayList<String> mBlock_no=new ArrayList<>();
    ArrayList<String> mGross=new ArrayList<>();
    ArrayList<String> mPrice=new ArrayList<>();

    InitTask initTask;

    /**
     * Offset of the next page to request. It advances only in appendRecord, by the size of the
     * page just copied.
     */
    int recordStart=0;
    final int recordCount=20;
    /**
     * Number of results in the most recent download, or 0 after a failure; it controls how many d*
     * entries are copied and whether more pages are expected.
     */
    int lastCount=0;

    ListView tranlistview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        setTitle(Language.MyLocalizedString(this, R.string.Search_Results));
        setContentView(R.layout.tranlist);
        tranlistview = (ListView)findViewById(R.id.listView);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            searchInfoDistrict=extras.getInt("district",-1);
            searchInfoUsage=extras.getInt("usage",-1);
            searchInfoBuilding=extras.getString("building","");
            searchInfoArea=extras.getInt("area",-1);
            searchInfoYear=extras.getInt("year",-1);
            searchInfoMonth=extras.getInt("month",-1);
        }
        activity=this;
        // The AsyncTask runs downloadXML and createQueryString off the main thread, because a
        // network read on the main thread would block the UI.
        initTask=new InitTask();
        initTask.execute(this);
    }

    /**
     * Builds the filter part of the URL from the searchInfo fields. Spinner positions outside the
     * listed cases add nothing. Area progress 0 adds nothing, and 6 sends only a lower bound. The
     * year filter counts back from the current year: if the current year is Y and progress is 3,
     * it sends "&yr=" followed by Y-3; progress 0 sends Y itself. Month 0 is left out.
     */
    public void createQueryString() {
        queryString = "";
        if (searchInfoDistrict != -1) {
            switch (searchInfoDistrict) {
                case 0:
                    queryString += "&district=NYL";
                    break;
                case 1:
                    queryString += "&district=NTP";
                    break;
                case 2:
                    queryString += "&district=NFL";
                    break;
            }
        }
        if (searchInfoUsage != -1) {
            switch (searchInfoUsage) {
                case 0:
                    queryString += "&usage=R";
                    break;
                case 1:
                    queryString += "&usage=P";
                    break;
            }
        }
        if (searchInfoBuilding.length() > 0) {
            try {
                // Encoding keeps spaces, "&" and non-ASCII characters in a building name from
                // breaking the query string; if encoding fails, the building filter is dropped and
                // the rest still applies.
                String buildingRequest = URLEncoder.encode(searchInfoBuilding, "UTF-8");
                queryString += "&bldg=" + buildingRequest;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (searchInfoArea != -1) {
            switch(searchInfoArea) {
                case 1: queryString+="&area1=1&area2=500"; break;
                case 2: queryString+="&area1=500&area2=600"; break;
                case 3: queryString+="&area1=600&area2=800"; break;
                case 4: queryString+="&area1=800&area2=1000"; break;
                case 5: queryString+="&area1=1000&area2=1500"; break;
                case 6: queryString+="&area1=1500"; break;
            }
        }
        if (searchInfoYear>-1) {
            int y=Calendar.getInstance().get(Calendar.YEAR);
            y-=searchInfoYear;
            queryString+="&yr="+y;
        }
        if (searchInfoMonth>0) {
            queryString+="&mth="+searchInfoMonth;
        }
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter before the activity goes away stops the list from keeping
        // references to the adapter and its rows.
        if(tranlistview!=null)
            tranlistview.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Fetches one page and fills the d* arrays. lastCount is reset on any exception, so a failed
     * page reads as zero results. Returns false on any exception.
     */
    public boolean downloadXML(int start, int count) {
        boolean result=false;
        lastCount=0;
        try {
            // Paging is done on the server: start and count select the window, so with recordCount
            // 20 the second request asks for start=20.
            URL url = new URL("http://app.listings.example/agent/rss/tran_search.php?lang="+Language.getLang(activity)+"&os=android&agtcode="+getResources().getString(R.string.app_agtcode)+this.queryString+"&start="+start+"&count="+count);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so external entities are never resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // If the parser does not support that feature, entity expansion is turned off
                // instead.
                dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();

            NodeList resultList=doc.getElementsByTagName("result");
            int resultCount=resultList.getLength();
            // Set before parsing the fields, so a failure partway through the loop is still caught
            // by the handler below, which resets it to 0.
            lastCount=resultCount;

            // New arrays are sized to this page, which replaces the previous page; appendRecord
            // must already have consumed it.
            dRef=new String[resultCount];
            dYear=new String[resultCount];
            dInput=new String[resultCount];
            dDistrict=new String[resultCount];
            dAddress=new String[resultCount];
            dGross=new String[resultCount];
            dFloor=new String[resultCount];
            dBlock_no=new String[resultCount];
            dPrice=new String[resultCount];

            DecimalFormat priceFormat=new DecimalFormat("$#,##0.000");

            for(int i=0; i<resultCount; i++) {
                Node aResultNode=resultList.item(i);
                NodeList oneResultInfo=aResultNode.getChildNodes();
                for(int j=0; j<oneResultInfo.getLength(); j++) {
                    Node theItemNode=oneResultInfo.item(j);
                    // Elements with no child, such as empty tags or whitespace text nodes between
                    // elements, are skipped, so their field stays null.
                    if(theItemNode.getFirstChild()==null) continue;
                    String itemName=theItemNode.getNodeName();
                    if(itemName.equalsIgnoreCase("ref")) {
                        dRef[i]=theItemNode.getFirstChild().getNodeValue().trim();
                    } else if(itemName.equalsIgnoreCase("year")) {
                        dYear[i]=theItemNode.getFirstChild().getNodeValue().trim();
                    } else if(itemName.equalsIgnoreCase("input")) {
                        dInput[i]=theItemNode.getFirstChild().getNodeValue().trim();
                    } else if(itemName.equalsIgnoreCase("district")) {
                        dDistrict[i]=theItemNode.getFirstChild().getNodeValue().trim();
                    } else if(itemName.equalsIgnoreCase("address")) {
                        dAddress[i]=theItemNode.getFirstChild().getNodeValue().trim();
                    } else if(itemName.equalsIgnoreCase("gross")) {
                        // The area text is stored with the localized square-foot unit already
                        // attached; appendRecord shows "--" only when the element is absent.
                        dGross[i]=theItemNode.getFirstChild().getNodeValue().trim()+" "+Language.MyLocalizedString(activity, R.string.sq_ft);
                    } else if(itemName.equalsIgnoreCase("price")) {
                        String priceStr=theItemNode.getFirstChild().getNodeValue().trim();
                        // The price text is kept as received and given a fixed suffix; it is not
                        // parsed as a number.
                        dPrice[i]=priceStr+" 萬";
                    } else if(itemName.equalsIgnoreCase("floor")) {
                        dFloor[i]=theItemNode.getFirstChild().getNodeValue().trim();
                    } else if(itemName.equalsIgnoreCase("block_no")) {
                        dBlock_no[i]=theItemNode.getFirstChild().getNodeValue().trim();
                    }
                }
            }
            result=true;
        } catch (Exception e) {
            lastCount=0;
            System.out.println("XML Pasing Excpetion = " + e);
        }
        return result;
    }

    /**
     * Copies the first lastCount entries of the current page into the m* lists, using "" for ref,
     * year and district and "--" for display fields when a value is null. Floor and unit get a
     * localized label first, for example label + " 12" or label + " --". It then moves recordStart
     * forward by lastCount and releases the page arrays.
     */
    public void appendRecord() {
        for(int i=0; i<lastCount; i++) {
            mRef.add(dRef[i]!=null?dRef[i]:"");
            mYear.add(dYear[i]!=null?dYear[i]:"");
            mDistrict.add(dDistrict[i]!=null?dDistrict[i]:"");
            mAddress.add(dAddress[i]!=null?dAddress[i]:"--");
            mGross.add(dGross[i]!=null?dGross[i]:"--");
            mPrice.add(dPrice[i]!=null?dPrice[i]:"--");
            mFloor.add(Language.MyLocalizedString(activity, R.string.Floor__CO)+(dFloor[i]!=null?" "+dFloor[i]:" --"));
            mBlock_no.add(Language.MyLocalizedString(activity, R.string.Unit__CO)+(dBlock_no[i]!=null?" "+dBlock_no[i]:" --"));
            mInput.add(dInput[i]!=null?dInput[i]:"--");
        }

        recordStart+=lastCount;
        dRef=null;
        dYear=null;
        dDistrict=null;
        dAddress=null;
        dGross=null;
        dPrice=null;
        dFloor=null;
        dBlock_no=null;
        dInput=null;
    }

    /**
     * Wraps an ArrayAdapter of Integer row indices; the Integer values only give the wrapped
     * adapter its count, and the row data is read from the m* lists by position.
     */
    class ListAdapter extends EndlessAdapter {
        ListAdapter(ArrayList<Integer> al) {
            super(new ArrayAdapter<Integer>(TranList.this,
                    R.layout.tranlistitem, R.id.textAddress, al));
        }

        /**
         * The trailing pending row hides the normal item layout and shows the loading indicator
         * only if the last page was full (lastCount equal to recordCount, 20). A shorter page
         * suggests no more results.
         */
        @Override
        protected View getPendingView(ViewGroup parent) {
            View row=getLayoutInflater().inflate(R.layout.tranlistitem, parent, false);
            row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
            if(lastCount==recordCount)
                row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            return(row);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Positions at or beyond the wrapped count belong to the pending row, so they go to
            // the superclass.
            if (position < getWrappedAdapter().getCount()) {
                View row;
                ViewHolder holder;
                // reuse the recycled row and its holder when available
                if (convertView == null) {
                    row = inflater.inflate(R.layout.tranlistitem, parent, false);

                    holder = new ViewHolder();
                    holder.textInput = (TextView) row.findViewById(R.id.textInput);
                    holder.textAddress = (TextView) row.findViewById(R.id.textAddress);
                    holder.textFloor = (TextView) row.findViewById(R.id.textFloor);
                    holder.textBlock_no = (TextView) row.findViewById(R.id.textBlock_no);
                    holder.textGross=(TextView)row.findViewById(R.id.textGross);
                    holder.textPrice=(TextView)row.findViewById(R.id.textPrice);

                    row.setTag(holder);
                }
                else {
                    row = convertView;
                    holder = (TranList.ViewHolder)row.getTag();
                }

                holder.textInput.setText(mInput.get(position));
                holder.textAddress.setText(mAddress.get(position));
                holder.textFloor.setText(mFloor.get(position));
                holder.textBlock_no.setText(mBlock_no.get(position));
                holder.textGross.setText(mGross.get(position));
                holder.textPrice.setText(mPrice.get(position));

                return (row);
            }
            return super.getView(position, convertView, parent);
        }

        @Override
        protected boolean cacheInBackground() {
            downloadXML(recordStart, recordCount);
            return lastCount>0;
        }

        @Override
        protected void appendCachedData() {
            // With 20 rows already shown and a new page of 20, appendRecord fills m* positions 20
            // to 39, and the loop adds indices 20 to 39 so the adapter count matches.
            if(lastCount>0) {
                ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
                appendRecord();
                int i=a.getCount();
                for(int j=0; j<lastCount; j++) {
                    a.add(i+j);
                }
            }
        }
    }

    /**
     * Holds a row's TextViews, attached with setTag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView textInput;
        TextView textAddress;
        TextView textFloor;
        TextView textBlock_no;
        TextView textGross;
        TextView textPrice;
    }

    protected class InitTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... para) {
            // The inflater is obtained here, before the adapter that uses it exists.
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            createQueryString();
            if(downloadXML(recordStart, recordCount)==false) {
                return "XMLERROR";
            } else {
                return "COMPLETE";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failed download also leaves lastCount at 0, so the error dialog is followed by the
            // no-record layout.
            if(result.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }

            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            if(lastCount==0) {
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            } else {
                tranlistview.setVisibility(View.VISIBLE);

                {
                    ArrayList<Integer> fakeIds=new ArrayList<>();
                    int i;
                    if(lastCount>0) {
                        // The first page is copied before the adapter is created, so indices 0 to
                        // lastCount-1 already have data in the m* lists; this also moves
                        // recordStart on for the first scroll-triggered page.
                        appendRecord();
                        for(i=0; i<lastCount; i++) fakeIds.add(i);
                    }
                    ListAdapter adapter = new ListAdapter(fakeIds);
                    tranlistview.setAdapter(adapter);
                }

                // ListView Item Click Listener
                tranlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The check excludes the pending row at the end, which has no entry in
                        // mRef.
                        if(position < mRef.size()) {
                            Intent aIntent = new Intent(TranList.this, TranDetail.class);
                            Bundle b = new Bundle();
                            // The detail screen gets only the ref and year of the chosen row, as
                            // extras.
                            b.putString("ref", mRef.get(position));
                            b.putString("year", mYear.get(position));
                            aIntent.putExtras(b);
                            startActivity(aIntent);
                        }
                    }
                });
            }
        }
    }
}
