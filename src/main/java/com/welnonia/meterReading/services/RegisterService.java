package com.welnonia.meterReading.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welnonia.meterReading.R;
import com.welnonia.meterReading.utils.Constants;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to register a new device with the server
 * To get the deviceKey a uniqueID string is required
 * A Broadcast message with the given action com.welnonia.intent.action.PROCESS_RESPONSE is sent
 * if there is an error. This allows developer to implement what to do in case of an error
 */
public class RegisterService extends IntentService {

    public RegisterService() {
        super("RegisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives null here, and FormBody.Builder.add rejects a null value, so the
        // service would fail before any request.
        final String id = intent.getStringExtra(getString(R.string.device_uuid));
        registerDevice(id);
    }

    /**
     * Sends the uniqueDeviceID to the server to register a new device
     * On successful connection, parses the result and gets the deviceKey which is stored using storeDeviceKey()
     * Broadcasts message if there is an error
     * @param uniqueID String UniqueDeviceID
     */
    private void registerDevice(String uniqueID){
        // IntentService runs onHandleIntent on a worker thread, so a blocking execute() is allowed
        // here.
        final OkHttpClient httpclient = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("device_uuid", uniqueID);
        RequestBody body = builder.build();
        Request httppost = new Request.Builder().url(System.getProperty(Constants.SERVER_URL_PROPERTY, "https://api.readings-service.example") + "/register/android").post(body).build();
        // Starts empty so a failed parse falls into the error branch below.
        String deviceKey = "";
        boolean sendError = false;
        try{
            Response response = httpclient.newCall(httppost).execute();
            // A non-JSON body, or a JSON body without the device key field, raises JSONException
            // and becomes an error broadcast.
            JSONObject obj = new JSONObject(response.body().string());
            deviceKey = obj.getString(getString(R.string.device_Key));
        }
        catch (JSONException | IOException e) {
            sendError = true;
        }

        // The HTTP status is not checked; any response whose JSON carries a non-empty key is
        // accepted.
        if (!sendError && deviceKey != null && !deviceKey.equalsIgnoreCase("")){
            storeDeviceKey(deviceKey);
        }else{
            sendErrorBroadCastMessage();
        }
    }

    /**
     * Stores the received deviceKey in SharedPreferences
     * @param deviceKey key to store
     */
    private void storeDeviceKey(String deviceKey){
        SharedPreferences prefs = getSharedPreferences(getString(R.string.welnoNia), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.device_Key), deviceKey);
        editor.apply();
    }

    /**
     * Sends a broadcast messge with the given action: com.welnonia.intent.action.PROCESS_RESPONSE
     */
    private void sendErrorBroadCastMessage(){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welnonia.intent.action.PROCESS_RESPONSE");
        // The default category lets receivers whose intent filters list CATEGORY_DEFAULT match
        // this broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }
}
