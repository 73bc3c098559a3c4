/*
 * Shows a swipeable photo gallery. Photo strings, optional captions and a starting index come from
 * intent extras, and a ViewPager pages through them with SamplePagerAdapter. Each page is the
 * photovieweritem layout plus a PhotoView that the shared ImageDownloader fills, with the caption
 * and loading views raised above it. The title tracks the current page as "n / total", and an
 * empty photo list shows the no-photo view instead.
 */
package hk.obvotix.pinnacle;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.obvotix.photoview.PhotoView;

public class PhotoViewerV2 extends ABActivity {
	private String photo[];
	private String caption[];
	private String title;
	int currentPosition;
	/**
	 * One downloader serves every page; its mode is set before the adapter is attached.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private ViewPager mViewPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
    	setContentView(R.layout.photoviewerv2);
    	setTitle(Language.MyLocalizedString(this, R.string.Property_Photos));
    	
    	imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
			photo = extras.getStringArray("photo");
			caption = extras.getStringArray("caption");
			// The localized Photos title replaces the Property_Photos title set above and prefixes
			// the page counter.
			title = Language.MyLocalizedString(this, R.string.Photos);
			currentPosition = extras.getInt("thisposition");
        }
        
        setTitle(title);

        mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setPageMargin(10);
	    mViewPager.setAdapter(new SamplePagerAdapter());
	    // Called after setAdapter so that the start index has pages to select.
	    mViewPager.setCurrentItem(currentPosition);
	    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
		        setTitlePageNo();
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	    
	    // With no photos the pager is hidden, the no-photo view is shown and the title gets no
	    // counter.
	    if (photo.length == 0) {
			mViewPager.setVisibility(View.GONE);
	    	findViewById(R.id.layoutNoPhoto).setVisibility(View.VISIBLE);
	    } else {
			setTitlePageNo();
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	public void setTitlePageNo() {
    	// getCurrentItem is zero-based, so on the third of 8 photos the title ends in " - 3 / 8".
    	int pageNo = mViewPager.getCurrentItem() + 1;
    	int pageCount = photo.length;
    	String subTitle = String.valueOf(pageNo) + " / " + String.valueOf(pageCount);
        setTitle(title + " - " + subTitle);
	}
	
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photo.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
        	ViewGroup controlView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.photovieweritem, null);
        			
			PhotoView photoView = new PhotoView(container.getContext());
			
			View viewLoading = controlView.findViewById(R.id.layoutLoading);

			photoView.setTag(viewLoading);
			imageDownloader.download(photo[position], photoView);
			controlView.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			//caption
			TextView textCaption = (TextView)controlView.findViewById(R.id.textCaption);
			// Captions are optional and may be fewer than the photos; pages without a caption hide
			// the caption view.
			if (caption != null && position < caption.length) {
				textCaption.setText(caption[position]);
				textCaption.setVisibility(View.VISIBLE);
				// The PhotoView was added last and would otherwise draw on top, so the caption and
				// the loading view below are raised over it.
				textCaption.bringToFront();
			} else {
				textCaption.setText("");
				textCaption.setVisibility(View.GONE);
			}
			
			//loading bar
			viewLoading.bringToFront();
			
            // Add the page view to the ViewPager and return it
            container.addView(controlView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The page view itself serves as the key object, which isViewFromObject compares by
            // identity and destroyItem removes.
            return controlView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
