/*
 * Paged list of articles from an XML feed, filtered by the author code passed in the extras.
 * InitTask fetches the first page in the background and, on the UI thread, copies it into the row
 * lists and installs ListAdapter. ListAdapter, an EndlessAdapter, then fetches and appends later
 * pages. Every page passes through the same shared state: downloadXML fills the d arrays and
 * lastCount, and appendRecord moves them into the m lists and advances recordStart. Tapping a
 * loaded row opens WebViewer with its title and link.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ArtList extends AppCompatActivity {
	ListView lv;
    private Activity activity;
    /**
     * Static; InitTask.doInBackground fills it, and ListAdapter.getView uses it to inflate rows.
     */
    private static LayoutInflater inflater;
    InitTask initTask;
    
	/**
	 * Staging arrays for the page just parsed, indexed by result position; appendRecord empties
	 * them into the m lists and sets them to null.
	 */
	private String[] dPid;
	private String[] dAuthor_code;
	private String[] dWritedate;
	private String[] dTitle;
	private String[] dLink;
	
	/**
	 * Rows from all pages appended so far; adapter position n reads index n of these lists.
	 */
	ArrayList<String> mPid = new ArrayList<String>();
	ArrayList<String> mAuthor_code = new ArrayList<String>();
	ArrayList<String> mWritedate = new ArrayList<String>();
	ArrayList<String> mTitle = new ArrayList<String>();
	ArrayList<String> mLink = new ArrayList<String>();
	
	/**
	 * Offset of the next page to request; appendRecord adds each page's size to it.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	/**
	 * Number of results in the last parsed page; reset to 0 at the start of each download.
	 */
	int lastCount = 0;
	
	private String searchInfoAuthor_code;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artlist);
        lv = (ListView) findViewById(android.R.id.list);
        
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			searchInfoAuthor_code = extras.getString("author_code", "");
			setTitle("地產新聞");
		}
		activity = this;
		initTask = new InitTask();
		initTask.execute(this);
    }

    @Override
    public void onDestroy() {
    	lv.setAdapter(null);
    	super.onDestroy();
    }
	
	/**
	 * Downloads one page, starting at offset start with up to count results. It parses the pid,
	 * author_code, writedate, title and link children of each result element into the d arrays at
	 * that result's index. Returns true only when the fetch and the whole parse finish; any
	 * exception is printed and false is returned.
	 */
	public boolean downloadXML(int start, int count) {
		boolean ok = false;
		lastCount = 0;
		
		try {
			String agtcode = getResources().getString(R.string.app_agtcode);
			
			URL url = new URL("http://app.listings.example/agent/rss/article_search_cpm.php?os=android&agtcode=" + agtcode + "&author_code=" + searchInfoAuthor_code + "&start=" + start + "&count=" + count);
		    
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Refuse DOCTYPE declarations where the parser supports this feature
		    try {
		    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    } catch (ParserConfigurationException e) {
		    	// feature not supported by this parser
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(new InputSource(url.openStream()));
		    // Merges adjacent text nodes so each field's getFirstChild holds its whole text.
		    doc.getDocumentElement().normalize();
		    
			NodeList nodeList = doc.getElementsByTagName("result");
			int numberOfResult = nodeList.getLength();
			// Set before the fields are filled, so appendRecord copies exactly this many entries.
			lastCount = numberOfResult;
        	dPid = new String[numberOfResult];
        	dAuthor_code = new String[numberOfResult];
        	dWritedate = new String[numberOfResult];
        	dTitle = new String[numberOfResult];
        	dLink = new String[numberOfResult];
			for(int i=0; i<numberOfResult; i++) {
				Node itemNode = nodeList.item(i);
				NodeList childNodeList = itemNode.getChildNodes();
				for (int j = 0; j < childNodeList.getLength(); j++) {
					Node currentNode = childNodeList.item(j);
					// Empty elements have no child and are skipped, leaving that slot null for
					// appendRecord to fill with a default.
					if (currentNode.getFirstChild() == null) continue;
		            String nodeName = currentNode.getNodeName();
		            if(nodeName.equalsIgnoreCase("pid")){
		            	dPid[i] = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("author_code")){
		            	dAuthor_code[i] = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("writedate")){
		            	dWritedate[i] = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("title")){
		            	dTitle[i] = currentNode.getFirstChild().getNodeValue().trim();
		            }
		            else if(nodeName.equalsIgnoreCase("link")){
		            	dLink[i] = currentNode.getFirstChild().getNodeValue().trim();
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
	 * Row view cache kept in the row's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder{
		TextView textWritedate;
		TextView textTitle;
	}
	
    /**
     * Wraps an ArrayAdapter whose Integers only count rows; the row text comes from mWritedate and
     * mTitle by position. Its data holds one index per entry of the m lists.
     */
    class ListAdapter extends EndlessAdapter {
        ListAdapter(ArrayList<Integer> list) {
          super(new ArrayAdapter<Integer>(ArtList.this,
                                      R.layout.artlistitem,
                                      R.id.textTitle,
                                      list));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
        	View row = getLayoutInflater().inflate(R.layout.artlistitem, parent, false);
			View layoutItem = row.findViewById(R.id.layoutListItem);
			layoutItem.setVisibility(View.GONE);
			// The loading indicator shows only when the last page was full, that is when lastCount
			// equals recordCount (20); after a shorter page the pending row is blank.
			if(lastCount==recordCount) {
				View layoutLoading = row.findViewById(R.id.layoutLoading);
				layoutLoading.setVisibility(View.VISIBLE);
			}
			return row;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Loaded positions are drawn here; positions past them go to EndlessAdapter's own
        	// view.
        	if (position < getWrappedAdapter().getCount()) {
            	ViewHolder holder;
            	
	        	if (convertView == null) {
	        		convertView = inflater.inflate(R.layout.artlistitem, parent, false);

				    holder = new ViewHolder();
				    holder.textWritedate = (TextView)convertView.findViewById(R.id.textWritedate);
				    holder.textTitle = (TextView)convertView.findViewById(R.id.textTitle);
				    convertView.setTag(holder);

	            } else {
	            	holder = (ViewHolder)convertView.getTag();
	            }
	        	holder.textWritedate.setText(mWritedate.get(position));
	        	holder.textTitle.setText(mTitle.get(position));
            	return convertView;
            }
            
            return super.getView(position, convertView, parent);
        }

        @Override
        protected boolean cacheInBackground() {
        	// Fetches the page at recordStart and ignores downloadXML's result, using lastCount
        	// instead; after a first page of 20 rows this requests start=20&count=20.
        	downloadXML(recordStart, recordCount);
        	return lastCount > 0;
        }

        @Override
        protected void appendCachedData() {
        	if (lastCount>0) {
            	@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>)getWrappedAdapter();
                
  				// appendRecord runs before the indices are added, so the lists already hold text
  				// for the new positions; with 20 rows and a page of 7, indices 20 to 26 are added.
  				int curSize = a.getCount();
  				appendRecord();
                for (int i=0; i<lastCount; i++) {
                	a.add(curSize+i);
                }
        	}
        }
    }
	
	/**
	 * Copies lastCount entries from the d arrays into the m lists, using "" for a missing pid or
	 * date and "--" for the other fields. It then advances recordStart and clears the arrays. It
	 * must follow exactly one download; a second call with lastCount above 0 would read the null
	 * arrays.
	 */
	public void appendRecord() {
  		for (int i=0; i<lastCount; i++) {
  			mPid.add(dPid[i]!=null ? dPid[i] : "");
  			mAuthor_code.add(dAuthor_code[i]!=null ? dAuthor_code[i] : "--");
			mWritedate.add(dWritedate[i]!=null ? dWritedate[i] : "");
			mTitle.add(dTitle[i]!=null ? dTitle[i] : "--");
  			mLink.add(dLink[i]!=null ? dLink[i] : "--");
  		}
  		recordStart += lastCount;
  		dPid = null;
  		dAuthor_code = null;
  		dWritedate = null;
  		dTitle = null;
  		dLink = null;
  	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			// Set on the background thread before the first download, so getView can use it.
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			String resultFlg = "";
			
			if(!downloadXML(recordStart, recordCount)) {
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
			// A failed download shows the connection dialog, and the code below still runs on
			// whatever lastCount holds.
			if(result.equals("XMLERROR")==true) {
				Dialog.connectionFailed(activity);
			}
			
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// With no results, only the no-record layout is made visible.
			if (lastCount==0) {
	    		View layoutNoRecord = findViewById(R.id.layoutNoRecord);
	    		layoutNoRecord.setVisibility(View.VISIBLE);
			}
			else {
				lv.setVisibility(View.VISIBLE);
				// The first adapter holds indices 0 to lastCount-1, matching the rows appendRecord
				// just added.
				ArrayList<Integer> mListItem = new ArrayList<Integer>();
				if (lastCount>0) {
		  			appendRecord();
		  			for (int i=0; i<lastCount; i++)
		  				mListItem.add(i);
		  		}
				lv.setAdapter(new ListAdapter(mListItem));
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    		// Clicks past the loaded rows, such as on the pending row, do nothing.
			    		if(position<mPid.size()) {
							Intent intent = new Intent(ArtList.this, WebViewer.class);
							Bundle extras = new Bundle();
							extras.putString("title", mTitle.get(position));
							extras.putString("link", mLink.get(position));
							extras.putInt("pagewidth", 570);
							intent.putExtras(extras);
							startActivity(intent);
			    		}
					}
				});
			}
		}
    }

}
