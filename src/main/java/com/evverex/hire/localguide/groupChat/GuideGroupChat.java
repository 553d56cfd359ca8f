/*
 * Shows the chat wall for one check-in whose JSON arrives in the "providerDetail" intent extra,
 * with a header for its category, title, description and schedule. onCreate parses that JSON,
 * fills the header through initUi and loads the wall with refreshFromServer on a worker thread.
 * Sending adds a pending row, posts the text and replaces the list with the wall the server
 * returns; a failed row can be retried by tapping it. The fields providerDetail, values and
 * arrayAdapter are shared by the UI thread and the worker threads, which hand results back through
 * runOnUiThread. An options dialog offers going to the check-in, editing it, deleting it and
 * listing joined users in a fragment, and back and home close that fragment before the activity.
 */
package com.evverex.hire.localguide.groupChat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.MyProviders;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.IamHereButton;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.ProviderPerPoiDownloader;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.businessLogic.UserManager;
import com.evverex.hire.localguide.guideDetailPack.JoinFragment;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * The extra is read as a JSON object with gps lat and lon, id and type, plus optional schedule,
 * joinType and joinId. The casts to ObjectNode below require the root to be an object.
 */
public class GuideGroupChat extends BaseActivity {
    private static final String TAG = "GuideGroupChat";
    /**
     * refreshFromServer can swap this for a new instance, so each handler reads the field when it
     * runs instead of keeping its own reference.
     */
    private ChatArrayAdapter arrayAdapter;
    @BindView(R.id.fragmentContainer)
    View fragmentContainer;
    /**
     * Every server call takes gps lat, gps lon and id from here. onActivityResult replaces it
     * after an edit and calls initUi again.
     */
    private JsonNode providerDetail;
    @BindView(R.id.chat)
    ListView chat;

    @BindView(R.id.send)
    View send;
    @BindView(R.id.poiMoreOptions)
    View poiMoreOptions;
    @BindView(R.id.guideIcon)
    ImageView guideIcon;

    @BindView(R.id.guideTitle)
    TextView guideTitle;

    @BindView(R.id.guideDescription)
    TextView guideDescription;

    @BindView(R.id.tourDate)
    TextView tourDate;

    @BindView(R.id.tourElapsed)
    TextView tourElapsed;

    @BindView(R.id.topbar)
    RelativeLayout topbar;


    @BindView(R.id.message)
    EditText messageEditText;
    /**
     * The rows on screen. Worker threads reassign this field to the list built from a server
     * reply, and the UI thread then moves it into the adapter inside runOnUiThread.
     */
    private Vector<Message> values;
    /**
     * Non-null only while the joined-users fragment is attached. Back and home test it to decide
     * whether to close the fragment or the activity.
     */
    private JoinFragment joinFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_group_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The keyboard stays hidden when the screen opens, so the header and the list are visible
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setTitle(R.string.checkin);
        ButterKnife.bind(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            window.setStatusBarColor(color);
        }
        String providerDetailS = getIntent().getStringExtra("providerDetail");
        // If parsing throws, onCreate returns at once: no header, no adapter and no click handlers
        // are set up, but the layout is already bound.
        try {
            providerDetail = Constants.objectMapper.readTree(providerDetailS);
        } catch (Exception e) {
            return;
        }
        initUi();

