/*
 * Shows a two-row settings list for the mortgage calculator: a checkbox row that chooses whether
 * China Yuan amounts are shown, and a row that opens the loan-to-value page in WebViewer. Initial
 * values arrive as the showcny, exrateCNY and updateTimeCNY extras. They are spread over four
 * parallel arrays indexed by the row constants; ListAdapter renders these arrays and the click
 * listener updates them. Pressing Back hands the checkbox state back to the caller as a showcny
 * result and finishes.
 */
package hk.obvotix.pinnacle;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class MortCalExMore extends ABListActivity {
	ListView lv;
	/**
	 * Row indexes shared by all four parallel arrays, which are sized 2 to match.
	 */
	private final int SHOWCNY_ROW = 0;
	private final int LTVR_ROW = 1;
    private String pExrateCNY;
    private String pUpdateTimeCNY;
    private boolean pShowCNY;
    private String[] titleItem;
    private String[] remarkItem;
    private boolean[] checkableItem;
    private boolean[] selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        setContentView(R.layout.mortcalexmore);
        lv = (ListView) findViewById(android.R.id.list);
		setTitle(Language.MyLocalizedString(this, R.string.Setting));
    	
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	pShowCNY = extras.getBoolean("showcny");
        	pExrateCNY = extras.getString("exrateCNY");
        	pUpdateTimeCNY = extras.getString("updateTimeCNY");
        }
        // Missing extras become empty strings, so the length check and string joins below never
        // meet null.
        if (pExrateCNY == null) pExrateCNY = "";
        if (pUpdateTimeCNY == null) pUpdateTimeCNY = "";
        
		titleItem = new String[2];
		remarkItem = new String[2];
		checkableItem = new boolean[2];
		selectedItem = new boolean[2];
		
		titleItem[SHOWCNY_ROW] = Language.MyLocalizedString(this, R.string.Monthly_Payment__HY__Show_China_Yuan);
		// The rate remark, of the form "HK$ 1 = ¥ rate (time)", is used only when an update time
		// was passed. Otherwise the no-connection message is shown, whatever exrateCNY holds.
		if (pUpdateTimeCNY.length() != 0) {
			remarkItem[SHOWCNY_ROW] = "HK$ 1 = ¥ " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
		} else {
			remarkItem[SHOWCNY_ROW] = Language.MyLocalizedString(this, R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT);
		}
		// checkableItem marks rows that act as checkboxes. Rows without it show a disclosure arrow
		// and open a page when tapped.
		checkableItem[SHOWCNY_ROW] = true;
		selectedItem[SHOWCNY_ROW] = pShowCNY;

		titleItem[LTVR_ROW] = Language.MyLocalizedString(this, R.string.Loan_To_Value_Ratio);
		remarkItem[LTVR_ROW] = "";
		checkableItem[LTVR_ROW] = false;
		selectedItem[LTVR_ROW] = false;
		
        lv.setAdapter(new ListAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < titleItem.length) {
					if (checkableItem[position]) {
						// The tapped row's checkbox is flipped directly and the new state is
						// copied into selectedItem. This lets getView redraw recycled rows
						// correctly and lets Back return the state.
						ViewHolder holder = (ViewHolder) view.getTag();
						boolean newChecked = !holder.checkboxSelected.isChecked();
						holder.checkboxSelected.setChecked(newChecked);
						selectedItem[position] = newChecked;
					} else {
						if (position == LTVR_ROW) {
							showLTVR();
						}
					}
				}
			}
		});
    }
    
    public void showLTVR() {
		Intent myIntent = new Intent(MortCalExMore.this, WebViewer.class);
		Bundle extras = new Bundle();
		extras.putString("title", Language.MyLocalizedString(this, R.string.Loan_To_Value_Ratio));
		// The page language comes from Language.getLang and is appended as the lang query
		// parameter.
		extras.putString("link", "http://app.listing.example/agent/rss/ltvr.php?lang=" + Language.getLang(this));
		extras.putInt("pagewidth", 320);
		extras.putBoolean("zoomSupport", false);
		myIntent.putExtras(extras);
		startActivity(myIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is intercepted to set RESULT_OK with the showcny extra before finishing; returning
	    // true stops the default back handling.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
        	Intent myIntent = new Intent();
        	Bundle extras = new Bundle();
        	extras.putBoolean("showcny", selectedItem[SHOWCNY_ROW]);
        	myIntent.putExtras(extras);
        	setResult(RESULT_OK, myIntent);
        	finish();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
	public void onDestroy() {
    	lv.setAdapter(null);
		super.onDestroy();
	}

    class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return titleItem.length;
		}

		@Override
		public Object getItem(int position) {
			return titleItem[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated once and its child views are cached in a ViewHolder tag;
			// recycled rows reuse the cached views.
			if (convertView == null) { // if it's not recycled, initialize some attributes
				convertView = getLayoutInflater().inflate(R.layout.mortcalexmoreitem, null);

				holder = new ViewHolder();
				holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				holder.textRemark = (TextView) convertView.findViewById(R.id.textRemark);
				holder.imageArrowDisclosure = convertView.findViewById(R.id.imageArrowDisclosure);
				holder.checkboxSelected = (android.widget.CheckBox) convertView.findViewById(R.id.checkboxSelected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textTitle.setText(titleItem[position]);
			Utils.adjustTextSizeToFit(holder.textTitle, 260, 18, titleItem[position]);

			// An empty remark, as on the loan-to-value row, hides the second line.
			if (remarkItem[position].length() == 0) {
				holder.textRemark.setVisibility(View.GONE);
			} else {
				holder.textRemark.setText(remarkItem[position]);
				Utils.adjustTextSizeToFit(holder.textRemark, 260, 15, remarkItem[position]);
				holder.textRemark.setVisibility(View.VISIBLE);
			}
			
			if (checkableItem[position]) {
				holder.imageArrowDisclosure.setVisibility(View.GONE);
				holder.checkboxSelected.setVisibility(View.VISIBLE);
			} else {
				holder.imageArrowDisclosure.setVisibility(View.VISIBLE);
				holder.checkboxSelected.setVisibility(View.GONE);
			}
			// The checked state is set even when the checkbox is hidden, so a recycled view never
			// carries a previous row's tick.
			holder.checkboxSelected.setChecked(selectedItem[position]);
			
			return convertView;
		}
	}
    
    /**
     * Holds one row's child views so that getView need not look them up again.
     */
    public static class ViewHolder {
    	public TextView textTitle;
        public TextView textRemark;
    	public View imageArrowDisclosure;
    	public CheckBox checkboxSelected;
	}
}
