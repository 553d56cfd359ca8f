/*
 * Shows a dialog where the user checks in at a category place, either on one day with an arrival
 * time and an optional departure time or across a range of days, and then sends that schedule to
 * the server or deletes an existing check-in. onCreate fills the fields with today's date and the
 * current time, wires the pickers, and then overlays any schedule found in providerDetail. Each
 * picker result passes through fromDateToTextView or fromTimeToTextView, which keep the shown text
 * and the ISO strings and calendars in the fields in step; the view tag decides which field is
 * written. imHere checks those fields, builds the JSON schedule and posts it on a worker thread,
 * and deleteCheckin drops the check-in the same way. Both refresh the cached provider list and
 * then update the host activity that opened the dialog, on the UI thread.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.MyProviders;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.MyProvidersManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.groupChat.GuideGroupChat;
import com.evverex.hire.localguide.home.DrawerFragment;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.home.MapsFragment;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class TouristCheckin extends AlertDialog {

    /**
     * Mirrors the moreDays switch: true means a date range with no daily times, false a single day
     * with times.
     */
    private boolean moreDaysChecked;
    private Switch moreDays;
    private TextView dateStart;
    private TextView dateEnd;

    /**
     * Selected days as zero-padded yyyy-MM-dd strings, sent unchanged in the schedule. That format
     * makes String.compareTo follow calendar order, which imHere relies on. endDate stays null
     * until a second day is picked or defaulted.
     */
    private String startDate;
    private String endDate;
    /**
     * Start day at 02:01:01, the reference that fromDateToTextView compares picked end dates
     * against.
     */
    private Calendar startDateCalendar;
    private TextView startTime;
    /**
     * Arrival and departure calendars share one fixed date, so before() between them compares only
     * the time of day. endTimeCalendar stays null until an end time is picked or loaded.
     */
    private Calendar startTimeCalendar;
    private Calendar endTimeCalendar;
    private TextView endTime;
    /**
     * Times as HH:mm:ss strings for the dailyTime entry of the request.
     */
    private String startTimeIso;
    /**
     * The existing check-in being edited. Null means a new check-in, which also hides the delete
     * button.
     */
    private ObjectNode providerDetail;
    private String endTimeIso;
    private final ObjectNode category;

    private static final String TAG = "TouristCheckin";
    private final BaseActivity baseActivity;

    public TouristCheckin(BaseActivity baseActivity, @NonNull ObjectNode category, ObjectNode providerDetail) {
        super(baseActivity);
        this.baseActivity = baseActivity;
        this.category = category;
        this.providerDetail = providerDetail;
    }

    @Override
    public void show() {
        // onCreate dereferences category and runs on the first show, so a null category leaves the
        // dialog unshown instead of failing there.
        if(category != null) {
            super.show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setContentView(R.layout.checkin);
        TextView heyBuddies = findViewById(R.id.heyBuddies);
        String heyBuddiesString = String.format(getContext().getString(R.string.heyBuddies), LoginManager.getInstance().getNickName());
        heyBuddies.setText(heyBuddiesString);
        TextView place = findViewById(R.id.place);
        place.setText(category.get("title").asText() + " (" + SearchCategoriesManager.getCityFromCategory(category) + ")");
        // Hides the check-in explanation when the user's profile does not let everybody connect
        // with them.
        if(!LoginManager.getInstance().getEverybodyCanConnectWithMe()) {
            findViewById(R.id.informationAbountCheckin).setVisibility(View.GONE);
        }
        if(providerDetail == null) {
            findViewById(R.id.delete).setVisibility(View.GONE);
        }
        dateStart = findViewById(R.id.date);
        // The tag tells fromDateToTextView which field a date belongs to. It must be set before
        // the first call below, which casts the tag to String.
        dateStart.setTag("startDate");
        // Today and the current time become the defaults. With showToast false the past-date check
        // cannot reject, so startDate and startDateCalendar are always set by this call.
        Calendar now = Calendar.getInstance();
        fromDateToTextView(dateStart, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), false);
        dateStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePickerDialog(dateStart);
            }
        });
        // The end date gets no default here; one is derived when the range switch is turned on.
        dateEnd = findViewById(R.id.dateEnd);
        dateEnd.setTag("endDate");
        dateEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePickerDialog(dateEnd);
            }
        });
        // The start time defaults to now, while the end time stays empty, so a single-day check-in
        // can be sent without a departure.
        startTime = findViewById(R.id.startTime);
        startTime.setTag("start");
        fromTimeToTextView(startTime, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        startTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTime(startTime);
            }
        });
        endTime = findViewById(R.id.endTime);
        endTime.setTag("end");
        endTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTime(endTime);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteCheckin();
            }
        });
        findViewById(R.id.imHere).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imHere();
            }
        });
        moreDays = findViewById(R.id.moreDays);
        moreDays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView startDateLabel = findViewById(R.id.startDateLabel);
                TextView endDateLabel = findViewById(R.id.endDateLabel);
                moreDaysChecked = isChecked;
                if(isChecked) {
                    startDateLabel.setText(R.string.from);
                    findViewById(R.id.dateEndLayout).setVisibility(View.VISIBLE);
                    endDateLabel.setVisibility(View.VISIBLE);
                    findViewById(R.id.hoursLayout).setVisibility(View.GONE);
                    // Defaults the end to the day after the start only when no end has been chosen
                    // yet, so turning the switch off and on keeps an earlier choice. Calendar.add
                    // rolls over: a start on day 31 of a month gives day 1 of the next month.
                    if(startDateCalendar != null && endDate == null) {
                        Calendar tomorrow = (Calendar) startDateCalendar.clone();
                        tomorrow.add(Calendar.DATE, 1);
                        fromDateToTextView(dateEnd, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), false);
                    }
                } else {
                    // Turning the switch off does not clear endDate; imHere ignores it in that
                    // mode and sends startDate as both ends.
                    startDateLabel.setText(R.string.on);
                    findViewById(R.id.dateEndLayout).setVisibility(View.GONE);
                    endDateLabel.setVisibility(View.GONE);
                    findViewById(R.id.hoursLayout).setVisibility(View.VISIBLE);
                }
            }
        });
        // Runs last so that a stored schedule overrides the defaults above, and so that its
        // setChecked call finds the listener already attached.
        initFromProviderDetail(providerDetail);

    }

    private void deleteCheckin() {
        // Starts the busy indicator; it is stopped in the UI callback below.
        baseActivity.startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs off the UI thread. The local copy is removed only when the
                // server reports success.
                final boolean resp = Rapi.dropProvider(category.get("id").asText());
                if(resp) {
                    SqliteStorage.getInstance().removeProviderFromPoi(category.get("id").asText(), LoginManager.getInstance().getUserId());
                }
                //I want to be sure that the data are up-to-date before report to the UI
                MyProvidersManager.refreshMyProviders();
                // View and fragment work has to go back to the UI thread.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        baseActivity.stopAnimation();
                        if (resp) {
                            dismiss();
                            // Each host type refreshes its own view of the check-ins; a group chat
                            // host is instead closed with a result code.
                            if (baseActivity instanceof Home) {
                                DrawerFragment drawerFragment = (DrawerFragment) baseActivity.getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
                                drawerFragment.updateUi();
                                MapsFragment fragmentWithMaps = (MapsFragment) baseActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
                                fragmentWithMaps.updatePoiNumber(category.get("id").asText());
                            }
                            if (baseActivity instanceof MyProviders) {
                                ((MyProviders) baseActivity).refreshListFromServer();
                            }
                            if (baseActivity instanceof PrivatePoi) {
                                ((PrivatePoi) baseActivity).mSectionsPagerAdapter.notifyDataSetChanged();
                            }
                            if(baseActivity instanceof GuideGroupChat) {
                                baseActivity.setResult(983);
                                baseActivity.finish();
                            }
                        } else {
                            // On failure the dialog stays open so the user can try again.
                            Toast.makeText(getContext(), getContext().getString(R.string.errorDuringRemovalOfCheckin), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();

    }

    private void imHere() {
        // An end date is required only in range mode; in single-day mode endDate is ignored.
        if (startDate == null || (endDate == null && moreDaysChecked)) {
            Toast.makeText(baseActivity, baseActivity.getString(R.string.selectStartEndTime), Toast.LENGTH_SHORT).show();
        } else if(moreDaysChecked && endDate.compareTo(startDate) < 0){
            // The start date may have been moved past an end date picked earlier.
            Toast.makeText(baseActivity, baseActivity.getString(R.string.DepartureTimeBefore), Toast.LENGTH_SHORT).show();
        } else if(endTimeCalendar != null && endTimeCalendar.before(startTimeCalendar)){
            // Both calendars carry the same fixed date, so this branch rejects a departure earlier
            // in the day than the arrival. The check is skipped when no end time exists.
            Toast.makeText(baseActivity, baseActivity.getString(R.string.departureBeforeArrival), Toast.LENGTH_SHORT).show();
        } else {
            // Only input that passed the checks reaches here. The request is built on the UI
            // thread from the current field values and captured as final for the worker.
            baseActivity.startAnimation(null);
            final String categoryId = category.path("id").asText();
            final ObjectNode data = Constants.objectMapper.createObjectNode();
            data.put("categoryId", categoryId);
            data.put("checkinType", 0);
            ObjectNode schedule = Constants.objectMapper.createObjectNode();
            schedule.put("recurring", "once");
            schedule.put("startDate", startDate);
            // Range mode sends the two days and no times. Single-day mode repeats startDate as
            // endDate and puts the times in a one-element dailyTime array, adding endTime only if
            // one was chosen.
            if (moreDaysChecked) {
                schedule.put("endDate", endDate);
            } else {
                schedule.put("endDate", startDate);
                ArrayNode dailyTime = Constants.objectMapper.createArrayNode();
                ObjectNode time = Constants.objectMapper.createObjectNode();
                time.put("startTime", startTimeIso);
                if (endTimeIso != null) {
                    time.put("endTime", endTimeIso);
                }
                dailyTime.add(time);
                schedule.set("dailyTime", dailyTime);
            }
            data.set("schedule", schedule);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The Jackson tree is written to text and parsed again because
                        // Rapi.updateProviders takes an org.json JSONObject.
                        String dataString = Constants.objectMapper.writeValueAsString(data);
                        final JsonNode resp = Rapi.updateProviders(categoryId, new JSONObject(dataString));
                        //I want to be sure that the data are up-to-date before report to the UI
                        MyProvidersManager.refreshMyProviders();
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                baseActivity.stopAnimation();
                                // A null response counts as failure and keeps the dialog open.
                                if (resp != null) {
                                    dismiss();
                                    if (baseActivity instanceof Home) {
                                        DrawerFragment drawerFragment = (DrawerFragment) baseActivity.getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
                                        drawerFragment.updateUi();
                                        MapsFragment fragmentWithMaps = (MapsFragment) baseActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
                                        fragmentWithMaps.updatePoiNumber(categoryId);
                                    }
                                    if (baseActivity instanceof MyProviders) {
                                        ((MyProviders) baseActivity).refreshListFromServer();
                                    }
                                    if (baseActivity instanceof PrivatePoi) {
                                        ((PrivatePoi) baseActivity).mSectionsPagerAdapter.notifyDataSetChanged();
                                    }
                                    if (baseActivity instanceof GuideGroupChat) {
                                        baseActivity.setResult(983);
                                        baseActivity.finish();
                                    }
                                } else {
                                    Toast.makeText(baseActivity, baseActivity.getString(R.string.errorDuringCheckin), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } catch (Exception e) {
                        // Serialization, parsing and network exceptions end here and are only
                        // logged; no toast is shown.
                        MyLogcat.e(TAG, e.getMessage(), e);
                    }
                }
            }).start();

        }
    }

    /**
     * Loads an existing schedule into the form. startDate must be parseable by
     * Library.getDateObjectFromISO8601, and single-day entries read their times from dailyTime[0].
     * A missing or malformed time is swallowed by the catch, which leaves the onCreate defaults in
     * place.
     */
    private void initFromProviderDetail(ObjectNode providerDetail) {
        if(providerDetail == null) return;
        JsonNode schedule = providerDetail.get("schedule");
        if(schedule == null) return;
        String startDate = schedule.path("startDate").asText();
        Date dateObject = Library.getDateObjectFromISO8601(startDate);
        startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(dateObject);
        // Going through fromDateToTextView also sets the startDate string and replaces
        // startDateCalendar with the 02:01:01 version of that day. With showToast false it returns
        // true.
        boolean result = fromDateToTextView(dateStart, startDateCalendar.get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH), startDateCalendar.get(Calendar.DAY_OF_MONTH), false);
        if(!result) return;
        // asText(null) gives null when endDate is absent, and that case falls through to loading
        // the daily times.
        String endDate = schedule.path("endDate").asText(null);
        if(endDate != null) {

            Date endDateObject = Library.getDateObjectFromISO8601(endDate);
            Calendar endDateCalendar = Calendar.getInstance();
            endDateCalendar.setTime(endDateObject);
            // Only the day is compared, so a start and end on the same day, whatever their clock
            // times, load as a single-day check-in.
            if(endDateCalendar.get(Calendar.YEAR) != startDateCalendar.get(Calendar.YEAR)||
               endDateCalendar.get(Calendar.MONTH) != startDateCalendar.get(Calendar.MONTH)||
               endDateCalendar.get(Calendar.DAY_OF_MONTH) != startDateCalendar.get(Calendar.DAY_OF_MONTH)) {
                // Turning the switch on runs the listener. It shows the range fields and, because
                // the endDate field is still null, first defaults the end to the next day; the
                // following line then overwrites that with the stored end. Daily times are not
                // loaded for ranges.
                moreDays.setChecked(true);
                fromDateToTextView(dateEnd, endDateCalendar.get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH), endDateCalendar.get(Calendar.DAY_OF_MONTH), false);
                return;
            }
        }
        try {
            // setChecked calls the listener only if the switch state actually changes, so this
            // just makes sure the single-day layout is in use.
            moreDays.setChecked(false);
            ObjectNode dailyTime = (ObjectNode) schedule.get("dailyTime").get(0);
            startTimeIso = dailyTime.get("startTime").asText();
            // path().asText(null) yields null when endTime is absent. substring below then throws
            // and leaves the end time unset, so it is left out of the request.
            endTimeIso = dailyTime.path("endTime").asText(null);
            // Hours and minutes are read from fixed positions, so "09:30:00" gives 9 and 30. The
            // calendar uses the same fixed date as fromTimeToTextView, which keeps the comparisons
            // in imHere time-only.
            int hourStart = Integer.parseInt(startTimeIso.substring(0, 2));
            int minuteStart = Integer.parseInt(startTimeIso.substring(3, 5));
            startTimeCalendar = Calendar.getInstance();
            startTimeCalendar.set(2016, 10, 28, hourStart, minuteStart, 0);
            // The display uses the device's short time format, while the ISO strings keep the
            // values sent to the server.
            java.text.DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            String dateFormated = dateFormat.format(startTimeCalendar.getTime());
            startTime.setText(dateFormated);
            int hourEnd = Integer.parseInt(endTimeIso.substring(0, 2));
            int minuteEnd = Integer.parseInt(endTimeIso.substring(3, 5));
            endTimeCalendar = Calendar.getInstance();
            endTimeCalendar.set(2016, 10, 28, hourEnd, minuteEnd, 0);
            dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            dateFormated = dateFormat.format(endTimeCalendar.getTime());
            endTime.setText(dateFormated);
        } catch (Exception e) {
        }
    }

    /**
     * Stores a picked day in startDate or endDate, depending on the view's String tag, and shows
     * it in readable form. The day is set to 02:01:01, and a start date is compared with today at
     * 01:01:01. Today passes, since today at 02:01:01 is after today at 01:01:01, but yesterday at
     * 02:01:01 is before it. Rejection happens only when showToast is true, that is for picker
     * input; it then returns false and leaves the fields and text unchanged.
     */
    private boolean fromDateToTextView(TextView textView, int year, int month, int dayOfMonth, boolean showToast) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth, 2, 1, 1);
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
        ObjectNode dateInfo = Constants.objectMapper.createObjectNode();
        if (((String) textView.getTag()).equals("startDate")) {
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 1);
            now.set(Calendar.MINUTE, 1);
            now.set(Calendar.SECOND, 1);
            if(calendar.compareTo(now) < 0 && showToast) {
                Toast.makeText(getContext(), R.string.youCannotSelectDateInThePast, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                startDate = isoDate.format(calendar.getTime());
                startDateCalendar = calendar;
            }
        } else {
            // An end day earlier than the stored start day is refused when it comes from the
            // picker. The check uses startDateCalendar as it is at that moment, so a later move of
            // the start is caught only by imHere.
            if(calendar.compareTo(startDateCalendar) < 0 && showToast) {
                Toast.makeText(getContext(), R.string.DepartureTimeBefore, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                endDate = isoDate.format(calendar.getTime());
            }
        }
        String dateFormated = Library.convertRawDateToReadableDate(calendar.getTime(), false, getContext());
        textView.setText(dateFormated);
        // Stored under a resource key, which does not replace the plain String tag read above.
        textView.setTag(R.id.picker_dateInfo, dateInfo);
        return true;
    }

    /**
     * The picker always opens on today, not on the value shown. Its result is checked with
     * showToast true.
     */
    private void datePickerDialog(final TextView textView) {

        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                fromDateToTextView(textView, year, month, dayOfMonth, true);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Stores a picked time twice: in the short local format for display, and as HH:mm:ss in
     * startTimeIso or endTimeIso. For example, 14 and 5 give "14:05:00". The tag "start" selects
     * the start fields, and any other tag writes the end fields.
     */
    private void fromTimeToTextView(TextView textView, int hour, int minutes) {
        Calendar calendar = Calendar.getInstance();
        // The fixed date makes all the time calendars comparable by time of day only.
        calendar.set(2016, 10, 28, hour, minutes, 0);
        java.text.DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        String dateFormated = dateFormat.format(calendar.getTime());
        textView.setText(dateFormated);
        SimpleDateFormat isoTime = new SimpleDateFormat("HH:mm:ss");
        ObjectNode dateInfo = Constants.objectMapper.createObjectNode();
        dateInfo.put("time", isoTime.format(calendar.getTime()));
        if (((String) textView.getTag()).equals("start")) {
            startTimeIso = isoTime.format(calendar.getTime());
            startTimeCalendar = calendar;
        } else {
            endTimeIso = isoTime.format(calendar.getTime());
            endTimeCalendar = calendar;
        }
    }
    private void selectTime(final TextView textView) {

        Calendar calendar = Calendar.getInstance();


        // A 24-hour picker that opens at the current time; the chosen hour and minute go through
        // fromTimeToTextView for the view passed in.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                        fromTimeToTextView(textView, hour, minutes);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true);
        timePickerDialog.setTitle(null);
        timePickerDialog.show();

    }

}
