/*
 * Backs a list of favourite venues: each row shows a venue's title, description and type icon, and
 * tapping a row opens a two-choice dialog. Choosing removal starts the host's animation when it is
 * a BaseActivity, then runs FavouritesUserAdapter's removal on a new thread, and a finally block
 * stops the animation again. Choosing to open asks OpenMode first and otherwise starts PrivatePoi
 * with the venue serialised as JSON. Rows are recycled through a ViewHolder kept in each view's
 * tag.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.OpenMode;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;

import java.util.Vector;


/**
 * Backs the list of favourite venues (category details). Tapping a row offers removal or opening
 * the venue; removal runs off the UI thread and reports back through a toast.
 */
public class FavouritesCategoryAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {

    /**
     * Kept as an Activity rather than a Context because startActivityForResult and the
     * BaseActivity animation calls both need it.
     */
    private final Activity context;
    private final static String TAG = "FavouritesCategoryAdapter";


    public FavouritesCategoryAdapter(Activity context) {
        // The backing list starts empty, so the list shows nothing until items are added.
        super(context, 0, new Vector<ObjectNode>());
        this.inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    private final LayoutInflater inflater;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // A null item means no dialog at all.
        final ObjectNode item = getItem(position);
        if(item != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Index 0 removes, index 1 opens the venue.
            CharSequence[] list = {
                    getContext().getString(R.string.RemoveFromFavourites),
                    getContext().getString(R.string.goToVenue),
            };
            // A checked index of -1 leaves no choice preselected, and picking a choice calls
            // onClick at once.
            builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // Dismissed before any work, so the dialog is gone whichever choice runs.
                    dialog.dismiss();
                    if (which == 0) {
                        // Hosts that are not a BaseActivity get no animation, and for them
                        // removeFromFavorites skips stopAnimation too.
                        if (context instanceof BaseActivity) {
                            ((BaseActivity)context).startAnimation(null);
                        }
                        // Blocking server call, so off the UI thread; removeFromFavorites stops
                        // the animation.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                removeFromFavorites(item);
                            }
                        }).start();

                    }
                    // Any index other than 0 or 1 does nothing.
                    if (which == 1) {
                        openVenue(item);
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * The category's open mode decides first (link, browser, first provider...); otherwise the
     * venue's own screen opens.
     */
    private void openVenue(ObjectNode item) {
        // OpenMode.openMode is only consulted for a BaseActivity; when it returns true it has
        // handled the venue and PrivatePoi is not started.
        if (context instanceof BaseActivity && OpenMode.openMode((BaseActivity) context, item)) {
            return;
        }
        try {
            Intent intent = new Intent(context, PrivatePoi.class);
            // The venue travels as a JSON string under "categoryData". If serialisation throws,
            // the catch below logs it and no screen opens.
            intent.putExtra("categoryData", Constants.objectMapper.writeValueAsString(item));
            // The result comes back to the host activity with request code 123.
            context.startActivityForResult(intent, 123);
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs on a worker thread: FavouritesUserAdapter's removal, on favourites.categories.
     */
    private void removeFromFavorites(ObjectNode item) {
        try {
            FavouritesUserAdapter.removeFromFavorites(context, "categories", item);
        } finally {
            // Inside finally, so the animation stops even when the removal throws.
            if (context instanceof BaseActivity) {
                ((BaseActivity)context).stopAnimation();
            }
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // Only new rows are inflated and get a holder; a recycled row already carries its holder
        // in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_result_row, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.searchResultIcon = convertView.findViewById(R.id.searchResultIcon);
            viewHolder.searchResultName = convertView.findViewById(R.id.searchResultName);
            viewHolder.searchResultDescription = convertView.findViewById(R.id.searchResultDescription);
            convertView.setTag(viewHolder);
        }
        // holder pattern
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();

        ObjectNode category = getItem(position);
        if (category != null) {
            // path() with asText() yields "" for a missing type, which sends the icon to the blank
            // branch below.
            String type = category.path("type").asText();
            viewHolder.searchResultName.setText(SearchCategoriesManager.getTitleForMyLanguage(category));

            // The venue's description, or else the name of its type.
            String description = SearchCategoriesManager.getDescriptionForMyLanguage(category);
            // Example: an empty description on a venue of type "2" shows
            // CategoryModel.getCategoryLabel("2") instead.
            if (description == null || description.length() == 0)
                description = CategoryModel.getCategoryLabel(type);
            viewHolder.searchResultDescription.setText(description);

            if (type.length() > 0) {
                // Drawable.createFromPath returns null for a file it can't decode, which leaves
                // the row without an icon.
                Drawable icon = Drawable.createFromPath(CategoryModel.getImageForType(type));
                viewHolder.searchResultIcon.setImageDrawable(icon);
            } else {
                // Clears any icon a recycled row still shows from its previous venue.
                viewHolder.searchResultIcon.setImageBitmap(null);
            }
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView searchResultIcon;
        TextView searchResultName;
        TextView searchResultDescription;
    }
}
