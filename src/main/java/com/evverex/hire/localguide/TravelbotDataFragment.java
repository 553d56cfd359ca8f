/*
 * Shows the result list for one service inside the Travelbot pager. onCreateView reads the service
 * name from the arguments, builds a ListView backed by a ServicesAdapter, and fills it from the
 * host activity's serviceData. After that, the activity's pager adapter calls updateData again
 * with the full, growing vector of results. Tapping a row opens that result through the server's
 * visit redirect in a Custom Tab.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.LoginManager;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class that represent the result of a specific service
 */

public class TravelbotDataFragment extends Fragment {

    private String service;
    private ServicesAdapter servicesAdapter;



    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The pager adapter sets this argument when it creates the fragment.
        service = getArguments().getString("service");

        ListView listView = new ListView(getActivity());
        listView.setDividerHeight(0);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        servicesAdapter = new ServicesAdapter(this.getContext());

        listView.setAdapter(servicesAdapter);
        listView.setOnItemClickListener(servicesAdapter);
        // The host must be Travelbot for this cast to work; this call fills the list with every
        // result gathered before the page was created.
        updateData(((Travelbot) getActivity()).serviceData.get(service));

        return listView;
    }

    /**
     * Update the data with a vector of data
     *
     * @param datas The list of data to show
     */
    public void updateData(Vector<ObjectNode> datas){
        // A service can be listed before any result for it has arrived
        if (datas == null) {
            return;
        }
        // datas holds every result for the service so far, so links already shown are skipped. A
        // first call with [a, b] adds two rows; a later call with [a, b, c] adds only c.
        for(int i = 0; i < datas.size(); i++){
            ObjectNode result = datas.get(i);
            if(!servicesAdapter.contain(result.get("link").asText())){
                servicesAdapter.add(result);
            }
        }
    }

    /**
     * Return the service
     *
     * @return Get the service
     */
    public String getService(){
        return service;
    }

    /**
     * Adapter for for services result
     */
    private class ServicesAdapter extends ArrayAdapter<ObjectNode> implements ListView.OnItemClickListener {

        /**
         * Content of adapter
         */
        Hashtable<Integer,Object> content = new Hashtable<>();
        /**
         * The inflater
         */
        private final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        /**
         * Rows are opened through the server's visit.php endpoint rather than directly. The real
         * link is URL-encoded as a parameter, along with the login provider and access token.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final ObjectNode item = getItem(position);
            if(item != null){
                String link = item.get("link").asText();

                try{
                    // If building the redirect throws, link keeps the raw result link, and that is
                    // what gets opened.
                    link = MyApplication.getAppContext().getString(R.string.serverUrl) + "/visit.php?url=" + URLEncoder.encode(link, "UTF-8") +
                            "&provider=" + LoginManager.getInstance().getLoginTypeString() +
                            "&access_token=" + LoginManager.getInstance().getAccessToken();
                } catch (Exception e) {

                }
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();


                // The Custom Tab toolbar uses the app's primary color.
                int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);
                builder.setToolbarColor(color);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(getContext(), Uri.parse(link));
            }
        }

        /**
         * Holds a row's two text views so that a recycled row does not repeat its findViewById
         * lookups.
         */
        private class ViewHolder {
            /**
             * Tile of the site
             */
            TextView title;
            /**
             * Url of the site
             */
            TextView url;
        }

        /**
         * Constructor
         * @param context The context
         *
         */
        ServicesAdapter(Context context) {
            // The backing list starts empty; the resource id is 0 because getView inflates its own
            // row layout.
            super(context,0, new Vector<ObjectNode>());
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated only when the list has no recycled view to reuse.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.content_travelbot_service_row, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.title = convertView.findViewById(R.id.serviceTitle);
                viewHolder.url = convertView.findViewById(R.id.serviceUrl);

                convertView.setTag(viewHolder);
            }
            ObjectNode item = getItem(position);

            if(item != null){
                // Return view
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.title.setText(item.get("title").asText());
                String url = item.get("link").asText();

                try {
                    // Only the host part of the link is displayed; if the link does not parse as a
                    // URI, the full link text is shown instead.
                    URI uri = new URI(url);
                    url = uri.getHost();
                } catch (Exception e){}

                String finalHtml = "<font color=#0063C3>" + url + "</font> <font color=#858585></font>";
                viewHolder.url.setText(Html.fromHtml(finalHtml));
            }
            return convertView;
        }

        @Override
        public void add(ObjectNode object) {
            String link = object.get("link").asText();
            // The link's hash is recorded before the row is added, so contain sees it on the next
            // updateData.
            content.put(link.hashCode(), "");
            super.add(object);
        }

        boolean contain(String link){
            // Membership is checked by the hash code of the link, so two different links with the
            // same hash code count as the same entry.
            return content.containsKey(link.hashCode());
        }
    }
}
