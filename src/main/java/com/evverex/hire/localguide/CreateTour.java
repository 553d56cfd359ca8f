/*
 * Lets a guide create, edit or delete a tour attached to a POI. onCreate reads the POI and the
 * optional tour from intent extras as JSON text, fixes the id the tour is stored under, fills the
 * form and wires the pickers and buttons. The form state lives in the day, hour, links and gpxPath
 * fields until save() turns it into one JSON object through buildTour(). Saving, deleting and the
 * GPX upload each run their server call on a new thread behind the busy overlay, then return to
 * the UI thread to stop it and report. Linked places come back from SelectPoi, and a picked file
 * comes back through onActivityResult.
 */
package com.evverex.hire.localguide;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.MyProvidersManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.groupChat.GuideGroupChat;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A guide's tour at a POI ("categoryData"), new or the existing "providerDetail": title and
 * description in the user's first language, dates and daily hours, price, attendees and ages, who
 * can join, linked places (SelectPoi) and a GPX track. Saving writes the tour with
 * providers/update under the POI id and returns 10 with "idCategory" and "providerDetail";
 * deleting drops it with providers/drop.
 */
public class CreateTour extends BaseActivity {

    private static final String TAG = "CreateTour";
    /**
     * Result code the callers (MapsFragment, PrivatePoi, GuideGroupChat) wait for.
     */
    private static final int TOUR_CHANGED = 10;
    /**
     * Request codes for onActivityResult; they are separate from TOUR_CHANGED, which is the result
     * code this screen sends back.
     */
    private static final int SELECT_LINKS = 72;
    private static final int PICK_GPX = 73;

    /**
     * The POI the tour belongs to; its gps, type and venue are copied into the tour and its
     * position centres SelectPoi.
     */
    private ObjectNode categoryData;
    /**
     * The tour being edited, or null for a new one.
     */
    private ObjectNode providerDetail;
    /**
     * The id used both as the tour's id and as the key for providers/update and providers/drop.
     */
    private String categoryId;
    /**
     * The key under "translations" where the form's title and description are written.
     */
    private String language;

    /**
     * These hold dates only, at midnight; the hours and minutes are kept apart in the int fields
     * and are joined only in buildTour.
     */
    private Calendar startDay;
    private Calendar endDay;
    private int startHour, startMinute, endHour, endMinute;
    private ArrayNode links;
    /**
     * Server path of the uploaded GPX file (what attachments[0].url holds), or null.
     */
    private String gpxPath;
    /**
     * Sorted codes in the same order as the spinner's labels, so a spinner position is an index
     * into this list.
     */
    private final List<String> currencyCodes = new ArrayList<>();

