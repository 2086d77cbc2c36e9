package com.welnonia.meterReading;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.welnonia.meterReading.activities.MainActivity;
import com.welnonia.meterReading.services.RegisterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: launches MainActivity and does only the phone's part, granting
 * permissions, handing back the camera's or gallery's result and running the service the activity started.
 * Start the readings server stand-in first and point the app at it (README):
 *   mvn test -Dtest=Phone -DmeterReading.server=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() {
        // setupActivity takes the activity through create, start and resume, so whatever it starts
        // on launch is already queued when the next line runs.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        runStartedService();
        // The key stays null when the service stored none, and the message below is chosen on that
        // alone.
        String key = activity.getSharedPreferences(activity.getString(R.string.welnoNia), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.device_Key), null);
        System.out.println(key != null ? "registered, device key " + key : "registration failed, the app shows its alert");
    }

    /** Runs the service that the app started */
    static void runStartedService() {
        // Robolectric takes the intent off its queue of started services, so each call runs the
        // next one queued, once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric never runs a started service by itself; handleIntent runs its work here, on
        // the test thread.
        Robolectric.buildIntentService(RegisterService.class, intent).create().handleIntent();
        // Runs what the service posted back to the main thread.
        idle();
    }

    /** The phone's media scanner, which a camera's file Uri goes through on this Android version: it keeps the file Uri */
    public static class MediaScanner extends ContentProvider {
        /**
         * Only call does any work: it ignores the method name and returns the path as a file Uri
         * under EXTRA_STREAM. The other operations answer null or 0.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The user grants the permissions that the phone's permission screen, started last, asks for */
    static void grantPermission(Activity activity) {
        // This takes the next activity start off Robolectric's queue, so it must be the permission
        // request. Otherwise the names below are null and this method fails.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // This grants the permissions app-wide, so later permission checks pass. The result below
        // only tells the activity.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The activity gets one result per name, in the same order, all PERMISSION_GRANTED.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    /** Hands the camera's or the gallery's result back to the activity that started it */
    static void handBack(Activity activity, Intent started, Intent result) {
        // started must be the very intent the activity launched, or the result can't be matched to
        // its request.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        idle();
    }

    /** The camera takes a JPEG photo, with Exif date and, if lat is given, GPS position */
    public static File takePhoto(File file, int width, String lat, String latRef, String lon, String lonRef) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4:3 with integer division, e.g. width 64 gives 64x48.
            Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The date is fixed, so tests can compare the exact string.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:01 10:20:30");
        // Only lat is checked; when it is given, the other three are written too.
        if (lat != null) {
            // Exif rationals are degrees, minutes and seconds, e.g. "51/1,30/1,3600/100" is
            // 51°30'36".
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lonRef);
        }
        // Without this the attributes never reach the file.
        exif.saveAttributes();
        return file;
    }

    static void idle() {
        // Runs the tasks queued on the main looper now, which under Robolectric otherwise wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the UI thread run until the background work it waits for is done */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // 500 rounds with at least 20 ms of sleep each, so about 10 s or more before it fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
