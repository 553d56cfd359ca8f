/*
 * Lets a user register a new account or edit an existing profile: public nickname, privacy
 * choices, profile picture, a description in each of six languages and, for users whose level is
 * non-zero, payment methods and a blog address. onCreate fills the views from LoginManager data,
 * and the flag listener swaps descriptions in and out of one shared EditText through the
 * profileDescriptionForLanguages buffer and selectedLanguagePosition. The picture flow runs from
 * the changePicture click through the permission check, pickImage's chooser and onActivityResult
 * into CropImage and back. SaveListener checks the form on the UI thread, then a worker thread
 * checks the blog, registers if needed, and either returns the built JSON to the caller or sends
 * it to the server.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.shirwa.simplistic_rss.RssItem;
import com.shirwa.simplistic_rss.RssReader;
import com.evverex.hire.localguide.arrayAdapters.CircleStandardImageView;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.guideDetailPack.DownloadAdvertising;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses coordinatorLayout, startAnimation, stopAnimation and mMemoryCacheForBitmap without
 * declaring them, so they come from BaseActivity; each startAnimation call here is paired with a
 * later stopAnimation.
 */
public class CreateProfile extends BaseActivity {

    @BindView(R.id.profilePasswordContainer)
    View profilePasswordContainer;

    @BindView(R.id.profilePassword)
    EditText profilePassword;

    @BindView(R.id.profileConfirmPasswordContainer)
    View profileConfirmPasswordContainer;

    @BindView(R.id.profileConfirmPassword)
    EditText profileConfirmPassword;

    @BindView(R.id.profileEmailInsertContainer)
    View profileEmailInsertContainer;

    @BindView(R.id.profileEmailInsert)
    EditText profileEmailInsert;

    @BindView(R.id.saveProfile)
    Button saveProfile;

    /**
     * Read from the "registering" intent extra in onCreate. It decides which fields are shown,
     * what back does, where a cropped picture goes and whether saving returns data or updates the
     * server.
     */
    boolean registering;

    /**
     * Request code for the gallery or camera chooser; onActivityResult tells it apart from
     * CROP_IMAGE_REQUEST.
     */
    private static final int SELECT_PHOTO = 43;
    /**
     * Request code passed to requestPermissions when the storage permissions are missing.
     */
    private static final int MY_PERMISSIONS_REQUEST = 56;
    /**
     * Compared against the selected menu item id in onOptionsItemSelected to trigger the same path
     * as the save button.
     */
    private static final int SAVE = 683;
    /**
     * Request code for CropImage, which hands back the cropped file as the "path" extra.
     */
    private static final int CROP_IMAGE_REQUEST = 234;
    private static final String TAG = "CreateProfile";
    /**
     * Set by pickImage before the chooser opens. It is where the camera is asked to write, and it
     * is read again when the chooser returns with no data.
     */
    private String pathCamera;
    private CircleStandardImageView profilePicture;

    /**
     * Bound in every onCreate, but its text is only read and sent when the user level is non-zero.
     */
    EditText professionalBlogView;

    /**
     * Assigned only inside the non-zero user level branch of onCreate; SaveListener reads them
     * only under the same condition, so they are not touched for level 0.
     */
    CheckBox cash,cdc,paypal;
    EditText paypalEmail;

    /**
     * Six slots in the same order as languages and flags. While editing, the live text sits in the
     * tourDescription EditText, so the selected slot can be stale until a flag click or save
     * writes it back.
     */
    String profileDescriptionForLanguages[];
    int selectedLanguagePosition;
    /**
     * The index of each flag matches the language code at the same index in the languages array
     * built in onCreate.
     */
    ImageView flags[] = new ImageView[6];

