/*
 * Renders each chat Message as a speech-bubble row, reusing inflated rows through a ViewHolder
 * kept in the row's tag. getView reads the JSON body and shows a date header only when the day
 * differs from the previous message's. The logged-in user's bubble and avatar go on the right and
 * other senders' on the left. A progress view gives way to a status icon once the message is
 * synchronized. Avatars for other senders fall back to per-type default bitmaps that
 * getDefaultImageForType keeps in BaseActivity's shared memory cache. updateItem edits a stored
 * message in place and triggers a redraw.
 */
package com.evverex.hire.localguide.groupChat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.CircleStandardImageView;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ChatArrayAdapter extends ArrayAdapter<Message> {
    /**
     * ARGB highlight for selected rows; the 0x33 alpha makes the blue about 20% opaque, so the
     * bubble stays visible beneath it.
     */
    private static final int selectedColor = 0x33429AE4;

    private final Context _context;
    private static final String TAG = "ChatArrayAdapter";
    private final int tenDpInPx;
    private final int fourDpInPx;
    private final LayoutInflater inflater;
    /**
     * Keyed by the row position as text, e.g. position 3 is stored under "3"; getView only tests
     * whether a key is present, so the stored value does not matter.
     */
    private Hashtable<String, Object> selectedPositions;
    private final Bitmap defaultMePicture;

    public ChatArrayAdapter(Context context, Vector<Message> values) {
        // Resource 0 is passed because getView inflates its own row layout instead of relying on
        // ArrayAdapter's default view.
        super(context, 0, values);

        _context = context;
        selectedPositions = new Hashtable<String, Object>();

        // Pixel sizes are computed once here rather than per row; applyDimension scales by display
        // density and the cast truncates, e.g. at density 1.5 ten dp is 15 px and four dp is 6 px.
        Resources r = context.getResources();
        tenDpInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        fourDpInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
        inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The user level is read once at construction, so the default own picture stays fixed for
        // this adapter's lifetime.
        String userLevel = LoginManager.getInstance().getUserLevel();
        defaultMePicture = UserModel.getDefaultUserPicture(userLevel);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        // Only newly inflated rows look up their child views; the holder stored in the tag saves
        // those lookups on reuse.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.chat_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.lastMessage = rowView.findViewById(R.id.lastMessage);
            holder.messageDate = rowView.findViewById(R.id.messageDate);
            holder.messageHour = rowView.findViewById(R.id.messageHour);
            holder.messageRowToSelect = rowView.findViewById(R.id.messageRowToSelect);
            holder.messageRowRelative = rowView.findViewById(R.id.messageRowRelative);
            holder.progressSendMessage = rowView.findViewById(R.id.progressSendMessage);
            holder.spuntaSentMessage = rowView.findViewById(R.id.spuntaSentMessage);
            holder.leftImage = rowView.findViewById(R.id.leftImage);
            holder.rightImage = rowView.findViewById(R.id.rightImage);
            holder.messageNickName = rowView.findViewById(R.id.messageNickName);
            rowView.setTag(holder);
        }

        ViewHolder viewHolder = (ViewHolder) rowView.getTag();
        try {
            Message item = getItem(position);
            if(item != null){
                String messagePrecDateString = "";

                // For the first row getItem(-1) throws, the empty catch leaves the previous date
                // as "", and so the date header is always shown at the top.
                try {
                    Message itemPrec = getItem(position - 1);
                    if (itemPrec != null) {
                        // Message time is in seconds while Date expects milliseconds, e.g. 90
                        // becomes 90000.
                        long longItemPrecDate = itemPrec.time * 1000;
                        java.text.DateFormat longDateFormatter = DateFormat.getLongDateFormat(_context);
                        messagePrecDateString = longDateFormatter.format(new Date(longItemPrecDate));
                    }
                }
                catch (Exception e){}
                viewHolder.messageNickName.setText(item.senderPublicNick);

                try {
                    // The message body is JSON whose "text" field is displayed; if parsing fails
                    // the row is left without text.
                    JsonNode messageObj = Constants.objectMapper.readTree(item.message);
                    String text = messageObj.path("text").asText();
                    viewHolder.lastMessage.setText(text);
                }
                catch (Exception e){
                    viewHolder.lastMessage.setText("");
                }

                long longItemDate = item.time * 1000;
                java.text.DateFormat longDateFormatter = DateFormat.getLongDateFormat(_context);
                String messageDateString = longDateFormatter.format(new Date(longItemDate));
                java.text.DateFormat timeFormatter = DateFormat.getTimeFormat(_context);
                String messageHourString = " " + timeFormatter.format(new Date(longItemDate));

                // Comparing formatted long-date strings groups messages by calendar day in the
                // device's locale and time zone: a second message on the same day hides the
                // header, while one after midnight shows it again.
                if (!messageDateString.equals(messagePrecDateString)){
                    viewHolder.messageDate.setVisibility(View.VISIBLE);
                    viewHolder.messageDate.setText(messageDateString);
                } else {
                    viewHolder.messageDate.setVisibility(View.GONE);
                }

                viewHolder.messageHour.setText(messageHourString);

                Object selected = selectedPositions.get(position + "");
                if (selected != null){
                    viewHolder.messageRowToSelect.setBackgroundColor(selectedColor);
                } else {
                    viewHolder.messageRowToSelect.setBackgroundColor(Color.TRANSPARENT);
                }

                // The existing LayoutParams object is edited in place, so each branch sets both
                // margins to keep a recycled row from carrying the other side's margins.
                RelativeLayout.LayoutParams relLayoutParam = (RelativeLayout.LayoutParams) viewHolder.messageRowRelative.getLayoutParams();

                // A null sender makes equals throw here, which the outer catch logs.
                if (item.sender.equals(LoginManager.getInstance().getUserId())){  //sono io che ho mandato il messaggio
                    viewHolder.messageRowRelative.setBackgroundResource(R.drawable.fumetto_me);
                    // Own messages get a narrower start margin (4 dp) than end margin (10 dp);
                    // others get 10 dp on both sides.
                    relLayoutParam.setMarginStart(fourDpInPx);
                    relLayoutParam.setMarginEnd(tenDpInPx);

                    viewHolder.leftImage.setVisibility(View.GONE);
                    viewHolder.rightImage.setVisibility(View.VISIBLE);

                    // An empty or null profile URL shows the level-based default directly;
                    // otherwise that default is handed to the loader as the fallback image.
                    String profileUrl = LoginManager.getInstance().getProfilePictureUrl();
                    if (profileUrl != null && profileUrl.length() > 0){
                        VolleySingleton.getInstance().loadInto(profileUrl, viewHolder.rightImage, defaultMePicture);
                    } else {
                        viewHolder.rightImage.setImageBitmap(defaultMePicture);
                    }
                } else {  //mi ha mandato il messaggio qualcun altro
                    viewHolder.messageRowRelative.setBackgroundResource(R.drawable.fumetto_you);
                    relLayoutParam.setMarginStart(tenDpInPx);
                    relLayoutParam.setMarginEnd(tenDpInPx);
                    viewHolder.rightImage.setVisibility(View.GONE);
                    viewHolder.leftImage.setVisibility(View.VISIBLE);
                    // The default is resolved before loading so it can serve as the loader's
                    // fallback; senderImage is only checked for null, so an empty string still
                    // goes to the loader.
                    Bitmap bmp = getDefaultImageForType(item.senderType, item.sender);
                    if (item.senderImage != null) {
                        VolleySingleton.getInstance().loadInto(item.senderImage, viewHolder.leftImage, bmp);
                    } else {
                        viewHolder.leftImage.setImageBitmap(bmp);
                    }
                }

                // Unsynchronized messages show the progress view; synchronized ones hide it and
                // show the icon, whose image depends on errorSync, so errorSync only matters once
                // synchronizedWithServer is true.
                if (item.synchronizedWithServer){
                    viewHolder.progressSendMessage.setVisibility(View.GONE);
                    viewHolder.spuntaSentMessage.setVisibility(View.VISIBLE);
                    if (!item.errorSync) {
                        viewHolder.spuntaSentMessage.setImageResource(R.drawable.spunta);
                    } else {
                        viewHolder.spuntaSentMessage.setImageResource(R.drawable.error);
                    }
                }
                else {
                    viewHolder.progressSendMessage.setVisibility(View.VISIBLE);
                    viewHolder.spuntaSentMessage.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }

        return rowView;
    }

    /**
     * Returns the cached default avatar for a sender, filling the shared cache on a miss; the key
     * is "type" plus the type, e.g. senderType "2" uses "type2", and a null type falls back to
     * "type0". senderId must not be null, since equals is called on it.
     */
    private Bitmap getDefaultImageForType(String senderType, String senderId){
        Bitmap bmp;
        // the travelbot sender always gets the type 4 picture
        if (senderId.equals(_context.getString(R.string.travelbotSenderId))){
            bmp = BaseActivity.mMemoryCacheForBitmap.get("type4");
            if (bmp == null){
                bmp = UserModel.getDefaultUserPicture("4");
                BaseActivity.mMemoryCacheForBitmap.put("type4", bmp);
            }
        }
        else {
            if (senderType != null) {
                bmp = BaseActivity.mMemoryCacheForBitmap.get("type" + senderType);
                if (bmp == null) {
                    bmp = UserModel.getDefaultUserPicture(senderType);
                    BaseActivity.mMemoryCacheForBitmap.put("type" + senderType, bmp);
                }
            } else {
                bmp = BaseActivity.mMemoryCacheForBitmap.get("type0");
                if (bmp == null) {
                    bmp = UserModel.getDefaultUserPicture("0");
                    BaseActivity.mMemoryCacheForBitmap.put("type0", bmp);
                }
            }
        }
        return bmp;
    }

    /**
     * Caches a row's child views so getView reaches them without repeated lookups after the row is
     * first inflated.
     */
    class ViewHolder {
        TextView lastMessage;
        TextView messageDate;
        TextView messageHour;
        View messageRowToSelect;
        View messageRowRelative;
        View progressSendMessage;
        ImageView spuntaSentMessage;
        CircleStandardImageView rightImage;
        CircleStandardImageView leftImage;
        TextView messageNickName;
    }

    @Override
    public void add(Message message) {
        super.add(message);
    }

    /**
     * Overwrites fields of the message already at position rather than replacing it, so any other
     * reference to that object sees the change; position must be in range, and
     * notifyDataSetChanged redraws the visible rows.
     */
    public void updateItem(int position, Message message){
        Message item = getItem(position);
        item.message = message.message;
        item.synchronizedWithServer = message.synchronizedWithServer;
        item.sender = message.sender;
        item.time = message.time;
        item.receiver = message.receiver;
        item.senderType = message.senderType;
        item.senderImage = message.senderImage;
        notifyDataSetChanged();
    }
}