    private EditText title;
    private EditText description;
    private TextView startDateView, endDateView, startTimeView, endTimeView;
    private EditText price;
    private Spinner currency;
    private EditText minAttendees, maxAttendees, minAge, maxAge;
    private RadioGroup joinType;
    private TextView linksView;
    private TextView gpxView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tour);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // The keyboard stays hidden on entry, so the form is not covered until a field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // providerDetail arrives as the text "null" for a new tour.
        try {
            categoryData = (ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("categoryData"));
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        try {
            // readTree("null") gives a null node rather than an object, so a new tour leaves
            // providerDetail null; a missing or unreadable extra ends up the same way.
            JsonNode detail = Constants.objectMapper.readTree(getIntent().getStringExtra("providerDetail"));
            if (detail != null && detail.isObject()) {
                providerDetail = (ObjectNode) detail;
            }
        } catch (Exception e) {
        }
        if (categoryData == null) {
            // Without a POI, the tour itself stands in for it. If neither exists, an empty node is
            // used so that later path() lookups give missing values instead of null pointers.
            categoryData = providerDetail != null ? providerDetail : Constants.objectMapper.createObjectNode();
        }
        // A tour is stored under its POI id, so an edited tour keeps the id it has.
        categoryId = providerDetail != null ? providerDetail.path("id").asText(categoryData.path("id").asText()) : categoryData.path("id").asText();

        try {
            // Uses the first language in the user's profile. A missing or empty list throws, and
            // the device language is used instead.
            language = LoginManager.getInstance().getLanguages().get(0).asText();
        } catch (Exception e) {
            language = Locale.getDefault().getLanguage();
        }

        setTitle(providerDetail == null ? R.string.createNewTour : R.string.edit);

        // Leaving without saving must not read as a deletion in GuideGroupChat, which treats a
        // result without data that way: it gets the unchanged tour back.
        if (providerDetail != null) {
            // This pre-set result is replaced by save() or delete() when either succeeds.
            Intent unchanged = new Intent();
            unchanged.putExtra("idCategory", categoryId);
            unchanged.putExtra("providerDetail", providerDetail.toString());
            setResult(RESULT_CANCELED, unchanged);
        }

        TextView place = findViewById(R.id.createTourPlace);
        place.setText(SearchCategoriesManager.getTitleForMyLanguage(categoryData));

        title = findViewById(R.id.createTourTitle);
        description = findViewById(R.id.createTourDescription);
        startDateView = findViewById(R.id.createTourStartDate);
        endDateView = findViewById(R.id.createTourEndDate);
        startTimeView = findViewById(R.id.createTourStartTime);
        endTimeView = findViewById(R.id.createTourEndTime);
        price = findViewById(R.id.createTourPrice);
        currency = findViewById(R.id.createTourCurrency);
        minAttendees = findViewById(R.id.createTourMinAttendees);
        maxAttendees = findViewById(R.id.createTourMaxAttendees);
        minAge = findViewById(R.id.createTourMinAge);
        maxAge = findViewById(R.id.createTourMaxAge);
        joinType = findViewById(R.id.createTourJoinType);
        linksView = findViewById(R.id.createTourLinks);
        gpxView = findViewById(R.id.createTourGpx);

        // The currency list must exist first, because fillFromProviderDetail looks up the tour's
        // currency in currencyCodes.
        fillCurrencies();
        fillFromProviderDetail();
        showDatesAndTimes();
        showLinks();
        showGpx();
        showPaymentMethods();

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(true);
            }
        });
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(false);
            }
        });
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(true);
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(false);
            }
        });

        findViewById(R.id.createTourSelectLinks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateTour.this, SelectPoi.class);
                // SelectPoi gets the current links as JSON text and answers with result code 1
                // (see onActivityResult).
                intent.putExtra("links", links.toString());
                // A POI without gps gives 0.0 for both coordinates.
                intent.putExtra("lat", categoryData.path("gps").path("lat").asDouble());
                intent.putExtra("lon", categoryData.path("gps").path("lon").asDouble());
                startActivityForResult(intent, SELECT_LINKS);
            }
        });

        findViewById(R.id.createTourPickGpx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GPX has no registered MIME type, so any file may be chosen; the content is
                // checked after picking.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.tourPickGpx)), PICK_GPX);
            }
        });

        findViewById(R.id.createTourRemoveGpx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the reference is dropped; the server copy stays. The tour loses its
                // attachment at the next save.
                gpxPath = null;
                showGpx();
            }
        });

        findViewById(R.id.createTourSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        View delete = findViewById(R.id.createTourDelete);
        // A new tour has nothing on the server to drop, so the delete button appears only when
        // editing.
        delete.setVisibility(providerDetail != null ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Library.securedAlertOkAnnulla(CreateTour.this, getString(R.string.tourDeleteAsk),
                        getString(R.string.delete), getString(R.string.cancel), null, true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete();
                            }
                        }, null, null);
            }
        });
    }

    /**
     * Spinner of the codes in R.raw.currencies ({"infos": {CODE: {name}}}), shown as
     * "CODE - name"; EUR is preselected, as AddNewService stores it.
     */
    private void fillCurrencies() {
        // If the raw file has no "infos", the loop adds nothing and the fallback below leaves EUR
        // as the only choice.
        JsonNode infos = Library.getJsonFromRaw(R.raw.currencies).path("infos");
        Iterator<String> names = infos.fieldNames();
        while (names.hasNext()) {
            currencyCodes.add(names.next());
        }
        // Codes are sorted alphabetically, so the spinner order does not depend on the field order
        // in the raw file.
        Collections.sort(currencyCodes);
        if (currencyCodes.isEmpty()) {
            currencyCodes.add("EUR");
        }
        List<String> labels = new ArrayList<>();
        for (String code : currencyCodes) {
            String name = infos.path(code).path("name").asText("");
            // A code without a name is shown alone, for example "EUR" instead of "EUR - name".
            labels.add(name.length() > 0 ? code + " - " + name : code);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currency.setAdapter(adapter);
        // A tour being edited overrides this choice in fillFromProviderDetail when its currency is
        // in the list.
        int euro = currencyCodes.indexOf("EUR");
        if (euro >= 0) {
            currency.setSelection(euro);
        }
    }

    /**
     * Sets every field from the edited tour, or the defaults of a new one: today, from the next
     * full hour for one hour, no links, no track.
     */
    private void fillFromProviderDetail() {
        Calendar now = Calendar.getInstance();
        startDay = dayOf(now);
        endDay = dayOf(now);
        // The start is capped at 22 so the one-hour end stays within the day. At 14:35 the
        // defaults are 15:00–16:00; at 23:10 they are 22:00–23:00.
        startHour = Math.min(now.get(Calendar.HOUR_OF_DAY) + 1, 22);
        startMinute = 0;
        endHour = startHour + 1;
        endMinute = 0;
        links = Constants.objectMapper.createArrayNode();
        // "None" is the default; a stored joinType other than 1 or 2 leaves it checked.
        joinType.check(R.id.createTourJoinNone);

        // A new tour stops here with the defaults above.
        if (providerDetail == null) return;

        title.setText(SearchCategoriesManager.getTitleForMyLanguage(providerDetail));
        description.setText(SearchCategoriesManager.getDescriptionForMyLanguage(providerDetail));

        JsonNode schedule = providerDetail.path("schedule");
        Calendar start = Library.getCalendarObjectFromISO8601(schedule.path("startDate").asText(""));
        Calendar end = Library.getCalendarObjectFromISO8601(schedule.path("endDate").asText(""));
        if (start != null) {
            startDay = dayOf(start);
            // A missing or unreadable end date makes the tour a single day; a missing start keeps
            // today for both.
            endDay = end != null ? dayOf(end) : dayOf(start);
        }
        // Only the first daily time slot is read, and buildTour writes back just one slot.
        JsonNode dailyTime = schedule.path("dailyTime").path(0);
        int[] time = parseTime(dailyTime.path("startTime").asText(""));
        if (time != null) {
            startHour = time[0];
            startMinute = time[1];
        }
        time = parseTime(dailyTime.path("endTime").asText(""));
        if (time != null) {
            endHour = time[0];
            endMinute = time[1];
        }

        price.setText(providerDetail.path("price").asText(""));
        // A currency not in the raw list keeps the EUR or first selection, and saving then stores
        // that code in its place.
        int currencyIndex = currencyCodes.indexOf(providerDetail.path("currency").asText(""));
        if (currencyIndex >= 0) {
            currency.setSelection(currencyIndex);
        }

        JsonNode attendees = providerDetail.path("attendees");
        minAttendees.setText(attendees.path("minQuantity").asText(""));
        maxAttendees.setText(attendees.path("maxQuantity").asText(""));
        minAge.setText(attendees.path("ageMin").asText(""));
        maxAge.setText(attendees.path("ageMax").asText(""));

        switch (providerDetail.path("joinType").asInt(0)) {
            case 1:
                joinType.check(R.id.createTourJoinEveryone);
                break;
            case 2:
                joinType.check(R.id.createTourJoinPrivate);
                break;
        }

        if (providerDetail.path("links").isArray()) {
            // A copy, so changes to the screen's list do not alter providerDetail.
            links = providerDetail.get("links").deepCopy();
        }
        // The first attachment's url is taken as the GPX track.
        String attachment = providerDetail.path("attachments").path(0).path("url").asText("");
        if (attachment.length() > 0) {
            gpxPath = attachment;
        }
    }

    /**
     * Returns the same calendar date at 00:00:00.000. clear() also zeroes the milliseconds, so
     * before() compares dates only.
     */
    private static Calendar dayOf(Calendar calendar) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    /**
     * "HH:mm" or "HH:mm:ss" to {hour, minute}; null when it does not parse.
     */
    private static int[] parseTime(String time) {
        try {
            String[] parts = time.split(":");
            // "09:30:00" gives {9, 30}. A value without a colon, such as "9", fails on parts[1]
            // and gives null, and so does any non-numeric part.
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (Exception e) {
            return null;
        }
    }

    private void showDatesAndTimes() {
        startDateView.setText(Library.convertRawDateToReadableDate(startDay.getTime(), false, this));
        endDateView.setText(Library.convertRawDateToReadableDate(endDay.getTime(), false, this));
        startTimeView.setText(formatTime(startHour, startMinute));
        endTimeView.setText(formatTime(endHour, endMinute));
    }

    /**
     * The time is formatted with the device's 12- or 24-hour setting. Only the hour and minute are
     * set, so the date part does not matter.
     */
    private String formatTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(this).format(calendar.getTime());
    }

    private void showLinks() {
        // Only the number of linked places is shown, not their names.
        linksView.setText(getString(R.string.tourLinksCount, links.size()));
    }

    private void showGpx() {
        // Only whether a track exists is shown, never its server path.
        gpxView.setText(gpxPath != null ? R.string.tourGpxAttached : R.string.tourNoGpx);
        findViewById(R.id.createTourRemoveGpx).setVisibility(gpxPath != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The tour takes the payment methods of the guide's profile; they are changed there.
     */
    private void showPaymentMethods() {
        TextView payment = findViewById(R.id.createTourPayment);
        // Reads from the login profile; nothing here changes billing, and buildTour copies it into
        // the tour unchanged.
        JsonNode billing = getBilling();
        List<String> methods = new ArrayList<>();
        if (billing != null) {
            if (billing.path("acceptCash").asBoolean()) methods.add(getString(R.string.tourPaymentCash));
            if (billing.path("acceptCdc").asBoolean()) methods.add(getString(R.string.tourPaymentCard));
            if (billing.path("acceptPaypal").asBoolean()) methods.add(getString(R.string.paypal));
        }
        if (methods.isEmpty()) {
            payment.setText(R.string.tourNoPaymentMethods);
        } else {
            payment.setText(android.text.TextUtils.join(", ", methods));
        }
    }

    /**
     * Null when there is no login info or its "billing" is not an object.
     */
    private JsonNode getBilling() {
        ObjectNode info = LoginManager.getInstance().getInfoLogin();
        if (info != null && info.path("billing").isObject()) {
            return info.get("billing");
        }
        return null;
    }

    /**
     * The start date cannot be in the past and the end date cannot be before it; moving the start
     * past the end moves the end along.
     */
    private void pickDate(final boolean start) {
        // The picker opens on the current value of the day being changed.
        Calendar shown = start ? startDay : endDay;
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                picked.set(year, month, dayOfMonth);
                if (start) {
                    // Today passes, because both sides are at midnight and equal dates are not
                    // "before"; a past start is rejected and nothing changes.
                    if (picked.before(dayOf(Calendar.getInstance()))) {
                        Toast.makeText(CreateTour.this, R.string.youCannotSelectDateInThePast, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startDay = picked;
                    if (endDay.before(startDay)) {
                        // Moving the start to the 12th while the end is the 10th sets the end to
                        // the 12th as well. The clone keeps the two fields separate objects.
                        endDay = (Calendar) startDay.clone();
                    }
                } else {
                    // The end may equal the start day but not come before it.
                    if (picked.before(startDay)) {
                        Toast.makeText(CreateTour.this, R.string.DepartureTimeBefore, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    endDay = picked;
                }
                showDatesAndTimes();
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final boolean start) {
        // Any hour is accepted here; the same-day order of start and end is checked only in
        // save().
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (start) {
                    startHour = hourOfDay;
                    startMinute = minute;
                } else {
                    endHour = hourOfDay;
                    endMinute = minute;
                }
                showDatesAndTimes();
            }
        }, start ? startHour : endHour, start ? startMinute : endMinute, DateFormat.is24HourFormat(this)).show();
    }

    private void save() {
        final String titleText = title.getText().toString().trim();
        if (titleText.length() == 0) {
            title.setError(getString(R.string.missingValue));
            Toast.makeText(this, R.string.youHaveToAddTourTitleToBeVisible, Toast.LENGTH_SHORT).show();
            return;
        }
        // This is still needed because a tour read from the server can arrive with its end before
        // its start.
        if (endDay.before(startDay)) {
            Toast.makeText(this, R.string.DepartureTimeBefore, Toast.LENGTH_SHORT).show();
            return;
        }
        // Same day: the end hour must follow the start hour.
        if (!startDay.before(endDay) && endHour * 60 + endMinute < startHour * 60 + startMinute) {
            Toast.makeText(this, R.string.departureBeforeArrival, Toast.LENGTH_SHORT).show();
            return;
        }

        // The tour is built on the UI thread, since it reads the form's views; only the network
        // call runs on the worker.
        final ObjectNode data = buildTour(titleText);
        startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonNode resp = null;
                try {
                    // Rapi takes an org.json object, so the Jackson tree is passed across as text.
                    // Any failure leaves resp null and shows the server error.
                    resp = Rapi.updateProviders(categoryId, new JSONObject(Constants.objectMapper.writeValueAsString(data)));
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }
                if (resp != null) {
                    // As the check-in dialog does: the stored providers (and the POI's count in
                    // SQLite) are current before the callers redraw.
                    MyProvidersManager.refreshMyProviders();
                }
                // The server echoes the stored tour; its fields win over the sent ones, which fill
                // in whatever the echo lacks (GuideGroupChat needs type and gps).
                final ObjectNode saved = data.deepCopy();
                if (resp != null && resp.isObject()) {
                    // setAll overwrites each key the echo contains and keeps the sent keys it
                    // lacks.
                    saved.setAll((ObjectNode) resp);
                }
                final boolean ok = resp != null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                        if (ok) {
                            Intent result = new Intent();
                            result.putExtra("idCategory", categoryId);
                            result.putExtra("providerDetail", saved.toString());
                            // The caller receives TOUR_CHANGED with the POI id and the saved tour
                            // as JSON text; on failure the screen stays open and the result is
                            // unchanged.
                            setResult(TOUR_CHANGED, result);
                            finish();
                        } else {
                            Toast.makeText(CreateTour.this, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The tour as stored: the edited tour (so fields this screen does not show are kept) with the
     * form's values over it.
     */
    private ObjectNode buildTour(String titleText) {
        // Any old schedule, attachment or attendee block is replaced or removed below, never
        // merged.
        ObjectNode data = providerDetail != null ? providerDetail.deepCopy() : Constants.objectMapper.createObjectNode();
        // Computed by the lists from the schedule, not stored.
        data.remove("startMs");
        data.remove("endMs");
        data.remove("timePresPastFut");

        data.put("id", categoryId);
        data.put("categoryId", categoryId);
        // Each tour saved here is written with check-in type 1.
        data.put("checkinType", 1);
        // Readers of the returned tour need the POI's type and position.
        for (String key : new String[]{"type", "gps", "venue"}) {
            if (!data.has(key) && categoryData.has(key)) {
                data.set(key, categoryData.get(key).deepCopy());
            }
        }

        String descriptionText = description.getText().toString().trim();
        // Other languages' translations are kept; only the user's language entry is replaced.
        ObjectNode translations = data.path("translations").isObject() ? (ObjectNode) data.get("translations") : Constants.objectMapper.createObjectNode();
        ObjectNode translation = Constants.objectMapper.createObjectNode();
        translation.put("title", titleText);
        translation.put("description", descriptionText);
        translations.set(language, translation);
        data.set("translations", translations);
        // The title and description are also stored at the top level, next to the translation.
        data.put("title", titleText);
        data.put("description", descriptionText);

        // Locale.US keeps ASCII digits whatever the device locale.
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        ObjectNode schedule = Constants.objectMapper.createObjectNode();
        // Every tour saved here is a one-off with a single daily time slot.
        schedule.put("recurring", "once");
        schedule.put("startDate", isoDate.format(startDay.getTime()));
        schedule.put("endDate", isoDate.format(endDay.getTime()));
        ArrayNode dailyTime = Constants.objectMapper.createArrayNode();
        ObjectNode time = Constants.objectMapper.createObjectNode();
        // 9 and 5 become "09:05:00", which parseTime reads back as {9, 5}.
        time.put("startTime", String.format(Locale.US, "%02d:%02d:00", startHour, startMinute));
        time.put("endTime", String.format(Locale.US, "%02d:%02d:00", endHour, endMinute));
        dailyTime.add(time);
        schedule.set("dailyTime", dailyTime);
        data.set("schedule", schedule);

        String priceText = price.getText().toString().trim();
        if (priceText.length() > 0) {
            // The price is stored as the typed text, not as a number; an empty field removes any
            // old price.
            data.put("price", priceText);
        } else {
            data.remove("price");
        }
        int currencyIndex = currency.getSelectedItemPosition();
        // Guards against no selection (-1) before indexing the code list.
        if (currencyIndex >= 0 && currencyIndex < currencyCodes.size()) {
            data.put("currency", currencyCodes.get(currencyIndex));
        }

        ObjectNode attendees = Constants.objectMapper.createObjectNode();
        putNumber(attendees, "minQuantity", minAttendees);
        putNumber(attendees, "maxQuantity", maxAttendees);
        putNumber(attendees, "ageMin", minAge);
        putNumber(attendees, "ageMax", maxAge);
        // Empty or non-numeric fields are left out, and with none left the whole attendees block
        // is removed.
        if (attendees.size() > 0) {
            data.set("attendees", attendees);
        } else {
            data.remove("attendees");
        }

        int checked = joinType.getCheckedRadioButtonId();
        int join = checked == R.id.createTourJoinEveryone ? 1 : checked == R.id.createTourJoinPrivate ? 2 : 0;
        data.put("joinType", join);
        // The attendee list lives under its own id, kept for the life of the tour.
        if (join != 0 && data.path("joinId").asText("").length() == 0) {
            data.put("joinId", UUID.randomUUID().toString());
        }

        // The list itself is put in, not a copy; a later save builds again from the same list.
        data.set("links", links);

        if (gpxPath != null) {
            ArrayNode attachments = Constants.objectMapper.createArrayNode();
            ObjectNode attachment = Constants.objectMapper.createObjectNode();
            attachment.put("url", gpxPath);
            attachments.add(attachment);
            data.set("attachments", attachments);
        } else {
            data.remove("attachments");
        }

        JsonNode billing = getBilling();
        if (billing != null) {
            data.set("billing", billing.deepCopy());
        }
        return data;
    }

    private static void putNumber(ObjectNode node, String key, EditText field) {
        try {
            // "12" is stored as 12. An empty field or "12a" throws NumberFormatException and
            // leaves the key out.
            node.put(key, Integer.parseInt(field.getText().toString().trim()));
        } catch (NumberFormatException e) {
        }
    }

    private void delete() {
        startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs on this worker thread; only the UI steps go back through
                // runOnUiThread.
                final boolean ok = Rapi.dropProvider(categoryId);
                if (ok) {
                    // The local POI record drops this user as a provider before the stored
                    // providers are reloaded, so the map's count is current on return.
                    SqliteStorage.getInstance().removeProviderFromPoi(categoryId, LoginManager.getInstance().getUserId());
                    MyProvidersManager.refreshMyProviders();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                        if (ok) {
                            Toast.makeText(CreateTour.this, R.string.tourRemoved, Toast.LENGTH_SHORT).show();
                            // GuideGroupChat reads a result without data as "deleted" (and would
                            // fail on data without a tour); the map wants the POI id to recount.
                            ComponentName caller = getCallingActivity();
                            // The caller is known only when this screen was started for a result;
                            // otherwise getCallingActivity is null and the idCategory result is
                            // set.
                            if (caller != null && GuideGroupChat.class.getName().equals(caller.getClassName())) {
                                setResult(TOUR_CHANGED, null);
                            } else {
                                Intent result = new Intent();
                                result.putExtra("idCategory", categoryId);
                                setResult(TOUR_CHANGED, result);
                            }
                            finish();
                        } else {
                            // On failure the screen stays open and the canceled result set in
                            // onCreate still holds.
                            Toast.makeText(CreateTour.this, R.string.errorDuringRemovalOfTour, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SelectPoi reports a confirmed choice with result code 1; any other code keeps the
        // current links.
        if (requestCode == SELECT_LINKS && resultCode == 1 && data != null) {
            try {
                JsonNode selected = Constants.objectMapper.readTree(data.getStringExtra("links"));
                if (selected != null && selected.isArray()) {
                    // Non-array or unreadable text keeps the old list.
                    links = (ArrayNode) selected;
                    showLinks();
                }
            } catch (Exception e) {
                MyLogcat.e(TAG, e.getMessage(), e);
            }
        }
        if (requestCode == PICK_GPX && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadGpx(data.getData());
        }
    }

    /**
     * Copies the picked file to the cache, checks it is a GPX document and uploads it; the
     * server's path becomes the tour's attachment.
     */
    private void uploadGpx(final Uri uri) {
        startAnimation(getString(R.string.tourUploadingGpx));
        new Thread(new Runnable() {
            @Override
            public void run() {
                int error = 0;
                String path = null;
                // A random name keeps each upload's copy apart in the cache directory.
                File file = new File(getCacheDir(), UUID.randomUUID().toString() + ".gpx");
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int count;
                    StringBuilder head = new StringBuilder();
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        // Text is collected only while the head is under 4096 characters, so the
                        // "<gpx" check looks at the first chunks and not the whole file.
                        if (head.length() < 4096) {
                            head.append(new String(buffer, 0, count, "UTF-8"));
                        }
                    }
                    in.close();
                    out.close();
                    // A file without "<gpx" near its start is rejected before any upload.
                    if (!head.toString().contains("<gpx")) {
                        error = R.string.tourNotGpx;
                    } else {
                        ObjectNode resp = Rapi.uploadPicture(file);
                        // A missing response or an empty "path" counts as a server error, and the
                        // old track stays.
                        path = resp != null ? resp.path("path").asText("") : "";
                        if (path.length() == 0) {
                            error = R.string.errorContactingServer;
                        }
                    }
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                    error = R.string.errorContactingServer;
                }
                // The cache copy is deleted on every path once the upload attempt is over.
                file.delete();
                // error holds a string resource id, with 0 meaning success; it becomes the toast
                // text on the UI thread.
                final int finalError = error;
                final String finalPath = path;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                        if (finalError != 0) {
                            Toast.makeText(CreateTour.this, finalError, Toast.LENGTH_SHORT).show();
                        } else {
                            gpxPath = finalPath;
                            showGpx();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the screen with whatever result is already set: the unchanged tour when
            // editing, or none for a new tour.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
