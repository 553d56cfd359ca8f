/*
 * Lets the user crop the image at the path extra to a square and returns the result as a 512 x 512
 * JPEG in the cache directory, named after the current user id. The image is not loaded until the
 * crop view has been laid out: a worker thread polls until the view has a width, then the bitmap
 * is decoded and shown on the main thread. About 100 ms later the guidelines are turned on and the
 * 1:1 aspect ratio is fixed. OK saves the crop and returns its path; Cancel closes without a
 * result.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.MyLogcat;

import java.io.FileOutputStream;

public class CropImage extends AppCompatActivity {
    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_image);

        Intent intent = getIntent();
        final String path = intent.getStringExtra("path");

        final CropImageView cropImageView = findViewById(R.id.CropImageView);
        // guidelines off
        cropImageView.setGuidelines(0);

        // Before layout, getWidth returns 0, so this thread polls every 50 ms until the view has a
        // size and only then posts the load to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // wait to load view so as to access width and height of cropImageView
                while (cropImageView.getWidth()==0) {
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {}
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        int widthView = cropImageView.getWidth();
                        int heightView = cropImageView.getHeight();
                        MyLogcat.d(TAG, "cropedImage size = " + widthView + " x " + heightView);

                        // Requests a bitmap sampled for one third of the view size to limit
                        // memory; for example, a 1080 x 1500 view requests 360 x 500.
                        Bitmap bitmap = Images.decodeSampledBitmapFromFile(path, widthView/3, heightView/3);
                        cropImageView.setImageBitmap(bitmap);

                        Images.setDegreeRotation(path, cropImageView);

                        // The guidelines and the square frame are applied 100 ms after the image
                        // is set, not in the same step.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // guidelines always on
                                cropImageView.setGuidelines(2);
                                cropImageView.setFixedAspectRatio(true);
                                // A 10:10 ratio is the same as 1:1, so the crop frame stays
                                // square.
                                cropImageView.setAspectRatio(10, 10);
                            }
                        }, 100);
                    }
                });
            }
        }).start();


        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Bitmap croppedImage = cropImageView.getCroppedImage();
                try {
                    // The crop is always scaled to 512 x 512. Because the frame is fixed at 1:1,
                    // this scales the crop rather than distorting it.
                    final Bitmap resized = Bitmap.createScaledBitmap(croppedImage, 512, 512, true);

                    // The file name depends only on the user id, so each crop overwrites the
                    // previous one for the same user.
                    String path = getCacheDir().getAbsolutePath() + "/" + LoginManager.getInstance().getUserId() + ".jpg";
                    FileOutputStream fos = new FileOutputStream(path);
                    // Saved as JPEG at quality 100.
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    final Intent intent = new Intent();
                    intent.putExtra("path", path);

                    // The caller gets result code 12 with the file path. If an exception occurs,
                    // the activity stays open and says so.
                    setResult(12, intent);
                    finish();
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                    Toast.makeText(CropImage.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setResult, so the caller receives the default RESULT_CANCELED
                // and no path.
                finish();
            }
        });
    }
}
