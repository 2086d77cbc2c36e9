package com.welnonia.meterReading.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnonia.meterReading.R;
import com.welnonia.meterReading.dialogs.AlertDialog;
import com.welnonia.meterReading.dialogs.CustomProgress;
import com.welnonia.meterReading.utils.Fonts;

/**
 * This is the fragment which shows the user after they have selected an image
 * It contains an ImageView where the image is displayed
 * Buttons are included for meter type and email
 */
public class SubmitFragment extends Fragment {

    /**
     * Disabled after a successful submit and never re-enabled in this class, so a second submit
     * needs a new view.
     */
    private TextView mSubmitTextView;
    private EditText mEmailEditText;
    private TextView mGasTextView;
    private TextView mElectricTextView;
    /**
     * mIsGas and mIsElectric are kept mutually exclusive by the two toggle listeners; both false
     * means no meter type chosen.
     */
    private boolean mIsGas;
    private boolean mIsElectric;
    private OnFragmentInteractionListener mListener;
    private ImageView meterImage;
    private CustomProgress mProgress;

    public SubmitFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.submit_fragment, container, false);
        if (view != null) {
            setUpView(view);
            setUpOnClickListeners();
        }
        // Created even if inflation returned null, so stopUpLoadProgress() can always call
        // cancel() once the view exists.
        mProgress = new CustomProgress(getActivity());
        Fonts.setupLayoutTypefaces(view, getActivity());
        return view;
    }

    /**
     * @param image Bitmap image to be displayed
     */
    public void setMeterImage(Bitmap image){
        // Throws a NullPointerException if called before onCreateView has set meterImage.
        meterImage.setImageBitmap(image);
    }

    /**
     * Sets up view variables
     * @param view Fragments View
     */
    private void setUpView(View view){
        mSubmitTextView = view.findViewById(R.id.submitTextView);
        mEmailEditText = view.findViewById(R.id.emailEditText);
        meterImage = view.findViewById(R.id.meterImageView);
        mElectricTextView = view.findViewById(R.id.electricTextView);
        mGasTextView = view.findViewById(R.id.gasTextView);
        // Pre-fills the field with the last email stored by storeEmail, if any.
        if(getEmail() != null){
            mEmailEditText.setText(getEmail());
        }
        mIsGas = false;
        mIsElectric = false;
    }

    /**
     * Sets up onClickListeners for: submit button, select again, electric button, Gas Button
     */
    private void setUpOnClickListeners(){
        mSubmitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so an offline user gets the network alert before
                // any email validation.
                if(isNetworkAvailable()){
                    Editable emailEditable = mEmailEditText.getText();
                    // A null meter type is passed on as is; UpLoadImage then omits the meter_type
                    // field.
                    String meterType = getMeterType(); //returns null if no meter type selected
                    if(emailEditable != null){
                        String email = emailEditable.toString();
                        // An empty field fails this pattern too, so it gets the invalid-email
                        // error rather than emailRequired.
                        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            mEmailEditText.setError(getString(R.string.invalidEmail));
                        }else{
                            // Stored before the listener runs, so the email is kept even when the
                            // submit is then rejected.
                            storeEmail(email);
                            boolean submitOK = mListener.onSubmit(email, meterType);
                            if (submitOK){
                                // The dialog cannot be dismissed by the user; only
                                // stopUpLoadProgress() closes it.
                                mProgress.setCancelable(false);
                                mProgress.show();
                                mSubmitTextView.setClickable(false);
                            }else{
                                // Any false result from onSubmit is reported as a connectivity
                                // problem.
                                showNetworkAlert();
                            }
                        }
                    }else{
                        mEmailEditText.setError(getString(R.string.emailRequired));
                    }
                }else{
                    showNetworkAlert();
                }
            }
        });

        // Tapping the image asks the activity to let the user choose a different image.
        meterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onReSelect();
            }
        });

        mGasTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGasTextView.setBackgroundResource(R.drawable.round_corners_left_grey_selected);
                mElectricTextView.setBackgroundResource(R.drawable.round_corners_right_light_grey);
                mIsGas = true;
                mIsElectric = false;
            }
        });

        mElectricTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGasTextView.setBackgroundResource(R.drawable.round_corners_left_light_grey);
                mElectricTextView.setBackgroundResource(R.drawable.round_corners_right_grey_selected);
                mIsElectric = true;
                mIsGas = false;
            }
        });
    }

    /**
     * Sets up the listener for the interface between fragments and activities
     * @param activity calling activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message when the host activity does not implement the
            // listener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not retained; click handlers must not run after
        // detach.
        mListener = null;
    }

    /**
     * Returns if there is an internet connection
     * @return true if there is an internet connection, false otherwise
     */
    private boolean isNetworkAvailable() {
        // Requires the fragment to be attached, since getActivity() is dereferenced.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows an alert if there is no internet connection
     */
    private void showNetworkAlert(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AlertDialog alertDialog = new AlertDialog();
        Bundle args = new Bundle();
        args.putString(getString(R.string.message), getString(R.string.alertNoConnection));
        alertDialog.setArguments(args);
        alertDialog.show(fm, getString(R.string.errorConnectivity));
    }

    /**
     * Returns the meter type either electric or gas, or null if none is selected
     * @return selected meter type, null if none
     */
    private String getMeterType(){
        // Both flags true cannot happen through the listeners, but it is treated as no selection.
        if(mIsGas && !mIsElectric){
            return getResources().getString(R.string.gas);
        }else if (mIsElectric && !mIsGas){
            return getResources().getString(R.string.electric);
        }
        return null;
    }

    /**
     * Stores the email in SharedPreferences
     * @param email email to store
     */
    private void storeEmail(String email){
        // Shares the preferences file with RegisterService, which stores the device key there.
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.welnoNia), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.email), email);
        // apply() writes to disk asynchronously; the in-memory value is visible immediately.
        editor.apply();
    }

    /**
     *
     * @return String user email from SharedPreferences
     */
    private String getEmail(){
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.welnoNia), Context.MODE_PRIVATE);
        return preferences.getString(getString(R.string.email), null);
    }

    /**
     * Only closes the progress dialog; the submit button stays unclickable.
     */
    public void stopUpLoadProgress(){
        mProgress.cancel();
    }
}
