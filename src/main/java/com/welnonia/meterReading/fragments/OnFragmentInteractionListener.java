package com.welnonia.meterReading.fragments;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 * Used to communicate between activity and SubmitFragment
 */
public interface OnFragmentInteractionListener {

    /**
     * This is fired when the user selects the camera option
     */
    void onSelectCamera();

    /**
     * This is fired when the user selects the gallery option
     */
    void onSelectGallery();

    /**
     * This is fired when the user presses the re select option after they have pressed the image
     */
    void onReSelect();

    /**
     * This is fired when the user presses the submit button
     * @param email email address of the user
     * @param meterType meter type to be uploaded, electric or gas
     */
    boolean onSubmit(String email, String meterType);

    /**
     * Fired when the user cancels the re select mode
     */
    void onCancelReSelect();

    /**
     * Fired after the user has acknowledged a successful upload
     */
    void onSuccessOkPressed();

}
