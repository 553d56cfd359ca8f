/*
 * Builds a marker bitmap for a point of interest. It loads the image chosen for the type, scales
 * it to 50×53 dp and copies it onto a new bitmap. When countProviders is positive, it also paints
 * a white bold count in the upper-right area. It returns null when no image can be decoded.
 */
package com.evverex.hire.localguide.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evverex.hire.localguide.businessLogic.CategoryModel;

public class PoiBitmap {

    public static Bitmap getBitmapForPoi(String type, int countProviders) {

        int height = Library.getPixelFromDp(53);
        int width = Library.getPixelFromDp(50);

        // The second argument is true only when countProviders is above zero, so zero and negative
        // counts get the same image choice and no badge.
        Bitmap markerImage = Images.decodeSampledBitmapFromFile(CategoryModel.getImageForType(type, countProviders > 0),173,183);

        Bitmap bmOverlay = null;
        if (markerImage == null) {
            // no image available: no marker bitmap is returned
        } else {
            Bitmap smallMarker = Bitmap.createScaledBitmap(markerImage, width, height, false);
            bmOverlay = Bitmap.createBitmap(smallMarker.getWidth(), smallMarker.getHeight(), smallMarker.getConfig());
            Canvas canvas = new Canvas(bmOverlay);

            canvas.drawBitmap(smallMarker, null, new RectF(0f,0f,width,height), null);

                if (countProviders > 0) {

                    int x,y;

                    x = Library.getPixelFromDp(38);
                    y = Library.getPixelFromDp(14);

                    String countString = String.valueOf(countProviders);
                    // From 10 upward the badge reads "9+" and starts 3 dp further left to fit the
                    // second character; e.g. 4 draws "4" at x 38 dp, while 15 draws "9+" at x 35
                    // dp. y is the text baseline, not its top.
                    if (countProviders >= 10) {
                        countString = "9+";
                        x = Library.getPixelFromDp(35);
                    }


                    int textSize = Library.getPixelFromDp(11);

                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setFakeBoldText(true);
                    paint.setTextSize(textSize);


                    canvas.drawText(countString,x,y, paint);

                }
        }

        return bmOverlay;
    }
}
