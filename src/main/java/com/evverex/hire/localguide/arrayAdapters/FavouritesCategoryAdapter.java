package com.evverex.hire.localguide.arrayAdapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.OpenMode;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Backs the list of favourite venues (category details). Tapping a row offers removal or opening
 * the venue; removal runs off the UI thread and reports back through a toast.
 */
public class FavouritesCategoryAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {

    private final Activity context;
    private final static String TAG = "FavouritesCategoryAdapter";


    public FavouritesCategoryAdapter(Activity context) {
        super(context, 0, new Vector<ObjectNode>());
        this.inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    private final LayoutInflater inflater;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        final ObjectNode item = getItem(position);
        if(item != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Index 0 removes, index 1 opens the venue.
            CharSequence[] list = {
                    getContext().getString(R.string.RemoveFromFavourites),
                    getContext().getString(R.string.goToVenue),
            };
            builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    if (which == 0) {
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
        if (context instanceof BaseActivity && OpenMode.openMode((BaseActivity) context, item)) {
            return;
        }
        try {
            Intent intent = new Intent(context, PrivatePoi.class);
            intent.putExtra("categoryData", Constants.objectMapper.writeValueAsString(item));
            context.startActivityForResult(intent, 123);
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs on a worker thread. It removes the entry in favourites.categories whose id matches,
     * saves the whole favourites object back to the server, and broadcasts "refreshFavourites".
     */
    private void removeFromFavorites(ObjectNode item) {
        try {
            final String categoryId = item.get("id").asText();
            JsonNode favourites = LoginManager.getInstance().getInfoLogin().get("favourites");
            if (favourites == null)
                favourites = Constants.objectMapper.createObjectNode();

            JsonNode categories = favourites.get("categories");
            if (categories != null && categories.isArray()) {
                for (int i = 0; i < categories.size(); i++) {
                    String id = categories.get(i).get("id").asText();
                    if (id.equals(categoryId)) {
                        ((ArrayNode) categories).remove(i);
                        break;
                    }
                }
                // An emptied list is dropped rather than sent as [].
                if (categories.size() > 0)
                    ((ObjectNode) favourites).set("categories", categories);
                else
                    ((ObjectNode) favourites).remove("categories");

                JSONObject favouritesJO = new JSONObject(Constants.objectMapper.writeValueAsString(favourites));
                JSONObject data = new JSONObject();
                data.put("favourites", favouritesJO);
                final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);

                if (resp != null) {
                    LoginManager.getInstance().setInfoLogin(resp);
                }

                Intent intent = new Intent("refreshFavourites");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resp != null)
                            Toast.makeText(context, context.getString(R.string.removedFromFavourites), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, context.getString(R.string.errorContactingServer), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        } finally {
            if (context instanceof BaseActivity) {
                ((BaseActivity)context).stopAnimation();
            }
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_result_row, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.searchResultIcon = (ImageView)convertView.findViewById(R.id.searchResultIcon);
            viewHolder.searchResultName = (TextView)convertView.findViewById(R.id.searchResultName);
            viewHolder.searchResultDescription = (TextView)convertView.findViewById(R.id.searchResultDescription);
            convertView.setTag(viewHolder);
        }
        // holder pattern
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();

        ObjectNode category = getItem(position);
        if (category != null) {
            String type = category.path("type").asText();
            viewHolder.searchResultName.setText(SearchCategoriesManager.getTitleForMyLanguage(category));

            // The venue's description, or else the name of its type.
            String description = SearchCategoriesManager.getDescriptionForMyLanguage(category);
            if (description == null || description.length() == 0)
                description = CategoryModel.getCategoryLabel(type);
            viewHolder.searchResultDescription.setText(description);

            if (type.length() > 0) {
                Drawable icon = Drawable.createFromPath(CategoryModel.getImageForType(type));
                viewHolder.searchResultIcon.setImageDrawable(icon);
            } else {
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
