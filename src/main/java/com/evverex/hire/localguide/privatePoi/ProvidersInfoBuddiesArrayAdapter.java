/*
 * Backs a list of users checked in at a place, where each row pairs a user-info node (the adapter
 * item) with a provider-detail node kept in a parallel vector at the same position. Callers feed
 * rows through add(), which puts the travelbot row straight at the top and sorts every other row
 * into present, future or past buckets by comparing its startMs/endMs with a timestamp taken at
 * construction or clear(). completeList() then appends the buckets in the order present, future,
 * past. getView draws a section label wherever the time tag changes between neighbouring rows.
 * onItemClick opens the user's own check-in editor, another user's detail screen, or the travelbot
 * screen.
 */
package com.evverex.hire.localguide.privatePoi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.Travelbot;
import com.evverex.hire.localguide.arrayAdapters.BitmapWorkerTaskVolley;
import com.evverex.hire.localguide.arrayAdapters.CircleStandardImageView;
import com.evverex.hire.localguide.arrayAdapters.IamHereButton;
import com.evverex.hire.localguide.arrayAdapters.TouristCheckin;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.guideDetailPack.TourDetail;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;

import java.util.Vector;

import me.grantland.widget.AutofitTextView;

/**
 * Both the adapter's item list and providerDetails must stay the same length and in the same
 * order. getView and onItemClick read both lists with one position.
 */
public class ProvidersInfoBuddiesArrayAdapter extends ArrayAdapter<ObjectNode>  implements AdapterView.OnItemClickListener
{
	private final static String TAG = "ProvidersInfoBuddiesArrayAdapter";


	/**
	 * Cached from the fragment's context once, then reused for every row inflation.
	 */
	private final LayoutInflater inflater;
	private final InfoBuddies infoBuddies;
	/**
	 * Holds the detail for each adapter row at the same index, including null details for rows
	 * added without one.
	 */
	private Vector<ObjectNode> providerDetails;
	/**
	 * Points to the current user's own detail once add() has seen the user's id. It goes back to
	 * null on clear().
	 */
	public ObjectNode myProviderDetail = null;

	/**
	 * Reference time for the present/future/past split. It is taken in the constructor and retaken
	 * in clear(), so rows added later in the same batch are judged against the same instant.
	 */
	private long now;

	/**
	 * Each detail vector pairs by index with the user-info vector of the same period, because
	 * add() always appends to both together.
	 */
	private Vector<ObjectNode> pastProviderDetails;
	private Vector<ObjectNode> presentProviderDetails;
	private Vector<ObjectNode> futureProviderDetails;

	private Vector<ObjectNode> pastUserInfo;
	private Vector<ObjectNode> presentUserInfo;
	private Vector<ObjectNode> futureUserInfo;

	// It contains the category of provider details.
	private ObjectNode category;

	ProvidersInfoBuddiesArrayAdapter(InfoBuddies infoBuddies)
	{
		// Resource id 0 is never inflated by the base class, because getView is overridden and
		// inflates its own row layout.
		super(infoBuddies.getContext(), 0, new Vector<ObjectNode>());
		inflater = (LayoutInflater) infoBuddies.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		this.infoBuddies = infoBuddies;

		providerDetails = new Vector<>();

		now = System.currentTimeMillis();

		pastProviderDetails = new Vector<>();
		presentProviderDetails = new Vector<>();
		futureProviderDetails = new Vector<>();

		pastUserInfo = new Vector<>();
		presentUserInfo = new Vector<>();
		futureUserInfo = new Vector<>();

	}

	/**
	 * The getters return the live vectors. clear() replaces them with new ones, so a reference
	 * obtained before clear() no longer reflects the adapter.
	 */
	public Vector<ObjectNode> getPresentProviderDetails()
	{
		return presentProviderDetails;
	}

	public Vector<ObjectNode> getPresentUserInfo()
	{
		return presentUserInfo;
	}

	public Vector<ObjectNode> getPastProviderDetails()
	{
		return pastProviderDetails;
	}

	public Vector<ObjectNode> getPastUserInfo()
	{
		return pastUserInfo;
	}

	public Vector<ObjectNode> getFutureProviderDetails()
	{
		return futureProviderDetails;
	}

	public Vector<ObjectNode> getFutureUserInfo()
	{
		return futureUserInfo;
	}


