package com.welnonia.meterReading.utils;

/**
 * Constant class
 */
public class Constants {

    //Request codes used for permission requests and activity results
    public static final int REQUEST_FINE_LOCATION_ACCESS_PERMISSION_SELECT_CAMERA = 1;
    /**
     * Each code must stay distinct from the others, since the result callback tells requests apart
     * only by this number.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_SELECT_CAMERA = 2;
    public static final int REQUEST_CAMERA_PERMISSION_SELECT_CAMERA = 3;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_SELECT_GALLERY = 4;
    public static final int REQUEST_CODE_FROM_GALLERY = 101;
    public static final int REQUEST_CODE_CLICK_IMAGE = 102;

    //System property that gives the readings server's base address in place of the default one
    public static final String SERVER_URL_PROPERTY = "meterReading.server";
}
