/*
 * Runs the meter-reading flow from start to upload. At start it checks shared preferences for a
 * device key and, if there is none, starts RegisterService; then it shows SelectFragment. A camera
 * or gallery choice goes through runtime permission requests, and each grant re-enters the chain
 * through onRequestPermissionsResult. The returned Uri is resolved to a path and passed to
 * ImageCompression, whose callback swaps in a SubmitFragment holding the bitmap. onSubmit builds a
 * MeterReading from the stored key, path and bitmap and runs UpLoadImage, whose callbacks are
 * posted to the UI thread. The image fields are set by earlier steps and read by later ones, so
 * submitting depends on an image having been compressed first.
 */
package com.welnonia.meterReading.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.welnonia.meterReading.R;
import com.welnonia.meterReading.beans.MeterReading;
import com.welnonia.meterReading.beans.MyLocation;
import com.welnonia.meterReading.dialogs.AlertDialog;
import com.welnonia.meterReading.dialogs.InfoDialog;
import com.welnonia.meterReading.dialogs.SuccessDialog;
import com.welnonia.meterReading.fragments.OnFragmentInteractionListener;
import com.welnonia.meterReading.fragments.SelectFragment;
import com.welnonia.meterReading.fragments.SubmitFragment;
import com.welnonia.meterReading.imageCompression.ImageCompression;
import com.welnonia.meterReading.imageCompression.OnImageCompressedInterface;
import com.welnonia.meterReading.services.OnUpLoadCompletedInterface;
import com.welnonia.meterReading.services.RegisterService;
import com.welnonia.meterReading.services.UpLoadImage;
import com.welnonia.meterReading.utils.Constants;
import com.welnonia.meterReading.utils.Fonts;

import java.io.File;
import java.util.UUID;

/**
 * The app's start: registers the device, lets the user choose an image of the meter in SelectFragment
 * and sends it with SubmitFragment
 */
