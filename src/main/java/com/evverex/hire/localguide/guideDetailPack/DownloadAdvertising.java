/*
 * Fetches, on a background thread, advertising for a provider's GPS position together with the
 * user's blog posts, and hands both lists to a callback on the UI thread. The blog address in the
 * user's JSON picks the source: an address containing facebook.com goes through a page lookup, and
 * any other non-empty address is read as an RSS feed. Both sources end up as entries with url,
 * title, description and imageUrl keys. The results are kept in instance fields that the worker
 * thread writes and the callback reads. The callback gets both lists when either one has items,
 * and null for both otherwise.
 */
package com.evverex.hire.localguide.guideDetailPack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.shirwa.simplistic_rss.RssItem;
import com.shirwa.simplistic_rss.RssReader;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.List;
import java.util.Locale;

public class DownloadAdvertising {
    private String blogUrl;
    private static final String TAG = "DownloadAdvertising";
    private ArrayNode advertising;
    private ArrayNode blogData;

    interface Downloaded{
        void downloaded(ArrayNode blogData, ArrayNode advertising);
    }

    public void downloadAdvertising(final BaseActivity baseActivity, final ObjectNode providerDetail, final SqliteStorage.UserInfo user, final Downloaded downloaded){
        // A user JSON without "blog" gives an empty string here, which getBlogData turns into an
        // empty list.
        blogUrl = user.json.path("blog").asText();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonNode gps = providerDetail.get("gps");
                    double lat = gps.path("lat").asDouble();
                    double lon = gps.path("lon").asDouble();
                    String language = Locale.getDefault().getLanguage();
                    // asText(null) yields null rather than an empty string when the provider has
                    // no id.
                    String guid = providerDetail.path("id").asText(null);
                    // A response that is not an array fails this cast; the catch below then leads
                    // to the null callback.
                    advertising = (ArrayNode) Rapi.getAdvertising(lat,lon,-1, user.userid,
                            language,guid);
                    if(advertising==null)
                        advertising = Constants.objectMapper.createArrayNode();
                    // Must run before the size check, because blogData is only assigned here.
                    getBlogData();
                    if((advertising.size()>0)||(blogData.size()>0)){
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloaded.downloaded(blogData, advertising);
                            }
                        });
                        // Returning here skips the null callback below, so the caller is notified
                        // exactly once.
                        return;
                    }
                }catch (Exception e){
                    MyLogcat.e(TAG,e.getMessage(),e);
                }
                // Reached on failure or when both lists are empty; like the success path this
                // runs on the UI thread.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloaded.downloaded(null,null);
                    }
                });
            }
        }).start();
    }

    /**
     * Chooses the blog source. A null or empty address still sets blogData to an empty array, so
     * the size check in downloadAdvertising has a list to test.
     */
    private void getBlogData(){
        if((blogUrl==null)||(blogUrl.length()==0)) {
            blogData = Constants.objectMapper.createArrayNode();
            return;
        }
        if(blogUrl.contains("facebook.com"))
            parseFacebookBlog();
        else
            parseRssFeed();
    }

    private void parseRssFeed(){
        RssReader rssReader = new RssReader(blogUrl);
        try{
            List<RssItem> items = rssReader.getItems();
            // The list is created only after getItems succeeds. If reading the feed throws,
            // blogData keeps its earlier value, which is null on the first call, so the size check
            // then throws and ends in the null callback.
            blogData = Constants.objectMapper.createArrayNode();
            for(int i=0; i<items.size(); i++){
                RssItem item  = items.get(i);
                ObjectNode entry = Constants.objectMapper.createObjectNode();
                entry.put("url",item.getLink());
                // Ids are the item positions as strings: "0", "1" and so on.
                entry.put("id",""+i);
                entry.put("title",item.getTitle());
                entry.put("description",item.getDescription());
                entry.put("imageUrl",item.getImageUrl());
                blogData.add(entry);
            }
        }catch (Exception e){
            MyLogcat.e(TAG,e.getMessage(),e);
        }
    }

    private void parseFacebookBlog(){
         ArrayNode blogDataTmp = getFacebookPage(blogUrl);
        if(blogDataTmp==null)
            blogDataTmp = Constants.objectMapper.createArrayNode();
         blogData = Constants.objectMapper.createArrayNode();
        for(int i=0; i<blogDataTmp.size(); i++){
            // Every element must be a JSON object. Fields are copied in place onto the same node,
            // and a missing field becomes an empty string.
            ObjectNode post = (ObjectNode) blogDataTmp.get(i);
            String message = post.path("message").asText();
            post.put("description",message);
            String picture = post.path("picture").asText();
            post.put("imageUrl",picture);
            String story = post.path("story").asText();
            post.put("title",story);
            String link = post.path("link").asText();
            post.put("url",link);
            blogData.add(post);
        }
    }

    public static ArrayNode getFacebookPage(String blogUrl){
        ArrayNode blogDataTmp = null;
        String facebookPageId = null;
        long pageIdLong = 0;
        try {
            String key = "facebook.com/";
            facebookPageId = blogUrl.substring(blogUrl.indexOf(key) + key.length());
            facebookPageId = facebookPageId.substring(0, facebookPageId.indexOf("/"));
            // a page name like "name-12345" carries the numeric id after the last dash
            int indexOfDash = facebookPageId.lastIndexOf("-");
            if((indexOfDash>0)&&(!facebookPageId.endsWith("-")))
                facebookPageId = facebookPageId.substring(indexOfDash+1);
            pageIdLong = Long.parseLong(facebookPageId);
        }catch (Exception e){}
        // A zero id, whether from a parse failure or a literal 0, falls back to looking the page
        // up by the full URL. Lookup failures return null.
        if(pageIdLong==0){
            try {
                blogDataTmp = (ArrayNode) Rapi.getFacebookPageFromUrl(blogUrl);
            }catch (Exception e){}
        }
        else {
            try{
                blogDataTmp = (ArrayNode) Rapi.getFacebookPageFromId(facebookPageId);
            }catch (Exception e){}
        }
        return blogDataTmp;
    }

}
