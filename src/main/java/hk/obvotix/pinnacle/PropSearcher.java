/*
 * Collects property search criteria from two spinners and seven text fields and hands them to the
 * PropList activity. The fragment keeps its instance across configuration changes and caches its
 * inflated view, so onCreateView returns the same view tree after the first inflation.
 * onViewCreated looks up the widgets, wires the reset and search buttons, and fills both spinners
 * from string-array resources. reset and search both rely on those lookups having already run.
 */
package hk.obvotix.pinnacle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class PropSearcher extends Fragment {

    Spinner spinnerDistrict, spinnerLstype;
    EditText editTextBuilding, editTextGross1, editTextGross2, editTextPrice1, editTextPrice2, editTextRent1, editTextRent2;
    Button buttonReset, buttonSearch;

    /**
     * Cached inflated layout; together with setRetainInstance it lets the same widgets, and the
     * values typed into them, survive a rotation.
     */
    View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object alive when the host activity is recreated, so rootView and
        // the widget fields are not discarded.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view skips reinflation, so text entered before a configuration
        // change is still shown.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.propsearcher, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though it holds text fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Lookups go through rootView, which is the same view passed in here because onCreateView
        // returned it.
        spinnerDistrict = (Spinner)rootView.findViewById(R.id.spinnerDistrict);
        spinnerLstype = (Spinner)rootView.findViewById(R.id.spinnerLstype);
        editTextBuilding = (EditText)rootView.findViewById(R.id.editTextBuilding);
        editTextGross1 = (EditText)rootView.findViewById(R.id.editTextGross1);
        editTextGross2 = (EditText)rootView.findViewById(R.id.editTextGross2);
        editTextPrice1 = (EditText)rootView.findViewById(R.id.editTextPrice1);
        editTextPrice2 = (EditText)rootView.findViewById(R.id.editTextPrice2);
        editTextRent1 = (EditText)rootView.findViewById(R.id.editTextRent1);
        editTextRent2 = (EditText)rootView.findViewById(R.id.editTextRent2);

        buttonReset = (Button)rootView.findViewById(R.id.buttonReset);
        buttonSearch = (Button)rootView.findViewById(R.id.buttonSearch);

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

        // The spinner positions sent later by search are indices into these arrays, so the array
        // order defines what the receiving screen gets.
        String[] arrayModelDistrict = this.getResources().getStringArray(R.array.prop_district_list);
        ArrayAdapter<String> myAdapterDistrict = new ArrayAdapter<String>(this.getActivity(), R.layout.simple_spinner_item, arrayModelDistrict);
        myAdapterDistrict.setDropDownViewResource(R.layout.drop_down_item);
        spinnerDistrict.setAdapter(myAdapterDistrict);

        String[] arrayModelLstype = this.getResources().getStringArray(R.array.prop_lstype_list);
        ArrayAdapter<String> myAdapterLstype = new ArrayAdapter<String>(this.getActivity(), R.layout.simple_spinner_item, arrayModelLstype);
        myAdapterLstype.setDropDownViewResource(R.layout.drop_down_item);
        spinnerLstype.setAdapter(myAdapterLstype);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Position 0 is used as the default for both spinners, and every text field is cleared to an
     * empty string.
     */
    public void reset() {
        spinnerLstype.setSelection(0);
        spinnerDistrict.setSelection(0);
        editTextBuilding.setText("");
        editTextGross1.setText("");
        editTextGross2.setText("");
        editTextPrice1.setText("");
        editTextPrice2.setText("");
        editTextRent1.setText("");
        editTextRent2.setText("");
    }

    /**
     * Sends spinner positions as ints and the text fields as raw strings under fixed keys; nothing
     * is parsed or range-checked here, so a blank lower price and an upper price of 500 arrive as
     * price1 "" and price2 "500".
     */
    public void search() {
        Intent intent = new Intent(getActivity(), PropList.class);
        Bundle bundle = new Bundle();
        bundle.putInt("district", spinnerDistrict.getSelectedItemPosition());
        bundle.putInt("lstype", spinnerLstype.getSelectedItemPosition());
        bundle.putString("building", editTextBuilding.getText().toString());
        bundle.putString("gross1", editTextGross1.getText().toString());
        bundle.putString("gross2", editTextGross2.getText().toString());
        bundle.putString("price1", editTextPrice1.getText().toString());
        bundle.putString("price2", editTextPrice2.getText().toString());
        bundle.putString("rent1", editTextRent1.getText().toString());
        bundle.putString("rent2", editTextRent2.getText().toString());
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