public class MainActivity extends FragmentActivity implements OnFragmentInteractionListener,
        OnImageCompressedInterface, OnUpLoadCompletedInterface {

    /**
     * Used twice: init starts the fine-location step of the camera chain, and getCurrentLocation
     * supplies the fix used in onSubmit.
     */
    private final MyLocation mMyLocation = new MyLocation();
    /**
     * Set on every showSelectFragment call; onCancelReSelect removes whichever instance was added
     * last.
     */
    private SelectFragment mSelectFragment;
    /**
     * A new instance is created for every compressed image; re-select, cancel and the upload
     * callbacks all act on the latest one.
     */
    private SubmitFragment mSubmitFragment;
    // The file the camera writes to
    private File mCameraFile;
    // The chosen image's path and its compressed bitmap
    private String mImagePath;
    /**
     * Holds the last compressed image until the next one arrives; onSubmit sends it together with
     * mImagePath.
     */
    private Bitmap mBitmap;

    /**
     * Shows the error that RegisterService broadcasts
     */
    private final BroadcastReceiver mRegisterErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are not read, so every broadcast with this action shows the same
            // registration error.
            showAlert(new AlertDialog(), null, getString(R.string.errorRegistration));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        findViewById(R.id.infoTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InfoDialog().show(getSupportFragmentManager(), getString(R.string.info));
            }
        });
        // Applies the app's typefaces to the whole activity view.
        Fonts.setupLayoutTypefaces(findViewById(android.R.id.content), this);

        // Registers the device once, the service stores the key it gets
        if (getDeviceKey() == null) {
            // A new random UUID is sent whenever no key is stored, so a launch before a previous
            // registration has stored its key sends a different UUID.
            Intent intent = new Intent(this, RegisterService.class);
            intent.putExtra(getString(R.string.device_uuid), UUID.randomUUID().toString());
            startService(intent);
        }
        // false means replace, so the container starts out holding only the select options.
        showSelectFragment(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so an error broadcast while the activity
        // is paused is not shown.
        IntentFilter filter = new IntentFilter("com.welnonia.intent.action.PROCESS_RESPONSE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mRegisterErrorReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mRegisterErrorReceiver);
    }

    /**
     * Camera chain: fine location (asked by MyLocation.init), storage, camera, then the camera itself
     */
    @Override
    public void onSelectCamera() {
        // When init returns false, the chain continues only from onRequestPermissionsResult with
        // the fine-location code, which calls this method again.
        if (mMyLocation.init(this)) {
            selectCamera();
        }
    }

    private void selectCamera() {
        // Because of the short-circuit, storage is requested first and camera only after storage
        // is granted. Each grant re-runs this method, which checks both again. With neither
        // granted, the calls go: storage request, grant, camera request, grant, camera opens.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_SELECT_CAMERA)
                && hasPermission(Manifest.permission.CAMERA, Constants.REQUEST_CAMERA_PERMISSION_SELECT_CAMERA)) {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // mkdirs returns false when the folder already exists, so its result is not checked.
            folder.mkdirs();
            // The timestamp gives each shot its own file; mCameraFile must survive until
            // onActivityResult reads it.
            mCameraFile = new File(folder, "meter_" + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to this file, so the result Intent is not needed for the camera
            // case.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
            startActivityForResult(intent, Constants.REQUEST_CODE_CLICK_IMAGE);
        }
    }

    @Override
    public void onSelectGallery() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_SELECT_GALLERY)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, Constants.REQUEST_CODE_FROM_GALLERY);
        }
    }

    /**
     * @return true if the permission is granted, else asks for it with the given request code
     */
    private boolean hasPermission(String permission, int requestCode) {
        // When the permission is not granted, the request runs asynchronously and false stops the
        // caller. The answer comes back through onRequestPermissionsResult under the same request
        // code.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * A granted permission goes on with its chain, a refused one ends it
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for a single permission, so only the first result is checked. An empty
        // result (a cancelled request) or a refusal ends the chain silently.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Each code resumes at the step that asked for it. Both camera-chain codes go to
        // selectCamera, which checks both permissions again.
        switch (requestCode) {
            case Constants.REQUEST_FINE_LOCATION_ACCESS_PERMISSION_SELECT_CAMERA:
                onSelectCamera();
                break;
            case Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_SELECT_CAMERA:
            case Constants.REQUEST_CAMERA_PERMISSION_SELECT_CAMERA:
                selectCamera();
                break;
            case Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_SELECT_GALLERY:
                onSelectGallery();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick does nothing, and the current screen stays.
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri uri = null;
        if (requestCode == Constants.REQUEST_CODE_CLICK_IMAGE) {
            // For the camera the result data is ignored; the image is the file named in
            // EXTRA_OUTPUT.
            uri = Uri.fromFile(mCameraFile);
        } else if (requestCode == Constants.REQUEST_CODE_FROM_GALLERY && data != null) {
            uri = data.getData();
        }
        if (uri != null) {
            // The path is kept for onSubmit's file name. Compression runs in the background and
            // reports back through imageCompressed.
            mImagePath = getRealPath(uri);
            new ImageCompression(this, this).execute(uri);
        }
    }

    /**
     * @return the file path of a gallery image, or the Uri's own path
     */
    private String getRealPath(Uri uri) {
        // Asks the content provider for the DATA column of the Uri.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        // With no cursor or no row, the Uri's own path is returned, for example "/…/meter_1.jpg"
        // for a camera file Uri.
        return path != null ? path : uri.getPath();
    }

    /**
     * Shows the compressed image in a new SubmitFragment, which replaces the old one
     */
    @Override
    public void imageCompressed(Bitmap bitmap) {
        mBitmap = bitmap;
        // replace removes every fragment in the container, so both a hidden SubmitFragment and a
        // re-select SelectFragment on top of it are dropped.
        mSubmitFragment = new SubmitFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, mSubmitFragment).commit();
        // Runs the commit now, so the new fragment is attached and has created its view before
        // setMeterImage is called.
        getSupportFragmentManager().executePendingTransactions();
        mSubmitFragment.setMeterImage(bitmap);
    }

    /**
     * Shows the select options, over the hidden SubmitFragment when the user selects again
     */
    private void showSelectFragment(boolean reSelect) {
        mSelectFragment = SelectFragment.newInstance(reSelect);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (reSelect) {
            // hide keeps the SubmitFragment with its image and meter choice, so onCancelReSelect
            // can show it again unchanged.
            transaction.hide(mSubmitFragment).add(R.id.fragmentContainer, mSelectFragment);
        } else {
            // Used at start and after a successful upload; any SubmitFragment in the container is
            // dropped.
            transaction.replace(R.id.fragmentContainer, mSelectFragment);
        }
        transaction.commit();
    }

    @Override
    public void onReSelect() {
        showSelectFragment(true);
    }

    @Override
    public void onCancelReSelect() {
        // Reverses the reSelect branch of showSelectFragment. It relies on mSelectFragment and
        // mSubmitFragment from that call.
        getSupportFragmentManager().beginTransaction().remove(mSelectFragment).show(mSubmitFragment).commit();
    }

    @Override
    public void onSuccessOkPressed() {
        // Starts over with fresh select options and drops the finished SubmitFragment.
        showSelectFragment(false);
    }

    /**
     * Sends the reading, with the device's current location when the image has none
     * @return false if the device is not registered yet
     */
    @Override
    public boolean onSubmit(String email, String meterType) {
        String deviceKey = getDeviceKey();
        // Registration may still be pending, so the key is read at submit time; false tells the
        // caller nothing was sent.
        if (deviceKey == null) {
            return false;
        }
        MeterReading meterReading = new MeterReading(email, meterType, deviceKey, getString(R.string.app_key),
                mBitmap, new File(mImagePath).getName(), mImagePath);
        Location location = mMyLocation.getCurrentLocation();
        // A position already found in the image wins. The device fix is used only when the image
        // has none and a fix exists; otherwise the reading goes without a location.
        if (!meterReading.hasLocation() && location != null) {
            meterReading.setLat(location.getLatitude());
            meterReading.setLon(location.getLongitude());
            meterReading.setHasLocation();
        }
        // true means the upload has started; its outcome arrives in onUpLoadComplete or
        // onUpLoadError.
        new UpLoadImage(meterReading, this).execute();
        return true;
    }

    @Override
    public void onUpLoadComplete() {
        // Posted to the UI thread before touching the fragment and showing a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubmitFragment.stopUpLoadProgress();
                SuccessDialog successDialog = new SuccessDialog();
                // Not cancelable, so only its OK closes it, which leads back to the select
                // options.
                successDialog.setCancelable(false);
                showAlert(successDialog, getString(R.string.success), getString(R.string.successMessage));
            }
        });
    }

    @Override
    public void onUpLoadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubmitFragment.stopUpLoadProgress();
                showAlert(new AlertDialog(), null, getString(R.string.errorUpload));
            }
        });
    }

    /**
     * Shows the alert with the given title, or the default one if null, and message
     */
    private void showAlert(AlertDialog alertDialog, String title, String message) {
        Bundle args = new Bundle();
        // With no title argument the dialog keeps its own default title.
        if (title != null) {
            args.putString(getString(R.string.title), title);
        }
        args.putString(getString(R.string.message), message);
        alertDialog.setArguments(args);
        alertDialog.show(getSupportFragmentManager(), getString(R.string.alert));
    }

    /**
     * @return the device key stored by RegisterService, or null if the device is not registered yet
     */
    private String getDeviceKey() {
        // Returns null until RegisterService has stored a key under this preferences name and key.
        return getSharedPreferences(getString(R.string.welnoNia), Context.MODE_PRIVATE)
                .getString(getString(R.string.device_Key), null);
    }
}
