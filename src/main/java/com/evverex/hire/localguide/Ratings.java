/*
 * Shows the reviews of one category and lets the user post a new one. onCreate builds a ratings
 * object from the "ratings" JSON extra, or an empty one with count 0 and no rates. It then shows
 * the count and feeds each entry of the "rates" array to RatingsArrayAdapter. The star bar stores
 * the chosen value in ratingClicked, and send posts that value with the review text on a worker
 * thread. On success the activity returns RATING_ADDED to its caller and closes.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.RatingBarManager;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class Ratings extends BaseActivity {

    private static final String TAG = "Ratings";
    /**
     * Result code returned to the caller after a review is saved.
     */
    public static final int RATING_ADDED = 86;
    private ObjectNode ratings;
    private String idCategory;
    /**
     * Stars picked on the rating bar; stays 0 until the user taps one, and send treats 0 as no
     * rating given.
     */
    private int ratingClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ratings);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            final Intent intent = getIntent();
            idCategory = intent.getStringExtra("idCategory");
            setTitle(intent.getStringExtra("title"));
            final String ratingsJson = intent.getStringExtra("ratings");
            // Expects an object with a "count" number and a "rates" array; the fallback builds the
            // same shape so the code below can read both keys.
            if( ratingsJson != null )
                ratings = (ObjectNode) Constants.objectMapper.readTree(ratingsJson);
            else
            {
                ratings = Constants.objectMapper.createObjectNode();
                ratings.put("count", 0);
                ratings.set("rates", Constants.objectMapper.createArrayNode());
            }
        } catch (IOException e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }

        TextView reviewsNumber = findViewById(R.id.reviewsNumber);
        // The shown total comes from "count", not from the size of "rates".
        reviewsNumber.setText(getString(R.string.reviews, ratings.get("count").asInt()));

        ListView listviewRating = findViewById(R.id.listViewRatings);
        final RatingsArrayAdapter ratingAdapter = new RatingsArrayAdapter(new Vector<ObjectNode>());
        listviewRating.setAdapter(ratingAdapter);
        ArrayNode rates = (ArrayNode)ratings.get("rates");
        for( int i = 0; i < rates.size(); ++i )
        {
            ObjectNode rate = (ObjectNode) rates.get(i);
            ratingAdapter.add(rate);
        }

        final EditText review = findViewById(R.id.review);
        View send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String reviewText = review.getText().toString();
                // Both a star value and non-empty text are required; otherwise a prompt toast is
                // shown and nothing is sent.
                if( ratingClicked == 0 || reviewText.length() == 0 )
                    Toast.makeText(Ratings.this, R.string.insertAReview, Toast.LENGTH_SHORT).show();
                else {
                    startAnimation(null);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The review is tagged with the first of the user's languages from
                            // LoginManager.
                            final boolean res = Rapi.sendRatingForCategory(idCategory, ratingClicked, reviewText, LoginManager.getInstance().getLanguages().get(0).asText());
                            stopAnimation();
                            if (res) {
                                setResult(RATING_ADDED);
                                finish();
                            } else
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Ratings.this, getString(R.string.errorDuringRating), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                    }).start();
                }
            }
        });

        View ratingBar = findViewById(R.id.ratingBar);
        RatingBarManager.setClickListenerForRating(ratingBar, false, new RatingBarManager.ClickRating() {
            @Override
            public void rateClicked(int rate) {
                ratingClicked = rate;
            }
        });
    }

    /**
     * Renders one review per row, reusing recycled rows through a ViewHolder stored in the row's
     * tag.
     */
    private class RatingsArrayAdapter extends ArrayAdapter<ObjectNode> {

        private final LayoutInflater inflater;

        public RatingsArrayAdapter(Vector<ObjectNode> objects) {
            super(Ratings.this, 0, objects);
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if(convertView==null){
                convertView = inflater.inflate(R.layout.rate_row, parent, false);

                // ViewHolder pattern
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.username = convertView.findViewById(R.id.username);
                viewHolder.review = convertView.findViewById(R.id.review);
                viewHolder.ratingBar = convertView.findViewById(R.id.ratingBar);

                convertView.setTag(viewHolder);
            }

            // Get the current ObjectNode
            ObjectNode item = getItem(position);

            if(item!= null) {
                // ViewHolder Pattern
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();

                // Here I populate my rowHolder
                String username = getString(R.string.username) + (position + 1);
                // "now" holds seconds; multiplying by 1000 gives the milliseconds Date expects, so
                // 5 becomes 5000.
                long now = item.get("now").asLong() * 1000;
                Date date = new Date(now);
                String dateFormated = Library.convertRawDateToReadableDate(date, true, MyApplication.getAppContext());
                // Shows the label in bold, followed by the readable date.
                viewHolder.username.setText(Html.fromHtml("<B>" + username + "</B> " + dateFormated));

                viewHolder.review.setText(item.get("reason").asText());

                // Fills the row's star bar with the review's "rate" value.
                RatingBarManager.setValue(viewHolder.ratingBar, item.get("rate").asInt(), true);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView username;
            TextView review;
            LinearLayout ratingBar;
        }
    }
}
