package com.welnonia.meterReading.beans;

import android.media.ExifInterface;

/**
 * Reads the GPS position of a photo from its Exif data, in decimal degrees
 */
public class GeoDegree {
    private Double latitude;
    private Double longitude;

    /**
     * Either value stays null when its tag is missing, and hasCoordinates reports that.
     */
    public GeoDegree(ExifInterface exif) {
        latitude = toDegrees(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF), "S");
        longitude = toDegrees(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF), "W");
    }

    /**
     * @return true only when both latitude and longitude were found
     */
    public boolean hasCoordinates() {
        return latitude != null && longitude != null;
    }

    /**
     * Call this only after hasCoordinates returned true, because unboxing a null Double throws
     * NullPointerException.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Converts Exif degrees, minutes and seconds such as "51/1,30/1,2520/100" to decimal degrees
     * @param dms rational degrees, minutes and seconds, or null
     * @param ref the N/S or E/W reference
     * @param negativeRef the reference that makes the value negative
     * @return decimal degrees, or null if dms is null
     */
    private static Double toDegrees(String dms, String ref, String negativeRef) {
        if (dms == null) return null;
        // For the example above, 51/1 + (30/1)/60 + (2520/100)/3600 = 51 + 0.5 + 0.007 = 51.507.
        String[] parts = dms.split(",");
        double degrees = 0;
        double unit = 1;
        for (String part : parts) {
            String[] rational = part.trim().split("/");
            degrees += Double.parseDouble(rational[0]) / Double.parseDouble(rational[1]) / unit;
            unit *= 60;
        }
        // A missing ref keeps the value positive.
        return negativeRef.equalsIgnoreCase(ref) ? -degrees : degrees;
    }
}
