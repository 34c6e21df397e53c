package com.ralleren.app.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralleren.app.R;
import com.ralleren.app.utils.Utilities;

/**
 * Shows the app version. Sets the activity title while its view exists and clears it when the view
 * is destroyed.
 */
public class AboutFragment extends Fragment {
//Root View
private View rootView;

//Local Variables
private TextView versionText;
private Utilities utilities = Utilities.getInstance(getContext());

private void updateVersionText() {
	getActivity().setTitle("License");
	versionText.setText("Version: " + utilities.getVersion(getContext()));
}

//Layout Functions
private void bindViews() {
	versionText = (TextView) rootView.findViewById(R.id.tvVersion);
}

/**
 * bindViews must run first, because updateVersionText dereferences versionText, which stays null
 * until it is bound.
 */
private void setupViews() {
	bindViews();
	updateVersionText();
}

/**
 * Called to have the fragment instantiate its user interface view.
 * This will be called between onCreate(Bundle) and onViewCreated(View, Bundle).
 * It is recommended to only inflate the layout in this method and move logic that operates on the returned View to onViewCreated(View, Bundle).
 * If returning a View from here, you will later be called in onDestroyView() when the view is being released.
 *
 * @param inflater           The LayoutInflater object that can be used to inflate
 *                           any views in the fragment,
 * @param container          If non-null, this is the parent view that the fragment's
 *                           UI should be attached to.  The fragment should not add the view itself,
 *                           but this can be used to generate the LayoutParams of the view.
 * @param savedInstanceState If non-null, this fragment is being re-constructed
 *                           from a previous saved state as given here.
 * @return Return the View for the fragment's UI, or null.
 */
@Nullable
@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);
	// bindViews reads rootView, so it must be assigned before setupViews.
	rootView = inflater.inflate(R.layout.fragment_about, container, false);
	setupViews();
	return rootView;
}

/**
 * Resets the title set in updateVersionText so it does not remain on the next screen.
 */
@Override
public void onDestroyView() {
	super.onDestroyView();
	getActivity().setTitle("");
}
}