    /**
     * While registering, backing out discards the cropped picture saved for the pending account.
     * For an existing profile, back is blocked with a toast until a nickname has been saved.
     */
    @Override
    public void onBackPressed(){
        if (registering) {
            try {
                // The path was stored by onActivityResult after cropping; a missing or empty value
                // means no picture was chosen, so nothing is deleted.
                String strPath = SharePreferencesManager.getMe().getGenericString("registrationDataUserPicture");
                if (strPath != null && strPath.length() > 0) {
                    File f = new File(strPath);
                    f.delete();
                }
            } catch (Exception e) {
                MyLogcat.e(TAG, e.getMessage(), e);
            }
            // Clears the key even if the delete failed, so a later registration does not pick up a
            // path for a discarded image.
            SharePreferencesManager.getMe().setGenericString("registrationDataUserPicture", null);
            super.onBackPressed();
        } else {
            String nick = LoginManager.getInstance().getNickName();
            // A saved nickname is the sign that the profile exists, so only then may the user
            // leave without saving.
            if (nick != null && nick.length() != 0) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, R.string.youHaveToSaveProfile, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void pickImage() {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooserIntent = Intent.createChooser(gallery, getString(R.string.choiceImage));

        //get the path
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so the public
        // pictures directory is used instead.
        if (dir == null)
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pathCamera = dir.getAbsolutePath() + "/" + LoginManager.getInstance().getUserId();
        
        //set the path
        List<Intent> intentList = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputFileUri = Uri.fromFile(new File(pathCamera));
        // With EXTRA_OUTPUT set, the camera writes the image to pathCamera. onActivityResult
        // relies on that file being there when the returned data is null.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intentList.add(captureIntent);

        Intent[] extraIntents = intentList.toArray(new Intent[intentList.size()]);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivityForResult(chooserIntent, SELECT_PHOTO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_profile);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        //Keep the keyboard hidden when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setTitle(getString(R.string.profile));

        findViewById(R.id.changePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both read and write storage must be granted before picking. If either is
                // missing, both are requested, and onRequestPermissionsResult opens the picker
                // once every result is granted.
                int hasReadExternalStoragePermission = ActivityCompat.checkSelfPermission(CreateProfile.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                int hasWriteExternalStoragePermission = ActivityCompat.checkSelfPermission(CreateProfile.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED &&
                        hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                } else {
                    ActivityCompat.requestPermissions(CreateProfile.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
                }
            }
        });

        registering = getIntent().getBooleanExtra("registering", false);

        // Editing an existing profile hides the password, confirm and email inputs; registering
        // keeps them and relabels the save button.
        if (!registering) {
            profileConfirmPasswordContainer.setVisibility(View.GONE);
            profileEmailInsertContainer.setVisibility(View.GONE);
            profilePasswordContainer.setVisibility(View.GONE);
        } else {
            saveProfile.setText(R.string.register);
        }

        profilePicture = findViewById(R.id.profilePicture);
        String sAux = LoginManager.getInstance().getProfilePictureUrl();
        // A stored picture URL is loaded from the network; without one, a default bitmap chosen by
        // the user level is shown.
        if (sAux != null && sAux.length() > 0) {
            VolleySingleton.getInstance().loadInto(sAux, profilePicture);
        } else {
            String sUserLevel = LoginManager.getInstance().getUserLevel();
            profilePicture.setImageBitmap(UserModel.getDefaultUserPicture(sUserLevel));
        }

        TextView profileEmail = findViewById(R.id.profileEmail);
        profileEmail.setText(LoginManager.getInstance().getEmail());

        final EditText publicNick = findViewById(R.id.publicNick);
        sAux = LoginManager.getInstance().getNickName();
        // With no saved nickname, the name from the Facebook or Google login data is offered as a
        // starting value. Other login types leave it empty, and asText(null) gives null when
        // "name" is absent.
        if (sAux == null || sAux.length() == 0) {
            int type = LoginManager.getInstance().getLoginType();
            ObjectNode info;
            switch (type) {
                case LoginManager.FACEBOOK:
                    info = LoginManager.getInstance().getFacebookData();
                    if (info != null)
                        sAux = info.path("name").asText(null);
                    break;
                case LoginManager.GOOGLE:
                    info = LoginManager.getInstance().getGoogleData();
                    if (info != null)
                        sAux = info.path("name").asText(null);
                    break;
            }
        }
        // Collapses both a null and an empty result to "", so setText gets a string in every case.
        if (sAux == null || sAux.length() == 0)
            sAux = "";
        publicNick.setText(sAux);

        final TextView youAreGuideYouCannotChange = findViewById(R.id.youAreGuideYouCannotChange);
        // A non-zero user level shows a notice naming the level's label, and the two privacy
        // checkboxes below are disabled.
        if (LoginManager.getInstance().getUserLevelInt() != 0)
            youAreGuideYouCannotChange.setVisibility(View.VISIBLE);
        else
            youAreGuideYouCannotChange.setVisibility(View.GONE);
        youAreGuideYouCannotChange.setText(getString(R.string.youCannotChangeFollowing, UserModel.getLabelForType(LoginManager.getInstance().getUserLevel())));

        final CheckBox everybodyCanConnectWithMe = findViewById(R.id.everybodyCanConnectWithMe);
        everybodyCanConnectWithMe.setChecked(LoginManager.getInstance().getEverybodyCanConnectWithMe());
        if (LoginManager.getInstance().getUserLevelInt() != 0)
            everybodyCanConnectWithMe.setEnabled(false);
        final CheckBox sharePhotoAndName = findViewById(R.id.sharePhotoAndName);
        sharePhotoAndName.setChecked(LoginManager.getInstance().getSharePhotoAndName());
        if (LoginManager.getInstance().getUserLevelInt() != 0)
            sharePhotoAndName.setEnabled(false);

        final TextView tourTitleLabel = findViewById(R.id.tourTitleDescription);
        final EditText tourDescription = findViewById(R.id.tourDescription);
        flags[0] = findViewById(R.id.flag1);
        flags[1] = findViewById(R.id.flag2);
        flags[2] = findViewById(R.id.flag3);
        flags[3] = findViewById(R.id.flag4);
        flags[4] = findViewById(R.id.flag5);
        flags[5] = findViewById(R.id.flag6);
        // The order must match flags[0..5] and have one entry per flag. The raw label JSON must
        // hold a key for each of these codes, because get(...).asText() is called on it directly.
        final String languages[] = {"en", "de", "fr", "it", "es", "zh"};
        final ObjectNode tourTitleLabelForLanguages = (ObjectNode) Library.getJsonFromRaw(R.raw.create_profile_labels);

        // Before any saved descriptions are read, English at index 0 is shown as the selected
        // language.
        flags[0].setAlpha(1.0f);
        flags[0].setBackgroundResource(R.drawable.background_circle_pink);
        tourTitleLabel.setText(tourTitleLabelForLanguages.get("en").asText());
        selectedLanguagePosition = 0;

        // Starts every slot as an empty string, so the length checks below are safe even if no
        // translations are loaded.
        profileDescriptionForLanguages = new String[]{"", "", "", "", "", ""};

        // Saves the text being edited into the old slot first, so that language's flag is styled
        // by its new text. It then restyles every flag (blue and opaque if described, no
        // background and 0.4 alpha if not), finds the tapped index and highlights it in pink.
        // Example: typing "Hi" under en and tapping de leaves en blue, makes de pink and loads
        // de's slot into the editor.
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileDescriptionForLanguages[selectedLanguagePosition] = tourDescription.getText().toString();
                for (int n = 0; n < flags.length; n++) {
                    ImageView flag = flags[n];
                    if (profileDescriptionForLanguages[n] != null && profileDescriptionForLanguages[n].length() > 0) {
                        flag.setBackgroundResource(R.drawable.background_circle_blue);
                        flag.setAlpha(1.0f);
                    } else {
                        flag.setBackground(null);
                        flag.setAlpha(0.4f);
                    }
                }
                for (int n = 0; n < flags.length; n++) {
                    if (view == flags[n])
                        selectedLanguagePosition = n;
                }
                view.setBackgroundResource(R.drawable.background_circle_pink);
                view.setAlpha(1.0f);
                tourTitleLabel.setText(tourTitleLabelForLanguages.get(languages[selectedLanguagePosition]).asText());
                tourDescription.setText(profileDescriptionForLanguages[selectedLanguagePosition]);
                // Puts the cursor at the end of the loaded description.
                tourDescription.setSelection(tourDescription.getText().length());
            }
        };
        for (ImageView flag : flags) {
            flag.setOnClickListener(onclick);
        }

        ObjectNode infoLogin = LoginManager.getInstance().getInfoLogin();
        if (infoLogin != null) {
            // path yields a missing node rather than null for an absent key, and get on that node
            // returns null, so each language without a saved description falls back to "".
            JsonNode descriptions = infoLogin.path("translations");
            if (descriptions != null) {
                for (int n = 0; n < languages.length; n++) {
                    JsonNode info = descriptions.get(languages[n]);
                    if (info != null) {
                        profileDescriptionForLanguages[n] = info.path("description").asText("");
                    } else {
                        profileDescriptionForLanguages[n] = "";
                    }
                }
            }
        }

        //Select the first language with a description, mark the other described ones and dim the rest
        boolean isFirstOne = false;
        for (int n = 0; n < flags.length; n++) {
            ImageView flag = flags[n];
            if (profileDescriptionForLanguages[n].length() > 0) {
                if (!isFirstOne) {
                    flag.setBackgroundResource(R.drawable.background_circle_pink);
                    tourDescription.setText(profileDescriptionForLanguages[n]);
                    selectedLanguagePosition = n;
                    tourTitleLabel.setText(tourTitleLabelForLanguages.get(languages[n]).asText());
                    isFirstOne = true;
                } else {
                    flag.setBackgroundResource(R.drawable.background_circle_blue);
                }
                flag.setAlpha(1.0f);
            } else {
                flag.setBackground(null);
                flag.setAlpha(0.4f);
            }
        }
        // With no descriptions at all, the loop has dimmed every flag, so the default English
        // selection is restored to full alpha and pink.
        if (!isFirstOne) {
            flags[selectedLanguagePosition].setAlpha(1.0f);
            flags[selectedLanguagePosition].setBackgroundResource(R.drawable.background_circle_pink);
        }

        professionalBlogView = findViewById(R.id.professionalBlog);


        // Users with a non-zero level always share photo and name and accept connections. Both
        // boxes are forced on and locked, and the payment and blog sections are shown.
        if (LoginManager.getInstance().getUserLevelInt() != 0) {
            everybodyCanConnectWithMe.setChecked(true);
            sharePhotoAndName.setChecked(true);
            everybodyCanConnectWithMe.setEnabled(false);
            sharePhotoAndName.setEnabled(false);
            findViewById(R.id.paymentMethodsLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentMethods).setVisibility(View.VISIBLE);
            cash = ((CheckBox) findViewById(R.id.cashCheckBox));
            cdc = ((CheckBox) findViewById(R.id.cdcCheckBox));
            paypal = ((CheckBox) findViewById(R.id.paypalCheckBox));
            paypalEmail = ((EditText) findViewById(R.id.paypalEmail));

            // The listener is attached before the saved billing is applied, so restoring a PayPal
            // choice also shows the PayPal email field.
            paypal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        findViewById(R.id.paypalEmailContainer).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.paypalEmailContainer).setVisibility(View.GONE);
                    }
                }
            });

            // Missing billing flags read as false through asBoolean, and a missing PayPal email
            // reads as "".
            JsonNode billing = LoginManager.getInstance().getInfoLogin().get("billing");
            if (billing != null) {
                boolean acceptCdc = billing.path("acceptCdc").asBoolean();
                boolean acceptCash = billing.path("acceptCash").asBoolean();
                boolean acceptPaypal = billing.path("acceptPaypal").asBoolean();
                String paypalEmailString = billing.path("paypalEmail").asText("");

                if (acceptCdc)
                    cdc.setChecked(true);
                if (acceptCash)
                    cash.setChecked(true);
                if (acceptPaypal)
                    paypal.setChecked(true);
                paypalEmail.setText(paypalEmailString);
            }

            findViewById(R.id.professionalBlogContainer).setVisibility(View.VISIBLE);
            // path(...).asText() gives "" when no blog is stored, so the field starts empty.
            String professionalBlog = LoginManager.getInstance().getInfoLogin().path("blog").asText();
            professionalBlogView.setText(professionalBlog);
        }

        // Hands SaveListener the views that exist only as locals of onCreate.
        saveProfile.setOnClickListener(new CreateProfile.SaveListener(tourDescription, languages, publicNick, everybodyCanConnectWithMe, sharePhotoAndName));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CROP_IMAGE_REQUEST) {
            if (data != null) {
                final String path = data.getStringExtra("path");
                // A registering user has no account to upload to yet, so the cropped file's path
                // is kept in preferences and the image is shown locally, decoded at the view's
                // current size.
                if (registering) {
                    SharePreferencesManager.getMe().setGenericString("registrationDataUserPicture", path);
                    profilePicture.setImageBitmap(Images.decodeSampledBitmapFromFile(path, profilePicture.getWidth(), profilePicture.getHeight()));
                } else {
                    // For an existing user, the picture is uploaded on a worker thread. The public
                    // URL is the serverUrl resource plus "/downloads/" plus the returned path, so
                    // "abc.jpg" becomes "<serverUrl>/downloads/abc.jpg". That URL is saved as
                    // "picture" through setUserInfo, and the reply replaces the stored login info.
                    startAnimation(getString(R.string.uploadPicture));
                    //upload picture
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ObjectNode respUserInfo = null;
                            String imageUrl = null;
                            final ObjectNode respUpload = Rapi.uploadPicture(new File(path));
                            if (respUpload != null) {
                                imageUrl = respUpload.path("path").asText();
                                imageUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/downloads/" + imageUrl;
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("picture", imageUrl);
                                } catch (JSONException e) {}
                                respUserInfo = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
                                if (respUserInfo != null) {
                                    LoginManager.getInstance().setInfoLogin(respUserInfo);
                                }
                            }
                            // Copies the results into final locals so the UI runnable can read
                            // them.
                            final ObjectNode finalRespUserInfo = respUserInfo;
                            final String finalImageUrl = imageUrl;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopAnimation();
                                    // Only when both the upload and the profile update succeed is
                                    // the cached bitmap for that URL dropped, so loadInto fetches
                                    // the new image, and the local cropped file deleted. On
                                    // failure, the spinner simply stops and the file stays.
                                    if (respUpload != null && finalRespUserInfo != null) {
                                        mMemoryCacheForBitmap.remove(finalImageUrl);
                                        VolleySingleton.getInstance().loadInto(finalImageUrl, profilePicture);
                                        new File(path).delete();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        } else if (requestCode == SELECT_PHOTO) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    //Camera capture
                    Intent intent = new Intent(CreateProfile.this, CropImage.class);
                    intent.putExtra("path", pathCamera);
                    startActivityForResult(intent, CROP_IMAGE_REQUEST);
                } else {
                    //Gallery
                    try {
                        // Copies the selected content into a cache file named after the user id,
                        // 1024 bytes at a time, until read returns no more bytes. CropImage then
                        // gets a plain file path. Any failure along the way is logged and reported
                        // with a toast.
                        Uri imageuri = data.getData();
                        InputStream inputStream = getContentResolver().openInputStream(imageuri);
                        if (inputStream != null) {
                            String path = getCacheDir().getAbsolutePath() + "/" + LoginManager.getInstance().getUserId();
                            FileOutputStream fileOutputStream = new FileOutputStream(path);
                            byte[] buffer = new byte[1024];
                            int count;
                            while ((count = inputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, count);
                            }
                            fileOutputStream.close();
                            inputStream.close();
                            Intent cropImage = new Intent(CreateProfile.this, CropImage.class);
                            cropImage.putExtra("path", path);
                            startActivityForResult(cropImage, CROP_IMAGE_REQUEST);
                        }
                    } catch (Exception ex) {
                        MyLogcat.e(TAG, ex.getMessage(), ex);
                        Toast.makeText(this, "File not found.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int n = 0; n < grantResults.length; n++) {
            if (grantResults[n] != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        pickImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SAVE) {
            saveProfile.performClick();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Keeps references to views that onCreate created as locals. Its onClick checks the form on
     * the UI thread, then does network work on a worker thread that reports back through the
     * runnables below.
     */
    private class SaveListener implements View.OnClickListener {
        private final EditText tourDescription;
        private final String[] languages;
        private final EditText publicNick;
        private final CheckBox everybodyCanConnectWithMe;
        private final CheckBox sharePhotoAndName;

        public SaveListener(EditText tourDescription, String[] languages, EditText publicNick, CheckBox everybodyCanConnectWithMe, CheckBox sharePhotoAndName) {
            this.tourDescription = tourDescription;
            this.languages = languages;
            this.publicNick = publicNick;
            this.everybodyCanConnectWithMe = everybodyCanConnectWithMe;
            this.sharePhotoAndName = sharePhotoAndName;
        }

        /**
         * Each of these runnables is posted to the UI thread and first stops the animation that
         * onClick started.
         */
        private class ShowInvalidBlogRunnable implements Runnable {

            public ShowInvalidBlogRunnable() {
            }

            public void run() {
                stopAnimation();
                professionalBlogView.setError(getString(R.string.NotValidBlog));
            }
        }

        private class ShowServerErrorRunnable implements Runnable {

            public ShowServerErrorRunnable() {
            }

            public void run() {
                stopAnimation();
                // Shown when the registration call returns nothing at all.
                Library.securedAlert(CreateProfile.this, getString(R.string.errorContactingServer), getString(R.string.close), getString(R.string.error), false, null);
            }
        }

        private class ShowRegisterErrorRunnable implements Runnable {
            private final String message;

            public ShowRegisterErrorRunnable(String message) {
                this.message = message;
            }

            public void run() {
                stopAnimation();
                // Shows the server's own message when registration returns a non-zero status.
                Library.securedAlert(CreateProfile.this, message, getString(R.string.close), getString(R.string.errorRegistering), false, null);
            }
        }

        @Override
        public void onClick(View view) {
            int selectedCount = 0;
            // When registering with an empty email or password, the screen is closed without a
            // result instead of showing an error.
            if (registering) {
                //Just to check if all is ok
                String email = profileEmailInsert.getText().toString();
                String password = profilePassword.getText().toString();
                if (email == null || email.length() == 0 || password == null || password.length() == 0) {
                    finish();
                    return;
                }
            }

            // Writes the live editor text into the selected slot so the count and payload below
            // see the latest edit.
            profileDescriptionForLanguages[selectedLanguagePosition] = tourDescription.getText().toString();
            // Check languages
            for (int n = 0; n < flags.length; n++) {
                // In debug builds any non-empty description counts. Otherwise the flag must also
                // be at full alpha, which the styling gives to described flags and to the selected
                // one. Example: en "Hi" with the rest empty gives a count of 1.
                if ((BuildConfig.DEBUG || flags[n].getAlpha() == 1.0f) && profileDescriptionForLanguages[n].length() > 0)
                    selectedCount++;
            }
            // At least one described language is required before anything is saved.
            if (selectedCount < 1) {
                new AlertDialog.Builder(CreateProfile.this)
                        .setTitle(getString(R.string.error)).setMessage(BuildConfig.DEBUG ? getString(R.string.youHaveToAddTourTitleToBeVisible) + " (Debug: At least one language, not two)" : getString(R.string.youHaveToAddTourTitleToBeVisible))
                        .setCancelable(true).setPositiveButton("Ok", null).create().show();
                return;
            }

            // Check nick
            final String nickName = publicNick.getText().toString();
            // The nickname must have at least three characters once surrounding spaces are
            // trimmed, so "ab " is rejected.
            if (nickName.trim().length() < 3) {
                publicNick.setError(getString(R.string.profileNameWrongFormat));
                return;
            }

            // All six languages are sent, including empty descriptions, each with the same fixed
            // title and price text taken from resources.
            final JSONObject translations = new JSONObject();
            try {
                for (int n = 0; n < languages.length; n++) {
                    JSONObject object = new JSONObject();
                    object.put("title", getString(R.string.AtLeastLanguagesNecessaryForTravelers));
                    object.put("description", profileDescriptionForLanguages[n]);
                    object.put("priceDescription", getString(R.string.freeOfCharge));
                    translations.put(languages[n], object);
                }
            } catch (JSONException ex) {
                return;
            }

            // Save languages
            final Vector<String> languageCodes = new Vector<>();
            for (int n = 0; n < flags.length; n++) {
                if ((BuildConfig.DEBUG || flags[n].getAlpha() == 1.0f) && profileDescriptionForLanguages[n].length() > 0)
                    languageCodes.add(languages[n]);
            }

            // The blog is read only for non-zero levels. Otherwise it stays "", which skips both
            // the blog check and the "blog" key.
            String enteredBlogUrl = "";
            if (LoginManager.getInstance().getUserLevelInt() != 0)
                enteredBlogUrl = professionalBlogView.getText().toString();
            final String blogUrl = enteredBlogUrl;

            // Every branch of the worker thread posts a runnable that stops this animation.
            startAnimation(null);

            // Fixed at true, so "userType" 2 is added whenever the user level is 0.
            final boolean isGuide = true;
            // View state is read here on the UI thread before the worker starts; email and
            // password stay null when not registering.
            final boolean sharePhotoAndNameChecked = sharePhotoAndName.isChecked();
            final boolean everybodyCanConnectWithMeChecked = everybodyCanConnectWithMe.isChecked();
            final String email = registering ? profileEmailInsert.getText().toString() : null;
            final String password = registering ? profilePassword.getText().toString() : null;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean validBlog = true;
                    // A Facebook address is accepted only if DownloadAdvertising.getFacebookPage
                    // returns a page. Any other address must parse as an RSS feed, and a null item
                    // list or any exception marks it invalid.
                    if (LoginManager.getInstance().getUserLevelInt() != 0 && blogUrl.trim().length() > 0) {
                        if (blogUrl.contains("facebook.com")) {
                            ArrayNode resp = DownloadAdvertising.getFacebookPage(blogUrl);
                            if (resp == null) {
                                validBlog = false;
                            }
                        } else {
                            RssReader rssReader = new RssReader(blogUrl);
                            try {
                                List<RssItem> resp = rssReader.getItems();
                                if (resp == null) {
                                    validBlog = false;
                                }
                            } catch (Exception e) {
                                validBlog = false;
                            }
                        }
                    }
                    if (validBlog) {
                        // Registration has to succeed before the profile payload is built. A null
                        // reply shows a server error; a non-zero status shows the server's
                        // message; status 0 stores the email and clears any stored password.
                        if (registering) {
                            JsonNode respRegister = Rapi.registerUser(email, password, nickName);
                            if (respRegister == null) {
                                runOnUiThread(new ShowServerErrorRunnable());
                                return;
                            }
                            int status = respRegister.get("status").asInt();
                            String message = respRegister.get("message").asText();
                            if (status != 0) {
                                runOnUiThread(new ShowRegisterErrorRunnable(message));
                                return;
                            }
                            SharePreferencesManager.getMe().setGenericString("email", email);
                            SharePreferencesManager.getMe().setGenericString("password", null);
                        }
                        // Builds the profile payload. The same object is either returned to the
                        // caller while registering or sent with setUserInfo otherwise.
                        JSONObject data = new JSONObject();
                        try {
                            data.put("bundleId", getPackageName());
                            data.put("firstName", "");
                            data.put("lastName", "");
                            data.put("publicNick", nickName);
                            data.put("translations", translations);
                            data.put("termsAndConditions", true);
                            data.put("languages", new JSONArray(languageCodes));
                            data.put("sharePhotoAndName", sharePhotoAndNameChecked);
                            data.put("everybodyCanConnectWithMe", everybodyCanConnectWithMeChecked);
                            if (blogUrl.trim().length() > 0)
                                data.put("blog", blogUrl);
                            if (isGuide && LoginManager.getInstance().getUserLevelInt() == 0) {
                                data.put("userType", 2);
                            }
                            // Billing is sent only for non-zero levels. The PayPal email and an
                            // empty alternative URL are added only when PayPal is checked.
                            if (LoginManager.getInstance().getUserLevelInt() != 0) {
                                JSONObject billing = new JSONObject();
                                billing.put("acceptCdc", cdc.isChecked());
                                billing.put("acceptCash", cash.isChecked());
                                billing.put("acceptPaypal", paypal.isChecked());
                                if (paypal.isChecked()) {
                                    billing.put("paypalEmail", paypalEmail.getText().toString());
                                    billing.put("paypalAlternativeUrl", "");
                                }
                                data.put("billing", billing);
                            }
                        } catch (JSONException e) {
                            //This never happens
                        }
                        // No profile update is sent here. The payload travels as a string in the
                        // "data" extra with the email and password, under result code 1, and the
                        // activity closes from this worker thread.
                        if (registering) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopAnimation();
                                }
                            });
                            Intent intent = new Intent();
                            intent.putExtra("data", data.toString());
                            intent.putExtra("email", email);
                            intent.putExtra("password", password);
                            setResult(1, intent);
                            finish();
                        } else {
                            // On success, the reply replaces the stored login info and the screen
                            // closes. On a null reply, an error is shown and the user stays on the
                            // form.
                            final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
                            if (resp != null) {
                                LoginManager.getInstance().setInfoLogin(resp);
                            }
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    stopAnimation();
                                    if (resp != null) {
                                        finish();
                                    } else {
                                        Library.securedAlert(CreateProfile.this, getString(R.string.errorContactingServer), getString(R.string.close), getString(R.string.error), false, null);
                                    }
                                }
                            });
                        }
                    } else {
                        // A rejected blog address is flagged on its field and nothing is saved.
                        runOnUiThread(new ShowInvalidBlogRunnable());
                    }
                }
            }).start();
        }
    }
}
