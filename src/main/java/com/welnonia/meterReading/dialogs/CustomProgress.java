/*
 * A ProgressDialog whose content is replaced in onCreate by a layout holding one message TextView.
 * setMessage updates both the base dialog and that TextView.
 */
package com.welnonia.meterReading.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welnonia.meterReading.R;
import com.welnonia.meterReading.utils.Fonts;

/**
 * Class to show a custom progress dialog showing a message
 */

public class CustomProgress extends ProgressDialog {

    private final Context mContext;
    private TextView mMessageTV;

    public CustomProgress(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
        // mMessageTV is only assigned in onCreate, so this must be called after the dialog has
        // been created or shown.
        mMessageTV.setText(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent and then set as the whole content view, in place of the default
        // progress layout.
        View v = inflater.inflate(mContext.getResources().getLayout(R.layout.message_progress),null);
        mMessageTV = v.findViewById(R.id.messageTextView);

        Fonts.setupLayoutTypefaces(v, getContext());
        this.setContentView(v);
    }
}
