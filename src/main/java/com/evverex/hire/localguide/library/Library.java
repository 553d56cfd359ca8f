/*
 * Grab-bag of static helpers used across the app. It holds alert-dialog builders, Geocoder lookups
 * between coordinates and place names, fixed-position ISO 8601 parsing into Calendar and Date,
 * schedule-to-calendar conversion, dp-to-pixel and distance formatting, MD5 hex hashing of strings
 * and files, and resource lookups. Most helpers take their Context from
 * MyApplication.getAppContext() and turn failures into a fallback value (empty string, null, the
 * raw input or an empty JSON object) instead of throwing. getCalendarsFromSchedule and
 * getCountryPhonePrefix let exceptions reach the caller. Location helpers fall back to
 * StatusVariables.defaultLocation when no fix is known.
 */
package com.evverex.hire.localguide.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.WindowManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Library {
    /**
     * Log tag that MyLogcat uses for errors caught in this class.
     */
    private static final String TAG = "Library";

    /**
     * Any exception while building or showing the dialog is swallowed, and the method then returns
     * null. A null title simply leaves the dialog without one.
     */
    public static AlertDialog securedAlert(Context context, String msg, String button, String titol, boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog myAlertDialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (titol != null) {
                builder.setTitle(titol);
            }
            builder.setMessage(msg);
            builder.setPositiveButton(button, listener);
            builder.setCancelable(cancelable);
            myAlertDialog = builder.show();
        } catch (Exception e) {
        }

        return myAlertDialog;
    }

    /**
     * The cancel listener runs only when the dialog is cancelled (back press or outside touch with
     * cancelable true), not when either button is pressed. A null message leaves the body empty.
     */
    public static void securedAlertOkAnnulla(Context context, String msg, String okayLabel, String annullaLabel, String titol, boolean cancelable, DialogInterface.OnClickListener listenerOkay, DialogInterface.OnClickListener listenerAnnulla, DialogInterface.OnCancelListener listenerDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titol != null) {
            builder.setTitle(titol);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        builder.setPositiveButton(okayLabel, listenerOkay);
        builder.setNegativeButton(annullaLabel, listenerAnnulla);
        builder.setCancelable(cancelable);
        if (listenerDismiss != null)
            builder.setOnCancelListener(listenerDismiss);
        builder.show();
    }

    /**
     * Same as securedAlertOkAnnulla with a third, neutral button. Here msg is set even when null.
     */
    public static void securedAlertOkAnnullaNeutral(Context context, String msg, String okayLabel, String annullaLabel, String titol, boolean cancelable, DialogInterface.OnClickListener listenerOkay, DialogInterface.OnClickListener listenerAnnulla, DialogInterface.OnCancelListener listenerDismiss, String buttonNeutral, DialogInterface.OnClickListener listenerButtonNeutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titol != null) {
            builder.setTitle(titol);
        }
        builder.setMessage(msg);
        builder.setPositiveButton(okayLabel, listenerOkay);
        builder.setNegativeButton(annullaLabel, listenerAnnulla);
        builder.setNeutralButton(buttonNeutral, listenerButtonNeutral);
        builder.setCancelable(cancelable);
        if (listenerDismiss != null)
            builder.setOnCancelListener(listenerDismiss);
        builder.show();
    }

    /**
     * Reverse-geocodes the first match in one of three modes, where onlyCity takes precedence over
     * cityCountry. onlyCity falls back from locality to sub-admin area, then admin area, then
     * country name, then "". cityCountry gives "locality (country)". Otherwise all address lines
     * are joined. Any exception, including a failed lookup, gives "".
     */
    public static String getCityFromLocation(final double latitude, final double longitude, final boolean onlyCity, final boolean cityCountry) {
        String rawResult = "";

        try {
            Geocoder geocoder = new Geocoder(MyApplication.getAppContext(), Locale.getDefault());
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list.size() > 0) {
                Address address = list.get(0);
                if (onlyCity) {
                    rawResult = address.getLocality();
                    if (rawResult == null) rawResult = address.getSubAdminArea();
                    if (rawResult == null) rawResult = address.getAdminArea();
                    if (rawResult == null) rawResult = address.getCountryName();
                    if (rawResult == null) rawResult = "";
                } else if (cityCountry) {
                    rawResult = address.getLocality() + " (" + address.getCountryName() + ")";
                } else {
                    // join all the address lines
                    int i = 0;
                    String result = "";
                    // Reads address lines from index 0 until the first null. For example, lines
                    // "Main St 1" and "Springfield" build "Main St 1, Springfield, " before the
                    // trim below.
                    do {
                        result = address.getAddressLine(i);
                        if (result != null) {
                            rawResult += result + ", ";
                        }
                        i++;
                    } while (result != null);
                    // Drops the trailing separator left by the loop. With no lines, rawResult
                    // stays "".
                    if (rawResult.endsWith(", ")) { // remove last ", "
                        rawResult = rawResult.substring(0, rawResult.length() - 2);
                    }
                }
            }
        } catch (Exception e) {
            rawResult = "";
        }
        return rawResult;
    }

    /**
     * Forward geocoding that takes only the first match. It returns null when nothing is found or
     * the lookup throws, and logs the exception.
     */
    public static Address getLocationFromCity(final String city) {
        try {
            Geocoder geocoder = new Geocoder(MyApplication.getAppContext(), Locale.getDefault());
            List<Address> list = geocoder.getFromLocationName(city, 1);
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static Address getAddressFromLocation(final LatLng latLng) {
        try {
            Geocoder geocoder = new Geocoder(MyApplication.getAppContext(), Locale.getDefault());
            List<Address> list = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * When parsing fails, the parser gives null and formatting it throws inside the try. Either
     * way the caller gets back the unchanged raw string.
     */
    public static String convertRawDateToReadableDate(String rawDate, boolean longDate, Context ctx) {
        String output = rawDate;
        try {
            final Date dateToConvert = getDateObjectFromISO8601(rawDate);
            output = convertRawDateToReadableDate(dateToConvert, longDate, ctx);
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Uses the device's short date format and, when longDate is set, appends the device time
     * format (12 or 24 hour) after a space.
     */
    public static String convertRawDateToReadableDate(Date date, boolean longDate, Context ctx) {
        String output;
        final java.text.DateFormat dateFormat = DateFormat.getDateFormat(ctx);
        output = dateFormat.format(date);
        if (longDate) {
            final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(ctx);
            output += " " + timeFormat.format(date);
        }
        return output;
    }

    /**
     * Null when the text cannot be parsed, as getCalendarObjectFromISO8601 reports.
     */
    public static Date getDateObjectFromISO8601(final String rawDate) {
        final Calendar calendar = getCalendarObjectFromISO8601(rawDate);
        return calendar != null ? calendar.getTime() : null;
    }

    /**
     * Reads fields at fixed offsets, YYYY?MM?DD?hh?mm?ss, so the separator characters are never
     * checked. A ten-character date gives midnight. Any length from 11 to 18 makes substring
     * throw, and the method returns null. Example: "…T14:30:00+02:00" gives 14:30:00 with the
     * suffix after index 19 being "+02:00", so the zone becomes GMT+02:00. Month is decremented
     * because Calendar months start at 0.
     */
    public static Calendar getCalendarObjectFromISO8601(final String rawDate) {
        int year, month, day, hour, min, sec;
        Calendar calendar = null;
        try {
            year = Integer.parseInt(rawDate.substring(0, 4));
            month = Integer.parseInt(rawDate.substring(5, 7));
            day = Integer.parseInt(rawDate.substring(8, 10));
            hour = 0;
            min = 0;
            sec = 0;
            if (rawDate.length() >= 11) {
                hour = Integer.parseInt(rawDate.substring(11, 13));
                min = Integer.parseInt(rawDate.substring(14, 16));
                sec = Integer.parseInt(rawDate.substring(17, 19));
            }
            TimeZone timezone = TimeZone.getDefault();
            // A trailing Z or z means UTC. Without any suffix, the default zone of the device
            // applies.
            if (rawDate.endsWith("Z") || rawDate.endsWith("z")) {
                timezone = TimeZone.getTimeZone("GMT");
            } else {
                try {
                    String timezoneDiff = rawDate.substring(19);
                    // A '+' is searched first. Otherwise the last '-' is used, so fractional parts
                    // like ".123-05:00" still isolate "-05:00".
                    int timeZonePosition = timezoneDiff.indexOf("+");
                    if (timeZonePosition == -1)
                        timeZonePosition = timezoneDiff.lastIndexOf("-");
                    if (timeZonePosition != -1) {
                        timezoneDiff = timezoneDiff.substring(timeZonePosition, timezoneDiff.length());
                        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise,
                        // so a malformed offset quietly becomes UTC.
                        timezone = TimeZone.getTimeZone("GMT" + timezoneDiff);
                    }
                } catch (Exception e) {
                }
            }

            calendar = Calendar.getInstance(timezone);
            calendar.set(year, month - 1, day, hour, min, sec);
        } catch (Exception e) {
        }
        return calendar;
    }

    /**
     * Scales by the display density and truncates toward zero. For example, 10 dp at density 1.5
     * gives 15 px, and 3 dp at 1.5 gives 4.5, which becomes 4.
     */
    public static int getPixelFromDp(int dp) {
        final Resources r = MyApplication.getAppContext().getResources();
        final float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics()
        );
        return (int) px;
    }

    /**
     * Parses a raw resource as JSON and never returns null: on any failure it logs and returns a
     * new empty ObjectNode.
     */
    @NonNull
    public static JsonNode getJsonFromRaw(int id) {
        JsonNode json;
        try {
            final Resources resources = MyApplication.getAppContext().getResources();
            final InputStream inputStream = resources.openRawResource(id);
            json = Constants.objectMapper.readTree(inputStream);
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
            json = Constants.objectMapper.createObjectNode();
        }
        return json;
    }

    /**
     * Null or empty input is rejected before the platform email pattern is applied.
     */
    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static LatLng getLatLngFromLocation(final Location location) {
        // Never returns null: a missing location becomes StatusVariables.defaultLocation.
        return location == null ? StatusVariables.defaultLocation : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Measures from the last GPS position, or from the default location when there is none. Under
     * 1200 m the result is whole metres truncated, for example 850.7 gives "850 mt". From 1200 m
     * it is kilometres with one decimal in the default locale, for example 2345 m gives "2.3 km",
     * or "2,3 km" where comma is the decimal mark.
     */
    public static String getDistanceInStringFromMe(final double pickupLatitude, final double pickupLongitude) {
        String distanceInString;

        float[] distance = new float[1];
        LatLng actualPosition;

        actualPosition = StatusVariables.locationGPS;

        if (actualPosition == null) {
            actualPosition = StatusVariables.defaultLocation;
        }

        Location.distanceBetween(actualPosition.latitude, actualPosition.longitude, pickupLatitude, pickupLongitude, distance);
        if (distance[0] < 1200) {
            distanceInString = (int) distance[0] + " mt";
        } else {
            float distanceInKm = distance[0] / 1000f;
            distanceInString = String.format(Locale.getDefault(), "%.1f", distanceInKm) + " km";
        }

        return distanceInString;
    }

    /**
     * Falls back to "0.1" only when the package info lookup throws NameNotFoundException.
     */
    public static String getCurrentAppVersionName() {
        String appVersion = "0.1";
        try {
            appVersion = MyApplication.getApplication().getPackageManager().getPackageInfo(MyApplication.getApplication().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    /**
     * Resolves a resource id by name and type ("drawable", "string", …) in this app's package. It
     * returns 0 when no such resource exists.
     */
    public static int getIdByName(final String name, final String type) {
        return MyApplication.getAppContext().getResources().getIdentifier(name, type, MyApplication.getAppContext().getPackageName());
    }

    /**
     * Returns 32 lowercase hex characters, or null only if MD5 is unavailable. The bytes come from
     * getBytes with the default charset, so the same text hashes identically only under the same
     * charset.
     */
    @Nullable
    public static String md5(final String s) {
        String hash = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = null;
            digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0–255, so -1 becomes "ff" instead
                // of a sign-extended value. The loop below pads single digits, so 0x0a becomes
                // "0a" rather than "a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }

        return hash;
    }

    /**
     * Streams the file in 2048-byte chunks, so large files never load whole. It returns null when
     * the file does not exist or any read error occurs, and such errors are logged.
     */
    @Nullable
    public static String md5File(File file) {
        String hash = null;
        try {
            if (file.exists()) {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
                final int READ_SIZE = 2048;

                byte[] buffer = new byte[READ_SIZE];
                InputStream inputStream = new FileInputStream(file);
                int readByte = 0;
                while ((readByte = inputStream.read(buffer, 0, READ_SIZE)) != -1) {
                    digest.update(buffer, 0, readByte);
                }
                inputStream.close();
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (byte aMessageDigest : messageDigest) {
                    String h = Integer.toHexString(0xFF & aMessageDigest);
                    while (h.length() < 2)
                        h = "0" + h;
                    hexString.append(h);
                }

                hash = hexString.toString();

            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }

        return hash;
    }

    /**
     * Expects "HH:MM" at fixed positions: for example "09:45" gives hour 9 and minute 45 on a
     * constant calendar day, so two results differ only in time of day. Seconds keep the current
     * value. Any parse failure returns the current moment instead.
     */
    public static Date getDateFromTime(final String hourMinutes) {
        Date returnDate;
        try {
            final String hour = hourMinutes.substring(0, 2);
            final String minutes = hourMinutes.substring(3, 5);
            int hourInt = Integer.parseInt(hour);
            int minutesInt = Integer.parseInt(minutes);
            final Calendar calendar = Calendar.getInstance();
            calendar.set(2016, 10, 29, hourInt, minutesInt);
            returnDate = calendar.getTime();
        } catch (Exception e) {
            returnDate = new Date();
        }
        return returnDate;
    }

    /**
     * Turns a schedule node into a start and end Calendar. startDate is required: if it is
     * missing, get returns null and the call throws to the caller. endDate defaults to startDate.
     * Only the first dailyTime entry is read, and errors reading it are ignored. Example: a single
     * day with startTime "09:30" and endTime "18:00" gives start 09:30:00 and end 18:00:59,
     * because seconds are never overwritten by the time step.
     */
    public static Calendar[] getCalendarsFromSchedule(ObjectNode onSchedule) throws Exception {
        String startDateS, endDateS, startTimeS = null, endTimeS = null;

        startDateS = onSchedule.get("startDate").asText();
        endDateS = onSchedule.path("endDate").asText(startDateS);
        try {
            if (onSchedule.has("dailyTime")) {
                ObjectNode dailyTime = (ObjectNode) onSchedule.get("dailyTime").get(0);
                startTimeS = dailyTime.path("startTime").asText(null);
                endTimeS = dailyTime.path("endTime").asText(null);
            }
        } catch (Exception e) {
        }

        Calendar calendarStart = getCalendarObjectFromISO8601(startDateS);
        Calendar calendarEnd = getCalendarObjectFromISO8601(endDateS);

        Calendar[] calendarReturn;

        // An unparseable start date yields null rather than an array, so callers must check before
        // indexing.
        if (calendarStart == null) {
            calendarReturn = null;
        } else {
            if (calendarEnd == null) {
                calendarEnd = calendarStart;
            }

            // constrain the days
            calendarStart.set(Calendar.HOUR_OF_DAY, 0);
            calendarStart.set(Calendar.MINUTE, 0);
            calendarStart.set(Calendar.SECOND, 0);

            calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
            calendarEnd.set(Calendar.MINUTE, 59);
            calendarEnd.set(Calendar.SECOND, 59);

            // set the times in the calendars if they are present
            if (startTimeS != null && startTimeS.length() > 0) {
                String[] sHMStart = startTimeS.split(":");
                int hourStart = Integer.parseInt(sHMStart[0]);
                int minuteStart = Integer.parseInt(sHMStart[1]);
                calendarStart.set(Calendar.HOUR_OF_DAY, hourStart);
                calendarStart.set(Calendar.MINUTE, minuteStart);
            }

            if (endTimeS != null && endTimeS.length() > 0) {
                String[] sHMEnd = endTimeS.split(":");
                int hourEnd = Integer.parseInt(sHMEnd[0]);
                int minuteEnd = Integer.parseInt(sHMEnd[1]);
                calendarEnd.set(Calendar.HOUR_OF_DAY, hourEnd);
                calendarEnd.set(Calendar.MINUTE, minuteEnd);
            }

            calendarReturn = new Calendar[2];
            calendarReturn[0] = calendarStart;
            calendarReturn[1] = calendarEnd;
        }

        return calendarReturn;
    }

    /**
     * Reports the default display's size in pixels, as filled in by Display.getSize.
     */
    public static Point getScreenSize(final Activity activity) {
        Point size = new Point();
        WindowManager windowManager = activity.getWindowManager();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    // looks up the phone country code for the country at the given position
    static public String getCountryPhonePrefix(double lat, double lon) throws Exception {
        Geocoder geocoder = new Geocoder(MyApplication.getAppContext(), Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);

        String countryId = addresses.get(0).getCountryCode();

        String[] countryCodes = MyApplication.getAppContext().getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            String[] prefixAndCountry = countryCodes[i].split(",");
            if (prefixAndCountry[1].trim().equals(countryId.trim())) {
                return prefixAndCountry[0];
            }
        }
        return null;
    }
}
