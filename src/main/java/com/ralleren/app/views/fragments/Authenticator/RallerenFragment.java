package com.ralleren.app.views.fragments.Authenticator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralleren.app.R;
import com.ralleren.app.modals.ServerResponse;
import com.ralleren.sdk.Communicator;
import com.ralleren.app.utils.MyFragment;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.sdk.RallerenSDK;

import java.util.HashMap;

/**
 * Two-factor screen. It listens for 5-character tokens from the SDK and posts each new one to the
 * server for validation.
 */
public class RallerenFragment extends MyFragment {
//Root View and Context
private View rootView;
public Context mContext;

// Ralleren module
private String lastToken = "";
private RallerenSDK.DataListener dataListener = new RallerenSDK.DataListener() {
	@Override
	public void onDataReceived(String data) {
		//Check that token has changed
		Log.d("RallerenApp", "Token Received: " + data);
		//Ignore the token if it has not changed or its length is not 5
		if (data.equals(lastToken))
			return;
		// Only 5-character tokens are accepted. Anything else is dropped without updating
		// lastToken.
		if (data.length() != 5)
			return;
		RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("auth_event", "token_received", data);
		// Updated before validation starts, so a token that keeps being received is sent only
		// once. A rejected token is not retried until a different token arrives in between.
		lastToken = data;
		validateToken(data);
	}
};

/**
 * Represents an asynchronous get server message task used to authenticate
 * the user.
 */
public class ValidateTokenAsyncTask extends Communicator.HttpPostAsyncTask {

	/**
	 * Runs the HTTP POST with the given params. The pre and post hooks update the fragment's views
	 * on the UI thread.
	 */
	public ValidateTokenAsyncTask(HashMap<String, String> params) {
		super(params);
	}

	@Override
	protected void onPreExecute() {
		statusText.setText(R.string.exchanging_keys);
	}

	@Override
	protected void onPostExecute(final String jsonMsg) {
		ServerResponse serverResponse;
		try {
			serverResponse = new Gson().fromJson(jsonMsg, ServerResponse.class);
		} catch (JsonSyntaxException e) {
			serverResponse = null;
		}

		//Check if authentication succeeded; no reply, or one that is not JSON, fails with the
		//server error
		if (serverResponse == null || !serverResponse.getStatus()) {
			statusText.setText("Failed Status:\n" + (serverResponse == null ? getString(R.string.server_error)
					: serverResponse.getMessage()));
			// After 3000 ms the failure text goes back to the listening prompt. Listening
			// continues, so a new token can be tried.
			statusText.postDelayed(new Runnable() {
				@Override
				public void run() {
					statusText.setText(R.string.listening_for_auth);
				}
			}, 3000);
			RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("auth_event",
					"auth_status", "auth_failed");
			return;
		}

		//Stop listening
		stopListening();
		//Animate success view
		loginSuccessLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 500 ms after a successful status. It swaps the progress and instruction
				// views for the success view.
				progressBarLayout.setVisibility(View.GONE);
				instructionsLayout.setVisibility(View.GONE);
				loginSuccessLayout.setVisibility(View.VISIBLE);
				// Send firebase event success
				RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("auth_event",
						"auth_status", "auth_succeeded");
				// Show Contact Us button
				statusText.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Starts 2000 ms after the success view appears and fades the button to
						// full opacity over 1500 ms.
						contactUsButton.animate().alpha(1f).setDuration(1500).setInterpolator(new DecelerateInterpolator()).start();

					}
				}, 2000);
				contactUsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Send firebase event
						RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("auth_event",
								"contact_us_pressed", "contact_us_pressed");
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_us_url)));
						startActivity(browserIntent);
					}
				});
			}
		}, 500);

	}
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
	// Clears every SDK data listener, not only this fragment's. This keeps listeners from other
	// screens from also receiving tokens.
	setHasOptionsMenu(true);
	rootView = inflater.inflate(R.layout.fragment_ralleren, container, false);
	// Clear existing listeners
	RallerenSDK.clearDataListeners();
	setupContext();
	// Data mode C is set every time the view is created, before onResume adds the listener.
	RallerenSDK.setDataMode(RallerenSDK.DataMode.C);
	return rootView;
}

@Override
public void onDestroyView() {
	super.onDestroyView();
}

@Override
public void onPause() {
	super.onPause();
	// Clears all SDK listeners, so tokens are only handled while this fragment is resumed.
	RallerenSDK.clearDataListeners();
}

@Override
public void onResume() {
	super.onResume();
	// Adds the listener again after every onPause, so it is registered once per resume.
	startListening();
}

private void validateToken(String token) {
	//Build the HashMap with params
	HashMap<String, String> params = new HashMap<>();
	params.put("app_id", "YOUR_APP_ID");
	params.put("device_id", RallerenAppDemo.mUtils.getPrefDeviceID());
	params.put("user_email", RallerenAppDemo.mUtils.getPrefUsername());
	params.put("user_token", token);
	//Start the synch task
	new ValidateTokenAsyncTask(params).execute("https://auth.example/validatetoken");
}

/**
 * View references of this instance's view.
 */
private TextView statusText;
private RelativeLayout progressBarLayout;
private RelativeLayout loginSuccessLayout;
private RelativeLayout contactUsButton;
private LinearLayout instructionsLayout;

private void setupContext() {
	mContext = getContext();
	bindViews();
	// Bind the layout variables
	bindViews();
}

private void bindViews() {
	statusText = (TextView) rootView.findViewById(R.id.tvStatus);
	progressBarLayout = (RelativeLayout) rootView.findViewById(R.id.llProgressBar);
	loginSuccessLayout = (RelativeLayout) rootView.findViewById(R.id.rlLoginSuccessful);
	contactUsButton = (RelativeLayout) rootView.findViewById(R.id.btnContactUs);
	instructionsLayout = (LinearLayout) rootView.findViewById(R.id.ll2FAInstructions);
}

private void startListening() {
	// Listen to all tokens
	RallerenSDK.addDataListener(dataListener);
	statusText.setText(R.string.listening_for_auth);
	RallerenAppDemo.mFirebaseEventManager.sendFirebaseEvent("auth_event", "in_listening_mode", "in_listening_mode");
}

private void stopListening() {
	// Removes only this fragment's listener, so tokens arriving after a success are ignored.
	RallerenSDK.removeDataListener(dataListener);
}
}
