package com.evverex.hire.localguide.arrayAdapters;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.rapi.VolleySingleton;

/**
 * Loads a picture URL into a list row's ImageView through the shared Volley image loader and keeps
 * it in BaseActivity's memory cache under the URL. Rows are recycled, so the view is tagged with
 * the URL it wants and a late answer for another URL is dropped. Call it on the UI thread.
 */
public class BitmapWorkerTaskVolley {

    private final ImageView imageView;

    public BitmapWorkerTaskVolley(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * @param params the picture URL, then the calling Context (the loader uses the application
     *               context, so the second one is not needed here)
     */
    public void execute(Object... params) {
        final String url = (String) params[0];
        if (url == null || url.length() == 0) return;
        imageView.setTag(url);

        VolleySingleton.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate answer without a bitmap only means the download has started.
                Bitmap bitmap = response.getBitmap();
                if (bitmap == null) return;
                BaseActivity.mMemoryCacheForBitmap.put(url, bitmap);
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The row keeps the default picture its adapter set.
            }
        });
    }
}
