/*
 * Robolectric tests that drive MainActivity the way a user would, against a ReadingsServer stub.
 * Each test gets its own server in a temporary folder, and a system property points the app at
 * that server. The device's side goes through Phone: running the started service, granting
 * permissions, writing photos, handing back activity results and waiting for background work. The
 * helpers find views, dialogs and the shown image, and the tests cover registration, both image
 * sources, re-selection, meter type, email checks, upload outcomes and UI details.
 */
package com.welnonia.meterReading;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnonia.meterReading.activities.MainActivity;
import com.welnonia.meterReading.dialogs.CustomProgress;
import com.welnonia.meterReading.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import stubs.ReadingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job run from the app's start, the user's part done here and the phone's part by Phone
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets a fresh folder for server files and photos, and it is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReadingsServer server;
    private File serverFolder;
    private MainActivity activity;

    /**
     * Runs before each test, so the property is set before any activity starts and registers.
     */
    @Before
    public void startServer() throws Exception {
        serverFolder = folder.newFolder("server");
        server = new ReadingsServer(0, serverFolder);
        // getPort gives the port to put in the URL, since the server is created with 0.
        System.setProperty(Constants.SERVER_URL_PROPERTY, "http://localhost:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that a test's own URL, such as the failing registration path, does not leak
        // into the next test.
        System.clearProperty(Constants.SERVER_URL_PROPERTY);
    }

    /** Starts the app and lets it register the device */
    private void start() {
        // setupActivity runs create through resume; with empty preferences that starts
        // RegisterService, and runStartedService runs it so a key is stored before the test goes
        // on.
        activity = Robolectric.setupActivity(MainActivity.class);
        Phone.runStartedService();
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(activity.getString(R.string.welnoNia), Context.MODE_PRIVATE);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Lets work queued by the click run before the test asserts.
        Phone.idle();
    }

    private Bitmap shownImage() {
        ImageView image = (ImageView) view(R.id.meterImageView);
        // Returns null when the submit screen or its image is absent.
        return image == null || image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private CharSequence dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so a dismissed alert reads as null.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
        return text == null ? null : text.getText();
    }

    private Dialog progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Returns the first progress dialog ever shown, so tests can check later that it was
            // closed.
            if (dialog instanceof CustomProgress) return dialog;
        }
        return null;
    }

    private File photo(String name) throws Exception {
        // The 640 size needs no downscaling, and the nulls leave out the position values that the
        // submit test passes.
        return Phone.takePhoto(new File(folder.getRoot(), name), 640, null, null, null, null);
    }

    /** The user picks the photo from the gallery, granting storage when asked */
    private Bitmap pickFromGallery(File photo) throws Exception {
        click(R.id.galleryTextView);
        // Storage may already be granted by an earlier pick in the same test, so it is granted
        // only when asked.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            assertEquals(Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_SELECT_GALLERY,
                    shadowOf(activity).getLastRequestedPermission().requestCode);
            Phone.grantPermission(activity);
        }
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Compares against the image shown before, because a re-selection still has the previous
        // image until the new one replaces it.
        final Bitmap before = shownImage();
        Phone.handBack(activity, pick, new Intent().setData(Uri.fromFile(photo)));
        Phone.waitFor(() -> shownImage() != null && shownImage() != before);
        assertTrue(view(R.id.meterImageView).isShown());
        return shownImage();
    }

    private void submit(String email) {
        ((EditText) view(R.id.emailEditText)).setText(email);
        click(R.id.submitTextView);
    }

    @Test
    public void registersOnceAndStoresTheKey() {
        activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(shadowOf(activity).peekNextStartedService().getStringExtra(activity.getString(R.string.device_uuid)));
        Phone.runStartedService();
        assertNotNull(preferences().getString(activity.getString(R.string.device_Key), null));

        // A second launch finds the stored key in the shared preferences, so it should start no
        // service.
        Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void failedRegistrationShowsAlert() {
        // Points registration at a path the stub is expected to reject, so no key is stored and
        // the error broadcast shows the alert.
        System.setProperty(Constants.SERVER_URL_PROPERTY, "http://localhost:" + server.getPort() + "/none");
        start();
        assertNull(preferences().getString(activity.getString(R.string.device_Key), null));
        assertEquals(activity.getString(R.string.errorRegistration), dialogText(R.id.messageTextView));
    }

    @Test
    public void cameraPhotoAfterPermissionChainIsShrunkAndSentWithDeviceFix() throws Exception {
        start();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setTime(System.currentTimeMillis());
        // The GPS fix is set before the camera click, so a location is there when the reading is
        // submitted.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Registers a provider under the MediaStore authority to answer the activity's content
        // queries.
        Robolectric.setupContentProvider(Phone.MediaScanner.class, MediaStore.AUTHORITY);
        click(R.id.cameraTextView);
        // The expected order of the chain is location, then storage, then camera; each grant makes
        // the activity request the next one.
        for (int code : new int[]{Constants.REQUEST_FINE_LOCATION_ACCESS_PERMISSION_SELECT_CAMERA,
                Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_SELECT_CAMERA, Constants.REQUEST_CAMERA_PERMISSION_SELECT_CAMERA}) {
            assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
            Phone.grantPermission(activity);
        }
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo into the file the camera intent named; null result data is fine because
        // the camera case uses that file.
        Phone.takePhoto(new File(output.getPath()), 2048, null, null, null, null);
        Phone.handBack(activity, camera, null);
        Phone.waitFor(() -> shownImage() != null);
        // A 2048-pixel side exceeds 1024 at sample size 1, is halved to 1024 at size 2, and stops
        // there, so the width is at most 1024.
        assertTrue(shownImage().getWidth() <= 1024);

        submit("reader@example.com");
        Phone.waitFor(() -> server.readings.size() == 1);
        // The photo has no position of its own, so the device fix is what gets sent.
        assertEquals("52.5", server.readings.get(0).get("latitude"));
        assertEquals("13.25", server.readings.get(0).get("longitude"));
    }

    @Test
    public void galleryPhotoIsShownOnSubmitScreen() throws Exception {
        start();
        assertNotNull(pickFromGallery(photo("meter.jpg")));
    }

    @Test
    public void cancelledReSelectKeepsSubmitScreenAndNewPhotoReplacesIt() throws Exception {
        start();
        Bitmap first = pickFromGallery(photo("first.jpg"));
        click(R.id.gasTextView);
        // Tapping the image re-selects: the options appear with cancel, over the hidden submit
        // screen.
        click(R.id.meterImageView);
        assertTrue(view(R.id.cancelTextView).isShown());
        assertFalse(view(R.id.meterImageView).isShown());

        click(R.id.cancelTextView);
        assertTrue(view(R.id.meterImageView).isShown());
        // The hidden fragment comes back with the same bitmap and the earlier gas choice.
        assertSame(first, shownImage());
        assertEquals(R.drawable.round_corners_left_grey_selected, shadowOf(view(R.id.gasTextView).getBackground()).getCreatedFromResId());

        click(R.id.meterImageView);
        // A new pick replaces both fragments, so no cancel option is left behind.
        assertNotSame(first, pickFromGallery(photo("second.jpg")));
        assertNull(view(R.id.cancelTextView));
    }

    @Test
    public void meterTypeToggleShowsTheChoice() throws Exception {
        start();
        pickFromGallery(photo("meter.jpg"));
        click(R.id.gasTextView);
        assertEquals(R.drawable.round_corners_left_grey_selected, shadowOf(view(R.id.gasTextView).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.round_corners_right_light_grey, shadowOf(view(R.id.electricTextView).getBackground()).getCreatedFromResId());
        click(R.id.electricTextView);
        assertEquals(R.drawable.round_corners_left_light_grey, shadowOf(view(R.id.gasTextView).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.round_corners_right_grey_selected, shadowOf(view(R.id.electricTextView).getBackground()).getCreatedFromResId());
    }

    @Test
    public void invalidEmailIsMarkedAndValidOneIsFilledInNextTime() throws Exception {
        // Not registered: the valid email is kept although onSubmit refuses
        activity = Robolectric.setupActivity(MainActivity.class);
        pickFromGallery(photo("meter.jpg"));
        // Text without an address form is marked with the error, and nothing is saved.
        submit("meter reader");
        assertEquals(activity.getString(R.string.invalidEmail), ((EditText) view(R.id.emailEditText)).getError().toString());
        assertNull(preferences().getString(activity.getString(R.string.email), null));

        submit("reader@example.com");
        // With no key stored, submit is refused and this alert appears.
        assertEquals(activity.getString(R.string.alertNoConnection), dialogText(R.id.messageTextView));

        // A new activity reads the same preferences, so the saved email is filled in.
        activity = Robolectric.setupActivity(MainActivity.class);
        pickFromGallery(photo("next.jpg"));
        assertEquals("reader@example.com", ((EditText) view(R.id.emailEditText)).getText().toString());
    }

    @Test
    public void submitSendsTheReadingAndSuccessOkReturnsToSelect() throws Exception {
        start();
        // 33/1,52/1,3000/100 gives 33 + 52/60 + 30/3600 = 33.875, and ref S makes it -33.875.
        // 151/1,12/1,3600/100 gives 151 + 0.2 + 0.01 = 151.21, and ref W makes it -151.21.
        pickFromGallery(Phone.takePhoto(new File(folder.getRoot(), "meter.jpg"), 640, "33/1,52/1,3000/100", "S", "151/1,12/1,3600/100", "W"));
        click(R.id.electricTextView);
        submit("reader@example.com");
        // The progress dialog appears as soon as submit is pressed, before the upload ends.
        assertNotNull(progress());

        Phone.waitFor(() -> activity.getString(R.string.success).equals(String.valueOf(dialogText(R.id.titleTextView))));
        assertFalse(progress().isShowing());
        Map<String, String> reading = server.readings.get(0);
        assertEquals("reader@example.com", reading.get("email"));
        assertEquals(preferences().getString(activity.getString(R.string.device_Key), null), reading.get("device_key"));
        assertEquals(activity.getString(R.string.app_key), reading.get("app_key"));
        assertEquals("electric", reading.get("meter_type"));
        assertEquals("2026:12:01 10:20:30", reading.get("date"));
        assertEquals(-33.875, Double.parseDouble(reading.get("latitude")), 1e-6);
        assertEquals(-151.21, Double.parseDouble(reading.get("longitude")), 1e-6);
        // The stored upload must decode as an image.
        assertNotNull(BitmapFactory.decodeFile(new File(serverFolder, reading.get("file_data")).getPath()));

        // OK on the success dialog leads back to fresh select options with no submit screen left.
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        Phone.idle();
        assertTrue(view(R.id.cameraTextView).isShown());
        assertNull(view(R.id.meterImageView));
    }

    @Test
    public void offlineSubmitShowsConnectivityAlert() throws Exception {
        start();
        pickFromGallery(photo("meter.jpg"));
        // With no active network, submit shows the connection alert and nothing reaches the
        // server.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit("reader@example.com");
        assertEquals(activity.getString(R.string.alertNoConnection), dialogText(R.id.messageTextView));
        assertTrue(server.readings.isEmpty());
    }

    @Test
    public void failedUploadClosesProgressAndShowsAlert() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // A key written directly, which the stub did not issue, makes the upload fail with no
        // registration step.
        preferences().edit().putString(activity.getString(R.string.device_Key), "never-issued").commit();
        pickFromGallery(photo("meter.jpg"));
        submit("reader@example.com");
        assertNotNull(progress());
        Phone.waitFor(() -> activity.getString(R.string.errorUpload).equals(String.valueOf(dialogText(R.id.messageTextView))));
        assertFalse(progress().isShowing());
        assertTrue(server.readings.isEmpty());
    }

    @Test
    public void infoLinkOpensTheWebPage() {
        start();
        click(R.id.infoTextView);
        // The info dialog's link must start a view intent for the app's page.
        ShadowDialog.getLatestDialog().findViewById(R.id.infoLinkRelativeLayout).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://meter-app.example/", view.getDataString());
    }

    @Test
    public void taggedTextViewsGetTheirFonts() {
        start();
        // A plain TextView shows the platform default, which the tagged views must not use.
        Typeface platform = new TextView(activity).getTypeface();
        assertNotEquals(platform, ((TextView) view(R.id.cameraTextView)).getTypeface());
        assertNotEquals(platform, ((TextView) view(R.id.infoTextView)).getTypeface());
    }
}
