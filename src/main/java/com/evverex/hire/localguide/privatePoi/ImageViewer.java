/*
 * Shows a list of picture URLs from the intent as full-screen pages to swipe through. The pager
 * adapter builds each page as an ImageView on demand and has Picasso fill it. onCreate reads the
 * extras, sets the adapter and then jumps to the start page. Both the page listener and that first
 * jump go through showPosition, which keeps the "n of m" subtitle in step. urls is set once in
 * onCreate and read by the adapter and by showPosition.
 */
package com.evverex.hire.localguide.privatePoi;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * Full-screen pager of the pictures in the "urls" extra (a Vector of URLs), opened on "index",
 * with "title" in the toolbar and the position as subtitle.
 */
public class ImageViewer extends BaseActivity {

    /**
     * Filled once in onCreate, before the adapter is set, so getCount never sees null.
     */
    private List<String> urls;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : "");

        Serializable extra = getIntent().getSerializableExtra("urls");
        // A missing extra or one of another type gives an empty list, so the pager shows no pages
        // instead of failing.
        if (extra instanceof List) {
            urls = (List<String>) extra;
        } else {
            urls = new Vector<>();
        }

        ViewPager pager = findViewById(R.id.imageViewerPager);
        pager.setAdapter(new ImagesAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        int index = getIntent().getIntExtra("index", 0);
        // An index out of range, e.g. 5 with three URLs, falls back to the first page; with no
        // URLs it stays 0.
        if (index < 0 || index >= urls.size()) {
            index = 0;
        }
        pager.setCurrentItem(index, false);
        // Called directly, so the first subtitle does not depend on the listener firing for the
        // initial jump.
        showPosition(index);
    }

    private void showPosition(int position) {
        ActionBar actionBar = getSupportActionBar();
        // A single picture gets no subtitle; at position 1 of 3 URLs the string gets the values 2
        // and 3.
        if (actionBar != null && urls.size() > 1) {
            actionBar.setSubtitle(getString(R.string.imageViewerPosition, position + 1, urls.size()));
        }
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so comparing by identity is
            // enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageViewer.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            String url = urls.get(position);
            // Picasso refuses an empty path, so an empty URL shows the placeholder only.
            if (url != null && url.length() > 0) {
                Picasso.with(ImageViewer.this).load(url).placeholder(R.drawable.placeholder).into(imageView);
            } else {
                imageView.setImageResource(R.drawable.placeholder);
            }
            // The adapter has to add the page to the container itself; returning it alone would
            // not show it.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Cancelling stops a pending Picasso load from filling a view that is about to leave
            // the pager.
            Picasso.with(ImageViewer.this).cancelRequest((ImageView) object);
            container.removeView((View) object);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the viewer and returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
