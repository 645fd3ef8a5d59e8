package com.beldevex.mastercard.mcbp.remotemanagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * Writes decoded images into the app's own file storage through the Context given at construction.
 */
public final class BitmapFileSaver {

    /**
     * The context.
     */
    Context context;

    /**
     * Instantiates a new bitmap file saver.
     *
     * @param context
     *            the context
     */
    public BitmapFileSaver(Context context) {
        this.context = context;
    }

    /**
     * Decodes a base 64 image and saves it as a PNG file with a given name.
     *
     * @param encodedImage
     *            the encoded image to save
     * @param pictureName
     *            the name of the file to save it as
     * @return {@link ResultCode#SUCCESS} or {@link ResultCode#FAILURE}
     */
    public final int saveBase64Png(String encodedImage, String pictureName) {

        byte[] imageBytes;

        imageBytes = android.util.Base64.decode(encodedImage,
                android.util.Base64.DEFAULT);

        // BitmapFactory returns null for bytes it cannot decode. The compress call then throws
        // inside the try, and the method returns FAILURE.
        Bitmap icon = BitmapFactory.decodeByteArray(imageBytes, 0,
                imageBytes.length);

        try {
            FileOutputStream outStream = null;
            // Mode 0 is Context.MODE_PRIVATE, so an existing file with the same name is
            // overwritten.
            outStream = context.openFileOutput(pictureName, 0);

            // PNG is lossless, so the quality value of 100 has no effect.
            icon.compress(Bitmap.CompressFormat.PNG, 100, outStream);

            outStream.close();

        } catch (Exception e) {

            e.printStackTrace();
            return ResultCode.FAILURE;

        }
        return ResultCode.SUCCESS;
    }
}
