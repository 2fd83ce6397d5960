/*
 * Shows an auction's images full screen in a ViewPager. On a fresh start it takes "auction",
 * "start" and "shouldCacheMediumImage" from the Intent; after recreation it takes them from the
 * saved Bundle. It finishes at once if there are no images. Each page change updates a "n of
 * total" title and prefetches neighbouring images through the shared ImageLoader. Back returns the
 * current page as "endingImageIndex" with RESULT_OK, so the caller can resume at that image.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fedorvlasov.lazylist.ImageLoader;
import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.ImagePagerAdapter;
import com.gardetra.android.fix.GardetraViewPager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.AuctionSearchData;

public class ImagePagerActivity extends GardetraBaseActivity implements ViewPager.OnPageChangeListener 
{
    private static final String TAG = "ImagePagerActivity";
    
    protected AuctionSearchData auction;
    /**
     * Only the starting page; it is not updated as the user swipes, which is why the saved state
     * reads the pager itself.
     */
    protected int currentImageIndex;
    boolean shouldCacheMediumImage = true;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        
        GardetraViewPager viewPager = (GardetraViewPager) findViewById(R.id.image_view_pager);
        
        super.onSaveInstanceState(outState);
        
        outState.putParcelable("auction", auction);
        // Saves the pager's live position rather than currentImageIndex. A rotation after swiping
        // from page 0 to page 3 therefore reopens on page 3.
        outState.putInt("currentImageIndex", viewPager.getCurrentItem());
        outState.putBoolean("shouldCacheMediumImage", shouldCacheMediumImage);
    }
    
    /**
     * Called from onCreate on recreation. The defaults (0 and true) match the defaults used for
     * the Intent extras.
     */
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState)
    {
        super.restoreInstanceState(savedInstanceState);
       
        auction = (AuctionSearchData)savedInstanceState.getParcelable("auction");
        currentImageIndex = savedInstanceState.getInt("currentImageIndex", 0);
        shouldCacheMediumImage = savedInstanceState.getBoolean("shouldCacheMediumImage", true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        if (!setContentViewSafely(TAG, R.layout.image_pager))
        {
            finish();
            return;
        }
       
        if (android.os.Build.VERSION.SDK_INT >= 14) 
        {
            // On API 14 and higher the action bar is hidden to keep the images full screen; lower
            // levels keep it.
            getActionBar().hide();
        }
        
        if(savedInstanceState == null)
        {
            Intent activityIntent = getIntent(); 
            if (activityIntent.getExtras() != null) 
            {
                auction = (AuctionSearchData)activityIntent.getExtras().getParcelable("auction");
                currentImageIndex = activityIntent.getIntExtra("start", 0);
                shouldCacheMediumImage = activityIntent.getBooleanExtra("shouldCacheMediumImage", true);
            }
        }
        else
        {
            restoreInstanceState(savedInstanceState);
        }
        
        // A missing auction, a null image array or an empty one all end the activity, so later
        // code can index auction.images.
        if (auction == null 
            || auction.images == null 
            || auction.images.length == 0)
        {
            finish();
            return;
        }
        
        GardetraViewPager viewPager = (GardetraViewPager) findViewById(R.id.image_view_pager);
        // The adapter is given the screen size in pixels along with the image list.
        viewPager.setAdapter(new ImagePagerAdapter(auction.images, gardetraApp.getScreenWidthPX(), gardetraApp.getScreenHeightPX()));
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(currentImageIndex);
       
        // Sets the title for the starting page directly; a start of 2 with 5 images shows "3 of
        // 5".
        setPageIndicator(currentImageIndex);
    }

    @Override
    public void onBackPressed() 
    {
        GardetraViewPager viewPager = (GardetraViewPager) findViewById(R.id.image_view_pager);
        Intent i = new Intent();
        i.putExtra("endingImageIndex", viewPager.getCurrentItem());
        setResult(RESULT_OK, i);
        finish();
    }
    
    public void setPageIndicator(int pageNumber)
    {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        if (tvTitle != null && auction != null && auction.images != null)
        {
            // pageNumber is zero-based, so the first page reads "1 of N".
            tvTitle.setText((pageNumber + 1) + " of " + auction.images.length);
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int arg0) 
    {
        
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) 
    {
        
    }

    /**
     * Prefetches 800x600 versions of the neighbouring images, staying within bounds. With 5
     * images, page 0 caches only page 1, and page 4 caches only page 3, since 5 < 5 fails. When
     * shouldCacheMediumImage is true, it also caches the 320x320 version of the current image.
     */
    @Override
    public void onPageSelected(int pageNumber) 
    {
        setPageIndicator(pageNumber);
        
        ImageLoader imageLoader = GardetraApplication.getImageLoader();
        
        //Cache page n+1 and n-1
        if(pageNumber+1 < auction.images.length)
        {
            imageLoader.cacheImage(GardetraUtils.get800x600gUrl(auction.images[pageNumber+1].imageSrcUrl));
        }
        
        if(pageNumber-1 >= 0)
        {
            imageLoader.cacheImage(GardetraUtils.get800x600gUrl(auction.images[pageNumber-1].imageSrcUrl));
        }
        
        //Cache page n 320x320m image.
        if(shouldCacheMediumImage)
        {
            imageLoader.cacheImage(GardetraUtils.get320x320mUrl(auction.images[pageNumber].imageSrcUrl));
        }
    }
 }
