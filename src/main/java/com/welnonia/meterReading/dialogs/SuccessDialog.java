/*
 * Adds an action to the shared alert dialog's OK view: it closes the dialog, then calls
 * onSuccessOkPressed on the host activity. The host must implement OnFragmentInteractionListener,
 * or the cast fails when OK is pressed.
 */
package com.welnonia.meterReading.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.welnonia.meterReading.R;
import com.welnonia.meterReading.fragments.OnFragmentInteractionListener;

/**
 * Alert message shown after a successful upload, its OK fires onSuccessOkPressed
 */

public class SuccessDialog extends AlertDialog {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so the dialog does not stay up over
                // the select screen that the callback shows.
                dialog.dismiss();
                ((OnFragmentInteractionListener) getActivity()).onSuccessOkPressed();
            }
        });
        return dialog;
    }
}
