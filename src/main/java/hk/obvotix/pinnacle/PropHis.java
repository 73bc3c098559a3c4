/*
 * Lists recently viewed buildings stored in the default shared preferences under numbered keys,
 * and opens a property list for the one tapped. The list is rebuilt on every onResume, so records
 * saved elsewhere appear when the user comes back.
 */
package hk.obvotix.pinnacle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class PropHis extends ABListActivity {

	// PropDetail.savePropHis 最多保存 9 個紀錄, prophis_record0 是最新的
	final int record_count = 9;

	ArrayList<String> mBuilding = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		this.setTitle("瀏覽紀錄");
		this.setContentView(R.layout.prophis);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadPropHis();
	}

	private void loadPropHis() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String record;

		mBuilding = new ArrayList<String>();
		// Empty slots are skipped, so list positions follow mBuilding and not the key numbers.
		for(int i=0; i<record_count; i++) {
			record = settings.getString("prophis_record" + i, "");
			if(record.length() > 0)
				mBuilding.add(record);
		}

		setListAdapter(new ArrayAdapter<String>(this, R.layout.prophisitem, R.id.textBuilding, mBuilding));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Clicks at positions beyond the loaded records do nothing.
		if(position < mBuilding.size()) {
			Intent intent = new Intent(this, PropList.class);
			Bundle bundle = new Bundle();
			bundle.putString("building", mBuilding.get(position));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
