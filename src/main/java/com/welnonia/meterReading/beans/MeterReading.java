/*
 * Holds the data sent with one meter reading: the email, meter type, device and app keys,
 * thumbnail bitmap and file name are fixed when it is built. The constructor then reads the EXIF
 * date and GPS coordinates from the image at realPath, so date and location come from the photo
 * itself. Location can also be filled in later through setLat, setLon and setHasLocation.
 */
package com.welnonia.meterReading.beans;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Data to send a meter reading
 */
public class MeterReading {
    private final String email;
    private final String deviceKey;
    private final String appKey;

    // The thumbnail to add to the meter reading
    private final Bitmap bitmap;

    // Exif data
    private String date;

    private final String meterType;

    private double lat;
    private double lon;

    /**
     * True only after readExif found coordinates or setHasLocation was called. Until then lat and
     * lon stay 0.0, so check this before using getLat or getLon.
     */
    private boolean hasLocation;

    private final String fileName;

    public MeterReading(String email, String meterType, String deviceKey, String appKey, Bitmap bitmap, String fileName, String realPath) {
        this.email = email;
        this.deviceKey = deviceKey;
        this.appKey = appKey;
        this.bitmap = bitmap;
        this.fileName = fileName;
        this.meterType = meterType;
        this.hasLocation = false;
        // Runs last, after every final field is set. An IOException while reading is only logged,
        // so the object is still built, with a null date and no location.
        readExif(realPath);
    }

    public String getMeterType() {
        return meterType;
    }

    public String getEmail() {
        return email;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getDate() {
        return date;
    }

    private void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the coordinate as text, for example "0.0" when no location was stored.
     */
    public String getLat() {
        return String.valueOf(lat);
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getLon() {
        return String.valueOf(lon);
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    /**
     * Has no way back to false; a caller setting its own coordinates should call setLat and setLon
     * as well.
     */
    public void setHasLocation() {
        hasLocation = true;
    }

    private void readExif(String file) {
        try {
            ExifInterface exif = new ExifInterface(file);

            // Read date
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            // Date stays null when the image has no DateTime tag.
            if (date != null) setDate(date);

            // Read coordinates
            GeoDegree geoDegree = new GeoDegree(exif);
            // Latitude and longitude are stored together and only when both are present, with the
            // flag raised in the same step.
            if (geoDegree.hasCoordinates()) {
                setLat(geoDegree.getLatitude());
                setLon(geoDegree.getLongitude());
                hasLocation = true;
            }
        } catch (IOException e) {
            Log.w("exif", "Error reading exif file");
        }
    }
}
