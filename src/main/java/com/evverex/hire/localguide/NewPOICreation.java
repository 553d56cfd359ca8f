/*
 * Collects and submits a suggestion for a new point of interest: a category, a location chosen
 * through the place picker inside the map rectangle passed in the intent, a title and description
 * in up to six languages, contact fields and photos. Per-language text lives in two parallel
 * arrays indexed like languages, and the row of flags switches which slot the two edit fields
 * show. Photos are tracked by the parallel vectors pathImages and urlImages, where an empty URL
 * means the file is not uploaded yet. submitForApproval validates on the UI thread, then a
 * background thread uploads pending photos, builds the JSON request and sends it, and the outcome
 * is shown back on the UI thread. onDestroy deletes the local image files.
 */
package com.evverex.hire.localguide;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * startAnimation, stopAnimation, needMoreCredit and the coordinatorLayout field are not declared
 * in this class and come from its superclass chain.
 */
public class NewPOICreation extends BaseActivity {
    private static final String TAG = "NewPOICreation";

    /**
     * Request codes that onActivityResult uses to tell a place-picker result from an image-chooser
     * result; they only need to differ from each other.
     */
    final int PLACE_PICKER_REQUEST = 701;
    private static final int select_photo = 43;
    private static final int PERMISSION_REQUEST = 56;
    /**
     * The flags and both text arrays share the index order of languages, so slot 1 is always "de";
     * a null slot means that language was never edited.
     */
    ImageView flags[] = new ImageView[6];
    String tourDescriptionForLanguages[] = new String[6];
    String tourTitleForLanguages[] = new String[6];
    /**
     * Index of the language shown in the two edit fields; its array slots are only refreshed from
     * the fields when another flag is tapped or at submit time.
     */
    private int selectedLanguagePosition;
    private EditText tourTitle;
    private EditText tourDescription;
    final String languages[] = { "en", "de", "fr", "it", "es", "zh" };
    private TextView placeTypeView;
    private EditText placePicker;
    /**
     * Holds the category key taken from the types array, not the label shown to the user; submit
     * is blocked while it is null.
     */
    private String selectedPlaceType = null;
    private LatLng placePosition = null;
    /**
     * Stays null when reverse geocoding of placePosition yields no address, and submit then
     * refuses to continue.
     */
    private Address placeAddress;
    /**
     * Dial prefix prefilled into both phone fields; set to "" when the lookup fails, so
     * submitForApproval can always compare and measure against it.
     */
    private String phonePrefix;
    /**
     * Parallel lists that must keep the same length and order; every add and remove touches both.
     */
    private Vector<String> pathImages, urlImages;
    /**
     * Output file handed to the camera in pickImage and read back in onActivityResult when the
     * result carries no data.
     */
    private String lastPathCamera;

    @BindView(R.id.content_new_poicreation) ScrollView contentNewPoicreation;
    @BindView(R.id.addImage) TextView addImage;
    @BindView(R.id.imagesContainer) LinearLayout imagesContainer;

