/*
 * Lets the user create a new service entry or edit an existing one, inside a JSON array of
 * services passed in through the "services" extra; a non-negative "position" selects the entry to
 * edit and -1 appends a new one. pickImage opens a chooser that offers a gallery pick plus a
 * camera capture into pathCamera. onActivityResult shrinks the chosen or captured picture,
 * rewrites it as JPEG at pathCamera and clears imageUrl. On save, a background thread uploads
 * pathCamera whenever imageUrl is null, builds the item, puts it into the array and sends the
 * whole array with Rapi.servicesUpdate, then reports back on the UI thread.
 */
package com.evverex.hire.localguide;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddNewService extends BaseActivity{

    private static final String TAG = "AddNewService";
    /**
     * Request code for the picture chooser; onActivityResult handles only results that carry this
     * code.
     */
    private static final int select_photo = 43;
    /**
     * Request code passed with the storage permission prompt.
     */
    private static final int PERMISSION_REQUEST = 56;
    private ImageView serviceImage;
    /**
     * Local JPEG path of the picture to upload. pickImage sets it to the camera target, and a
     * gallery pick replaces it with a copy in the cache directory.
     */
    private String pathCamera;
    /**
     * Remote URL of the current picture. It is null when a new local picture must be uploaded on
     * save, and it is set from the existing entry or after a successful upload.
     */
    private String imageUrl;
    /**
     * Whole services array that is sent back to the server; each entry wraps an "item" object and
     * a "provider" field.
     */
    private JSONArray services;

    /**
     * Index of the entry being edited, or -1 when a new service is being added.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_service);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // A missing or malformed extra is swallowed here; services then stays null, and the save
        // path creates a new array.
        try {
            services = new JSONArray(getIntent().getStringExtra("services"));
            position = getIntent().getIntExtra("position", -1);
        }catch (Exception e){}

        serviceImage = findViewById(R.id.serviceImage);

        final EditText servicePriceView = findViewById(R.id.servicePrice);
        final EditText serviceTitleView = findViewById(R.id.serviceTitle);
        final EditText serviceDescriptionView = findViewById(R.id.serviceDescription);
        final EditText serviceUrl = findViewById(R.id.serviceUrl);

        // Edit mode fills the form from the stored entry. getString throws when "title",
        // "description" or "imageUrl" is absent, so any fields after the missing key stay empty
        // and the error is ignored.
        if (position >= 0){
            try {
                JSONObject item = services.getJSONObject(position).getJSONObject("item");
                String title = item.getString("title");
                serviceTitleView.setText(title);

                String description = item.getString("description");
                serviceDescriptionView.setText(description);

                // An absent "price" reads as 0. The exact value goes in the tag so a rounded
                // display such as 12.35 for 12.345 is not what gets saved.
                double price = item.optDouble("price", 0);
                servicePriceView.setText(new DecimalFormat("#.##").format(price));
                servicePriceView.setTag(price);

                String url = item.optString("url");
                if (url.length() > 0) {
                    serviceUrl.setText(url);
                }

                // A non-null imageUrl means saving reuses the existing picture instead of
                // uploading a new one; picking a new picture clears it.
                imageUrl = item.getString("imageUrl");
                if (imageUrl.length() > 0){
                    VolleySingleton.getInstance().loadInto(imageUrl, serviceImage);
                }
            }catch (Exception e){}
        }

        findViewById(R.id.changeServiceImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both storage permissions must already be granted for this click to open the
                // picker; otherwise it only requests them.
                if(ActivityCompat.checkSelfPermission(AddNewService.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(AddNewService.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }else{
                    ActivityCompat.requestPermissions(AddNewService.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST);
                }
            }
        });

        findViewById(R.id.saveService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save validates the form, checks that a picture exists, then does all network
                // work off the UI thread.
                final String title = serviceTitleView.getText().toString();
                final String description = serviceDescriptionView.getText().toString();
                double price = 0;
                try{
                    // The tag is only set in edit mode and is used while the field still shows the
                    // loaded price; typed text is parsed. A parse failure leaves the price at 0.
                    Object priceTag = servicePriceView.getTag();
                    if (priceTag != null && new DecimalFormat("#.##").format(priceTag).equals(servicePriceView.getText().toString())){
                        price = (double) priceTag;
                    }else {
                        price = Double.parseDouble(servicePriceView.getText().toString());
                    }
                }catch (Exception e){}

                final double finalPrice = price;

                // Title and description must be non-empty; an empty or unparsable price is still
                // accepted and saved as 0.
                if (title.length() == 0){
                    serviceTitleView.setError(getString(R.string.missingValue));
                }else if (description.length() == 0){
                    serviceDescriptionView.setError(getString(R.string.missingValue));
                }else{

                    // pickImage sets pathCamera before the user chooses anything, so a cancelled
                    // camera capture leaves a path with no file behind it; that case is treated as
                    // having no picture.
                    if (imageUrl == null && pathCamera != null){
                        File file = new File(pathCamera);
                        if (!file.exists()){
                            Toast.makeText(AddNewService.this, getString(R.string.yuoHaveToAddAPicture), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // A picture is required, either as a new local file or as the existing remote
                    // URL.
                    if (imageUrl == null && pathCamera == null){
                        Toast.makeText(AddNewService.this, getString(R.string.yuoHaveToAddAPicture), Toast.LENGTH_SHORT).show();
                    }else {

                        // Each outcome below that reports to the user also calls stopAnimation on
                        // the UI thread.
                        startAnimation(null);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Upload happens only when there is no remote URL. The server's
                                // relative "path" is made absolute, e.g. a path of abc.jpg becomes
                                // the serverUrl string followed by /downloads/abc.jpg.
                                if (imageUrl == null) {
                                    ObjectNode respUpload = Rapi.uploadPicture(new File(pathCamera));
                                    if (respUpload == null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopAnimation();
                                                Toast.makeText(AddNewService.this, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        return;
                                    }
                                    // imageUrl keeps the uploaded URL even if the later update
                                    // fails, so a retry skips the upload.
                                    imageUrl = respUpload.path("path").asText();
                                    imageUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/downloads/" + imageUrl;
                                }

                                try {
                                    JSONObject item = new JSONObject();
                                    // Every save gets a fresh random id, so an edited entry is
                                    // stored under a new id.
                                    item.put("id", UUID.randomUUID());
                                    item.put("price", finalPrice);
                                    item.put("currency", "EUR");
                                    item.put("title", title);
                                    item.put("description", description);
                                    item.put("imageUrl", imageUrl);
                                    String serviceUrlString = serviceUrl.getText().toString();
                                    if (serviceUrlString.length() > 0) {
                                        item.put("url", serviceUrlString);
                                    }

                                    JSONObject itemForArray = new JSONObject();

                                    // MyServices passes lat and lon only when it has a location.
                                    double lat = getIntent().getDoubleExtra("lat", -1);
                                    double lon = getIntent().getDoubleExtra("lon", -1);
                                    if (getIntent().hasExtra("lat")) {
                                        SqliteStorage.PoiInfo poi = SqliteStorage.getInstance().getNearSortedPoisFromLocation(lat, lon);
                                        if (poi != null) {
                                            item.put("sourceCategory", poi.guid);
                                            itemForArray.put("sourceCategory", poi.guid);
                                        }
                                    }

                                    itemForArray.put("item", item);
                                    itemForArray.put("provider", "item");
                                    if (services == null) {
                                        services = new JSONArray();
                                    }

                                    // put(index, value) replaces the entry being edited;
                                    // put(value) appends a new one.
                                    if (position >= 0){
                                        services.put(position, itemForArray);
                                    }else {
                                        services.put(itemForArray);
                                    }

                                    // The complete array is sent, not only the changed item; a
                                    // null response means the update failed.
                                    final JsonNode resp = Rapi.servicesUpdate(services);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopAnimation();
                                            if (resp != null) {
                                                Toast.makeText(AddNewService.this, R.string.servicesUpdated, Toast.LENGTH_SHORT).show();
                                                // The screen closes only on success; after a failure
                                                // the form stays open so the user can retry.
                                                finish();
                                            } else {
                                                Toast.makeText(AddNewService.this, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    MyLogcat.e(TAG, e.getMessage(), e);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopAnimation();
                                            Toast.makeText(AddNewService.this, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            }
        });
    }

    /**
     * Builds a chooser for any image from a content provider, with a camera capture added as an
     * extra initial choice. The capture writes to a new random .jpg in the app's external Pictures
     * directory, or in the public Pictures directory when that is unavailable.
     */
    private void pickImage(){
        Intent chooseIntent = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), getString(R.string.choiceImage));
        File outputDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (outputDirectory == null){
            outputDirectory =
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES);
        }

        // pathCamera is assigned before the chooser result is known; onActivityResult either uses
        // it for a capture or replaces it with the path of a gallery copy.
        pathCamera = outputDirectory.getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".jpg";


        // Determine Uri of camera image to save.
        List<Intent> allIntents = new ArrayList<>();
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputFileUri = Uri.fromFile(new File(pathCamera));
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        allIntents.add(captureIntent);

        chooseIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        startActivityForResult(chooseIntent, select_photo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, and cancelled picks, go straight to super without
        // changing any state.
        if (requestCode == select_photo && resultCode == RESULT_OK) {

            // A result without data is treated as a camera capture into pathCamera. The file is
            // downsampled to about 1024x1024, rotated and rewritten as JPEG quality 70.
            if (data == null || data.getData() == null){
                Bitmap bitmap = Images.decodeSampledBitmapFromFile(pathCamera, 1024, 1024);
                try {
                    bitmap = Images.setDegreeRotationForBitmap(pathCamera, bitmap);
                    FileOutputStream out = new FileOutputStream(pathCamera);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    out.close();
                }catch (Exception e){}
                // Clearing imageUrl forces an upload on save, even in edit mode, because the
                // picture has changed.
                imageUrl = null;
                // The preview is decoded at the view's current size, separately from the 1024x1024
                // file written above.
                serviceImage.setImageBitmap(Images.decodeSampledBitmapFromFile(pathCamera, serviceImage.getWidth(), serviceImage.getHeight()));
            }else {

                try {
                    // The content stream is copied into a cache file first, so the downsample and
                    // rotate helpers can work on a plain file path, just as they do for a camera
                    // capture.
                    Uri imageuri = data.getData();
                    InputStream iStream = getContentResolver().openInputStream(imageuri);
                    if (iStream != null) {
                        pathCamera =
                                this.getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".jpg";
                        FileOutputStream out = new FileOutputStream(pathCamera);
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of stream; copying stops then, in 1024-byte
                        // chunks.
                        while ((len = iStream.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        iStream.close();

                        Bitmap bitmap = Images.decodeSampledBitmapFromFile(pathCamera, 1024, 1024);

                        bitmap = Images.setDegreeRotationForBitmap(pathCamera, bitmap);
                        out = new FileOutputStream(pathCamera);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.close();
                        imageUrl = null;

                        serviceImage.setImageBitmap(Images.decodeSampledBitmapFromFile(pathCamera, serviceImage.getWidth(), serviceImage.getHeight()));
                    }
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                    Toast.makeText(this, "File not found.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
