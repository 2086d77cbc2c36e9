/*
 * Builds a rounded dialog with no title bar, showing a title and a message read from the fragment
 * arguments, or default texts when a key is absent. The OK text dismisses the dialog. Arguments
 * must be set before the dialog is created, since they are read directly.
 */
package com.welnonia.meterReading.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welnonia.meterReading.R;
import com.welnonia.meterReading.listeners.CustomTouchListener;
import com.welnonia.meterReading.utils.Fonts;

/**
 * Class with alert message to show
 */

public class AlertDialog extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String thisMessage;
        Bundle args = getArguments();
        // The argument keys are the resolved string resources, so callers must store values under
        // those same strings.
        if (args.containsKey(getString(R.string.message))) {
            thisMessage = args.getString(getString(R.string.message));
        }
        else {
            thisMessage = getString(R.string.somethingWentWrong);
        }

        String thisTitle;
        if (args.containsKey(getString(R.string.title))) {
            thisTitle = args.getString(getString(R.string.title));
        }
        else {
            thisTitle = getString(R.string.alert);
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_grey));
        // Android requires window features to be requested before content is set, so this has to
        // stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);


        final TextView messageTV = dialog.findViewById(R.id.messageTextView);
        messageTV.setText(thisMessage);
        final TextView titleTV = dialog.findViewById(R.id.titleTextView);
        titleTV.setText(thisTitle);

        final TextView ok = dialog.findViewById(R.id.okTextView);
        // The dialog is declared final so this anonymous listener can dismiss it.
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Only touch handling is added here, with the green color passed in; clicks are still
        // handled by the listener above.
        CustomTouchListener customTouchListener = new CustomTouchListener(getResources().getColor(R.color.green));
        ok.setOnTouchListener(customTouchListener);

        Fonts.setupLayoutTypefaces(titleTV, getActivity());
        Fonts.setupLayoutTypefaces(ok, getActivity());
        Fonts.setupLayoutTypefaces(messageTV, getActivity());

        return dialog;
    }
}