        // The header bar is hidden while the keyboard is open, which leaves more height for the
        // list and the input field. It is shown again when the keyboard closes.
        KeyboardVisibilityEvent.setEventListener(
            this,
            new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (isOpen) {
                        topbar.setVisibility(View.GONE);
                    } else {
                        topbar.setVisibility(View.VISIBLE);
                    }
                }
            });

        // An empty list makes sending possible before the wall arrives. refreshFromServer replaces
        // the adapter only when the server returns at least one message.
        values = new Vector<>();
        arrayAdapter = new ChatArrayAdapter(this, values);
        chat.setAdapter(arrayAdapter);
        // Always-scroll transcript mode and stacking from the bottom keep the newest rows at the
        // bottom and in view as rows are added.
        chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chat.setStackFromBottom(true);

        refreshFromServer();

        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String message = messageEditText.getText().toString();
                // Only a length of zero is rejected, so text made only of spaces is still sent.
                if (message.length() == 0) {
                    return;
                }
                try {
                    // The local row stores its text as serialized JSON with the device language.
                    // refreshAdapterWall also stores server messages as serialized JSON, taken
                    // from each entry's payload.
                    ObjectNode payload = Constants.objectMapper.createObjectNode();
                    payload.put("text", message);
                    payload.put("language", Locale.getDefault().getLanguage());
                    Message messageObj = new Message();
                    messageObj.senderPublicNick = LoginManager.getInstance().getNickName();
                    messageObj.sender = LoginManager.getInstance().getUserId();
                    messageObj.senderType = LoginManager.getInstance().getUserLevel();
                    messageObj.senderImage = LoginManager.getInstance().getProfilePictureUrl();
                    messageObj.errorSync = false;

                    messageObj.message = Constants.objectMapper.writeValueAsString(payload);

                    // The false flag marks the row as pending until the post thread reports back.
                    messageObj.synchronizedWithServer = false;

                    // The time is kept in whole seconds, the same unit as the int that
                    // refreshAdapterWall reads from each entry's "now" field.
                    messageObj.time = System.currentTimeMillis() / 1000;
                    values.add(messageObj);
                    messageEditText.setText("");
                    // add the logged in message to the list
                    arrayAdapter.add(messageObj);
                } catch (Exception e) {
                }

                // Only the raw text is posted, not the JSON payload, together with the check-in
                // coordinates, its id and the user id. The reply is a whole wall, which becomes
                // the new list.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //now write message to push server
                        final ArrayNode resp = Rapi.postMessageOnTourWall(providerDetail.get("gps").path("lat").asDouble(), providerDetail.get("gps").path("lon").asDouble(), providerDetail.path("id").asText(null), LoginManager.getInstance().getUserId(), message);
                        // A null reply counts as a failure, and values keeps its previous
                        // contents.
                        if (resp != null) {
                            try {
                                values = refreshAdapterWall(resp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the last row is marked synced and the contents are
                                // swapped for the server list. On failure the last row gets
                                // errorSync, which is what makes it answer a tap with the retry
                                // dialog.
                                if (resp != null && values != null) {
                                    Message msg = arrayAdapter.getItem(arrayAdapter.getCount() - 1);
                                    if (msg != null) {
                                        msg.synchronizedWithServer = true;
                                        arrayAdapter.clear();
                                        arrayAdapter.addAll(values);
                                    }
                                } else {
                                    Message msg = arrayAdapter.getItem(arrayAdapter.getCount() - 1);
                                    if (msg != null) {
                                        msg.synchronizedWithServer = true;
                                        msg.errorSync = true;
                                        arrayAdapter.updateItem(arrayAdapter.getCount() - 1, msg);
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        // Rows without errorSync ignore taps. A failed row first asks for confirmation, and only
        // the retry button resends it.
        chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Message val = arrayAdapter.getItem(position);
                if (val != null) {
                    if (val.errorSync) {
                        Library.securedAlertOkAnnulla(GuideGroupChat.this, getString(R.string.doYouWantRetrySend), getString(R.string.retry), getString(R.string.cancel), getString(R.string.errorContactingServer), false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retrySync(val, position);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, null);
                    }
                }
            }

            // The row is shown as pending again before the thread starts. It then resends the text
            // found under "text" in the row's stored payload, so rows the server built are resent
            // the same way as local ones.
            private void retrySync(final Message val, final int position) {
                val.synchronizedWithServer = false;
                arrayAdapter.updateItem(position, val);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception while reading the payload or posting ends the thread
                            // inside the outer catch, without touching the row again.
                            String message = Constants.objectMapper.readTree(val.message).path("text").asText();
                            final ArrayNode resp = Rapi.postMessageOnTourWall(providerDetail.get("gps").path("lat").asDouble(), providerDetail.get("gps").path("lon").asDouble(), providerDetail.path("id").asText(null), LoginManager.getInstance().getUserId(), message);
                            if (resp != null) {
                                try {
                                    values = refreshAdapterWall(resp);
                                } catch (Exception e) {
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resp != null && values != null) {
                                        // As in the send handler, success acts on the last row;
                                        // a failure flags the retried row again.
                                        Message msg = arrayAdapter.getItem(arrayAdapter.getCount() - 1);
                                        if (msg != null) {
                                            msg.synchronizedWithServer = true;
                                            arrayAdapter.clear();
                                            arrayAdapter.addAll(values);
                                        }
                                    } else {
                                        // Here the retried row object itself is flagged, and
                                        // notifyDataSetChanged redraws it wherever it sits in the
                                        // list.
                                        val.synchronizedWithServer = true;
                                        val.errorSync = true;
                                        arrayAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        });

        poiMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] options;
                // A missing joinType reads as 0 and gives three entries. Only 1 or 2 adds a
                // fourth, showJoined, so the indexes tested below are 0 go-to, 1 edit, 2 delete
                // and 3 joined users.
                int joinType = providerDetail.path("joinType").asInt(0);

                if (joinType == 1 || joinType == 2) {
                    options = new String[]{getString(R.string.vaiA), getString(R.string.edit), getString(R.string.deleteThisCheckin), getString(R.string.showJoined)};
                } else {
                    options = new String[]{getString(R.string.vaiA), getString(R.string.edit), getString(R.string.deleteThisCheckin)};
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(GuideGroupChat.this);

                // A checked index of -1 leaves every entry unselected. The dialog is dismissed on
                // the first choice before that choice is handled.
                builder.setSingleChoiceItems(options, (-1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();

                        if (item == 0) {
                            // The check-in coordinates go back to the caller with result code
                            // MyProviders.GOTO, and the screen closes.
                            Intent data = new Intent();
                            double lat = providerDetail.get("gps").get("lat").asDouble();
                            double lon = providerDetail.get("gps").get("lon").asDouble();

                            data.putExtra("lat", lat);
                            data.putExtra("lon", lon);
                            setResult(MyProviders.GOTO, data);
                            finish();

                        }
                        if (item == 1) {
                            // The same check-in object is passed as both arguments, and the cast
                            // needs the parsed root to be a JSON object.
                            new IamHereButton().iamHereGuide(GuideGroupChat.this, (ObjectNode) providerDetail, (ObjectNode) providerDetail);
                        }
                        if (item == 2) {
                            // Only the confirm button deletes. The id passed is the check-in's own
                            // id.
                            Library.securedAlertOkAnnulla(GuideGroupChat.this, getString(R.string.DoyouwantDeleteThisCheckin), getString(R.string.delete), getString(R.string.cancel), getString(R.string.deleteThisCheckin), true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deleteCheckin(providerDetail.get("id").asText());
                                }
                            }, null, null);
                        }
                        if (item == 3) {
                            // The callback fills this array as users arrive. When the download
                            // ends, the spinner stops and the collected list is handed to
                            // showJoinedUser.
                            final ArrayNode joinUserInfos = Constants.objectMapper.createArrayNode();
                            ProviderPerPoiDownloader providerPerPoiDownloader = new ProviderPerPoiDownloader(null, null);
                            providerPerPoiDownloader.setOnProviderFound(new ProviderPerPoiDownloader.OnProviderFound() {
                                @Override
                                public void countProvider(int count) {

                                }

                                @Override
                                public void providerFound(ObjectNode userInfo, ObjectNode providerDetail) {
                                    joinUserInfos.add(userInfo);
                                }

                                @Override
                                public void endProviderDownload() {
                                    stopAnimation();

                                    //lo mostro facendo apparire il fragment di join utenti ma in modalita' dissocia.
                                    showJoinedUser(joinUserInfos);

                                }
                            });

                            final String joinId = providerDetail.path("joinId").asText();

                            // The spinner is started before execute, so it is already running when
                            // endProviderDownload stops it.
                            startAnimation();
                            providerPerPoiDownloader.execute(joinId);
                        }

                    }
                });


                builder.setCancelable(true);

                builder.show();
            }
        });

    }

    /**
     * The fragment is added on top of fragmentContainer, and the container is made visible. The
     * joinFragment field is set so that back and home know a fragment is open.
     */
    private void showJoinedUser(ArrayNode joinUserInfos) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        joinFragment = JoinFragment.newInstance(LoginManager.getInstance().getUserId(), (ObjectNode) providerDetail, providerDetail.path("joinId").asText(), joinUserInfos, true);
        fragmentTransaction.add(R.id.fragmentContainer, joinFragment);
        fragmentTransaction.commit();
        fragmentContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Called from onCreate and again after an edit. It decodes the category icon as a 95 dp square
     * and sets the title and description for the device language, then the schedule lines.
     */
    private void initUi() {
        String providerType = providerDetail.get("type").asText();

        String title = SearchCategoriesManager.getTitleForMyLanguage((ObjectNode) providerDetail);
        String description = SearchCategoriesManager.getDescriptionForMyLanguage((ObjectNode) providerDetail);
        int size = Library.getPixelFromDp(95);
        guideIcon.setImageBitmap(Images.decodeSampledBitmapFromFile(CategoryModel.getImageForType(providerType), size, size));
        guideTitle.setText(title);
        guideDescription.setText(description);


        // show the schedule and whether the tour is running, upcoming or over
        JsonNode schedule = providerDetail.get("schedule");
        // A check-in without a schedule shows no dates.
        if (schedule != null) {
            String startDate = schedule.get("startDate").asText();
            String endDate = schedule.get("endDate").asText();
            // Different start and end values: both dates are shown, one per line, and the status
            // compares now against the full parsed instants. Equal values: one date plus the times
            // of the first dailyTime slot.
            if (startDate.equals(endDate) == false) {
                String startDateStr = Library.convertRawDateToReadableDate(startDate, false, this);
                String endDateStr = Library.convertRawDateToReadableDate(endDate, false, this);
                tourDate.setText(startDateStr + "\n" + endDateStr);

                Date startDateObj = Library.getDateObjectFromISO8601(startDate);
                Date endDateObj = Library.getDateObjectFromISO8601(endDate);
                Date now = new Date();
                // The three checks are independent. If now equals the start instant exactly,
                // after(start) and before(start) are both false, so no branch fires and
                // tourElapsed keeps its previous text.
                if (now.after(startDateObj) && now.before(endDateObj)) {
                    tourElapsed.setText(R.string.now);
                }
                if (now.before(startDateObj)) {
                    tourElapsed.setText(R.string.scheduled2);
                }
                if (now.after(endDateObj)) {
                    tourElapsed.setText(R.string.elapsed);
                }
            } else {
                String startDateStr = Library.convertRawDateToReadableDate(startDate, false, this);
                // When there is no dailyTime, only the date is shown and no status is set. Only
                // slot 0 of dailyTime is ever read.
                JsonNode schedulePart = schedule.get("dailyTime");
                if (schedulePart == null) {
                    tourDate.setText(startDateStr);
                } else {
                    // A missing slot, a time without a colon or non-numeric parts throw here, and
                    // the catch falls back to showing the date alone.
                    try {
                        String startTimeRaw = schedule.get("dailyTime").get(0).get("startTime").asText();
                        String startTime = getTimeFormated(startTimeRaw);
                        String endTimeRaw = schedule.get("dailyTime").get(0).get("endTime").asText();
                        String endTime = getTimeFormated(endTimeRaw);

                        tourDate.setText(startDateStr + "\n" + startTime + " \u00f7 " + endTime);


                        // Both instants take their day from startDate. For example, "09:00" and
                        // "17:30" become that day at 09:00 and 17:30 local time.
                        Date startDateObj = getDateObject(startDate, startTimeRaw);
                        Date endDateObj = getDateObject(startDate, endTimeRaw);
                        Date now = new Date();
                        if (now.after(startDateObj) && now.before(endDateObj)) {
                            tourElapsed.setText(R.string.now);
                        }
                        if (now.before(startDateObj)) {
                            tourElapsed.setText(R.string.scheduled2);
                        }
                        if (now.after(endDateObj)) {
                            tourElapsed.setText(R.string.elapsed);
                        }
                    } catch (Exception e) {
                        tourDate.setText(startDateStr);
                    }
                }
            }

        }


    }

    /**
     * dropProvider runs on a worker thread between startAnimation and stopAnimation. On success
     * the screen closes with result 983. On failure it shows an error toast and stays open.
     */
    private void deleteCheckin(final String categoryGuid) {
        startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean resp = Rapi.dropProvider(categoryGuid);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                        if (resp) {
                            Toast.makeText(GuideGroupChat.this, getString(R.string.checkinRemoved), Toast.LENGTH_SHORT).show();
                            // 983 is the same result code onActivityResult passes up when a
                            // request with code 983 returns no data.
                            setResult(983);
                            finish();
                        } else {
                            Toast.makeText(GuideGroupChat.this, getString(R.string.errorDuringRemovalOfTour), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * An exception is only logged, and values keeps whatever it held before. The UI step still
     * runs, so the spinner always stops.
     */
    private void refreshFromServer() {
        startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayNode list = Rapi.getTourWall(providerDetail.get("gps").path("lat").asDouble(), providerDetail.get("gps").path("lon").asDouble(), providerDetail.path("id").asText(null), LoginManager.getInstance().getUserId());
                    // An empty or null wall makes refreshAdapterWall return null, which the UI
                    // step below turns into an empty vector.
                    values = refreshAdapterWall(list);
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replacing null matters because the send handler calls values.add on this
                        // field.
                        if (values == null) {
                            values = new Vector<>();
                        }
                        stopAnimation();
                        // Only a non-empty wall gets a new adapter. With an empty wall the adapter
                        // built in onCreate stays bound.
                        if (values != null && values.size() != 0) {
                            arrayAdapter = new ChatArrayAdapter(GuideGroupChat.this, values);
                            chat.setAdapter(arrayAdapter);
                            chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            chat.setStackFromBottom(true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null for a null or empty array, and callers treat null as "no update". Each entry
     * gives time from "now", message from "payload" serialized back to text, and sender; nick,
     * picture and type come from the local UserManager cache.
     */
    private Vector<Message> refreshAdapterWall(ArrayNode list) throws JsonProcessingException {
        if (list != null && list.size() != 0) {
            Vector<Message> values = new Vector<>();
            for (int i = 0; i < list.size(); i++) {
                JsonNode val = list.get(i);
                Message msg = new Message();
                msg.errorSync = false;
                msg.synchronizedWithServer = true;
                msg.time = val.get("now").asInt();
                msg.message = Constants.objectMapper.writeValueAsString(val.get("payload"));
                msg.sender = val.get("sender").asText();
                SqliteStorage.UserInfo usrInfo = UserManager.getUserInfo(msg.sender);
                if (usrInfo != null) {
                    msg.senderImage = usrInfo.pictureUrl;
                    msg.senderPublicNick = usrInfo.publicNick;
                    msg.senderType = "" + usrInfo.userType;
                } else {
                    msg.senderType = "0";
                    msg.senderPublicNick = getString(R.string.anonymous);

                }
                // A cached user whose nick is empty is also shown as anonymous.
                if (msg.senderPublicNick.length() == 0) {
                    msg.senderPublicNick = getString(R.string.anonymous);
                }
                // Wall messages carry no receiver, so an empty string is stored.
                msg.receiver = "";
                values.add(msg);
            }
            return values;
        } else {
            return null;
        }
    }

    /**
     * The hour is the text before the first colon, and the minutes are the two characters after
     * it. For example, "9:05:00" gives 9 and 5, shown in the locale's short time style. The fixed
     * calendar day is never shown, because only the time part is formatted.
     */
    private String getTimeFormated(String rawTime) {
        int colonIndex = rawTime.indexOf(":");
        int hour = Integer.parseInt(rawTime.substring(0, colonIndex));
        // A time with fewer than two characters after the colon throws
        // StringIndexOutOfBoundsException. initUi catches it and shows the date alone.
        int minutes = Integer.parseInt(rawTime.substring(colonIndex + 1, colonIndex + 3));
        Calendar calendar = Calendar.getInstance();
        calendar.set(2016, 10, 28, hour, minutes, 0);
        DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        return df.format(calendar.getTime());
    }

    /**
     * Starts from the parsed date and overwrites hour and minute in the default time zone. Seconds
     * and milliseconds stay as they were in the parsed date.
     */
    private Date getDateObject(String date, String timeRaw) {
        Date dateObj = Library.getDateObjectFromISO8601(date);
        int colonIndex = timeRaw.indexOf(":");
        int hour = Integer.parseInt(timeRaw.substring(0, colonIndex));
        int minutes = Integer.parseInt(timeRaw.substring(colonIndex + 1, colonIndex + 3));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateObj);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }


    @Override
    protected void handlePushMessage(ObjectNode pushMessage) {
        // Only push type 7 is handled here. Every other type, and a type 7 for another check-in or
        // user, goes to BaseActivity.
        int t = pushMessage.get("t").asInt();
        if (t != 7) {
            super.handlePushMessage(pushMessage);
        } else {
            // When the check-in has no id this is null, category.equals(null) is false, and the
            // push falls through to the superclass.
            String categoryId = providerDetail.path("id").asText(null);
            final String id = LoginManager.getInstance().getUserId();
            String category = pushMessage.path("category").asText();
            String idInPush = pushMessage.path("id").asText();
            if (category.equals(categoryId) && idInPush.equals(id)) {
                //aggiorno con la nuova lista
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayNode list = Rapi.getTourWall(providerDetail.get("gps").path("lat").asDouble(), providerDetail.get("gps").path("lon").asDouble(), categoryId, id);
                        // A null or empty wall leaves the screen unchanged. An exception while
                        // building the list is dropped, and the UI is not touched.
                        if (list != null && list.size() != 0) {
                            try {
                                values = refreshAdapterWall(list);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        arrayAdapter.clear();
                                        arrayAdapter.addAll(values);
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                }).start();
            } else {
                //passo al vecchio
                super.handlePushMessage(pushMessage);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home always returns true. It either closes the joined-users fragment or finishes, and
        // every other item goes to the superclass.
        boolean res = true;
        if (item.getItemId() == android.R.id.home) {
            if (joinFragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(joinFragment);
                // Clearing the field makes the next back or home press finish the activity instead
                // of removing a fragment again.
                joinFragment = null;
                fragmentTransaction.commit();
            } else {
                finish();
            }


        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onBackPressed() {
        // Back works like home: an open joined-users fragment is removed first, and only otherwise
        // does the default back run.
        if (joinFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(joinFragment);
            joinFragment = null;
            fragmentTransaction.commit();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A child started with request code 983 that returns no data makes this screen close with
        // 983 too. When data is returned, the edited check-in is parsed again and the header
        // redrawn, but the wall is not reloaded.
        if (requestCode == 983) {
            if (data == null) {
                setResult(983);
                finish();
                return;
            }
            String providerDetailS = data.getStringExtra("providerDetail");
            try {
                providerDetail = Constants.objectMapper.readTree(providerDetailS);
                initUi();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The superclass is called for every request code, including 983 after it has been handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
