/*
 * Builds a rounded dialog with no title bar from the info layout. Tapping the link area opens a
 * fixed web page through an ACTION_VIEW intent.
 */
package com.welnonia.meterReading.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.welnonia.meterReading.R;
import com.welnonia.meterReading.utils.Fonts;

/**
 * Class with text and an image to show
 */

public class InfoDialog extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // A NullPointerException anywhere in this setup is swallowed. The dialog is then returned
        // with only the steps that ran before it.
        try {
            dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_grey));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.info_dialog);

            RelativeLayout infoLink = dialog.findViewById(R.id.infoLinkRelativeLayout);
            infoLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Uri uri = Uri.parse("https://meter-app.example/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Uses the fragment's startActivity, so whichever installed app handles the
                    // web URI opens it.
                    startActivity(intent);
                }
            });

            // Typefaces are applied from the root layout of the dialog.
            Fonts.setupLayoutTypefaces(dialog.findViewById(R.id.infoRelativeLayout), getActivity());
        }
        catch (NullPointerException ignored) {}

        return dialog;
    }

}
