/*
 * Provides the transaction search form: district and usage spinners, a building text field, and
 * seek bars for area, year and month. Each seek bar updates its own label as it moves. search
 * packs the raw spinner positions and seek bar progress values into extras under the keys TranList
 * reads, and TranList turns them into query parameters. reset sets every control back to position
 * or progress 0 and clears the building text.
 */
package hk.obvotix.pinnacle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

public class TranSearcher extends Fragment{
    Activity activity;
    Spinner spinnerDistrict;
    Spinner spinnerUsage;
    EditText editTextBuilding;
    Button buttonReset;
    Button buttonSearch;
    View rootView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because the adapters and the localized label lookups below need a
        // context.
        activity=getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached and returned again when the fragment's view is recreated,
        // which keeps the controls and whatever the user entered in them.
        if(rootView!=null)
            return rootView;
        rootView=inflater.inflate(R.layout.transearcher, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buttonReset=(Button)rootView.findViewById(R.id.buttonReset);
        buttonSearch=(Button)rootView.findViewById(R.id.buttonSearch);

        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        spinnerDistrict=(Spinner)rootView.findViewById(R.id.spinnerDistrict);
        spinnerUsage=(Spinner)rootView.findViewById(R.id.spinnerUsage);
        editTextBuilding=(EditText)rootView.findViewById(R.id.editTextBuilding);

        String[] districtSpinnerArray=getResources().getStringArray(R.array.tran_district_list);
        ArrayAdapter<String> districtStringArrayAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, districtSpinnerArray);
        districtStringArrayAdapter.setDropDownViewResource(R.layout.drop_down_item);
        spinnerDistrict.setAdapter(districtStringArrayAdapter);

        String[] usageSpinnerArray=getResources().getStringArray(R.array.tran_usage_list);
        ArrayAdapter<String> usageStringArrayAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, usageSpinnerArray);
        usageStringArrayAdapter.setDropDownViewResource(R.layout.drop_down_item);
        spinnerUsage.setAdapter(usageStringArrayAdapter);

        SeekBar seekBarArea=(SeekBar)rootView.findViewById(R.id.seekBarArea);
        final TextView textViewAreaValue=(TextView)rootView.findViewById(R.id.textViewAreaValue);
        seekBarArea.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String areaFrame="";
                // Progress values 0 to 6 match the area cases in TranList.createQueryString, where
                // 0 sends no area filter and 6 sends only a lower bound.
                switch(i) {
                    case 0:
                        areaFrame= Language.MyLocalizedString(activity, R.string.Any_Area);
                        break;
                    case 1:
                        areaFrame=Language.MyLocalizedString(activity, R.string.Under_500);
                        break;
                    case 2:
                        areaFrame=Language.MyLocalizedString(activity, R.string._SS500__HY_600);
                        break;
                    case 3:
                        areaFrame=Language.MyLocalizedString(activity, R.string._SS600__HY_800);
                        break;
                    case 4:
                        areaFrame=Language.MyLocalizedString(activity, R.string._SS800__HY_1000);
                        break;
                    case 5:
                        areaFrame=Language.MyLocalizedString(activity, R.string._SS1000__HY_1500);
                        break;
                    case 6:
                        areaFrame=Language.MyLocalizedString(activity, R.string.Over_1500);
                        break;
                }
                textViewAreaValue.setText(areaFrame);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SeekBar seekBarYear=(SeekBar)rootView.findViewById(R.id.seekBarYear);
        final TextView textViewYearValue=(TextView)rootView.findViewById(R.id.textViewYearValue);
        seekBarYear.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Date.getYear counts from 1900, so 1900 is added back. The label shows the
                // current year minus the progress, the same arithmetic TranList uses for its year
                // parameter.
                int rawYear=new Date().getYear()+1900;
                String yearStr;
                if( i==0 )
                    yearStr=Language.MyLocalizedString(activity, R.string.Current_Year);
                else
                    yearStr=String.valueOf(rawYear-i);
                textViewYearValue.setText(yearStr);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SeekBar seekBarMonth=(SeekBar)rootView.findViewById(R.id.seekBarMonth);
        final TextView textViewMonthValue=(TextView)rootView.findViewById(R.id.textViewMonthValue);
        seekBarMonth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String monthStr;
                if( i==0 ) {
                    monthStr=Language.MyLocalizedString(activity, R.string.Any_Month);
                } else {
                    // Progress 1 to 12 reads month_list[0] to month_list[11], so the month seek
                    // bar's maximum has to stay within the array's length.
                    monthStr=getResources().getStringArray(R.array.month_list)[i-1];
                }

                textViewMonthValue.setText(monthStr);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Sets the controls back to position or progress 0. For area and month this means no filter in
     * TranList, but year 0 still sends the current year and district position 0 still maps to a
     * district code.
     */
    public void reset() {
        Spinner districtTrans=(Spinner)rootView.findViewById(R.id.spinnerDistrict);
        Spinner usageTrans=(Spinner)rootView.findViewById(R.id.spinnerUsage);
        SeekBar areaTrans=(SeekBar)rootView.findViewById(R.id.seekBarArea);
        SeekBar yearTrans=(SeekBar)rootView.findViewById(R.id.seekBarYear);
        SeekBar monthTrans=(SeekBar)rootView.findViewById(R.id.seekBarMonth);
        districtTrans.setSelection(0);
        usageTrans.setSelection(0);
        editTextBuilding.setText("");
        areaTrans.setProgress(0);
        yearTrans.setProgress(0);
        monthTrans.setProgress(0);
    }

    public void search() {
        Spinner districtTrans=(Spinner)rootView.findViewById(R.id.spinnerDistrict);
        Spinner usageTrans=(Spinner)rootView.findViewById(R.id.spinnerUsage);
        SeekBar areaTrans=(SeekBar)rootView.findViewById(R.id.seekBarArea);
        SeekBar yearTrans=(SeekBar)rootView.findViewById(R.id.seekBarYear);
        SeekBar monthTrans=(SeekBar)rootView.findViewById(R.id.seekBarMonth);

        Intent aIntent = new Intent(activity, TranList.class);
        Bundle b = new Bundle();
        // Spinner positions are sent as they are; TranList maps each position to the server's
        // code.
        b.putInt("district", districtTrans.getSelectedItemPosition());
        b.putInt("usage", usageTrans.getSelectedItemPosition());
        b.putString("building", editTextBuilding.getText().toString());
        b.putInt("area", areaTrans.getProgress());
        // The year value is a count of years back from now, not a calendar year; TranList
        // subtracts it from the current year.
        b.putInt("year", yearTrans.getProgress());
        b.putInt("month", monthTrans.getProgress());

        aIntent.putExtras(b);
        startActivity(aIntent);
    }
}
