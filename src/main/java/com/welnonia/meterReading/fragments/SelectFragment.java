package com.welnonia.meterReading.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnonia.meterReading.R;
import com.welnonia.meterReading.listeners.CustomTouchListener;
import com.welnonia.meterReading.utils.Fonts;

/**
 * This is the fragment which lets the user choose an image from the camera or the gallery
 * When the user selects again from SubmitFragment it also shows a cancel option
 */
public class SelectFragment extends Fragment {

    /**
     * This is the argument key. Create the fragment only through newInstance, because onCreateView
     * reads getArguments() without a null check.
     */
    private static final String RE_SELECT = "reSelect";

    private OnFragmentInteractionListener mListener;

    public SelectFragment() {
        // Required empty public constructor
    }

    /**
     * @param reSelect true when the user selects again, to show the cancel option
     * @return a new SelectFragment
     */
    public static SelectFragment newInstance(boolean reSelect) {
        SelectFragment fragment = new SelectFragment();
        Bundle args = new Bundle();
        args.putBoolean(RE_SELECT, reSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_fragment, container, false);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all three options. The cancel option can only be clicked
                // when reSelect has made it visible.
                switch (v.getId()) {
                    case R.id.cameraTextView:
                        mListener.onSelectCamera();
                        break;
                    case R.id.galleryTextView:
                        mListener.onSelectGallery();
                        break;
                    case R.id.cancelTextView:
                        mListener.onCancelReSelect();
                        break;
                }
            }
        };
        // One touch listener instance is shared by the three buttons.
        CustomTouchListener customTouchListener = new CustomTouchListener(getResources().getColor(R.color.green));
        // cancelTextView is wired even while it is hidden, so the layout must contain it in both
        // modes.
        for (int id : new int[]{R.id.cameraTextView, R.id.galleryTextView, R.id.cancelTextView}) {
            View button = view.findViewById(id);
            button.setOnClickListener(onClickListener);
            button.setOnTouchListener(customTouchListener);
        }
        // Outside re-select, the cancel option keeps the visibility set in the layout.
        if (getArguments().getBoolean(RE_SELECT)) {
            view.findViewById(R.id.cancelTextView).setVisibility(View.VISIBLE);
        }

        Fonts.setupLayoutTypefaces(view, getActivity());
        return view;
    }

    /**
     * Sets up the listener for the interface between fragments and activities
     * @param activity calling activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A missing interface fails here at attach time instead of on the first click.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment holds no reference to the activity after detach.
        mListener = null;
    }
}
