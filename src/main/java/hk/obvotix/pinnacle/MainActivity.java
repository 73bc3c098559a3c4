/*
 * Hosts the app's five main sections as fragments in a pager and drives them from a tab bar with
 * custom icon-and-text tabs. initView creates one instance of each fragment, and the adapter hands
 * those instances to the pager. The selected tab's label is drawn in white and the rest in the
 * unselected color, and Back returns to the first tab before leaving the app.
 */
package hk.obvotix.pinnacle;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    PagerAdapter adapter;
    CoustomViewPager viewPager;
    TabLayout tabLayout;
    ViewGroup.LayoutParams params;
    LinearLayout layout;
    LayoutInflater layoutInflater;
    View tabView;
    ImageView tabIcon;
    TextView[] tabText;
    /**
     * The tab count; the tabName and tabIcons arrays and the cases in getItem must all have this
     * many entries.
     */
    int tabtotal = 5;
    MainPage mainPage;
    PropSearcher propSearcher;
    TranSearcher tranSearcher;
    MortCalEx mortCalEx;
    More more;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);


        layoutInflater = LayoutInflater.from(this);


        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));


        initView();
    }


    public void initView() {


        mainPage = new MainPage();
        propSearcher = new PropSearcher();
        tranSearcher = new TranSearcher();
        mortCalEx = new MortCalEx();
        more = new More();


        String tabName[] = {"主目錄", "樓盤搜尋", "成交紀錄", "按揭計算", "更多..."};
        int tabIcons[] = {R.drawable.ic_tab_menu, R.drawable.ic_tab_search, R.drawable.ic_tab_tran, R.drawable.ic_tab_mortgage, R.drawable.ic_tab_more};

        viewPager = (CoustomViewPager) findViewById(R.id.viewPager);// Locate the view pager in activity_main.xml
        // The limit equals the tab count, so every page stays attached instead of being destroyed
        // and rebuilt while the user switches tabs.
        viewPager.setOffscreenPageLimit(tabtotal);
        viewPager.disableScroll(true);

        adapter = new PagerAdapter
                (getSupportFragmentManager(), tabtotal);    // Set the View Pager Adapter into ViewPager
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Gives exactly one label the selected color. tabText is filled further down in
                // initView, before any page change can fire.
                for (int i = 0; i < tabtotal; i++) {
                    if (position == i) {
                        tabText[i].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
                    } else {
                        tabText[i].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tabUnselected));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Creates one tab for each adapter page, so getTabAt(i) in the loop below has a tab to
        // return for every index below tabtotal.
        tabLayout.setupWithViewPager(viewPager);

        tabText = new TextView[tabtotal];

        for (int i = 0; i < tabtotal; i++) {
            // Each pass inflates a fresh tab view and replaces the tab's default content with that
            // icon and label.
            tabView = layoutInflater.inflate(R.layout.custom_tab, null);

            tabIcon = (ImageView) tabView.findViewById(R.id.imageView);

            tabText[i] = (TextView) tabView.findViewById(R.id.textView2);

            tabIcon.setImageResource(tabIcons[i]);

            tabText[i].setText(tabName[i]);

            tabLayout.getTabAt(i).setCustomView(tabView);

        }

        // The pager starts on page 0 without calling onPageSelected, so the first tab's label is
        // colored here.
        tabText[0].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));


    }


    //This is our viewPager's PagerAdapter.
    public class PagerAdapter extends FragmentStatePagerAdapter {

        int mNumOfTabs;

        PagerAdapter(FragmentManager fm, int numberOfTabs) {
            super(fm);
            this.mNumOfTabs = numberOfTabs;
        }

        @Override
        public Fragment getItem(int position) {


            // Returns the fragments created in initView rather than new ones, so each tab keeps a
            // single fragment instance. Positions outside 0 to 4 get null.
            switch (position) {
                case 0:
                    return mainPage;
                case 1:
                    return propSearcher;
                case 2:
                    return tranSearcher;
                case 3:
                    return mortCalEx;
                case 4:
                    return more;
            }

            return null;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    @Override
    public void onBackPressed() {
        // On any tab other than the first, Back switches to tab 0; only from tab 0 does it fall
        // through to the default behavior.
        if(viewPager.getCurrentItem() == 0){
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    public void sendWhatsapp(){

    }
}
