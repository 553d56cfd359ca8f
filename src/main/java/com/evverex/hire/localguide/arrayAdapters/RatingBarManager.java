/*
 * Draws and reads a five-star rating on a layout that holds the views star1 to star5, in either a
 * black or a default set of star drawables. setValue fills stars, resetValue empties all of them,
 * and setClickListenerForRating makes a tap fill every star up to the one tapped and report a
 * 1-based rating.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.view.View;
import android.widget.ImageView;

import com.evverex.hire.localguide.R;

public class RatingBarManager {

    public static void setValue(View layout, int value, boolean black) {
        int stars[] = new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
        // The value is clamped to 0 to 5: for example, 7 fills all five stars and -2 fills none.
        // Stars past the value keep whatever image they already had.
        if(value >= stars.length)
            value = stars.length;
        if (value <= 0)
            value = 0;

        for (int i = 0; i < value; i++) {
            int res = R.drawable.full_star;
            if (black)
                res = R.drawable.full_star_black;
            ImageView starView = layout.findViewById(stars[i]);
            starView.setImageResource(res);
        }
    }

    /**
     * Every star, whatever its current state, is set to the empty drawable of the chosen colour.
     */
    public static void resetValue(View layout, boolean black) {
        int stars[] = new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};

        for (int star : stars) {
            int res = R.drawable.empty_star;
            if (black)
                res = R.drawable.empty_star_black;
            ImageView starView = layout.findViewById(star);
            starView.setImageResource(res);
        }
    }

    public interface ClickRating {
        void rateClicked(int rating);
    }

    public static void setClickListenerForRating(final View layout, final boolean black, final ClickRating clickRating) {
        final int stars[] = new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the 0-based index set in the loop below. Tapping star3 (index 2)
                // fills indices 0 to 2, empties 3 and 4, and reports 3.
                int starIndex = ((Integer) view.getTag()).intValue();
                int resFull = R.drawable.full_star;
                if (black)
                    resFull = R.drawable.full_star_black;
                int resEmpty = R.drawable.empty_star;
                if (black)
                    resEmpty = R.drawable.empty_star_black;
                for (int i = 0; i < stars.length; i++) {
                    ImageView starView = layout.findViewById(stars[i]);
                    if (i <= starIndex) {
                        starView.setImageResource(resFull);
                    } else {
                        starView.setImageResource(resEmpty);
                    }
                }
                // The callback runs after the stars are redrawn, so it sees the new state on
                // screen.
                clickRating.rateClicked(starIndex + 1);
            }
        };
        for (int i = 0; i < stars.length; i++) {
            ImageView starView = layout.findViewById(stars[i]);
            starView.setOnClickListener(onclick);
            // The tag must be an Integer, because onClick casts it back to find the tapped index.
            starView.setTag(Integer.valueOf(i));
        }
    }
}
