/*
 * Runs the upload on a background thread. It compresses the reading's bitmap to JPEG bytes, builds
 * a multipart form from the MeterReading's email, keys, optional meter type, location and date,
 * and POSTs it. The listener then hears success or error; the work only starts once the task is
 * executed.
 */
package com.welnonia.meterReading.services;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welnonia.meterReading.beans.MeterReading;
import com.welnonia.meterReading.utils.Constants;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the given Bitmap encoded in a multiPart message
 */
public class UpLoadImage extends AsyncTask<Void,Void, Void>{
    /**
     * Both callbacks are invoked from doInBackground, so they run on the worker thread rather than
     * the UI thread.
     */
    private final OnUpLoadCompletedInterface mListener;
    private final MeterReading mMeterReading;

    /**
     * Constructor
     * @param meterReading meter reading object which contains the details to be uploaded
     * @param listener Listener used for upload call backs
     */
    public UpLoadImage(MeterReading meterReading, OnUpLoadCompletedInterface listener){
        this.mListener = listener;
        this.mMeterReading = meterReading;
    }

    /**
     * Creates a multiPart message and checks the response from server
     * @param params not used
     * @return null
     */
    @Override
    protected Void doInBackground(Void... params){
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 40 (of 100) shrinks the upload at the cost of detail; a null bitmap
            // throws here and ends up in onUpLoadError.
            mMeterReading.getBitmap().compress(Bitmap.CompressFormat.JPEG, 40, baos);
            byte[] imageBytes = baos.toByteArray();
            MediaType MEDIA_TYPE_BINARY = MediaType.parse("application/octet-stream");
            final OkHttpClient httpclient = new OkHttpClient();
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addFormDataPart("email",mMeterReading.getEmail());
            builder.addFormDataPart("device_key",mMeterReading.getDeviceKey());
            builder.addFormDataPart("app_key",mMeterReading.getAppKey());
            // Optional fields are left out entirely when absent, so the server sees no part rather
            // than an empty value.
            if(mMeterReading.getMeterType() != null){
                builder.addFormDataPart("meter_type", mMeterReading.getMeterType());
            }
            // Latitude and longitude are added only as a pair, when hasLocation is true.
            if(mMeterReading.hasLocation()){
                builder.addFormDataPart("latitude", mMeterReading.getLat());
                builder.addFormDataPart("longitude", mMeterReading.getLon());
            }
            if(mMeterReading.getDate() != null){
                builder.addFormDataPart("date", mMeterReading.getDate());
            }
            builder.addFormDataPart("file_data", mMeterReading.getFileName(),
                    RequestBody.create(MEDIA_TYPE_BINARY, imageBytes));
            builder.setType(MultipartBody.FORM);
            RequestBody requestBody = builder.build();
            // The base address comes from the system property named by
            // Constants.SERVER_URL_PROPERTY, falling back to the built-in default when unset.
            Request httppost = new Request.Builder().url(System.getProperty(Constants.SERVER_URL_PROPERTY, "https://api.readings-service.example") + "/meter/photo/upload").post(requestBody).build();
            Response response = httpclient.newCall(httppost).execute();
            // Only the status is read, so the body is closed at once to release the connection.
            response.close();
            // isSuccessful reads only the status line (codes 200 to 299), so it still works after
            // close.
            if(response.isSuccessful()) {
                mListener.onUpLoadComplete();
            }else{
                mListener.onUpLoadError();
            }
        }catch (Exception e){
            // Any exception, whether network, I/O or a null field, is reported as an upload error.
            mListener.onUpLoadError();
        }
        return null;
    }

    /**
     * Nothing here calls publishProgress, and results go through the listener, so these overrides
     * only defer to AsyncTask.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
 }
