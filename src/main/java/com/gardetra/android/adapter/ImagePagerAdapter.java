/*
 * Pages through an array of image records in a ViewPager, one zoomable PhotoView per page.
 * instantiateItem inflates a page, adds it to the container and returns that same view as the
 * page's key, which isViewFromObject matches by identity and destroyItem removes. Each image loads
 * through the application-wide ImageLoader, which receives the page's progress spinner and the
 * size limits given to the constructor.
 */
package com.gardetra.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.fedorvlasov.lazylist.ImageLoader;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.GardetraImageData;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerAdapter extends PagerAdapter {

    protected GardetraImageData[] images;
    protected int maxWidth;
    protected int maxHeight;
    ImageLoader imageLoader = GardetraApplication.getImageLoader();
    
    public ImagePagerAdapter(GardetraImageData[] images, int maxWidth, int maxHeight) {
        this.images = images;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public int getCount() {
        // A null array means no pages.
        return (images != null) ? images.length : 0;
    }

    @Override
    public View instantiateItem(ViewGroup view, int position) {
        View imageLayout = ((LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_page, null);
        view.addView(imageLayout);
        final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.iv_photo);
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.pb_spinner);

        // Any Throwable from building the URL or starting the load, out-of-memory errors included,
        // is caught, so the page is still returned and stays in the pager.
        try {
            // The width limit picks the size requested in the URL: maxWidth 1080 asks for
            // 1600x1200 and maxWidth 720 for 800x600; the limits themselves go to the loader
            // unchanged.
            if(maxWidth >= 800) {
                String imageSrc = GardetraUtils.getImageUrlWithSize(images[position].imageSrcUrl , 1600, 1200, "g");
                imageLoader.DisplayImage(imageSrc, imageView, 0, spinner, maxWidth, maxHeight);
            } else {
                String imageSrc = GardetraUtils.getImageUrlWithSize(images[position].imageSrcUrl , 800, 600, "g");
                imageLoader.DisplayImage(imageSrc, imageView, 0, spinner, maxWidth, maxHeight);
            }
        } catch(Throwable t) {
            if (t instanceof OutOfMemoryError) {
                // Out-of-memory errors are not handled here
            }
        }
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so removing it undoes the addView.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