    @BindView(R.id.poiCreationPhone) EditText poiCreationPhone;
    @BindView(R.id.poiCreationMobilePhone) EditText poiCreationMobilePhone;
    @BindView(R.id.poiCreationEmail) EditText poiCreationEmail;
    @BindView(R.id.poiCreationUrl) EditText poiCreationUrl;
    @BindView(R.id.poiCreationBlog) EditText poiCreationBlog;
    @BindView(R.id.poiCreationVAT) EditText poiCreationVAT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_poicreation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Binding must follow setContentView, since the annotated views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        pathImages = new Vector<String>();
        urlImages = new Vector<String>();

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }

        String userLevel = LoginManager.getInstance().getUserLevel();
        // locTypes[i] is the label for types.get(i), so the index returned by the dialog maps
        // straight back to a category key.
        final ArrayNode types = UserModel.getEnabledToAddCategories(userLevel);
        final String[] locTypes = new String[types.size()];
        selectedPlaceType = null;
        for(int i = 0; i < locTypes.length; i++){
            locTypes[i] = CategoryModel.getCategoryLabel(types.get(i).asText());
        }

        findViewById(R.id.create_poi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForApproval();
            }
        });
        placeTypeView = findViewById(R.id.place_type);
        placeTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clears a "missing value" error left by an earlier submit as soon as the user
                // opens the chooser.
                placeTypeView.setError(null);
                AlertDialog.Builder builder = new AlertDialog.Builder(NewPOICreation.this);
                builder.setItems(locTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                        selectedPlaceType = types.get(i).asText();
                        ((TextView)view).setText(locTypes[i]);
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });

        placeTypeView.setText(getString(R.string.selectPlaceType));
        // Each bound defaults to 0 when its extra is missing, so with no extras both corners
        // collapse to (0, 0).
        final double topRightLatitude = getIntent().getDoubleExtra("topRightLatitude", 0);
        final double topRightLongitude = getIntent().getDoubleExtra("topRightLongitude", 0);
        final double bottomLeftLatitude = getIntent().getDoubleExtra("bottomLeftLatitude", 0);
        final double bottomLeftLongitude = getIntent().getDoubleExtra("bottomLeftLongitude", 0);
        placePicker = findViewById(R.id.place_picker);
        placePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The animation is stopped in onActivityResult for PLACE_PICKER_REQUEST, or below
                // if building the intent throws.
                startAnimation(null);

                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                // LatLngBounds takes the south-west corner first and the north-east corner second,
                // which is why bottom-left is passed before top-right.
                builder.setLatLngBounds(new LatLngBounds(new LatLng(bottomLeftLatitude, bottomLeftLongitude), new LatLng(topRightLatitude, topRightLongitude)));
                try {
                    startActivityForResult(builder.build(NewPOICreation.this), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                    // The picker never launched, so onActivityResult will not run for it and the
                    // animation has to be stopped here.
                    stopAnimation();
                } catch (GooglePlayServicesNotAvailableException e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                    stopAnimation();
                }
            }
        });
        // The rectangle's center seeds the location before the user picks anything; for example
        // top-right (46, 12) and bottom-left (44, 10) give (45, 11), and a submit without using
        // the picker sends that point if it can be geocoded.
        double centerLatitude = (topRightLatitude + bottomLeftLatitude)/2;
        double centerLongitude = (topRightLongitude + bottomLeftLongitude)/2;
        setPlacePosition(new LatLng(centerLatitude, centerLongitude), null, null);

        final TextView tourTitleLabel = findViewById(R.id.tourTitleDescription);
        tourDescription = findViewById(R.id.categoryDescription);
        tourTitle = findViewById(R.id.categoryTitle);
        flags[0] = findViewById(R.id.flag1);
        flags[1] = findViewById(R.id.flag2);
        flags[2] = findViewById(R.id.flag3);
        flags[3] = findViewById(R.id.flag4);
        flags[4] = findViewById(R.id.flag5);
        flags[5] = findViewById(R.id.flag6);

        // The first flag starts highlighted because slot 0 ("en") is the language shown when the
        // screen opens.
        flags[0].setAlpha(1.0f);
        flags[0].setBackgroundResource(R.drawable.background_circle_pink);
        // Label texts are keyed by the same codes as languages, so the label above the title
        // follows the selected flag.
        final ObjectNode tourTitleLabelForLanguages = (ObjectNode)Library.getJsonFromRaw(R.raw.create_poi_labels);
        tourTitleLabel.setText(tourTitleLabelForLanguages.get("en").asText());
        selectedLanguagePosition = 0;
        final View.OnClickListener onclick = new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                // Saves the fields into the current slot before switching; without this, text
                // typed in the language being left would be lost.
                tourDescriptionForLanguages[selectedLanguagePosition] = tourDescription.getText().toString();
                tourTitleForLanguages[selectedLanguagePosition] = tourTitle.getText().toString();

                for(int i = 0; i < flags.length; i++){
                    final ImageView flag = flags[i];
                    // Any flag whose language has a title or a description turns blue and opaque,
                    // and the rest fade, so the user can see which languages are filled.
                    if((tourDescriptionForLanguages[i] != null && tourDescriptionForLanguages[i].length() > 0) || (tourTitleForLanguages[i] != null && tourTitleForLanguages[i].length() > 0)) {
                        flag.setBackgroundResource(R.drawable.background_circle_blue);
                        flag.setAlpha(1.0f);
                    }else{
                        flag.setBackground(null);
                        flag.setAlpha(0.4f);
                    }
                }
                for(int i = 0; i < flags.length; i++){
                    if(view == flags[i]){
                        selectedLanguagePosition = i;
                    }
                }
                // The tapped flag is painted pink last, overriding whatever the loop above set for
                // it.
                view.setBackgroundResource(R.drawable.background_circle_pink);
                view.setAlpha(1.0f);
                tourTitleLabel.setText(tourTitleLabelForLanguages.get(languages[selectedLanguagePosition]).asText());
                // A never-edited slot is null, which clears the field; the cursor is then moved to
                // the end of the restored text.
                tourDescription.setText(tourDescriptionForLanguages[selectedLanguagePosition]);
                tourDescription.setSelection(tourDescription.getText().length());
                tourTitle.setText(tourTitleForLanguages[selectedLanguagePosition]);
                tourTitle.setSelection(tourTitle.getText().length());
            }
        };

        for(final ImageView flag : flags){
            flag.setOnClickListener(onclick);
        }

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both storage permissions must be held before the chooser opens; otherwise they
                // are requested and onRequestPermissionsResult opens it once they are granted.
                if(ActivityCompat.checkSelfPermission(NewPOICreation.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(NewPOICreation.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    pickImage();
                }else{
                    ActivityCompat.requestPermissions(NewPOICreation.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                }
            }
        });
        // A failed lookup leaves phonePrefix null, which the branch below turns into "".
        try {
            this.phonePrefix = Library.getCountryPhonePrefix(centerLatitude, centerLongitude);
        }catch(Exception ex){
            //ignore
        }
        if( this.phonePrefix != null ){
            poiCreationPhone.setText(this.phonePrefix);
            poiCreationMobilePhone.setText(this.phonePrefix);
        }else{
            this.phonePrefix = "";
        }
    }

    /**
     * Builds a chooser that offers content pickers for any image type plus a camera capture. The
     * camera writes to a fresh random file name in the app's pictures directory, or in the public
     * pictures directory when the app one is unavailable.
     */
    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.choiceImage));

        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if(directory == null){
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        // A new UUID on every call gives each capture its own file, so earlier photos are never
        // overwritten.
        lastPathCamera = directory.getAbsolutePath() + "/" + UUID.randomUUID();

        List<Intent> intentList = new ArrayList<Intent>();
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(new File(lastPathCamera));
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intentList.add(takePhotoIntent);

        // EXTRA_INITIAL_INTENTS places the camera option in the chooser next to the content
        // pickers.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

        startActivityForResult(chooserIntent,select_photo);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A single denied permission ends the callback without opening the picker; an empty result
        // array passes the loop and reaches pickImage.
        for(int grantResult : grantResults){
            if(grantResult != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }
        pickImage();
    }

    /**
     * Returns true when the text is missing.
     */
    private boolean isMissing(final String text) {
        return (text == null || text.length() == 0);
    }

    /**
     * Validates the fields in a fixed order, and the first failure sets an error on that field,
     * scrolls it into view and returns, so only one error shows at a time. After that it picks
     * default title, description and language and hands the upload and request to a background
     * thread.
     */
    private void submitForApproval() {
        boolean valid;
        String phone = poiCreationPhone.getText().toString();
        phone = phone.trim();
        // A number is only checked when the user typed past the prefix; with prefix "+39", a field
        // holding just "+39" is skipped and then cleared to "". Parsing with a null region needs
        // the number in international form with a leading "+", otherwise NumberParseException is
        // thrown.
        if(!phone.equals(phonePrefix) && phone.length() > phonePrefix.length()) {
            try {
                Phonenumber.PhoneNumber phoneParsed = PhoneNumberUtil.getInstance().parse(phone, null);
                valid = PhoneNumberUtil.getInstance().isValidNumber(phoneParsed);
                if(!valid){
                    poiCreationPhone.setError(getString(R.string.phoneNumberNotValid));
                    scrollTo(poiCreationPhone);
                    return;
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
                poiCreationPhone.setError(getString(R.string.phoneNumberNotValid));
                scrollTo(poiCreationPhone);
                return;
            }
        }
        // A field left at the bare prefix means no number, so it is sent as empty and later left
        // out of the venue.
        if(phone.equals(phonePrefix)){
            phone = "";
        }
        String mobilePhone = poiCreationMobilePhone.getText().toString();
        mobilePhone = mobilePhone.trim();
        if(!mobilePhone.equals(phonePrefix) && mobilePhone.length() > phonePrefix.length()) {
            try {
                Phonenumber.PhoneNumber phoneParsed = PhoneNumberUtil.getInstance().parse(mobilePhone, null);
                valid = PhoneNumberUtil.getInstance().isValidNumber(phoneParsed);
                if(!valid){
                    poiCreationMobilePhone.setError(getString(R.string.phoneNumberNotValid));
                    scrollTo(poiCreationMobilePhone);
                    return;
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
                poiCreationMobilePhone.setError(getString(R.string.phoneNumberNotValid));
                scrollTo(poiCreationMobilePhone);
                return;
            }
        }
        if(mobilePhone.equals(phonePrefix)){
            mobilePhone = "";
        }
        String email = poiCreationEmail.getText().toString();
        email = email.trim();
        // Email is optional and only checked for format when something was typed.
        if(email.length() > 0) {
            valid = Library.isValidEmail(email);
            if(!valid){
                poiCreationEmail.setError(getString(R.string.emailInsertedNotValid));
                scrollTo(poiCreationEmail);
                return;
            }
        }
        // URL, blog and VAT are not validated and are sent untrimmed whenever they are non-empty.
        final String url = poiCreationUrl.getText().toString();
        final String blog = poiCreationBlog.getText().toString();
        final String vat = poiCreationVAT.getText().toString();

        if(placePosition == null || placeAddress == null) {
            placePicker.setError(getString(R.string.missingValue));
            scrollTo(placePicker);
            return;
        }

        if(selectedPlaceType == null) {
            placeTypeView.setError(getString(R.string.missingValue));
            scrollTo(placeTypeView);
            return;
        }
        // The visible fields have not been copied into the arrays since the last flag switch, so
        // the current slot is refreshed before checking.
        tourDescriptionForLanguages[selectedLanguagePosition] = tourDescription.getText().toString();
        // Passes when at least one language has a description; the title check below is separate,
        // so the title and description may come from different languages.
        if(isMissing(tourDescriptionForLanguages[0]) && isMissing(tourDescriptionForLanguages[1]) && isMissing(tourDescriptionForLanguages[2]) && isMissing(tourDescriptionForLanguages[3]) && isMissing(tourDescriptionForLanguages[4]) && isMissing(tourDescriptionForLanguages[5])){
            tourDescription.setError(getString(R.string.missingValue));
            scrollTo(tourDescription);
            return;
        }
        tourTitleForLanguages[selectedLanguagePosition] = tourTitle.getText().toString();
        if(isMissing(tourTitleForLanguages[0]) && isMissing(tourTitleForLanguages[1]) && isMissing(tourTitleForLanguages[2]) && isMissing(tourTitleForLanguages[3]) && isMissing(tourTitleForLanguages[4]) && isMissing(tourTitleForLanguages[5])) {
            tourTitle.setError(getString(R.string.missingValue));
            scrollTo(tourTitle);
            return;
        }

        // The default language is the first one in array order with a non-empty title; for example
        // with only German and French titles it is "de". The check above guarantees the loop finds
        // one.
        String defaultLanguage = null;
        String defaultTitle = null;
        for(int i = 0; i < tourTitleForLanguages.length; i++) {
            defaultLanguage = languages[i];
            defaultTitle = tourTitleForLanguages[i];
            if(defaultTitle != null && defaultTitle.length() > 0){
                break;
            }
        }

        // Chosen independently of the title, so it can come from a different language than
        // defaultLanguage.
        String defaultDescription = null;
        for(String tourDescriptionForLanguage : tourDescriptionForLanguages) {
            defaultDescription = tourDescriptionForLanguage;
            if(defaultDescription != null && defaultDescription.length() > 0){
                break;
            }
        }

        startAnimation(null);
        // Copies into final locals so the anonymous Runnable can capture them.
        final String finalDefaultTitle = defaultTitle;
        final String finalDefaultDescription = defaultDescription;
        final String finalDefaultLanguage = defaultLanguage;
        final String finalEmail = email;
        final String finalPhone = phone;
        final String finalMobilePhone = mobilePhone;
        // Uploads and the request run off the UI thread; every UI change is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            // Shared failure path: it stops the animation and shows an alert on the UI thread,
            // leaving the screen open so the user can retry.
            private void handleError(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                        Library.securedAlert(NewPOICreation.this, getString(R.string.errorDuringSubmitingOfNewPoi), getString(R.string.close), null, false, null);
                    }
                });
            }
            @Override
            public void run() {
                final JSONObject oRequest;
                try {

                    if(placeAddress == null) {
                        handleError();
                        return;
                    }

                    // The address's country code is sent in lower case.
                    final String country = placeAddress.getCountryCode().toLowerCase();
                    oRequest = new JSONObject();
                    oRequest.put("bundleId", getPackageName());
                    oRequest.put("type", selectedPlaceType);
                    oRequest.put("country", country);
                    oRequest.put("title", finalDefaultTitle);
                    oRequest.put("description", finalDefaultDescription);

                    final JSONObject gps = new JSONObject();
                    gps.put("lat", placePosition.latitude);
                    gps.put("lon", placePosition.longitude);
                    oRequest.put("gps", gps);

                    oRequest.put("language", finalDefaultLanguage);

                    final JSONObject translations = new JSONObject();
                    for(int i = 0; i < tourTitleForLanguages.length; i++) {
                        // A translation is added only for languages with a non-empty title;
                        // org.json's put with a null value removes the key, so a language with a
                        // title but no description gets no description field.
                        if( tourTitleForLanguages[i] != null && tourTitleForLanguages[i].length() != 0 ) {
                            final JSONObject translation = new JSONObject();
                            translation.put("title", tourTitleForLanguages[i]);
                            translation.put("description", tourDescriptionForLanguages[i]);
                            translations.put(languages[i], translation);
                        }
                    }
                    oRequest.put("translations", translations);

                    final JSONObject venue = new JSONObject();
                    // Venue fields come from the reverse-geocoded address; a null getter result
                    // leaves that key out of the object.
                    venue.put("box", placeAddress.getPostalCode());
                    venue.put("city", placeAddress.getLocality());
                    venue.put("address", placeAddress.getAddressLine(0));

                    if(finalEmail.length() > 0){
                        venue.put("email", finalEmail);
                    }
                    if(finalPhone.length() > 0){
                        venue.put("phone", finalPhone);
                    }
                    if(finalMobilePhone.length() > 0){
                        venue.put("mobile", finalMobilePhone);
                    }
                    if(vat.length() > 0){
                        venue.put("vat", vat);
                    }
                    oRequest.put("venue", venue);

                    if(url.length() > 0){
                        oRequest.put("url", url);
                    }
                    if(blog.length() > 0){
                        oRequest.put("blog", blog);
                    }
                    final JSONArray photos = new JSONArray();

                    // Only images that have no URL yet are uploaded. The URL is written back into
                    // urlImages, so a later submit does not upload the same file again but still
                    // sends it.
                    for(int i = 0; i < pathImages.size(); i++){
                        final String urlImage = urlImages.get(i);
                        // An empty URL marks a photo not yet uploaded.
                        if(urlImage.length() == 0){
                            final String pathImage = pathImages.get(i);
                            final ObjectNode respUpload = Rapi.uploadPicture(new File(pathImage));
                            // One failed upload abandons the whole submission; URLs already
                            // written back stay in urlImages for the next try.
                            if(respUpload == null){
                                handleError();
                                return;
                            }
                            String imageUrl = respUpload.path("path").asText();
                            // The server's returned path is appended to the configured server URL
                            // plus "/downloads/"; for example a returned path "abc.jpg" becomes
                            // serverUrl + "/downloads/abc.jpg".
                            imageUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/downloads/" + imageUrl;
                            urlImages.set(i, imageUrl);
                        }
                        final JSONObject photo = new JSONObject();
                        photo.put("url", urlImages.get(i));
                        photos.put(photo);
                    }

                    oRequest.put("photos", photos);
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                    handleError();
                    return;
                }
                // A null response is treated as failure.
                final JsonNode resp = Rapi.suggestCategory(oRequest);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();

                        if(resp != null) {
                            // A missing errorCode reads as 0 through path and asInt, so it counts
                            // as success; 102 calls needMoreCredit and keeps the screen open, and
                            // any other code shows the toast and closes the activity.
                            final int errorCode = resp.path("errorCode").asInt();
                            if(errorCode == 102){
                                needMoreCredit();
                            }else {
                                Toast.makeText(NewPOICreation.this, getString(R.string.suggestionSent), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }else {
                            handleError();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Scrolls so the view's middle sits in the middle of the scroll view; a view spanning 900 to
     * 1000 in a 600-high scroll view gives (1900 - 600) / 2 = 650, which puts its middle (950) at
     * 650 + 300.
     */
    private void scrollTo(final View view) {
        contentNewPoicreation.smoothScrollTo(0, (view.getTop() + view.getBottom() - contentNewPoicreation.getHeight())/2);
    }

    /**
     * Stores the point, reverse-geocodes it and labels the picker field. A non-empty name and
     * description are joined by a newline; when both are empty the label falls back to the first
     * two address lines, and with no address either the field text stays unchanged.
     */
    private void setPlacePosition(final LatLng latLng, final String name, final String description) {
        placePosition = latLng;
        placeAddress = Library.getAddressFromLocation(placePosition);
        if((description != null && description.length() > 0) || (name != null && name.length() > 0)){
            String label = "";
            if((name != null && name.length() > 0)){
                label = name;
            }
            if(description != null && description.length() > 0){
                if((name != null && name.length() > 0)) {
                    label += "\n";
                }
                label += description;
            }
            placePicker.setText(label);
        }else if(placePosition != null && placeAddress != null) {
            String label = placeAddress.getAddressLine(0);
            final String line1 = placeAddress.getAddressLine(1);
            if((line1 != null && line1.length() > 0)){
                label += "\n" + line1;
            }
            placePicker.setText(label);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLACE_PICKER_REQUEST) {
            // Stopped for every result code, pairing with startAnimation in the picker's click
            // listener.
            stopAnimation();
            if (resultCode == RESULT_OK) {
                try {
                    Place place = PlacePicker.getPlace(this, data);
                    // The place's address text is passed as the description, so the label reads
                    // name, newline, address; any exception here leaves the previous position in
                    // place.
                    setPlacePosition(place.getLatLng(), place.getName().toString(), place.getAddress().toString());
                }catch(final Exception ex){
                }
            }
        }else if (requestCode == select_photo) {
            if (resultCode == Activity.RESULT_OK) {
                // Null data is taken to mean a camera capture, which wrote to lastPathCamera
                // through EXTRA_OUTPUT; gallery picks return a content URI instead.
                if(data == null){
                    lastPathCamera = resizeImage(lastPathCamera);
                    pathImages.add(lastPathCamera);
                    // Adding "" to urlImages alongside the path keeps both vectors aligned and
                    // marks the photo for upload at submit.
                    urlImages.add("");
                    showImage(lastPathCamera, pathImages.size()-1);
                }else {
                    try {
                        Uri imageuri = data.getData();
                        InputStream inputStream = getContentResolver().openInputStream(imageuri);
                        if(inputStream != null) {
                            // The picked content is copied to a random file in the cache directory
                            // so it can be resized in place and later uploaded as a local file.
                            String path = getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID();
                            FileOutputStream fileOutputStream = new FileOutputStream(path);
                            byte[] bytes = new byte[1024];
                            int count;
                            // read returns -1 at end of stream, which ends the loop.
                            while ((count = inputStream.read(bytes)) > 0) {
                                fileOutputStream.write(bytes, 0, count);
                            }
                            fileOutputStream.close();
                            inputStream.close();

                            path = resizeImage(path);
                            pathImages.add(path);
                            urlImages.add("");
                            showImage(path, pathImages.size() - 1);
                        }
                    } catch (Exception e) {
                        MyLogcat.e(TAG, e.getMessage(), e);
                        Toast.makeText(this, "File not found.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Decodes the file scaled to fit within 1280 by 1280, applies the rotation, overwrites the
     * same file as JPEG at quality 100, then renames it with a ".jpg" suffix. Callers must keep
     * the returned path, because the one they passed in no longer names the file.
     */
    private String resizeImage(String image) {
        Bitmap imageResized = Images.decodeSampledBitmapFromFile(image, 1280, 1280);
        Bitmap imageRotated = Images.setDegreeRotationForBitmap(image, imageResized);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(image);
            imageRotated.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        imageResized.recycle();
        imageRotated.recycle();
        File imageFilled = new File(image + ".jpg");
        new File(image).renameTo(imageFilled);
        image = imageFilled.getAbsolutePath();
        return image;
    }

    /**
     * Adds a 150dp square thumbnail that removes its image from both vectors and from the
     * container once the user confirms. It is inserted at childCount - 1, so whatever view sits
     * last in the container stays last.
     */
    private void showImage(final String image, final int position) {
        final AppCompatImageView appCompatImageView = new AppCompatImageView(this);
        int w = Library.getPixelFromDp(150);
        int h = Library.getPixelFromDp(150);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
        final int margin = Library.getPixelFromDp(5);
        llp.setMargins(margin, margin, margin, margin);
        appCompatImageView.setLayoutParams(llp);
        imagesContainer.addView(appCompatImageView, imagesContainer.getChildCount()-1);
        appCompatImageView.setImageBitmap(Images.decodeSampledBitmapFromFile(image, w, h));
        appCompatImageView.setTag(position);
        appCompatImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Library.securedAlertOkAnnulla(NewPOICreation.this, getString(R.string.removeImage), getString(R.string.remove), getString(R.string.cancel), null, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // look up the current position, earlier removals shift the lists
                        final int index = pathImages.indexOf(image);
                        // A negative index means the image was already removed, so a second
                        // confirmation does nothing.
                        if(index >= 0) {
                            pathImages.remove(index);
                            urlImages.remove(index);
                            imagesContainer.removeView(appCompatImageView);
                        }
                    }
                }, null, null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        // The toolbar's up arrow closes the screen instead of navigating up the activity
        // hierarchy.
        if (item.getItemId() == android.R.id.home) {
            finish();
            retValue = true;
        }else{
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    protected void onDestroy() {
        // Deletes each file still listed, both cache copies and camera outputs, whether or not the
        // suggestion was sent; uploaded copies on the server are not touched.
        try {
            if (pathImages != null && pathImages.size() > 0) {
                for (int i = 0; i < pathImages.size(); i++) {
                    new File(pathImages.get(i)).delete();
                }
            }
        }catch(final Exception ex){
            MyLogcat.e(TAG, ex.getMessage(), ex);
        }
        super.onDestroy();
    }
}
