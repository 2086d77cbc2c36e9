package com.welnonia.meterReading.imageCompression;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the chosen image scaled down to a thumbnail off the UI thread and hands it to the listener
 * The image is read through the ContentResolver, so file and content Uris both work
 */
public class ImageCompression extends AsyncTask<Uri, Void, Bitmap> {
    // Longest side of the thumbnail in pixels
    private static final int MAX_SIZE = 1024;

    private final ContentResolver mContentResolver;
    private final OnImageCompressedInterface mListener;

    /**
     * Constructor
     * @param context context used to read the image
     * @param listener Listener called with the thumbnail, or null if the image can't be read
     */
    public ImageCompression(Context context, OnImageCompressedInterface listener) {
        this.mContentResolver = context.getContentResolver();
        this.mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        try {
            // Reads the size first, then decodes halving it until it fits MAX_SIZE
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds pass gives only outWidth and outHeight, not a bitmap. Its stream is used
            // up, so decode opens a new one for the real pass.
            options.inJustDecodeBounds = true;
            decode(uris[0], options);
            options.inSampleSize = 1;
            // Only powers of two are tried, with integer division. For 2048 px: 2048/1 > 1024,
            // then 2048/2 = 1024 stops at 2. For 4000 px it stops at 4, giving 1000.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(uris[0], options);
        } catch (IOException e) {
            // A read failure hands null to the listener through onPostExecute.
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = mContentResolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mListener.imageCompressed(bitmap);
    }
}
