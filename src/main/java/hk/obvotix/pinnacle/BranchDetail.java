/*
 * Branch contact screen, with the locale handling of ABActivity. InitTask downloads an XML feed in
 * the background, and downloadXML stores each known field of the items in the d fields.
 * onPostExecute then shows the main layout, fills the text views with "--" for missing values,
 * wires taps on the phone, email and website rows, and loads a map image when one is given.
 * Calling needs CALL_PHONE: call() only requests the permission when it is missing, and
 * onRequestPermissionsResult calls again after a grant. mapOnClick opens a maps query built from
 * the latitude and longitude.
 */
package hk.obvotix.pinnacle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BranchDetail extends ABActivity {
    Activity activity;
    
    ImageDownloader imageDownloader;

	/**
	 * One branch's values. All of the feed's items write to these same fields, so with several
	 * items the last non-empty value of each field wins, and absent fields stay null.
	 */
	private String dName;
	private String dCaddress;
	private String dEaddress;
	private String dTel;
	private String dFax;
	private String dWebsite;
	private String dEmail;
	private String dMap;
	private String dLatitude;
	private String dLongitude;
    
	InitTask initTask;
    
    /**
     * Number of item elements in the last feed, reset to 0 before each download.
     */
    int lastCount = 0;
    
    /**
     * Request code matched in onRequestPermissionsResult to resume a pending call.
     */
    static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.branchdetail);
        setTitle("聯絡我們");
        
		imageDownloader = new ImageDownloader();
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        
		activity = this;
		initTask = new InitTask();
		initTask.execute(this);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void mapOnClick(View v) {
		// Coordinates go in as text after loc:; for example, latitude 1.5 and longitude 2.5 give
		// q=loc:1.5,2.5.
		String uri = "http://maps.google.com/maps?q=loc:" + dLatitude + "," + dLongitude;
		Intent googleMap = new Intent(Intent.ACTION_VIEW,
		        Uri.parse(uri));
		startActivity(googleMap);
	}
	
	/**
	 * Fetches the branch feed, with the agent directory from resources in the path and device
	 * details from Utils.getDeviceInfoUrl as the query. It copies the known children of every item
	 * element into the d fields. Returns true only when fetch and parse both finish; on any
	 * exception it prints the error, returns false, and fields set before the exception keep their
	 * values.
	 */
	public boolean downloadXML() {
		boolean ok = false;
		lastCount = 0;
		
		try {
			URL url = new URL("http://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/branch.php?" + Utils.getDeviceInfoUrl(activity));
		    
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Refuse DOCTYPE declarations where the parser supports this feature
		    try {
		    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    } catch (ParserConfigurationException e) {
		    	// feature not supported by this parser
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(new InputSource(url.openStream()));
		    // Merges adjacent text nodes so getFirstChild gives each field's whole text.
		    doc.getDocumentElement().normalize();
		    
			NodeList nodeList = doc.getElementsByTagName("item");
			int numberOfResult = nodeList.getLength();
			lastCount = numberOfResult;
			for(int i=0; i<numberOfResult; i++) {
				Node itemNode = nodeList.item(i);
				NodeList childNodeList = itemNode.getChildNodes();
				for (int j = 0; j < childNodeList.getLength(); j++) {
					Node currentNode = childNodeList.item(j);
					// Empty elements have no child and are skipped, so they cannot blank an
					// earlier value.
					if (currentNode.getFirstChild() == null) continue;
		            String nodeName = currentNode.getNodeName();
		            if(nodeName.equalsIgnoreCase("name")){
		            	dName = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("caddress")){
		            	dCaddress = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("eaddress")){
		            	dEaddress = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("tel")){
		            	dTel = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("fax")){
		            	dFax = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("website")){
		            	dWebsite = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("email")){
		            	dEmail = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("map")){
		            	dMap = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("latitude")){
		            	dLatitude = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("longitude")){
		            	dLongitude = currentNode.getFirstChild().getNodeValue().trim();
		            }
				}
			}
            ok = true;
		}
		catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);        
		}
		
		return ok;
	}
	
	/**
	 * Without CALL_PHONE it only requests the permission, and the dial waits for
	 * onRequestPermissionsResult to call this again. With the permission it starts ACTION_CALL for
	 * a non-empty number; any exception from that, including one from a null number, is swallowed.
	 */
	public void call(){
		final String tel = dTel;

		if( ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CALL_PHONE }, REQUEST_PERMISSIONS_PHONE_CALL);
		}else {
			try {
				if(!tel.equals("")) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + tel));
					startActivity(intent);
				}
			}catch (Exception e) {

			}
		}
	}
	
	/**
	 * Opens a chooser for apps handling message/rfc822, with the given recipients and an empty
	 * subject and body.
	 */
	private void email(String[] mail) {
		final Intent email = new Intent(android.content.Intent.ACTION_SEND);
	    email.setType("message/rfc822");
	    email.putExtra(Intent.EXTRA_EMAIL, mail);
	    email.putExtra(Intent.EXTRA_SUBJECT, "");
	    email.putExtra(Intent.EXTRA_TEXT, "");
	    startActivity(Intent.createChooser(email, "Please select mail application"));		
	}
	
	private void openUrl(String u) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
		startActivity(myIntent);
	} 
    
	/**
	 * Shows deftext for empty text; unlike the detail setters, text must not be null.
	 */
	public void setHeaderTextView(int resId, String text, String deftext) {
		TextView textview = (TextView)findViewById(resId);
		if(text.length()==0) {
			textview.setText(deftext);
		}
		else {
			textview.setText(text);
		}
	}

	/**
	 * Shows deftext when text is null or empty.
	 */
	public void setDetailTextViewMultiLine(int resId, final String text, String deftext) {
		TextView textview = (TextView)findViewById(resId);
		if(text==null || text.length()==0) {
			textview.setText(deftext);
		}
		else {
			textview.setText(text);
		}
	}
	
	/**
	 * Same fallback rule as setDetailTextViewMultiLine.
	 */
	public void setDetailTextView(int resId, String text, String deftext) {
		TextView textview = (TextView)findViewById(resId);
		if(text==null || text.length()==0) {
			textview.setText(deftext);
		}
		else {
			textview.setText(text);
		}
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			String resultFlg = "";
			
			if(!downloadXML()) {
				resultFlg = "XMLERROR";
			}
			else {
				resultFlg = "COMPLETE";
			}
			return resultFlg;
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

	    	// The main layout is shown even after a failed download; every field still null then
	    	// reads "--".
	    	findViewById(R.id.layoutLoading).setVisibility(View.GONE);
	    	findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
    		setDetailTextViewMultiLine(R.id.textCaddress, dCaddress, "--");
    		setDetailTextViewMultiLine(R.id.textEaddress, dEaddress, "--");
    		setDetailTextView(R.id.textTel, dTel, "--");
    		setDetailTextView(R.id.textFax, dFax, "--");
    		setDetailTextView(R.id.textWebsite, dWebsite, "--");
    		setDetailTextView(R.id.textEmail, dEmail, "--");
    		
    		findViewById(R.id.tablerowTel).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
	    			final AlertDialog.Builder alert = new AlertDialog.Builder(BranchDetail.this);
	
	    			alert.setTitle("致電" + dName + "?");
	    			// The negative button carries the confirm label and starts call(); the
	    			// positive one only closes the dialog.
	    			alert.setNegativeButton("確定", new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int whichButton) {
    						call();
    					}
	    			});	
	    			alert.setPositiveButton("取消", null);
	    			alert.create().show();    				
    			}
    		});
    		findViewById(R.id.tablerowEmail).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				String[] mail = {dEmail};
    				email(mail);
    			}
    		});    		
    		findViewById(R.id.tablerowWebsite).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Taps do nothing until the feed has given a website.
    				if(dWebsite != null && dWebsite.length() > 0)
    					openUrl(dWebsite);
    			}
    		});    		

			// The map layout stays hidden unless the feed gave a map image URL, which
			// ImageDownloader loads into imageMap.
			if(dMap!=null && dMap.length()>0){
				ImageView map = (ImageView)findViewById(R.id.imageMap);
				imageDownloader.download(dMap, map);
				findViewById(R.id.layoutMap).setVisibility(View.VISIBLE);
			}
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the phone-call request is handled: a grant retries call(), while a denial or an
		// empty result, as from a cancelled request, shows a localized toast.
		switch(requestCode) {
			case REQUEST_PERMISSIONS_PHONE_CALL:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					call();
				}
				else {
					Toast.makeText(this, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

}
