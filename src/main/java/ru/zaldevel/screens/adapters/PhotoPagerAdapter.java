/*
 * Shows photos from a list of URLs as pager pages. Each page's bitmap is loaded through
 * ImageViewEx and stored by position in photosCache after the first successful load. Pages that
 * are re-created later take the cached bitmap instead of loading again.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briletec.controls.ImageViewEx;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.SimpleCallListener;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.StringArray;

public class PhotoPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * The constructor always replaces this initial value with the caller's list.
     */
    private ArrayList<String> urls = new StringArray();
    /**
     * Keyed by page position and kept for the adapter's lifetime; destroyItem does not evict
     * entries.
     */
    private final SparseArray<Bitmap> photosCache = new SparseArray<>();

    public PhotoPagerAdapter(Context context, ArrayList<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final ImageViewEx ivPhoto = (ImageViewEx) LayoutInflater.from(context).inflate(R.layout.item_photo, null);
        Bitmap b = photosCache.get(position);
        if (b == null) {
            // Only the success callback is handled here: it caches the bitmap and then shows it.
            ivPhoto.setImageUrl(urls.get(position), new SimpleCallListener() {
                @Override
                public void onSuccess(JsResult result) {
                    photosCache.put(position, (Bitmap) result.getObject());
                    ivPhoto.setImageBitmap(photosCache.get(position));
                }
            });
        } else {
            ivPhoto.setImageBitmap(b);
        }
        container.addView(ivPhoto);
        return ivPhoto;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageViewEx) object);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the view itself, as returned by instantiateItem.
        return view.equals(object);
    }
}