	/**
	 * Any exception, such as a userInfo with no "id" field, leaves the method without adding the
	 * row, since the outer catch does nothing.
	 */
	public void add(ObjectNode userInfo,ObjectNode category,ObjectNode providerDetail)
	{
		try
		{
			String id = userInfo.get("id").asText();
			// The own-user check runs before the travelbot check, so it also covers the travelbot
			// id if it ever matched the logged-in user.
			if(id.equals(LoginManager.getInstance().getUserId()))
			{
				infoBuddies.imHere.setText(infoBuddies.getString(
						R.string.editCheckin));
				myProviderDetail = providerDetail;
			}

			this.category = category;

			String idProvider = userInfo.get("id").asText();

			if (idProvider.equals(getContext().getString(
					R.string.travelbotSenderId)))
			{
				// Inserting at index 0 in both lists keeps them aligned and makes the travelbot
				// the first row. This row also never gets a timePresPastFut tag.
				super.insert(userInfo, 0);
				providerDetails.add(0, providerDetail);
			}
			else
			{
				if (providerDetail != null)
				{
					try
					{
						// Missing startMs or endMs makes get() return null and throw, and the
						// inner catch then lets the row fall through to the past bucket.
						long startMs = providerDetail.get("startMs").asLong();
						long endMs = providerDetail.get("endMs").asLong();

						// Bounds are strict. With now=1000, startMs=500 and endMs=2000 the row is
						// present (tag 0). With startMs=1500 it is future (tag 1). With
						// startMs=1000 or endMs=900 it is neither, so it is past (tag -1).
						if (now > startMs && now < endMs)
						{
							providerDetail.put("timePresPastFut", 0);
							presentUserInfo.add(userInfo);
							presentProviderDetails.add(providerDetail);
							return;
						}
						else if (startMs > now)
						{
							providerDetail.put("timePresPastFut",1);
							futureUserInfo.add(userInfo);
							futureProviderDetails.add(providerDetail);
							return;
						}
					}
					catch (Exception e)
					{
						MyLogcat.e(TAG,e.getMessage(),e);
					}
				}

				// Rows reach this point when they are neither present nor future, when timestamps
				// fail to parse, or when there is no detail at all. A null detail is still stored
				// so the two past vectors keep matching indexes.
				if (providerDetail != null)
				{
					providerDetail.put("timePresPastFut", -1);
				}

				pastUserInfo.add(userInfo);
				pastProviderDetails.add(providerDetail);

			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * The travelbot row, if any, is already in the lists from add(). This appends the buckets
	 * after it as present, then future, then past. Buckets are not emptied here, so calling it
	 * twice without clear() appends every bucketed row again.
	 */
	public void completeList()
	{
		for(int i=0;i<presentProviderDetails.size();i++)
		{
			ObjectNode presentProviderDetail = presentProviderDetails.get(i);
			// Safe to index both vectors with i because add() appends the detail and user info of
			// a period as a pair.
			ObjectNode presentUserInf = presentUserInfo.get(i);

			super.add(presentUserInf);
			providerDetails.add(presentProviderDetail);
		}

		for(int i=0;i<futureProviderDetails.size();i++)
		{
			ObjectNode futureProviderDetail = futureProviderDetails.get(i);
			ObjectNode futureUserInf = futureUserInfo.get(i);

			super.add(futureUserInf);
			providerDetails.add(futureProviderDetail);
		}

		for(int i=0;i<pastProviderDetails.size();i++)
		{
			ObjectNode pastProviderDetail = pastProviderDetails.get(i);
			ObjectNode pastUserInf = pastUserInfo.get(i);


			super.add(pastUserInf);
			providerDetails.add(pastProviderDetail);
		}
	}

	@Override
	public void clear()
	{
		// Everything is reset together with the base items so the parallel lists start empty and
		// aligned. The refreshed timestamp applies to the next batch of add() calls.
		super.clear();

		providerDetails = new Vector<>();
		myProviderDetail = null;

		now = System.currentTimeMillis();

		pastProviderDetails = new Vector<>();
		presentProviderDetails = new Vector<>();
		futureProviderDetails = new Vector<>();

		pastUserInfo = new Vector<>();
		presentUserInfo = new Vector<>();
		futureUserInfo = new Vector<>();
	}

	@Override
	public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent)
	{


		// A ViewHolder keeps references to children views to avoid
        // unneccessary calls to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it
		// directly, there is no need to reinflate it.
		// We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null)
		{
			// Inflate the row layout
			convertView = inflater.inflate(
					R.layout.provider_row_home_bottombar, parent, false);

			// Creates a ViewHolder holding references
			// to the row's child views.
			holder = new ViewHolder();
			holder.profilePictureRow = convertView.findViewById(
					R.id.profilePictureRow);
			holder.profileNameRow = convertView.findViewById(
					R.id.profileNameRow);


			holder.profileTypeBottomBar = convertView.findViewById(
					R.id.profileTypeBottomBar);
			holder.startTime = convertView.findViewById(
					R.id.startTime);
			holder.endTime = convertView.findViewById(
					R.id.endTime);
			holder.timeLabel = convertView.findViewById(
					R.id.timeLabel);
			holder.flags[0] = convertView.findViewById(
					R.id.flag1);
			holder.flags[1] = convertView.findViewById(
					R.id.flag2);
			holder.flags[2] = convertView.findViewById(
					R.id.flag3);
			holder.flags[3] = convertView.findViewById(
					R.id.flag4);
			holder.flags[4] = convertView.findViewById(
					R.id.flag5);
			holder.flags[5] = convertView.findViewById(
					R.id.flag6);

			convertView.setTag(holder);

		}
		else
		{
			holder = ((ViewHolder) convertView.getTag());
		}

		// Recycled rows may still show flags from the user they showed before, so every slot is
		// hidden first and only the current user's languages turn slots back on.
		holder.flags[0].setVisibility(View.GONE);
		holder.flags[1].setVisibility(View.GONE);
		holder.flags[2].setVisibility(View.GONE);
		holder.flags[3].setVisibility(View.GONE);
		holder.flags[4].setVisibility(View.GONE);
		holder.flags[5].setVisibility(View.GONE);

		ObjectNode providerDetail = providerDetails.get(position);

		// The first row always gets the "here now" label, whether it is the travelbot or the first
		// present row.
		if (position == 0)
		{
			holder.timeLabel.setVisibility(View.VISIBLE);
			holder.timeLabel.setText(R.string.hereNow);
		}
		else
		{
			holder.timeLabel.setVisibility(View.GONE);
			ObjectNode providerDetailPrec = providerDetails.get(position-1);

			if (providerDetail != null)
			{
				// A detail without the tag reads as -1, the past value.
				int timePresPastFut = providerDetail.path("timePresPastFut").asInt(
						-1);

				// A null previous detail, such as the travelbot's, counts as 0. So a present row
				// right after the travelbot gets no label, while a future or past row still does.
				// For tags [travelbot, 0, 0, 1, -1, -1], labels appear only at positions 0 (here
				// now), 3 (scheduled) and 4 (expired).
				int timePresPastFutPrec = 0;
				if (providerDetailPrec != null)
				{
					timePresPastFutPrec = providerDetailPrec.path(
							"timePresPastFut").asInt(-1);
				}

				if (timePresPastFut != timePresPastFutPrec)
				{
					if (timePresPastFut == 1)
					{
						holder.timeLabel.setVisibility(View.VISIBLE);
						holder.timeLabel.setText(R.string.scheduled);
					}

					if (timePresPastFut == -1)
					{
						holder.timeLabel.setVisibility(View.VISIBLE);
						holder.timeLabel.setText(R.string.expired);
					}
				}
			}
		}

		// Get the user info of this row.
		ObjectNode userInfo = getItem(position);

		// Set the data

		if (userInfo != null)
		{
			int userType = userInfo.path("userType").asInt(0);


			// userType 4 is the travelbot
			if (userType == 4)
			{
				holder.profilePictureRow.setImageResource(R.drawable.travelbot);
				holder.profileNameRow.setText(
						UserModel.getLabelForTravelbot());
				holder.profileNameRow.setTextColor(0xff0063c3);

				holder.profileTypeBottomBar.setText(infoBuddies.getString(
						R.string.yourTravelBuddy));
				// findViewById returns null when the layout has no such id, hence the guard before
				// hiding the time fields.
				if(holder.startTime != null)
				{
					holder.startTime.setVisibility(View.GONE);
				}
				if(holder.endTime != null)
				{
					holder.endTime.setVisibility(View.GONE);
				}
			}
			else
			{
				String pubNick = userInfo.path("publicNick").asText();

				// path().asText() gives an empty string when publicNick is missing, so missing and
				// empty nicks both show the anonymous label.
				if(pubNick.length() == 0)
				{
					pubNick = getContext().getString(R.string.anonymous);
				}

				String firstRow = pubNick;

				if(providerDetail != null)
				{
					int checkinType = providerDetail.path("checkinType").asInt(
							0);


					// For check-in type 1 the first line shows the title from the detail instead
					// of the nick. The nick then moves into the second line as "nick - type" for
					// users other than the current one.
					if (checkinType == 1)
					{
						firstRow = SearchCategoriesManager.
								getTitleForMyLanguage(providerDetail);
					}
				}

				String type = UserModel.getLabelForType(
						userType + "");

				String id = userInfo.get("id").asText();

				if(id.equals(LoginManager.getInstance().getUserId()))
				{
					type = getContext().getString(R.string.you);
				}
				else
				{
					if(providerDetail != null)
					{
						int checkinType = providerDetail.path("checkinType")
						                                .asInt(
								0);

						if (checkinType == 1)
						{
							type = pubNick + " - " + type;
						}
					}
				}

				String pictureUrl = LoginManager.getProfilePictureUrlFromUserInfo(
						userInfo);

				// The current user always sees their own photo, whatever their sharing setting is.
				boolean sharePhotoAndName = userInfo.path("sharePhotoAndName").asBoolean();

				if(id.equals(LoginManager.getInstance().getUserId()))
				{
					sharePhotoAndName = true;
				}

				if(sharePhotoAndName && pictureUrl != null
						&& pictureUrl.length() > 0)
				{
					Bitmap bitmapCache = ((BaseActivity) infoBuddies.getActivity()).getBitmapFromMemCache(
							pictureUrl);

					if (bitmapCache != null)
					{
						holder.profilePictureRow.setImageBitmap(bitmapCache);
					}

					else
					{
						// The default picture is shown at once and is replaced when the background
						// task finishes loading the URL into the same image view.
						holder.profilePictureRow.setImageBitmap(UserModel.getDefaultUserPicture(userType + ""));

						BitmapWorkerTaskVolley bitmapWorkerTaskVolley = new BitmapWorkerTaskVolley(holder.profilePictureRow);
						bitmapWorkerTaskVolley.execute(pictureUrl,infoBuddies.getActivity());
					}
				}
				else
				{
					holder.profilePictureRow.setImageBitmap(UserModel.getDefaultUserPicture(userType + ""));
				}

				holder.profileNameRow.setText(firstRow);
				holder.profileNameRow.setTextColor(Color.BLACK);
				holder.profileTypeBottomBar.setText(type);

				// Time fields are hidden for ordinary rows too, so no row ever shows them.
				if (holder.startTime != null)
				{
					holder.startTime.setVisibility(View.GONE);
				}
				if (holder.endTime != null)
				{
					holder.endTime.setVisibility(View.GONE);
				}

				JsonNode languagesTmp = userInfo.path("languages");

				if(languagesTmp != null && languagesTmp.isArray())
				{
					ArrayNode languages = (ArrayNode) languagesTmp;
					// Flag slots are filled by position in the languages array, and there are six
					// slots, so later languages get none. A language code not listed below leaves
					// its slot hidden.
					for(int i=0;i<languages.size() && i<holder.flags.length;i++)
					{
						String language = languages.get(i).asText();

						switch (language)
						{
							case "it":
								holder.flags[i].setVisibility(View.VISIBLE);
								holder.flags[i].setImageResource(R.drawable.flag_italy);
								break;
							case "de":
								holder.flags[i].setVisibility(View.VISIBLE);
								holder.flags[i].setImageResource(R.drawable.flag_germany);
								break;
							case "zh":
								holder.flags[i].setVisibility(View.VISIBLE);
								holder.flags[i].setImageResource(R.drawable.flag_china);
								break;
							case "es":
								holder.flags[i].setVisibility(View.VISIBLE);
								holder.flags[i].setImageResource(R.drawable.flag_spain);
								break;
							case "fr":
								holder.flags[i].setVisibility(View.VISIBLE);
								holder.flags[i].setImageResource(R.drawable.flag_france);
								break;
							case "en":
								holder.flags[i].setVisibility(View.VISIBLE);
								holder.flags[i].setImageResource(R.drawable.flag_uk);
								break;
						}
					}

				}

			}
		}
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{


		// Get the selected user info

		ObjectNode userInfo = getItem(position);

		if (userInfo != null)
		{
			int userType = userInfo.path("userType").asInt(0);
			if (userType != 4)
			{
				String userId = userInfo.get("id").asText();

				if(userId.equals(LoginManager.getInstance().getUserId()))
				{
					// Own rows reopen the check-in editor with this row's detail and the adapter's
					// current category. Type 1 goes to the guide form and every other type goes to
					// the tourist dialog.
					ObjectNode providerDetail = providerDetails.get(
							position);

					// A null provider detail opens the check-in dialog as a new check-in.
					int checkinType = providerDetail == null ? 0 : providerDetail.path("checkinType").asInt(0);

					if (checkinType == 1)
					{
						IamHereButton iamHereButton = new IamHereButton();
						iamHereButton.iamHereGuide((BaseActivity) infoBuddies.getActivity(),category,providerDetail);
					}
					else
					{
						TouristCheckin touristCheckin = new TouristCheckin((BaseActivity)infoBuddies.getActivity(),category,providerDetail);
						touristCheckin.show();

					}



				}
				else
				{
					ObjectNode providerDetail = providerDetails.get(
							position);

					openProvider(providerDetail,userInfo,(BaseActivity)infoBuddies.getActivity());
				}

			}
			else
			{


				// The travelbot screen gets the id and the JSON form of the category from the last
				// add() call. If serialization fails, only the "category" extra is left out and
				// the screen still opens.
				String idCategory = category.get("id").asText();

				Intent travelbotInfoIntent = new Intent(
						infoBuddies.getActivity(), Travelbot.class);
				travelbotInfoIntent.putExtra("idCategory", idCategory);

				try
				{
					travelbotInfoIntent.putExtra("category",
							Constants.objectMapper.writeValueAsString(
									category));
				}
				catch (JsonProcessingException e)
				{
					MyLogcat.e(TAG, e.getMessage(), e);
				}

				travelbotInfoIntent.putExtra("idTravelbot",
						getContext().getString(R.string.travelbotSenderId));

				infoBuddies.getActivity().startActivityForResult(travelbotInfoIntent, 123);
			}
		}
	}

	/**
	 * A null detail makes the click do nothing. With check-in type 1 and a non-zero user type, the
	 * detail screen gets the user id and the serialized detail. Otherwise the user is opened as a
	 * tourist with an empty "{}" detail, but only if they allow everybody to connect, and a
	 * privacy alert is shown if they do not.
	 */
	public static void openProvider(ObjectNode providerDetail,ObjectNode userInfo,BaseActivity context)
	{
		if (providerDetail != null)
		{
			int userType = userInfo.path("userType").asInt(0);

			// asInt() with no argument yields 0 when checkinType is missing, which routes to the
			// tourist branch.
			int checkinType = providerDetail.path("checkinType").asInt();


			if (userType != 0 && checkinType ==1)
			{

				Intent tourDetailIntent = new Intent(
						context, TourDetail.class);

				try
				{
					tourDetailIntent.putExtra("user",userInfo.get("id").asText());
					tourDetailIntent.putExtra("providerDetail",
							Constants.objectMapper.writeValueAsString(
									providerDetail));
				}
				catch (JsonProcessingException e)
				{
					MyLogcat.e(TAG, e.getMessage(), e);
				}

				context.startActivityForResult(tourDetailIntent, 123);
			}
			else
			{
				boolean everybodyCanConnectWithMe = userInfo.path(
						"everybodyCanConnectWithMe").asBoolean();

				if (everybodyCanConnectWithMe)
				{
					Intent tourDetailIntent = new Intent(
							context, TourDetail.class);

					try
					{
						tourDetailIntent.putExtra("tourist", true);
						tourDetailIntent.putExtra("user", userInfo.get("id").asText());

						tourDetailIntent.putExtra("providerDetail", "{}");
					}
					catch (Exception e)
					{
						MyLogcat.e(TAG, e.getMessage(), e);
					}

					context.startActivityForResult(tourDetailIntent, 123);
				}
				else
				{
					Library.securedAlert(context,
							context.getString(
									R.string.userdontShare),
							"Ok", "Privacy", false,
							null);
				}
			}

		}
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		TextView timeLabel;
		CircleStandardImageView profilePictureRow;

		AutofitTextView profileNameRow;

		TextView profileTypeBottomBar;

		TextView startTime;
		TextView endTime;
		/**
		 * Six slots match the flag1 to flag6 views. getView stops filling at this length, so any
		 * languages past the sixth get no flag.
		 */
		ImageView[]  flags = new ImageView[6];
	}
}
