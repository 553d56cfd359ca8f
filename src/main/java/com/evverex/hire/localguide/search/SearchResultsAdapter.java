/*
 * Binds MySearchSuggestion items to rows built from the search_result_row layout. A new row is
 * inflated once, and its three views are cached in a ViewHolder stored as the row's tag; recycled
 * rows reuse that holder. Each binding sets the name from the suggestion body, the icon from the
 * node's "type" and the description from its venue city.
 */
package com.evverex.hire.localguide.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;

import java.util.Vector;

public class SearchResultsAdapter extends ArrayAdapter<MySearchSuggestion> {
    private static final String TAG = SearchResultsAdapter.class.getSimpleName();
    private final LayoutInflater inflater;

    public SearchResultsAdapter(@NonNull Context context, @NonNull Vector<MySearchSuggestion> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Only a fresh row is inflated and given a holder, because a recycled convertView already
        // carries its holder in the tag.
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.search_result_row, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.searchResultIcon = convertView.findViewById(R.id.searchResultIcon);
            viewHolder.searchResultName = convertView.findViewById(R.id.searchResultName);
            viewHolder.searchResultDescription = convertView.findViewById(R.id.searchResultDescription);
            convertView.setTag(viewHolder);
        }

        MySearchSuggestion searchSuggestion = getItem(position);

        if (searchSuggestion != null) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.searchResultName.setText(searchSuggestion.getBody());

            try {
                JsonNode infoCategory = searchSuggestion.getInfoCategory();

                String type = infoCategory.get("type").asText();
                // An empty type, as on geocoded places, clears the icon so that a recycled row
                // does not keep the previous item's image.
                if (type.length() > 0) {
                    String fileName = CategoryModel.getImageForType(type);
                    Drawable thumb = Drawable.createFromPath(fileName);
                    viewHolder.searchResultIcon.setImageDrawable(thumb);
                }
                else {
                    viewHolder.searchResultIcon.setImageBitmap(null);
                }

                // If "type", "venue" or "city" is missing, get returns null and asText throws. The
                // catch skips the remaining steps, so the row keeps whatever the earlier steps or
                // an earlier binding set.
                String city = infoCategory.get("venue").get("city").asText();
                viewHolder.searchResultDescription.setText(city);
            } catch (Exception ignore) {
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
