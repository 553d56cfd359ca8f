/*
 * Shows a dialog for writing a wall post at a map point, with a text tab and an image tab, and
 * sends the post on a worker thread. Images come from a chooser offering the gallery and the
 * camera. Permission and activity results arrive as local broadcasts named "permission" or
 * "onActivityResult" plus the request code; each is handled by a receiver that unregisters itself.
 * The field pathCamera links the steps: pickImage sets it to the camera target, setImage replaces
 * it with a cached gallery copy, the trash button deletes its file, and sending attaches whatever
 * file it still names.
 */
package com.evverex.hire.localguide.wall;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class PostMessage {
    /**
     * Request code for the chooser; it also forms the broadcast action "onActivityResult43" that
     * pickImage listens for.
     */
    public static final int select_photo = 43;
    /**
     * Permission request code; the grant results are read from the local broadcast "permission56".
     */
    private static final int PERMISSION_REQUEST = 56;

    public void newMessage(final BaseActivity baseActivity, final String message, final LatLng center) {
        newMessage(baseActivity, message, center, false);
    }

    /**
     * Path of the image to attach, null until a pick. It lives on the instance, so every dialog
     * opened from this object shares it, including one reopened after a failed post.
     */
    private String pathCamera;

    /**
     * The title joins the city-wall text with the upper-cased distance from the user; a distance
     * of "2 km" shows as "(2 KM)".
     */
    public void newMessage(final BaseActivity baseActivity, final String initMessage, final LatLng center, boolean openCamera) {
        String city = Library.getCityFromLocation(center.latitude, center.longitude, true,false);
        String distance = Library.getDistanceInStringFromMe(center.latitude, center.longitude);

        String title = baseActivity.getString(R.string.cityWall, city) + " (" + distance.toUpperCase() + ")";

        final Dialog alertDialog = new Dialog(baseActivity);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.broadcast_message_popup);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().setDimAmount(0.85F);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        TextView messageTitle = alertDialog.findViewById(R.id.messageTitle);
        messageTitle.setText(title);

        final Switch sendPingSwitch = alertDialog.findViewById(R.id.sendPingSwitch);

        final EditText message = alertDialog.findViewById(R.id.message);
        if (initMessage != null) message.setText(initMessage);

        final ImageView messageImage = alertDialog.findViewById(R.id.messageImage);
        final View messageImageTrash = alertDialog.findViewById(R.id.messageImageTrash);
        final View messageContainer = alertDialog.findViewById(R.id.messageContainer);
        final View messageIcon = alertDialog.findViewById(R.id.messageIcon);
        final View imageIcon = alertDialog.findViewById(R.id.imageIcon);

        // The two icons act as tabs: the selected one gets the 0xfff0f0f4 background and the other
        // gets none. Switching to text only hides the image views and keeps pathCamera, so a
        // chosen image is still sent.
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageIcon.setBackgroundColor(0xfff0f0f4);
                imageIcon.setBackgroundColor(0);
                messageContainer.setVisibility(View.VISIBLE);
                messageImage.setVisibility(View.GONE);
                messageImageTrash.setVisibility(View.GONE);
            }
        });
        imageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageIcon.setBackgroundColor(0);
                imageIcon.setBackgroundColor(0xfff0f0f4);
                messageContainer.setVisibility(View.GONE);
                messageImage.setVisibility(View.VISIBLE);
                messageImageTrash.setVisibility(View.VISIBLE);
            }
        });
        // openCamera only preselects the image tab; it does not start the picker.
        if (openCamera) {
            messageIcon.setBackgroundColor(0);
            imageIcon.setBackgroundColor(0xfff0f0f4);
            messageContainer.setVisibility(View.GONE);
            messageImage.setVisibility(View.VISIBLE);
            messageImageTrash.setVisibility(View.VISIBLE);
        }

        // Deleting the file drops the image even though pathCamera keeps its value, because the
        // send checks test exists(). The preview goes back to the placeholder with its rotation
        // reset to 0.
        messageImageTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pathCamera != null) {
                    File fileCamera = new File(pathCamera);
                    fileCamera.delete();
                }
                messageImage.setImageResource(R.drawable.picture_add);
                messageImage.setRotation(0);
            }
        });
        messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both storage permissions are needed. If either is missing, both are requested
                // and the picker waits for the grant broadcast instead of opening now.
                if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(baseActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                    BroadcastReceiver br = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            int[] grantResults = intent.getIntArrayExtra("grantResults");
                            boolean granted = true;
                            // The picker opens only if every entry is granted, and an empty array
                            // also counts as granted. The receiver unregisters after its first
                            // broadcast.
                            for (int result : grantResults) {
                                if (result != PackageManager.PERMISSION_GRANTED)
                                    granted = false;
                            }
                            if (granted) pickImage(baseActivity, messageImage);
                            LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(this);
                        }
                    };
                    LocalBroadcastManager.getInstance(baseActivity).registerReceiver(br, new IntentFilter("permission" + PERMISSION_REQUEST));
                    return;
                }
                pickImage(baseActivity, messageImage);
            }});

        View button = alertDialog.findViewById(R.id.broadcastMessage);
        if (button != null && message != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sMessage = message.getText().toString();
                    File fileImage = null;
                    if (pathCamera != null && pathCamera.length() > 0) fileImage = new File(pathCamera);

                    // A post needs non-blank text or an existing image file. Whitespace with no
                    // image leaves the dialog open and sends nothing. The text is sent untrimmed.
                    if (sMessage.trim().length() != 0 || (fileImage != null && fileImage.exists())) {
                        alertDialog.dismiss();
                        sendMessage(baseActivity, sMessage, center, sendPingSwitch.isChecked());
                    }
                }
            });
        }
    }

    /**
     * Builds a chooser around a gallery GET_CONTENT intent, with a camera capture added as an
     * extra choice. pathCamera is set to the camera output before the user chooses, because the
     * capture intent must name its file up front.
     */
    private void pickImage(final BaseActivity baseActivity, final ImageView messageImage) {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent intentChooser = Intent.createChooser(galleryIntent, baseActivity.getString(R.string.choiceImage));

        File dirPictures = baseActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Falls back to the public Pictures directory when the app-specific one is null; the file
        // name is a random UUID with no extension.
        if (dirPictures == null) dirPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pathCamera = dirPictures.getAbsolutePath() + "/" + UUID.randomUUID();
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputFileUri = Uri.fromFile(new File(pathCamera));
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        cameraIntents.add(captureIntent);
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        baseActivity.startActivityForResult(intentChooser, select_photo);

        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(this);
                int resultCode    = intent.getIntExtra("resultCode", 0);
                Intent imageReturnedIntent = intent.getParcelableExtra("data");
                // An OK result with no data intent is taken as a camera capture, which writes to
                // the EXTRA_OUTPUT file. The preview is decoded from pathCamera and sampled for a
                // 250 dp square.
                if (resultCode == Activity.RESULT_OK && imageReturnedIntent == null) {
                    int imageSize = Library.getPixelFromDp(250);
                    messageImage.setImageBitmap(Images.decodeSampledBitmapFromFile(pathCamera,imageSize, imageSize));
                    Images.setDegreeRotation(pathCamera, messageImage);
                }
                else {
                    setImage(baseActivity, resultCode, imageReturnedIntent, messageImage);
                }
            }
        };
        LocalBroadcastManager.getInstance(baseActivity).registerReceiver(br, new IntentFilter("onActivityResult" + select_photo));
    }

    /**
     * On an OK result, copies the picked content into a new cache file in 1024-byte chunks and
     * shows a preview. Only then does it point pathCamera at the copy, so later steps read a local
     * file. A non-OK result changes nothing and leaves pathCamera at the camera target, which
     * counts as no image unless something was written there. Any exception shows a toast.
     */
    private void setImage(BaseActivity baseActivity, int resultCode, Intent data, ImageView messageImage) {
        String finalFile = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri imageuri = data.getData();
                InputStream inputStream = baseActivity.getContentResolver().openInputStream(imageuri);
                if (inputStream != null) {
                    finalFile = baseActivity.getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID();
                    FileOutputStream fileOutputStream = new FileOutputStream(finalFile);
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = inputStream.read(buffer)) > 0) fileOutputStream.write(buffer, 0, count);
                    fileOutputStream.close();
                    inputStream.close();

                    int imageSize = Library.getPixelFromDp(250);
                    Bitmap image = Images.decodeSampledBitmapFromFile(finalFile, imageSize, imageSize);
                    messageImage.setImageBitmap(image);
                    Images.setDegreeRotation(finalFile, messageImage);

                    pathCamera = finalFile;
                    return;
                }

            } catch (Exception e) {
                Toast.makeText(baseActivity, "File not found.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Decodes the current image sampled against 1024 by 1024 and writes it as a JPEG at quality 75
     * into a new .jpg in the cache; the source file stays in place. Returns null on any exception.
     */
    private String compressImageJpg(BaseActivity baseActivity) {
        String finalFile = null;
        try {
            Bitmap bmpImage = Images.decodeSampledBitmapFromFile(pathCamera, 1024,1024);
            finalFile = baseActivity.getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID() + ".jpg";
            FileOutputStream fileOutputStream = new FileOutputStream(finalFile);
            bmpImage.compress(Bitmap.CompressFormat.JPEG, 75,fileOutputStream);

            return finalFile;
        } catch (Exception ignore) {
            finalFile = null;
        }
        return finalFile;
    }

    private void sendMessage(final BaseActivity baseActivity, String payloadMessage, final LatLng center, boolean sendPing) {
        // The animation starts on the calling thread; both exits of the worker stop it again on
        // the UI thread.
        baseActivity.startAnimation();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                // An image is attached only when pathCamera names a file that still exists, so a
                // deleted or unwritten capture is skipped.
                if (pathCamera != null && pathCamera.length() > 0 && new File(pathCamera).exists()) {
                    String pathJpg = compressImageJpg(baseActivity);
                    // A failed compression aborts the whole post, text included, with the
                    // server-error toast.
                    if (pathJpg == null) {
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                baseActivity.stopAnimation();
                                Toast.makeText(baseActivity, baseActivity.getString(R.string.errorContactingServer), Toast.LENGTH_SHORT).show();
                            }});
                        return;
                    }

                    File fileImage = new File(pathJpg);
                    ObjectNode respUpload = Rapi.uploadPicture(fileImage);
                    // A null upload result lets the post go out without an image and without
                    // notice. Otherwise the URL is the serverUrl resource plus "/downloads/" plus
                    // the returned "path".
                    if (respUpload != null) {
                        url = respUpload.path("path").asText();
                        url = MyApplication.getAppContext().getString(R.string.serverUrl) +  "/downloads/" + url;
                    }
                }

                JSONObject jData = new JSONObject();
                try {
                    // "text" is written only when it is non-empty and "imageUrl" only after an
                    // upload; "l" always carries the device language code.
                    if (payloadMessage != null && payloadMessage.length() > 0) jData.put("text", payloadMessage);
                    if (url != null) jData.put("imageUrl", url);
                    jData.put("l", Locale.getDefault().getLanguage());
                } catch (Exception ignore) {
                }

                final ArrayNode wall = Rapi.postToWall(jData, center.latitude, center.longitude);

                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        baseActivity.stopAnimation();

                        // A null response from Rapi.postToWall counts as failure; success only
                        // logs the analytics event BroadcastMessagesSent.
                        if (wall != null) {
                            FirebaseAnalytics.getInstance(baseActivity).logEvent("BroadcastMessagesSent", null);

                        } else {
                            Toast.makeText(baseActivity, baseActivity.getString(R.string.errorContactingServer), Toast.LENGTH_SHORT).show();
                            // On failure the dialog reopens on the text tab with the same text.
                            // pathCamera is unchanged, so an image that still exists is attached
                            // again on retry.
                            newMessage(baseActivity, payloadMessage, center);
                        }
                    } });
            }
        }).start();
    }
}
