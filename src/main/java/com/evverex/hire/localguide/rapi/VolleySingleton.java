/*
 * Provides one process-wide Volley RequestQueue, built on the application context, and an
 * ImageLoader backed by an LRU bitmap cache. loadInto shows a placeholder for non-http URLs. For
 * other URLs it first checks BaseActivity.mMemoryCacheForBitmap, keyed by the URL's hash, and
 * falls back to the ImageLoader. Each loaded bitmap is stored in that cache; on failure the
 * placeholder is shown. Both loadInto and the loader's get switch graph.facebook.com URLs from
 * http to https.
 */
package com.evverex.hire.localguide.rapi;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.MyApplication;

/**
 * Singleton class that ensures that only one RequestQueue instance will exist
 */
public class VolleySingleton {
    private static VolleySingleton mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;


    private VolleySingleton() {
        // Turns on Volley's debug logging for the whole process.
        VolleyLog.DEBUG = true;
        mRequestQueue = getRequestQueue();

        // The ImageLoader takes a reference to a RequestQueue and a new ImageCache.
        // The cache uses an eighth of the available memory, in kilobytes
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // For example, a maxMemory of 256 MB is 262144 KB, which gives a cache limit
                    // of 32768 KB.
                    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
                    final int cacheSize = maxMemory / 8;
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            // Entries are measured in KB, the same unit as cacheSize, so the LRU
                            // limit counts memory, not entries.
                            return bitmap.getByteCount() / 1024;
                        }
                    };

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                }
        ) {
            @Override
            public ImageContainer get(String requestUrl, ImageListener imageListener) {
                Uri uri = Uri.parse(requestUrl);

                if (uri.getHost().equals("graph.facebook.com")) {
                    requestUrl = requestUrl.replaceFirst("http://", "https://");
                }

                return super.get(requestUrl, imageListener);
            }
        };
    }

    public static synchronized VolleySingleton getInstance() {
        if (mInstance == null) {
            mInstance = new VolleySingleton();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The application context keeps the queue from leaking an Activity.
            mRequestQueue = Volley.newRequestQueue(MyApplication.getAppContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void loadInto(final String url, final ImageView imageView) {
        loadInto(url, imageView, 0, null);
    }

    public void loadInto(final String url, final ImageView imageView, int placeholderResource) {
        loadInto(url, imageView, placeholderResource, null);
    }

    public void loadInto(final String url, final ImageView imageView, Bitmap placeHolderBitmap) {
        loadInto(url, imageView, 0, placeHolderBitmap);
    }

    public void loadInto(final String url, final ImageView imageView, final int placeHolderResource, final Bitmap placeHolderBitmap) {
        // Null, empty or non-http URLs, such as a file path or content URI, never reach the
        // network. A placeholder bitmap takes priority over a resource id. With neither, the view
        // is left as it was.
        if (url == null || url.length() == 0 || !url.startsWith("http")) {//Local
            if (placeHolderBitmap != null)
                imageView.setImageBitmap(placeHolderBitmap);
            else if (placeHolderResource != 0) {
                Drawable d = ContextCompat.getDrawable(MyApplication.getAppContext(), placeHolderResource);
                if (d != null)
                    imageView.setImageDrawable(d);
            }
            return;
        }

        Uri uri = Uri.parse(url);

        String finalUrl = url;
        if (uri.getHost().equals("graph.facebook.com")) {
            finalUrl = url.replaceFirst("http://", "https://");
        }
        final String _finalUrl = finalUrl;

        // A hit in this shared cache sets the image at once, without calling the ImageLoader.
        Bitmap bitmap = BaseActivity.mMemoryCacheForBitmap.get("" + _finalUrl.hashCode());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {

            mImageLoader.get(finalUrl, new ImageLoader.ImageListener() {

                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {

                    // Volley's ImageLoader first calls onResponse immediately with a null bitmap
                    // when the image isn't cached. That call goes to onErrorResponse, so the
                    // placeholder shows while loading until a later call brings the bitmap.
                    if (response != null) {
                        final Bitmap bitmap = response.getBitmap();

                        if (bitmap != null) {

                            // Stores the bitmap under the same hash key, so later loadInto calls
                            // for this URL hit the check above.
                            BaseActivity.mMemoryCacheForBitmap.put("" + _finalUrl.hashCode(), bitmap);
                            imageView.setImageBitmap(bitmap);
                        } else
                            onErrorResponse(null);
                    } else
                        onErrorResponse(null);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (placeHolderBitmap != null)
                        imageView.setImageBitmap(placeHolderBitmap);
                    else if (placeHolderResource != 0) {
                        Drawable d = ContextCompat.getDrawable(MyApplication.getAppContext(), placeHolderResource);
                        if (d != null)
                            imageView.setImageDrawable(d);
                    }
                }
            });
        }
    }
}
