/*
 * Shows a detail screen for a provider, or for a user when the "tourist" extra is set. It fills a
 * header from intent extras and builds a tab pager whose pages are appended as data arrives. Tabs
 * live in two parallel vectors: fragment codes and titles. The adapter reads both by position, so
 * every append adds to both under the activity lock and then notifies the adapter. Download
 * callbacks for products and articles, wall messages and join users append tabs or push fresh data
 * into live fragments. A type 7 push that matches this provider and user refetches the wall and
 * rebroadcasts it locally.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.GuideTrack;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.CircleStandardImageView;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.ProviderPerPoiDownloader;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.groupChat.Message;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.moreSnackBar.GuideMoreSnackbar;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Vector;

public class TourDetail extends BaseActivity {

	private static final String TAG = "TourDetail";
	private ObjectNode providerDetail;
    /**
     * Code of the fragment each tab builds. Index i pairs with labelFragments index i. getItem
     * reads this vector while getCount reads the labels, so both must grow together.
     */
    Vector<Integer> placeholderFragments=new Vector<Integer>();
    /**
     * Tab titles. Their count is the tab count reported by the adapter.
     */
    Vector<String> labelFragments=new Vector<String>();
	private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Filled by the advertising download callback. While it is null, getItem returns a placeholder
     * for the products tab.
     */
    ArrayNode advertising;
    ArrayNode blogData;

    private ArrayNode links;
    /**
     * Set by the wall download and replaced by updateMessages. getItemPosition hands it to the
     * live GroupChatFragment on each adapter notify.
     */
    private Vector<Message> messageList;
    private SqliteStorage.UserInfo user;
    private boolean tourist;
	private String title;
    private boolean hideTour;
	private String joinId;
	private int joinType;
	private ArrayNode joinUserInfos;
    /**
     * Becomes true once the join user download ends. Only after that does getItemPosition push
     * joinUserInfos into the JoinFragment.
     */
    private boolean endProviderDownload;
    private TabLayout tabLayout;
    /**
     * Set when the display mode is "hideProfileDetails". It also keeps the share item out of the
     * menu.
     */
    private boolean hideProfileDetails;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_tour_detail);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		tabLayout = findViewById(R.id.tabs);

		// Create the adapter that will return a fragment for each section
		// of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		ViewPager mViewPager = findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout.setupWithViewPager(mViewPager);

        ActionBar actionbar = getSupportActionBar();
        if ( actionbar != null){
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);

        }

        // Failures in this block are only logged. Fields assigned before the failing step keep
        // their values and the others stay null.
        try{
	        tourist=getIntent().getBooleanExtra("tourist", false);
			user=SqliteStorage.getInstance().getUserInfo(getIntent().getStringExtra("user"));
			providerDetail=(ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("providerDetail"));
			// In tourist mode the parsed provider is swapped for an empty object. Every path
			// lookup below then yields a missing node, so the links, join and track features that
			// need provider fields are skipped.
			if ( tourist ){
			    providerDetail=Constants.objectMapper.createObjectNode();
				// stats
				new Thread(new Runnable() {
					public void run() {
						Rapi.statsTrack("users", user.userid);
					}
				}).start();
			}else{
				// stats
				new Thread(new Runnable() {
					public void run() {
						Rapi.statsTrack("provider", providerDetail.get("id").asText());
					}
				}).start();
            }
        }catch (Exception e) {
			MyLogcat.e(TAG, e.getMessage(), e);
		}

		// Localized provider title, which tourist mode overrides with the user's public nick.
		title = SearchCategoriesManager.getTitleForMyLanguage(providerDetail);

		if ( tourist ){
			title=user.publicNick;
		}

		// user main info
        TextView titleTV=findViewById(R.id.guideTitle);
        // The header always shows the user's nick, even when the activity title is the provider's.
        titleTV.setText(user.publicNick);

		setTitle(title);

		TextView guideActivity=findViewById(R.id.guideActivity);
		// path() returns a missing node rather than null for an absent key, so the isObject check
		// is what decides whether the activity label is shown.
		JsonNode model=providerDetail.path("model");
		if ( model != null && model.isObject() ) {
			String label=SearchCategoriesManager.getTitleForMyLanguage((ObjectNode) model);
            guideActivity.setText(label);
		}else{
			guideActivity.setVisibility(View.GONE);
		}

		CircleStandardImageView guideIcon=findViewById(R.id.guideIcon);
		// The default picture for the user type is set first, so the icon shows something until
		// the remote image loads or when there is no picture URL.
		guideIcon.setImageBitmap(UserModel.getDefaultUserPicture(""+user.userType));
		if ( user.pictureUrl != null && user.pictureUrl.length() > 0 ){
			VolleySingleton.getInstance().loadInto(user.pictureUrl, guideIcon);
		}

		TextView guideType=findViewById(R.id.guideType);
		guideType.setText(UserModel.getLabelForType(""+user.userType));

		TextView email=findViewById(R.id.guideEmail);
		email.setText("");

        // One-element array so the click listener can read a value assigned inside the try block,
        // since a captured local must be effectively final.
        final String[] finalUrlGpx={null};
        try{
            // First attachment's url. Example: "a.gpx" becomes serverUrl + "/downloads/a.gpx".
            // With no attachments, get(0) returns null, the dereference throws, the exception is
            // logged, and the track view is never made visible.
            String urlGpx=providerDetail.path("attachments").get(0).get("url").asText();
            if ( urlGpx.length() > 0 ){
                urlGpx=MyApplication.getAppContext().getString(R.string.serverUrl) +"/downloads/" + urlGpx;
                View guideTrack=findViewById(R.id.guideTrack);
                guideTrack.setVisibility(View.VISIBLE);
                finalUrlGpx[0] = urlGpx;
                guideTrack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
				        Intent intent=new Intent(TourDetail.this, GuideTrack.class);
                        intent.putExtra("urlGpx", finalUrlGpx[0]);
                        intent.putExtra("title", title);
				        startActivityForResult(intent, 123);
                    }
                });
            }
        }catch (Exception e){
            MyLogcat.e(TAG, e.getMessage(), e);
        }

		try{
			// An explicit "providerDetailHideTour" flag wins. A missing flag reads as false, and
			// then the category model for the provider type decides. Exceptions leave whatever was
			// last assigned.
			hideTour=providerDetail.path("providerDetailHideTour").asBoolean();
			if ( ! hideTour){
				CategoryModel cm=CategoryModel.getCategoryModelForType(providerDetail.get("type").asText());
				hideTour=cm.hideTour;
			}
		}catch (Exception e){

		}
		View poiMoreOptions=findViewById(R.id.poiMoreOptions);
		// The more-options view starts hidden. The listener is still attached, so showing the view
		// elsewhere makes it usable.
		poiMoreOptions.setVisibility(View.GONE);
		poiMoreOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GuideMoreSnackbar.showSnackbarPoiMoreGuide(TourDetail.this, user.userid, user.publicNick);
			}
		});
        try{
            // The mode comes from the provider, or from the category model when the provider's
            // mode is empty. Only "hideProfileDetails" changes anything: it hides every header
            // view.
            String providerDetailMode=providerDetail.path("providerDetailMode").asText();
            if ( providerDetailMode.length() == 0 ){
                CategoryModel cm=CategoryModel.getCategoryModelForType(providerDetail.get("type").asText());
                providerDetailMode=cm.providerDetailMode;
            }
            if ( providerDetailMode.equals("hideProfileDetails") ){
                hideProfileDetails = true;
                findViewById(R.id.guideTopbar).setVisibility(View.GONE);
                guideIcon.setVisibility(View.GONE);
                titleTV.setVisibility(View.GONE);
                email.setVisibility(View.GONE);
                guideType.setVisibility(View.GONE);
                poiMoreOptions.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }

        // The schedule tab is appended synchronously before any other, so when present it is tab
        // 0.
        if ( ! hideTour ){
			// schedule
			placeholderFragments.add(ScheduleFragment.scheduleFragment);
			labelFragments.add(getString(R.string.schedule));
		}

		// advertising
        DownloadAdvertising downloadAdvertising=new DownloadAdvertising();
        downloadAdvertising.downloadAdvertising(this, providerDetail, user, new DownloadAdvertising.Downloaded() {
            @Override
            public void downloaded(ArrayNode blogDataTmp, ArrayNode advertisingTmp) {
                advertising=advertisingTmp;
				blogData=blogDataTmp;
                // The products tab is added only for a non-empty list. The articles tab below
                // follows the same rule and reuses ProductFragment with its own code.
                if ( advertising != null && advertising.size() > 0 ){
					// Locks the activity so the code, the title and the notify stay paired against
					// the other appends, which use the same lock.
					synchronized (TourDetail.this) {
						placeholderFragments.add(ProductFragment.productFragment);
						labelFragments.add(getString(R.string.products));
						mSectionsPagerAdapter.notifyDataSetChanged();
					}
				}
                if ( blogData != null && blogData.size() > 0 ){
					synchronized (TourDetail.this) {
						placeholderFragments.add(ProductFragment.articlesFragment);
						labelFragments.add(getString(R.string.articles));
						mSectionsPagerAdapter.notifyDataSetChanged();
					}
				}
            }
        });

		DownloadWallTour downloadWallTour=new DownloadWallTour();
		downloadWallTour.downloadWallTour(this, providerDetail, user, new DownloadWallTour.Downloaded() {
			@Override
			public void downloaded(Vector<Message> values) {
				// The wall tab is appended whenever this callback fires, even if the message list
				// is empty.
				messageList=values;
				synchronized (TourDetail.this) {
					placeholderFragments.add(GroupChatFragment.groupChatFragment);
					labelFragments.add(getString(R.string.Wall));
					mSectionsPagerAdapter.notifyDataSetChanged();
				}
			}
		});

        JsonNode jsonLinks=providerDetail.path("links");
        // An empty "links" array still counts as an array and adds the tab. A missing key does
        // not.
        if ( jsonLinks.isArray() ){
            links=(ArrayNode) jsonLinks;
			synchronized (this) {
				placeholderFragments.add(LinksFragment.linksFragment);
				labelFragments.add(getString(R.string.Links));
				mSectionsPagerAdapter.notifyDataSetChanged();
			}
		}

        joinId=providerDetail.path("joinId").asText();
        joinType=providerDetail.path("joinType").asInt(0);
        // The join tab needs a non-empty joinId and a joinType of 1 or 2. Example: a joinType of
        // 3, or a missing joinType (0), adds no tab.
        if ( joinId != null && joinId.length() > 0 && ( joinType == 1 || joinType == 2 ) ){
            synchronized (this) {
                placeholderFragments.add(JoinFragment.joinFragment);
                labelFragments.add(getString(R.string.Join));
                mSectionsPagerAdapter.notifyDataSetChanged();
            }
            // join user info
            joinUserInfos=Constants.objectMapper.createArrayNode();
            ProviderPerPoiDownloader ppd=new ProviderPerPoiDownloader(null, null);
            ppd.setOnProviderFound(new ProviderPerPoiDownloader.OnProviderFound() {
                @Override
                public void providerFound(ObjectNode userInfo, ObjectNode poi) {
                    joinUserInfos.add(userInfo);
                }

                @Override
                public void countProvider(int allProviderCount) {

                }

                @Override
                public void endProviderDownload() {
                    endProviderDownload=true;
                    mSectionsPagerAdapter.notifyDataSetChanged();
                }
            });
            ppd.execute(joinId);
        }

		// Lets the pager pick up the tabs appended synchronously above.
		mSectionsPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes only the first entry whose "id" equals the logged-in user id. joinUserInfos exists
	 * only when the join branch in onCreate ran.
	 */
	public void updateAndRemoveMeFromJoinUserInfo(){
		String uid=LoginManager.getInstance().getUserId();
		for(int i=0;i<joinUserInfos.size();i++){
			String id=joinUserInfos.get(i).path("id").asText();
			if ( id.equals(uid) ){
				joinUserInfos.remove(i);
				break;
			}
		}
	}
    /**
     * Appends the login info without checking whether the user is already in the list.
     */
    public void updateAndAddMeToJoinUserInfo(){
        joinUserInfos.add(LoginManager.getInstance().getInfoLogin());
    }
	/**
	 * Only replaces the field. The wall fragment receives the new list the next time the adapter
	 * is notified and getItemPosition runs.
	 */
	public void updateMessages(Vector<Message> newMessages){
		this.messageList=newMessages;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Falls back to a PlaceholderFragment (defined as a static inner
			// class below).
			try{
				switch (placeholderFragments.get(position)) {
                    case ScheduleFragment.scheduleFragment:
                        return ScheduleFragment.newInstance(user.userid, providerDetail, tourist);
                    case LinksFragment.linksFragment:
                        if (links != null) {
                            return LinksFragment.newInstance(links, user.userid, providerDetail.path("id").asText(null));
                        }
                        break;
                    case JoinFragment.joinFragment:
                        if (joinId != null) {
                            return JoinFragment.newInstance(user.userid, providerDetail, joinId, joinUserInfos, false);
                        }
                        break;
                    case GroupChatFragment.groupChatFragment:
                        if ( messageList != null ){
							// A provider without "gps" makes get() return null, so the dereference
							// below throws and this tab falls back to a placeholder.
							JsonNode gps=providerDetail.get("gps");
							double lat = gps.path("lat").asDouble();
							double lon = gps.path("lon").asDouble();
                            return GroupChatFragment.newInstance(messageList, user.userid, providerDetail.path("id").asText(null), lat, lon);
                        }
                        break;
                    case ProductFragment.productFragment:
                        if( advertising != null ) {
                            return ProductFragment.newInstance(advertising, null, user.userid, providerDetail.path("id").asText(null));
                        }
                        break;
                    case ProductFragment.articlesFragment:
                        if( blogData != null ) {
                            return ProductFragment.newInstance(null, blogData, user.userid, providerDetail.path("id").asText(null));
                        }
                        break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			// Hides the tab strip for exactly one tab and shows it for any other count, including
			// zero.
			int fsize=labelFragments.size();
			if ( fsize == 1 ){
				tabLayout.setVisibility(View.GONE);
			}else{
				tabLayout.setVisibility(View.VISIBLE);
			}
			return fsize;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return labelFragments.get(position);
		}

        /*
        aggiornamento all'aggiunta di un utente al join
         */
        @Override
        public int getItemPosition(Object object){
            if ( object instanceof JoinFragment ){
                if ( endProviderDownload ){
                    JoinFragment f=(JoinFragment) object;
                    f.setArgs(joinUserInfos);
                }
            }
			if ( object instanceof GroupChatFragment ){
				GroupChatFragment f=(GroupChatFragment) object;
				f.setArgs(messageList);
			}
            return super.getItemPosition(object);
        }
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static Fragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.schedule_tour_detail,
					container, false);
			return rootView;
		}
	}

	public static final int TOUR_CREATED=10;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare. The more item is id FIRST with order 2, and the
		// share item is id FIRST + 1 with order 1, so share sits first.
		menu.clear();

		MenuItem itemViewMap = menu.add(Menu.FIRST, Menu.FIRST, 2, "");
		itemViewMap.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemViewMap.setIcon(R.drawable.puntini_app_bar);

		if ( providerDetail != null && ! hideProfileDetails && ! tourist ){
            MenuItem itemViewshare = menu.add(Menu.FIRST, Menu.FIRST + 1, 1, "");
            itemViewshare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            itemViewshare.setIcon(R.drawable.ic_share_white_24dp);
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			return true;
		}else if (menuItem.getItemId() == Menu.FIRST + 1 ){
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// Shared text is baseServerUrl + "/share/" + providerId + "/" + userId.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.baseServerUrl) + "/share/" + providerDetail.get("id").asText()
					+ "/" + user.userid);
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
			return true;
		}else if (menuItem.getItemId() == Menu.FIRST ){
			GuideMoreSnackbar.showSnackbarPoiMoreGuide(this, user.userid, user.publicNick);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}


	@Override
	protected void handlePushMessage(ObjectNode push){
		// The push type is read from "t". Only type 7 is handled here, and every other type goes
		// to the base handler.
		int type = push.get("t").asInt();

		if ( type != 7 ){
			super.handlePushMessage(push);
			return;
		}

		final String categoryId = providerDetail.path("id").asText(null);
		final String id = user.userid;

		String pushCategory=push.path("category").asText();
		String pushId=push.path("id").asText();

		// The push applies only when its category equals this provider id and its id equals the
		// user id. A provider without an id gives a null categoryId, equals(null) is false, and
		// the push falls through to the base handler.
		if ( pushCategory.equals(categoryId) && pushId.equals(id) ){
			// The wall is fetched off the main thread. A null or empty result sends nothing.
			// Otherwise the serialized wall goes out as the "tourWall" extra of a local
			// "GroupChatPushReceived" broadcast.
			new Thread(new Runnable() {
				@Override
				public void run() {
					JsonNode gps=providerDetail.get("gps");
					double lat = gps.path("lat").asDouble();
					double lon = gps.path("lon").asDouble();
					ArrayNode tourWall = Rapi.getTourWall(lat, lon, categoryId, id);
					if ( tourWall == null || tourWall.size() == 0 ) return;
					try {
						Intent intent = new Intent("GroupChatPushReceived");
						intent.putExtra("tourWall", Constants.objectMapper.writeValueAsString(tourWall));
						LocalBroadcastManager.getInstance(TourDetail.this).sendBroadcast(intent);
					}catch (Exception e){
					}
				}
			}).start();
		}else {
			super.handlePushMessage(push);
		}
	}
}
