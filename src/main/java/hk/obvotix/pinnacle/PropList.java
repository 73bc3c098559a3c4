/*
 * Shows paged property search results read from a remote XML feed. onCreate reads the search
 * filters from the intent extras. InitTask then builds the query, downloads the first page of 20
 * into the parallel d* arrays on a background thread, and on the UI thread appendRecord turns them
 * into display strings in the m* lists. ListAdapter reads those lists by row position, and its
 * endless-loading hooks fetch later pages with the same downloadXML/appendRecord pair, advancing
 * recordStart. Changing the segment or the sort order clears the lists and restarts from record 0;
 * lastCount is shared state that every download sets and the UI, pending row and append step read.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PropList extends ABActivity implements RadioGroup.OnCheckedChangeListener{
	private Activity activity;
	/**
	 * Parallel display lists: index i of each list that appendRecord fills describes the same
	 * listing, and the adapter uses the row position as that index, so each record must add
	 * exactly one entry to each of them.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mThumbnail = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mSaleable = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mRent = new ArrayList<String>();
	ArrayList<String> mUpdate = new ArrayList<String>();
	ArrayList<String> mStockno = new ArrayList<String>();
	ArrayList<String> mCestate = new ArrayList<String>();
	ArrayList<String> mShowarea = new ArrayList<String>();
	ArrayList<String> mGreenform = new ArrayList<String>();
	ArrayList<String> mHosprice = new ArrayList<String>();
	ListView proplistview;

    private String queryString;
    private int searchInfoDistrict;
    private int searchInfoUsage;
    private int searchInfoLstype;
    private String searchInfoBuilding;
    private String searchInfoGross1;
    private String searchInfoGross2;
    private String searchInfoPrice1;
    private String searchInfoPrice2;
    private String searchInfoRent1;
    private String searchInfoRent2;
    private int searchInfoOrder;

	SegmentedRadioGroup segmentLstype;
	String[] sortItems;
	View viewLoading;
	View viewNoRecord;
	/**
	 * recordStart is the offset sent for the next page and is advanced only by appendRecord;
	 * lastCount is the number of results in the latest download, and it is 0 after an error.
	 */
	int recordStart=0;
	final int recordCount=20;
	int lastCount=0;

	/**
	 * Raw values of the current page, indexed by result position; a tag that is absent or empty in
	 * the XML leaves its slot null, and appendRecord replaces null with a placeholder.
	 */
	private String[] dRef;
	private String[] dThumbnail;
	private String[] dAddress;
	private String[] dGross;
	private String[] dSaleable;
	private String[] dPrice;
	private String[] dFloor;
	private String[] dRent;
	private String[] dUpdate;
	private String[] dStockno;
	private String[] dCestate;
	private String[] dGreenform;
	private String[] dHosprice;

	private final ImageDownloader imageDownloader = new ImageDownloader();
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");

    private LayoutInflater inflater = null;
    /**
     * Stays false until onCreate has set the initial segment, so the check() made there does not
     * start a reload.
     */
    private boolean isReload = false;
    private InitTask initTask;
    private int isGfChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.proplist);
		setTitle(Language.MyLocalizedString(this, R.string.Search_Results));

		proplistview = (ListView)findViewById(R.id.listView);
		viewLoading = findViewById(R.id.layoutLoading);
		viewNoRecord = findViewById(R.id.layoutNoRecord);
		
		this.imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		// Integer filters default to -1 (no filter) and lstype to 0; missing strings become ""
		// below, so createQueryString can test length() without null checks.
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			this.searchInfoDistrict = extras.getInt("district", -1);
			this.searchInfoUsage = extras.getInt("usage", -1);
			this.searchInfoLstype = extras.getInt("lstype", 0);
			this.searchInfoBuilding = extras.getString("building");
			this.searchInfoGross1 = extras.getString("gross1");
			this.searchInfoGross2 = extras.getString("gross2");
			this.searchInfoPrice1 = extras.getString("price1");
			this.searchInfoPrice2 = extras.getString("price2");
			this.searchInfoRent1 = extras.getString("rent1");
			this.searchInfoRent2 = extras.getString("rent2");
			this.searchInfoOrder = extras.getInt("sort", -1);
		}
		if(this.searchInfoBuilding==null){this.searchInfoBuilding = "";}
		if(this.searchInfoGross1==null){this.searchInfoGross1 = "";}
		if(this.searchInfoGross2==null){this.searchInfoGross2 = "";}
		if(this.searchInfoPrice1==null){this.searchInfoPrice1 = "";}
		if(this.searchInfoPrice2==null){this.searchInfoPrice2 = "";}
		if(this.searchInfoRent1==null){this.searchInfoRent1 = "";}
		if(this.searchInfoRent2==null){this.searchInfoRent2 = "";}

		segmentLstype = (SegmentedRadioGroup)findViewById(R.id.segmentLstype);
		segmentLstype.setOnCheckedChangeListener(this);
		// check() fires onCheckedChanged here, but isReload is still false, so only the InitTask
		// below starts the first load.
		if(this.searchInfoLstype==0){
			segmentLstype.check(R.id.btnAll);
		}else if(this.searchInfoLstype==1){
			segmentLstype.check(R.id.btnS);
		}else if(this.searchInfoLstype==2){
			segmentLstype.check(R.id.btnL);
		}

		sortItems = getResources().getStringArray(R.array.listing_sort_list);

		this.isReload = true;

		// activity is read by InitTask and downloadXML, which run off the UI thread.
		this.activity = this;
		this.initTask = new InitTask();
		this.initTask.execute(this);

	}


	/**
	 * Shows the loading view, empties the display lists and resets paging to 0, so a changed
	 * search replaces the results instead of extending them. The running task is cancelled with
	 * cancel(true) before a new one starts; a cancelled AsyncTask skips onPostExecute, so it
	 * cannot append a stale page.
	 */
	private void reloadActivity (){

		viewLoading.setVisibility(ViewGroup.VISIBLE);
		viewNoRecord.setVisibility(ViewGroup.GONE);
		findViewById(R.id.layoutList).setVisibility(ViewGroup.GONE);

		this.mRef.clear();
		this.mThumbnail.clear();
		this.mAddress.clear();
		this.mGross.clear();
		this.mSaleable.clear();
		this.mPrice.clear();
		this.mFloor.clear();
		this.mRent.clear();
		this.mUpdate.clear();
		this.mStockno.clear();
		this.mCestate.clear();
		this.mShowarea.clear();
		this.mGreenform.clear();
		this.mHosprice.clear();

		this.recordStart=0;
		this.initTask.cancel(true);
		this.initTask = new InitTask();
		this.initTask.execute(this);

	}

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	// Maps btnAll, btnS and btnL to lstype 0, 1 and 2, the same codes that onCreate and
    	// createQueryString use.
    	if(group == segmentLstype){
    		if(!this.isReload){
    			return;
    		}
    		Integer lstype = 0;
    		if(checkedId == R.id.btnAll){
    			lstype = 0;
    		}else if(checkedId == R.id.btnS){
    			lstype = 1;
    		}else if(checkedId == R.id.btnL){
    			lstype = 2;
    		}
    		this.searchInfoLstype = lstype;
        	this.reloadActivity();
    	}
    }




	/**
	 * Rebuilds queryString from empty as "&key=value" pairs, which downloadXML appends to the base
	 * URL. District or usage codes outside the listed cases add nothing. lstype 1 adds
	 * price1=0.001 and lstype 2 adds rent1=1, which limits results to listings that have a price
	 * or a rent.
	 */
	public void createQueryString(){
		this.queryString = "";
		if(this.searchInfoDistrict!=-1){
			switch (this.searchInfoDistrict) {
			case 0:
				this.queryString += "&district=ALL";
				break;
			case 1:
				this.queryString += "&district=NYL";
				break;
			case 2:
				this.queryString += "&district=NTP";
				break;
			case 3:
				this.queryString += "&district=NFL";
				break;
			}
		}
		if(this.searchInfoUsage!=-1){
			switch (this.searchInfoUsage) {
			case 1:
				this.queryString += "&usage=R";
				break;
			case 2:
				this.queryString += "&usage=B";
				break;
			case 3:
				this.queryString += "&usage=C";
				break;
			case 4:
				this.queryString += "&usage=V";
				break;
			case 5:
				this.queryString += "&usage=P";
				break;
			case 6:
				this.queryString += "&usage=U";
				break;
			}
		}
		switch (this.searchInfoLstype) {
		case 0:
			break;
		case 1:
			this.queryString += "&price1=0.001";
			break;
		case 2:
			this.queryString += "&rent1=1";
			break;
		default:
			break;
		}
		if(this.searchInfoBuilding.length()>0){
			try {
				String buildingEncoded = URLEncoder.encode(this.searchInfoBuilding, "UTF-8");
				this.queryString += "&bldg=" + buildingEncoded;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(this.searchInfoGross1.length()>0){
			try {
				String areaEncoded = URLEncoder.encode(this.searchInfoGross1, "UTF-8");
				this.queryString += "&area1=" + areaEncoded;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(this.searchInfoGross2.length()>0){
			try {
				String areaEncoded = URLEncoder.encode(this.searchInfoGross2, "UTF-8");
				this.queryString += "&area2=" + areaEncoded;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Price inputs are divided by 100 before sending, for example "500" gives "&price1=5.0";
		// Float.valueOf needs numeric text here.
		if(this.searchInfoPrice1.length()>0){
			float price1f = Float.valueOf(this.searchInfoPrice1)/100;
			this.queryString += "&price1=" + price1f;
		}
		if(this.searchInfoPrice2.length()>0){
			float price2f = Float.valueOf(this.searchInfoPrice2)/100;
			this.queryString += "&price2=" + price2f;
		}
		if(this.searchInfoRent1.length()>0){
			try {
				String rent1Encoded = URLEncoder.encode(this.searchInfoRent1, "UTF-8");
				this.queryString += "&rent1=" + rent1Encoded;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(this.searchInfoRent2.length()>0){
			try {
				String rent2Encoded = URLEncoder.encode(this.searchInfoRent2, "UTF-8");
				this.queryString += "&rent2=" + rent2Encoded;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Ascending price (1) or ascending rent (3) also adds the same lower bound used for lstype
		// unless the user gave one, which keeps listings without that value out of the sort. An
		// order of 0 or below adds no sort.
		if(this.searchInfoOrder>0){
			switch (this.searchInfoOrder) {
			case 1:
				if(!(this.searchInfoPrice1.length()>0)){
					this.queryString += "&price1=0.001";
				}
				this.queryString += "&sort=price&desc=0";
				break;
			case 2:
				this.queryString += "&sort=price&desc=1";
				break;
			case 3:
				if(!(this.searchInfoRent1.length()>0)){
					this.queryString += "&rent1=1";
				}
				this.queryString += "&sort=rent&desc=0";
				break;
			case 4:
				this.queryString += "&sort=rent&desc=1";
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		if(this.proplistview!=null){
			this.proplistview.setAdapter(null);
		}
		this.initTask.cancel(true);

		super.onDestroy();
	}
	
	/**
	 * Loads the first page. doInBackground builds the query and downloads it. onPostExecute runs
	 * on the UI thread: it reports a failure, switches between the empty view and the list using
	 * lastCount, appends the page and installs a fresh ListAdapter.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String>{

		@Override
		protected String doInBackground(Context... params) {
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			createQueryString();
			boolean dl = downloadXML(recordStart, recordCount);
			if(!dl){
				return "XMLERROR";
			}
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

			// A failed download also leaves lastCount at 0, so the no-record view shows behind the
			// dialog.
			if(result.equals("XMLERROR")){
				Dialog.connectionFailed(activity);
			}

			viewLoading.setVisibility(ViewGroup.GONE);

			viewNoRecord = findViewById(R.id.layoutNoRecord);
			View viewList = findViewById(R.id.layoutList);

			if(lastCount==0){
				viewNoRecord.setVisibility(ViewGroup.VISIBLE);
				viewList.setVisibility(ViewGroup.GONE);
			}else{
				viewNoRecord.setVisibility(ViewGroup.GONE);
				viewList.setVisibility(ViewGroup.VISIBLE);

		        // The wrapped adapter holds only row positions, and the text comes from the m*
		        // lists at the same index; for example, 20 results give positions 0..19.
		        ArrayList<Integer> inList = new ArrayList<Integer>();
				if(lastCount>0){
					appendRecord();
					for(int i=0; i<lastCount; i++){
						inList.add(i);
					}
				}
		        ListAdapter adapter = new ListAdapter(inList);
		        proplistview.setAdapter(adapter);

				// The position check skips the pending loading row past the data. The tapped
				// thumbnail view is stored in PropListImage before PropDetail starts with that
				// row's ref and cestate.
				proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
				        if(position<mRef.size()){
							PropListImage.setImageView(activity, (ImageView)view.findViewById(R.id.imageThumbnail));
							Intent toPropDetail = new Intent(PropList.this, PropDetail.class);

							Bundle b = new Bundle();
							b.putString("ref", mRef.get(position));
							b.putString("cestate", mCestate.get(position));
							toPropDetail.putExtras(b);
							startActivity(toPropDetail);
				        }
					}
				});
			}

		}
	
	}

	/**
	 * Builds the URL from the agent code, device info, queryString, start and count, then parses
	 * the response with DOM. Each child of each <result> element is matched case-insensitively to
	 * a d* array. Returns true only when parsing finishes; any exception resets lastCount to 0 and
	 * returns false. Both callers run it on a background thread.
	 */
	public boolean downloadXML(int start, int count ){
		boolean result = false;
		lastCount = 0;
		try {
			//download the XML file
			URL url = new URL( "http://app.homefinder.example/agent/rss/property_search.php?os=android&agtcode="+getResources().getString(R.string.app_agtcode)+"&" + Utils.getDeviceInfoUrl(this.activity) + this.queryString+"&start=" +start+"&count=" +count );
			//parse the XML file
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse (new InputSource(url.openStream()) );
			doc.getDocumentElement().normalize();

			//read in elements
			NodeList resultElements = doc.getElementsByTagName("result");
			// lastCount is set before the arrays are filled, but if anything later throws, the
			// catch resets it to 0, so appendRecord never walks partly filled arrays.
			lastCount = resultElements.getLength();
			dRef = new String[lastCount];
			dThumbnail = new String[lastCount];
			dAddress = new String[lastCount];
			dGross = new String[lastCount];
			dSaleable = new String[lastCount];
			dPrice = new String[lastCount];
			dFloor = new String[lastCount];
			dRent = new String[lastCount];
			dUpdate = new String[lastCount];
			dStockno = new String[lastCount];
			dCestate = new String[lastCount];
			dGreenform = new String[lastCount];
			dHosprice = new String[lastCount];

			for (int resultIndex=0; resultIndex<lastCount; resultIndex++){
				NodeList childList = resultElements.item(resultIndex).getChildNodes();
				for(int rChild=0; rChild<childList.getLength(); rChild++){
					Node currentChild = childList.item(rChild);
					// Elements with no child text are skipped and keep a null slot; whitespace
					// text nodes between elements have no children either, so they are skipped the
					// same way.
					if (currentChild.getFirstChild() == null) continue;
					String currentNode = currentChild.getNodeName();
					if(currentNode.equalsIgnoreCase("ref")){
						dRef[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("thumbnail")){
						dThumbnail[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("address")){
						dAddress[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("gross")){
						dGross[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("saleable")){
						dSaleable[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("price")){
						dPrice[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("floor")){
						dFloor[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("rent")){
						dRent[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("update")){
						dUpdate[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("stockno")){
						dStockno[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("cestate")){
						dCestate[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("greenform")){
						dGreenform[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}else if(currentNode.equalsIgnoreCase("hosprice")){
						dHosprice[resultIndex] = currentChild.getFirstChild().getNodeValue().trim();
					}
				}
			}
			result = true;

		}catch(Exception e) { lastCount = 0; System.out.println("XML Pasing Excpetion = " + e); }

		return result;
	}


	/**
	 * Turns the current page into display strings appended to the m* lists, using "--" or "" for
	 * missing values, so each list it touches grows by lastCount. It then advances recordStart by
	 * lastCount and drops the d* arrays. It must run on the UI thread after a successful
	 * downloadXML and before the adapter count grows.
	 */
	public void appendRecord(){
		try {
			for (int i=0; i<lastCount; i++){
				if(dRef[i]!=null){
					mRef.add(dRef[i]);
				}else{
					mRef.add("");
				}
				if(dThumbnail[i]!=null){
					mThumbnail.add(dThumbnail[i]);
				}else{
					mThumbnail.add("");
				}
				if(dAddress[i]!=null){
					mAddress.add(dAddress[i]);
				}else{
					mAddress.add("");
				}
				if(dGross[i]!=null){
					mGross.add("建築 : "+dGross[i]+"呎");
				}else{
					mGross.add("建築 : --");
				}
				if(dSaleable[i]!=null){
					mSaleable.add("實用 : "+dSaleable[i]+"呎");
				}else{
					mSaleable.add("實用 : --");
				}
				// When a greenform value exists, the price gets the greenform label and the value
				// is kept in mGreenform; otherwise the price gets the sale label and mGreenform
				// gets "". amountFormat renders "3800" as "$3,800" before the unit suffix.
				if(dGreenform[i]!=null){
					if(dPrice[i]!=null){
						Double dPriceDouble=Double.parseDouble(dPrice[i]);
						mPrice.add("綠表 : "+amountFormat.format(dPriceDouble)+"萬");
					}else{
						mPrice.add("售價 : --");
					}
					mGreenform.add(dGreenform[i]);
				}else{
					if(dPrice[i]!=null){
						Double dPriceDouble=Double.parseDouble(dPrice[i]);
						mPrice.add("售價 : "+amountFormat.format(dPriceDouble)+"萬");
					}else{
						mPrice.add("售價 : --");
					}
					mGreenform.add("");
				}
				// Price, hosprice and rent must parse as doubles; a failure lands in the catch
				// below.
				if(dHosprice[i]!=null){
					Double dHospriceDouble=Double.parseDouble(dHosprice[i]);
					mHosprice.add("連地價 : "+amountFormat.format(dHospriceDouble)+"萬");
				}else{
					mHosprice.add("");
				}
				if(dRent[i]!=null){
					Double dRentDouble=Double.parseDouble(dRent[i]);
					mRent.add("租金 : "+amountFormat.format(dRentDouble));
				}else{
					mRent.add("租金 : --");
				}
				if(dFloor[i]!=null){
					mFloor.add(dFloor[i]);
				}else{
					mFloor.add("");
				}
				if(dUpdate[i]!=null){
					mUpdate.add(dUpdate[i]);
				}else{
					mUpdate.add("--");
				}
				if(dStockno[i]!=null){
					mStockno.add("編號 : "+dStockno[i]);
				}else{
					mStockno.add("編號 : --");
				}
				if(dCestate[i]!=null){
					mCestate.add(dCestate[i]);
				}else{
					mCestate.add("");
				}

			}
			// recordStart moves by the number appended, for example from 0 to 20 after a full
			// first page, so the next request starts after it.
			recordStart+=lastCount;

			dRef = null;
			dThumbnail = null;
			dAddress = null;
			dGross = null;
			dSaleable = null;
			dPrice = null;
			dFloor = null;
			dRent = null;
			dUpdate = null;
			dStockno = null;
			dCestate = null;
			dGreenform = null;
			dHosprice = null;

		} catch (Exception e) {
			System.out.println("error"+e);
		}
	}

	/**
	 * Called from the sort button. The chosen index is stored as searchInfoOrder, whose values 1–4
	 * createQueryString maps to sort parameters; index 0 restores the default button label. Any
	 * choice reloads from the first page.
	 */
	public void selectSort(View v){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("選擇排序");

		builder.setItems(R.array.listing_sort_list, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {

				searchInfoOrder = which;
				Button btnSort = (Button)findViewById(R.id.buttonSortType);
				if(which>0){
					btnSort.setText(sortItems[which]);
				}else{
					btnSort.setText("排序");
				}

				reloadActivity();

		    }
		});

		AlertDialog alert = builder.create();
		alert.show();

	}



	/**
	 * Wraps an ArrayAdapter of row positions. cacheInBackground downloads the next page and
	 * appendCachedData appends it, and both share the activity's lists and lastCount.
	 */
	class ListAdapter extends EndlessAdapter {

		ListAdapter(ArrayList<Integer> list){
			super(new ArrayAdapter<Integer>(PropList.this, R.layout.proplistitem, R.id.textAddress, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent){
			View row;
			row = getLayoutInflater().inflate(R.layout.proplistitem, parent, false);
			View layoutListItem = row.findViewById(R.id.layoutListItem);
			layoutListItem.setVisibility(ViewGroup.GONE);
			if(lastCount==recordCount){
				View layoutLoading = row.findViewById(R.id.layoutLoading);
				layoutLoading.setVisibility(ViewGroup.VISIBLE);
			}
			return row;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			try{
		        if(position < getWrappedAdapter().getCount()){
					View vi=convertView;
					final ViewHolder holder;
					if(convertView==null){
						vi = inflater.inflate(R.layout.proplistitem, parent, false);
						holder = new ViewHolder();

						holder.imageThumbnail = (ImageView)vi.findViewById(R.id.imageThumbnail);
						holder.textAddress = (TextView)vi.findViewById(R.id.textAddress);
						holder.textGross = (TextView)vi.findViewById(R.id.textGross);
						holder.textSaleable = (TextView)vi.findViewById(R.id.textSaleable);
						holder.textPrice = (TextView)vi.findViewById(R.id.textPrice);
						holder.textFloor = (TextView)vi.findViewById(R.id.textFloor);
						holder.textRent = (TextView)vi.findViewById(R.id.textRent);
						holder.textUpdate = (TextView)vi.findViewById(R.id.textUpdate);
						holder.textStockno = (TextView)vi.findViewById(R.id.textStockno);
						holder.tableRowArea = vi.findViewById(R.id.tableRowArea);

						vi.setTag(holder);
					}else{
						holder = (ViewHolder)vi.getTag();
					}

					holder.textAddress.setText(mAddress.get(position));
					holder.textGross.setText(mGross.get(position));
					holder.textSaleable.setText(mSaleable.get(position));
					holder.textPrice.setText(mPrice.get(position));
					holder.textRent.setText(mRent.get(position));
					holder.textUpdate.setText(mUpdate.get(position));
					holder.textStockno.setText(mStockno.get(position));
					holder.textFloor.setText(mFloor.get(position));

					// An empty thumbnail URL shows the placeholder drawable; otherwise
					// imageDownloader loads the URL into the view.
					if(!mThumbnail.get(position).equals("")){
						imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);
					}else{
						holder.imageThumbnail.setImageResource(R.drawable.placeholder);
						holder.imageThumbnail.setVisibility(ViewGroup.VISIBLE);
					}

					Utils.adjustTextSizeToFit(holder.textUpdate, 55, 12, mUpdate.get(position));

					Utils.adjustTextSizeToFit(holder.textStockno, 55, 12, mStockno.get(position));

					return vi;

				}
			}catch(Exception e){
				System.out.println("error " + e);
			}

			return super.getView(position, convertView, parent);
		}

		@Override
		protected boolean cacheInBackground(){
			downloadXML(recordStart, recordCount);
			return (lastCount>0);
		}

		@Override
		protected void appendCachedData(){
			if(lastCount>0){
				ArrayAdapter<Integer> listAdapter = (ArrayAdapter<Integer>)getWrappedAdapter();
				appendRecord();
				int count = listAdapter.getCount();
				for(int i=0; i<lastCount; i++){
					listAdapter.add(count+i);
				}
			}
		}

	}

    /**
     * Caches a row's subviews so that binding a recycled row needs no findViewById calls.
     */
    public static class ViewHolder{
    	ImageView imageThumbnail;
        TextView textAddress;
        TextView textGross;
        TextView textSaleable;
        TextView textPrice;
        TextView textFloor;
        TextView textRent;
        TextView textUpdate;
        TextView textStockno;
        View tableRowArea;
    }

}
