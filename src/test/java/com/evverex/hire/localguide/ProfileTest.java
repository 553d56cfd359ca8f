/*
 * Tests profile editing and guide upgrade: CreateProfile opened from Home, the plus dialog's
 * entries before and after becoming a guide, and the checks run on save. Helper methods stand in
 * for the outside world. One writes a red PNG into the cache as a gallery pick, another drives the
 * chooser and then the CropImage activity and returns its result, and a third uploads any file to
 * get a public server URL. Each test compares what the screens show with what Rapi.getUserInfo
 * reads back from the server, so a save only counts once the server has it.
 */
package com.evverex.hire.localguide;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.home.MapsFragment;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives the created, compressed and cropped bitmaps real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    /** Home with the signed-in user's nickname in the drawer. */
    static Home openHome(String nick) {
        // Waits because the drawer fills the nickname asynchronously after setup.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TextView name = home.findViewById(R.id.profileNameLeftDrawer);
        waitFor(() -> nick.equals(name.getText().toString()));
        return home;
    }

    /** A picture as the gallery hands it back. */
    static Uri galleryPicture(int width, int height) throws Exception {
        // Every pixel is red. The random file name keeps several pictures in one run from
        // overwriting each other.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static void grantStorage() {
        // Granted on the application shadow, so permission checks pass before any picker is
        // launched.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A file put on the server through the app's upload, as a URL anyone can read. */
    static String serverFile(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The upload accepts any file, not only images, which lets a text feed be hosted. The URL
        // is built from the server URL, the downloads path and the returned path.
        ObjectNode resp = Rapi.uploadPicture(file);
        return RuntimeEnvironment.getApplication().getString(R.string.serverUrl) + "/downloads/" + resp.get("path").asText();
    }

    /** Picks a picture as the user does: the gallery, then the square cropper. */
    public static void pickPicture(CreateProfile profile) throws Exception {
        grantStorage();
        profile.findViewById(R.id.changePicture).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(900, 600)));
        // Once the gallery result arrives, the profile starts CropImage for a result, and the test
        // runs that activity itself.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        // The cropper's image is the first child of its crop view. Pressing ok before the image
        // loads would leave nothing to crop.
        ImageView cropped = (ImageView) ((ViewGroup) cropper.findViewById(R.id.CropImageView)).getChildAt(0);
        waitFor(() -> cropped.getDrawable() != null);
        cropper.findViewById(R.id.ok).performClick();
        assertTrue(cropper.isFinishing());
        ShadowActivity cropShadow = shadowOf(cropper);
        // Hands the cropper's own result code and intent back to the profile under the crop
        // request.
        shadowOf(profile).receiveResult(crop.intent, cropShadow.getResultCode(), cropShadow.getResultIntent());
    }

    @Test
    public void editProfileChangesPictureAndNicknameShownInTheDrawer() throws Exception {
        String email = newEmail();
        String me = registerAndLogin(email, "secret12", "Walker");
        Home home = openHome("Walker");

        home.findViewById(R.id.profileBackground).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        CreateProfile profile = Robolectric.buildActivity(CreateProfile.class, edit).setup().get();
        assertEquals(email, ((TextView) profile.findViewById(R.id.profileEmail)).getText().toString());
        assertEquals("Walker", ((EditText) profile.findViewById(R.id.publicNick)).getText().toString());
        // The description starts in English, and the share checkbox is enabled for a plain user.
        assertEquals("About you (English)", ((TextView) profile.findViewById(R.id.tourTitleDescription)).getText().toString());
        assertTrue(((CheckBox) profile.findViewById(R.id.sharePhotoAndName)).isEnabled());
        // Payment methods stay hidden for a plain user.
        assertEquals(View.GONE, profile.findViewById(R.id.paymentMethods).getVisibility());

        // a new picture, then the upload
        pickPicture(profile);
        // The upload is asynchronous, and the profile picture URL stays empty until it is done.
        waitFor(() -> LoginManager.getInstance().getProfilePictureUrl().length() > 0);
        String pictureUrl = LoginManager.getInstance().getProfilePictureUrl();
        assertEquals(pictureUrl, Rapi.getUserInfo(me, null).get("picture").asText());
        ImageView shown = profile.findViewById(R.id.profilePicture);
        // Volley hands images over in batches after 100 ms of the main looper's clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The shown bitmap is 512 wide, not the 900-pixel source, so it is the processed
            // picture and not the raw pick.
            return shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 512;
        });

        ((EditText) profile.findViewById(R.id.publicNick)).setText("Wanderer");
        ((EditText) profile.findViewById(R.id.tourDescription)).setText("I walk old towns");
        profile.findViewById(R.id.saveProfile).performClick();
        waitFor(profile::isFinishing);

        ObjectNode stored = Rapi.getUserInfo(me, null);
        assertEquals("Wanderer", stored.get("publicNick").asText());
        assertEquals("I walk old towns", stored.get("translations").get("en").get("description").asText());
        // The only description is English, so en is the first listed language.
        assertEquals("en", stored.get("languages").get(0).asText());

        // Even a canceled result makes Home refresh its drawer with the saved nickname.
        shadowOf(home).receiveResult(edit, Activity.RESULT_CANCELED, null);
        TextView name = home.findViewById(R.id.profileNameLeftDrawer);
        waitFor(() -> "Wanderer".equals(name.getText().toString()));
    }

    @Test
    public void plainUserBecomesGuideFromThePlusDialogAndThenOpensVenueAndProducts() {
        String me = registerAndLogin(newEmail(), "secret12", "Plain");
        Home home = openHome("Plain");

        home.findViewById(R.id.fabPlus).performClick();
        Dialog plus = ShadowDialog.getLatestDialog();
        // For a plain user the venue entry leads to the guide offer, not the form.
        plus.findViewById(R.id.wrap_venue).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AreYouTravelGuide.class.getName(), intent.getComponent().getClassName());

        AreYouTravelGuide become = Robolectric.buildActivity(AreYouTravelGuide.class, intent).setup().get();
        become.findViewById(R.id.becomeGuide).performClick();
        waitFor(become::isFinishing);
        assertEquals(2, Rapi.getUserInfo(me, null).get("userType").asInt());
        // Both the server record and the local session must show level 2 before the entries
        // change.
        assertEquals(2, LoginManager.getInstance().getUserLevelInt());

        home.findViewById(R.id.fabPlus).performClick();
        // The same venue entry now opens the suggestion form directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.wrap_venue).performClick();
        assertEquals(NewPOICreation.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.fabPlus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wrap_product).performClick();
        assertEquals(MyServices.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        MapsFragment map = (MapsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
        // Places around the map's centre are loaded into the local store before the tour entry is
        // tried.
        NewPoiTest.placesAround(map.getCenterCoord());
        home.findViewById(R.id.fabPlus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wrap_tour).performClick();
        assertEquals(CreateTour.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileSaveRefusesShortNickMissingDescriptionAndABlogThatIsNoFeed() throws Exception {
        String me = registerAndLogin(newEmail(), "secret12", "Guide");
        // A guide with cash billing and only a German description.
        JSONObject guide = new JSONObject("{\"userType\":2,\"billing\":{\"acceptCash\":true},"
                + "\"translations\":{\"de\":{\"description\":\"Ich fuehre\"}}}");
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(me, guide));

        CreateProfile profile = Robolectric.buildActivity(CreateProfile.class).setup().get();
        // For a guide, payment methods and the blog field show, checked from the stored billing,
        // and the share checkbox is disabled.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.paymentMethods).getVisibility());
        assertTrue(((CheckBox) profile.findViewById(R.id.cashCheckBox)).isChecked());
        assertFalse(((CheckBox) profile.findViewById(R.id.paypalCheckBox)).isChecked());
        assertFalse(((CheckBox) profile.findViewById(R.id.sharePhotoAndName)).isEnabled());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.professionalBlogContainer).getVisibility());
        EditText description = profile.findViewById(R.id.tourDescription);
        EditText nick = profile.findViewById(R.id.publicNick);
        EditText blog = profile.findViewById(R.id.professionalBlog);

        // no described language: the German one is emptied
        profile.findViewById(R.id.flag2).performClick();
        assertEquals("About you (German)", ((TextView) profile.findViewById(R.id.tourTitleDescription)).getText().toString());
        assertEquals("Ich fuehre", description.getText().toString());
        // Emptying the only description leaves no described language, so the save is refused with
        // a dialog.
        description.setText("");
        profile.findViewById(R.id.saveProfile).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.youHaveToAddTourTitleToBeVisible),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());

        description.setText("Ich fuehre durch Rom");
        nick.setText(" ab ");
        profile.findViewById(R.id.saveProfile).performClick();
        // The nickname check runs only after the description check passes.
        assertEquals(profile.getString(R.string.profileNameWrongFormat), nick.getError().toString());

        nick.setText("Guido");
        blog.setText(RuntimeEnvironment.getApplication().getString(R.string.serverUrl) + "/share.php?code=none");
        profile.findViewById(R.id.saveProfile).performClick();
        // The blog is checked over the network, so the error arrives late. The server nickname is
        // unchanged, so nothing was saved.
        waitFor(() -> blog.getError() != null);
        assertEquals(profile.getString(R.string.NotValidBlog), blog.getError().toString());
        assertEquals("Guide", Rapi.getUserInfo(me, null).get("publicNick").asText());

        // A minimal RSS 2.0 feed with one item, hosted on the server so the blog check can fetch
        // it.
        String feed = serverFile("feed.xml", "<rss version=\"2.0\"><channel><title>b</title>"
                + "<item><title>Day one</title><link>http://x/1</link></item></channel></rss>");
        blog.setText(feed);
        profile.findViewById(R.id.paypalCheckBox).performClick();
        ((EditText) profile.findViewById(R.id.paypalEmail)).setText("pay@example.org");
        profile.findViewById(R.id.saveProfile).performClick();
        waitFor(profile::isFinishing);
        ObjectNode stored = Rapi.getUserInfo(me, null);
        assertEquals("Guido", stored.get("publicNick").asText());
        assertEquals(feed, stored.get("blog").asText());
        assertEquals("Ich fuehre durch Rom", stored.get("translations").get("de").get("description").asText());
        // Cash from the initial billing is kept beside the newly added PayPal email.
        assertTrue(stored.get("billing").get("acceptCash").asBoolean());
        assertEquals("pay@example.org", stored.get("billing").get("paypalEmail").asText());
    }
}
