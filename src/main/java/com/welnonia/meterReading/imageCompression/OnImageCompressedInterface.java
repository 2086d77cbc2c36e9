package com.welnonia.meterReading.imageCompression;

import android.graphics.Bitmap;

/**
 * Callback for delivering the bitmap once compression has finished.
 */
public interface OnImageCompressedInterface {
    /**
     * This is called after imageCompression is complete
     * @param bitmap The resultant compressed Bitmap image
     */
    void imageCompressed(Bitmap bitmap);
}
