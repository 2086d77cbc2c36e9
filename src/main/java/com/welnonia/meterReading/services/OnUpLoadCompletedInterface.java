package com.welnonia.meterReading.services;

/**
 * UpLoadImage calls exactly one of these per upload, on its background thread rather than the UI
 * thread.
 */
public interface OnUpLoadCompletedInterface {
        /**
         * Called if there is an internet connect and the upload is a success
         */
        void onUpLoadComplete();

        /**
         * Called if the upload has an error
         */
        void onUpLoadError();
}
