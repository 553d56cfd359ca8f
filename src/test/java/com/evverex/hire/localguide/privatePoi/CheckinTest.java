/*
 * Robolectric tests that drive the tourist check-in dialog of a place screen end to end against
 * the app's server API. They cover checking in, editing the slot from the place and from the
 * MyProviders list, deleting it, and refusing bad dates and times. The private helpers open the
 * dialog from the info tab's button and fill its date and time fields through the platform picker
 * dialogs, idling the main looper after each click so posted UI work runs before the next
 * assertion. Results are checked on screen and also through Rapi calls and the local
 * SqliteStorage, so each test signs a user in with registerAndLogin before opening a place.
 */
package com.evverex.hire.localguide.privatePoi;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.MyProviders;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.TouristCheckin;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.day;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.fetchPoi;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.openPoi;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.peopleList;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.rowNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckinTest extends AppTestBase {

    /**
     * True when the signed-in user's check-in list from Rapi.myProviders holds poiId as text; it
     * scans the list in order and gives false for an empty list.
     */
    private static boolean checkedIn(String poiId) {
        for (JsonNode id : Rapi.myProviders()) {
            if (id.asText().equals(poiId)) return true;
        }
        return false;
    }

    private static TouristCheckin openCheckin(PrivatePoi activity) {
        // Waiting for the people list first means the provider download has ended, so the info
        // fragment is registered and its button has its final label before it is clicked.
        peopleList(activity);
        ((InfoBuddies) activity.mSectionsPagerAdapter.getRegisteredFragment(0)).imHere.performClick();
        // Idling runs the work the click posted, so the check-in dialog is already shown when it
        // is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast relies on the check-in dialog being the most recently shown dialog.
        return (TouristCheckin) ShadowDialog.getLatestDialog();
    }

    /**
     * The clicked field must open a DatePickerDialog; the helper sets the date, confirms it and
     * lets the dialog's date check run before returning.
     */
    private static void pickDate(Dialog checkin, int field, LocalDate date) {
        checkin.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // LocalDate counts months from 1 but the picker counts from 0, so a date in March is
        // passed as month 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The clicked field must open a TimePickerDialog; hours are in 24-hour form, so 9 and 30 means
     * half past nine.
     */
    private static void pickTime(Dialog checkin, int field, int hour, int minute) {
        checkin.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touristChecksInThenEditsAndDeletesTheCheckin() throws Exception {
        String me = registerAndLogin(newEmail(), "secret12", "Ann");
        PrivatePoi poi = openPoi(fetchPoi("palatine-hill"));

        TouristCheckin checkin = openCheckin(poi);
        // Confirming with the defaults checks in for today. The dialog closes only after the save,
        // so the schedule is read once it is gone.
        checkin.findViewById(R.id.imHere).performClick();
        waitFor(() -> !checkin.isShowing());
        // day(0) is today's ISO date, which is the dialog's default start date.
        assertEquals(day(0), Rapi.detailProviders("palatine-hill").get("schedule").get("startDate").asText());

        // the POI lists me and its count goes back to the map marker
        waitFor(() -> rowNames(peopleList(poi)).contains("Ann"));
        InfoBuddies info = (InfoBuddies) poi.mSectionsPagerAdapter.getRegisteredFragment(0);
        // After a check-in the info tab's button carries the edit label, and clicking it again
        // reopens the dialog on the saved slot.
        assertEquals(poi.getString(R.string.editCheckin), info.imHere.getText().toString());
        // confirming the edit as it is keeps the slot without an end time
        info.imHere.performClick();
        TouristCheckin same = (TouristCheckin) ShadowDialog.getLatestDialog();
        same.findViewById(R.id.imHere).performClick();
        waitFor(() -> !same.isShowing());
        assertFalse(Rapi.detailProviders("palatine-hill").get("schedule").get("dailyTime").get(0).has("endTime"));
        poi.onBackPressed();
        // Leaving the screen hands the number of people back as a result extra; the fallback -1
        // would show if the extra were missing.
        assertEquals(1, shadowOf(poi).getResultIntent().getIntExtra("countProvider", -1));

        // MyProviders lists it; edit it there into a stay of several days
        MyProviders mine = Robolectric.buildActivity(MyProviders.class).setup().get();
        ListView list = mine.findViewById(R.id.myProvidersList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Palatine Hill", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleProvider)).getText().toString());
        shadowOf(list).performItemClick(0);
        // The row click opens a chooser; item 1 is the one that reopens the check-in dialog for
        // editing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TouristCheckin edit = (TouristCheckin) ShadowDialog.getLatestDialog();
        ((Switch) edit.findViewById(R.id.moreDays)).setChecked(true);
        // The several-days switch was just turned on and the end date is left at its default,
        // which gives a stay ending tomorrow, day(1).
        edit.findViewById(R.id.imHere).performClick();
        waitFor(() -> !edit.isShowing());
        assertEquals(day(1), Rapi.detailProviders("palatine-hill").get("schedule").get("endDate").asText());

        // delete it from the POI through my own row
        PrivatePoi again = openPoi(fetchPoi("palatine-hill"));
        // A new place screen is opened because the first one was closed with back and its list
        // predates the edit.
        ListView people = peopleList(again);
        // The user's row is found by name, as the test does not rely on row order.
        int own = rowNames(people).indexOf("Ann");
        shadowOf(people).performItemClick(own);
        TouristCheckin delete = (TouristCheckin) ShadowDialog.getLatestDialog();
        // Opening one's own row shows the dialog with its delete button and with the multi-day
        // state of the saved stay restored.
        assertEquals(View.VISIBLE, delete.findViewById(R.id.delete).getVisibility());
        assertTrue(((Switch) delete.findViewById(R.id.moreDays)).isChecked());
        delete.findViewById(R.id.delete).performClick();
        waitFor(() -> !delete.isShowing());
        assertFalse(checkedIn("palatine-hill"));
        // Deleting must remove the place from the server list and the user from the locally stored
        // people of the place.
        assertFalse(SqliteStorage.getInstance().getProvidersForPoi("palatine-hill").toString().contains(me));
    }

    @Test
    public void checkinRefusesPastDatesAndDepartureBeforeArrival() throws Exception {
        registerAndLogin(newEmail(), "secret12", "Ann");
        PrivatePoi poi = openPoi(fetchPoi("san-clemente"));
        TouristCheckin checkin = openCheckin(poi);
        TextView date = checkin.findViewById(R.id.date);
        // The default date text is kept so the test can show that a refused pick leaves the field
        // as it was.
        String today = date.getText().toString();

        pickDate(checkin, R.id.date, LocalDate.now().minusDays(1));
        assertEquals(poi.getString(R.string.youCannotSelectDateInThePast), ShadowToast.getTextOfLatestToast());
        assertEquals(today, date.getText().toString());

        ((Switch) checkin.findViewById(R.id.moreDays)).setChecked(true);
        // The start is moved three days ahead and the end set two days ahead; the end is before
        // the start, so the picker refuses it.
        pickDate(checkin, R.id.date, LocalDate.now().plusDays(3));
        pickDate(checkin, R.id.dateEnd, LocalDate.now().plusDays(2));
        assertEquals(poi.getString(R.string.DepartureTimeBefore), ShadowToast.getTextOfLatestToast());
        // the end date set before the start date was moved on is refused as well
        ShadowToast.reset();
        // The toast was reset just before, so this assertion passes only if the confirm click
        // raises its own toast.
        checkin.findViewById(R.id.imHere).performClick();
        assertEquals(poi.getString(R.string.DepartureTimeBefore), ShadowToast.getTextOfLatestToast());

        ((Switch) checkin.findViewById(R.id.moreDays)).setChecked(false);
        // With several days off only the times count: an end at 9:30 before a start at 10:00 is
        // refused on confirm.
        pickTime(checkin, R.id.startTime, 10, 0);
        pickTime(checkin, R.id.endTime, 9, 30);
        checkin.findViewById(R.id.imHere).performClick();
        assertEquals(poi.getString(R.string.departureBeforeArrival), ShadowToast.getTextOfLatestToast());
        // A refused confirm keeps the dialog open and sends nothing to the server, so there is no
        // check-in and no provider detail.
        assertTrue(checkin.isShowing());
        assertFalse(checkedIn("san-clemente"));
        assertNull(Rapi.detailProviders("san-clemente"));
    }
}
