/*
 * Shows a menu of shortcut buttons; every click goes through one onClick that switches on the view
 * ID and calls a method that starts another screen. Three of these methods open WebViewer with a
 * title, a page width and a link built from the agent directory in string resources. Others start
 * screens directly or pass a fixed author code to ArtList.
 */
package hk.obvotix.pinnacle;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class More extends Fragment implements View.OnClickListener {
    View rootView;

    View btnmortrate;
    View btnvaluation;
    View btnnewsprop;
    View btnphone;
    View btnprophis;
    View btnbranch;
    View btnmapsearch;
    View btnlisting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view means inflation and the findViewById lookups run once per
        // fragment instance; onViewCreated still attaches the listeners again each time.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.more, container, false);

        btnmortrate = rootView.findViewById(R.id.btnmortrate);
        btnvaluation = rootView.findViewById(R.id.btnvaluation);
        btnnewsprop = rootView.findViewById(R.id.btnnewsprop);
        btnphone = rootView.findViewById(R.id.btnphone);
        btnprophis = rootView.findViewById(R.id.btnprophis);
        btnbranch = rootView.findViewById(R.id.btnbranch);
        btnmapsearch = rootView.findViewById(R.id.btnmapsearch);
        btnlisting = rootView.findViewById(R.id.btnlisting);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment is the single listener for all eight buttons, and onClick tells them apart
        // by ID.
        btnmortrate.setOnClickListener(this);
        btnvaluation.setOnClickListener(this);
        btnnewsprop.setOnClickListener(this);
        btnphone.setOnClickListener(this);
        btnprophis.setOnClickListener(this);
        btnbranch.setOnClickListener(this);
        btnmapsearch.setOnClickListener(this);
        btnlisting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An ID matching no case is ignored.
        switch (v.getId()) {
            case R.id.btnbranch:
                branchOnClick();
                break;
            case R.id.btnmapsearch:
                mapsearchOnClick();
                break;
            case R.id.btnprophis:
                prophisOnClick();
                break;
            case R.id.btnmortrate:
                mortrateOnClick();
                break;
            case R.id.btnvaluation:
                bankvalOnClick();
                break;
            case R.id.btnnewsprop:
                newspropOnClick();
                break;
            case R.id.btnlisting:
                listingOnClick();
                break;
            case R.id.btnphone:
                phoneOnClick();
                break;
        }
    }

    public void mapsearchOnClick() {
        startActivity(new Intent(getActivity(), MapSearchActivity.class));
    }

    public void branchOnClick() {
        startActivity(new Intent(getActivity(), BranchDetail.class));
    }

    public void prophisOnClick() {
        startActivity(new Intent(getActivity(), PropHis.class));
    }

    public void mortrateOnClick() {
        // WebViewer receives the extras "title", "link" and "pagewidth"; each web page passes its
        // own width: 570 here, 410 for valuation, 460 for phone.
        Intent intent = new Intent(getActivity(), WebViewer.class);
        Bundle b = new Bundle();
        b.putString("title", "按揭利率");
        b.putString("link",
                "http://data.example/" + getResources().getString(R.string.app_agent_dir)
                        + "/rss/mortgage_rate.php");
        b.putInt("pagewidth", 570);
        intent.putExtras(b);
        startActivity(intent);
    }

    public void bankvalOnClick() {
        Intent intent = new Intent(getActivity(), WebViewer.class);
        Bundle b = new Bundle();
        b.putString("title", "銀行估價");
        b.putString("link",
                "http://data.example/" + getResources().getString(R.string.app_agent_dir)
                        + "/rss/bankval.php");
        b.putInt("pagewidth", 410);
        intent.putExtras(b);
        startActivity(intent);
    }

    public void newspropOnClick() {
        Intent intent = new Intent(getActivity(), ArtList.class);
        Bundle b = new Bundle();
        // ArtList is given the fixed author code under the key "author_code".
        b.putString("author_code", "PHK_NEWSPROP");
        intent.putExtras(b);
        startActivity(intent);
    }

    public void listingOnClick() {
        startActivity(new Intent(getActivity(), Listing.class));
    }

    public void phoneOnClick() {
        Intent intent = new Intent(getActivity(), WebViewer.class);
        Bundle b = new Bundle();
        b.putString("title", "相關電話");
        b.putString("link",
                "http://data.example/" + getResources().getString(R.string.app_agent_dir)
                        + "/rss/phone.php");
        b.putInt("pagewidth", 460);
        intent.putExtras(b);
        startActivity(intent);
    }
}
