/*
 * Binds category or point nodes to search_result_row rows, with the title and description in the
 * user's language and an icon. The icon comes from a local image for the node's type, or else from
 * a remote icon URL loaded through VolleySingleton, or else it is cleared. A tap hands the node to
 * OpenMode when it has an openMode key. Otherwise it opens PrivatePoi with the node as JSON, and
 * the result returns to the activity under Home.PRIVATE_POI.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.OpenMode;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Vector;

import me.grantland.widget.AutofitTextView;

public class LinksArrayAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {

	private final LayoutInflater inflater;
	/**
	 * It is kept as a BaseActivity because tapped items start activities for a result on it.
	 */
	private final BaseActivity context;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		ObjectNode node = getItem(position);
		if (node != null) {
			// The key's presence alone chooses OpenMode, whatever its value.
			if (node.has("openMode")){
				OpenMode.openMode(context, node);
			} else {
				try {
					Intent intent = new Intent(context, PrivatePoi.class);
					// If serializing the node throws, the tap does nothing.
					intent.putExtra("categoryData",  Constants.objectMapper.writeValueAsString(node));
					context.startActivityForResult(intent, Home.PRIVATE_POI);
				} catch (Exception ex){

				}

			}
		}
	}

	public LinksArrayAdapter(@NonNull BaseActivity context) {
		super(context, 0, new Vector<ObjectNode>());
		this.context = context;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		ViewHolder holder = null;

		// The row layout and its child lookups are created once and kept in the view tag; recycled
		// rows reuse them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_result_row, parent, false);
			holder = new ViewHolder();
			holder.parent = convertView.findViewById(R.id.parent);
			holder.title = convertView.findViewById(R.id.searchResultName);
			holder.description = convertView.findViewById(R.id.searchResultDescription);
			holder.image = convertView.findViewById(R.id.searchResultIcon);
			convertView.setTag(holder);
		}

		holder = (ViewHolder) convertView.getTag();

		ObjectNode item = getItem(position);

		if (item != null) {
			String title = SearchCategoriesManager.getTitleForMyLanguage(item);
			holder.title.setText(title);
			// An exception here skips the rest of the binding, so description or icon can keep
			// what a recycled row showed before.
			try {
				String description = SearchCategoriesManager.getDescriptionForMyLanguage(item);
				// A blank description clears whatever text the recycled row already had.
				if (description != null && description.length() > 0) {
					holder.description.setText(description);
				} else {
					holder.description.setText("");
				}
				String type = item.path("type").asText();
				// A non-empty type wins over the icon URL. Drawable.createFromPath returns null
				// for a file it cannot decode, which leaves the image empty.
				if (type.length() > 0) {
					String path = CategoryModel.getImageForType(type);
					Drawable d = Drawable.createFromPath(path);
					holder.image.setImageDrawable(d);
				} else {
					String imageurl = item.path("icon").asText();
					if (imageurl != null && imageurl.length() > 0) {
						VolleySingleton.getInstance().loadInto(imageurl, holder.image);
					} else {
						// The image is cleared so a recycled row does not keep its previous icon.
						holder.image.setImageBitmap(null);
					}
				}
			} catch (Exception ex) {
			}
		}
		return convertView;
	}

	public class ViewHolder {
		public RelativeLayout parent;
		AutofitTextView title;
		AutofitTextView description;
		ImageView image;

		protected ViewHolder() {
		}
	}
}
