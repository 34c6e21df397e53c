package com.ralleren.app.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.ralleren.app.R;
import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.app.utils.MyFragment;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.views.activities.MainActivity;
import com.ralleren.app.views.fragments.Authenticator.RallerenFragment;
import com.ralleren.app.views.fragments.Chat.EmojieChatFragment;
import com.ralleren.app.views.fragments.IPS.IpsMainFragment;
import com.ralleren.app.views.fragments.SdkDemo.DemoMainFragment;
import com.ralleren.app.views.fragments.SonicCue.SonicCueFragment;

/**
 * Home menu. Each tile opens its feature fragment, and tiles for apps that are not permitted are
 * hidden.
 */
public class HomeFragment extends MyFragment {
public static final String VERSION = "5.1.1-F";

//Root View
private View rootView;

//Layout variables
private LinearLayout visualizationLayout;
private LinearLayout sonicCueLayout;
private LinearLayout twoFactorLayout;
private LinearLayout indoorPositioningLayout;
private LinearLayout sdkDemoLayout;
private LinearLayout accessControlLayout;
private LinearLayout iotLayout;
private ImageView journeyCircleImage;

/**
 * Order matters: bindViews fills the fields that refreshContent, setClickListeners and
 * startJourneyAnimation dereference.
 */
private void setupScreen() {
	//Keep the layout unchanged when the keyboard appears
	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

	bindViews();
	//Refresh the contents of the fragment based on Apps permitted
	refreshContent();
	// Set all click listeners
	setClickListeners();
	startJourneyAnimation();
}

/**
 * Only these five tiles depend on permissions. The access control and IoT tiles keep the
 * visibility set in the layout. GONE rather than INVISIBLE removes the tile's space, so permitted
 * tiles close up.
 */
private void updateAppVisibility() {
	visualizationLayout.setVisibility(RallerenAppDemo.mAppsPermissions.isAppPermitted(AppsPermissions.Apps.EMOJI_CHAT) ? View.VISIBLE : View.GONE);
	sonicCueLayout.setVisibility(RallerenAppDemo.mAppsPermissions.isAppPermitted(AppsPermissions.Apps.SONIC_CUE) ? View.VISIBLE : View.GONE);
	twoFactorLayout.setVisibility(RallerenAppDemo.mAppsPermissions.isAppPermitted(AppsPermissions.Apps.FA) ? View.VISIBLE : View.GONE);
	sdkDemoLayout.setVisibility(RallerenAppDemo.mAppsPermissions.isAppPermitted(AppsPermissions.Apps.DEMO) ? View.VISIBLE : View.GONE);
	indoorPositioningLayout.setVisibility(RallerenAppDemo.mAppsPermissions.isAppPermitted(AppsPermissions.Apps.IPS) ? View.VISIBLE : View.GONE);
}

//Listeners Functions
private void setClickListeners() {
	//Visualization Listener
	visualizationLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EmojieChatFragment emojieChatFragment = new EmojieChatFragment();
			((MainActivity) getActivity()).startFragment(emojieChatFragment, "EmojieChatFragment");
		}
	});
	//SonicCue Listener
	sonicCueLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SonicCueFragment sonicCueFragment = new SonicCueFragment();
			((MainActivity) getActivity()).startFragment(sonicCueFragment, "SonicCueFragment");
		}
	});
	//Two-Factor Listener
	twoFactorLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RallerenFragment rallerenFragment = new RallerenFragment();
			((MainActivity) getActivity()).startFragment(rallerenFragment, "2FactorFragment");
		}
	});
	//Indoor Positioning Listener
	indoorPositioningLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IpsMainFragment ipsMainFragment = new IpsMainFragment();
			((MainActivity) getActivity()).startFragment(ipsMainFragment, "IpsMainFragment");
		}
	});
	//SDK Demo Listener
	sdkDemoLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DemoMainFragment demoMainFragment = new DemoMainFragment();
			((MainActivity) getActivity()).startFragment(demoMainFragment, "DemoMainFragment");
		}
	});
	//Access Control Listeners
	accessControlLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	});
	//IoT Linstener
	iotLayout.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	});
}

/**
 * Visibility is refreshed every time the view is created, so permission changes show up when the
 * user returns home.
 */
private void refreshContent() {
	updateAppVisibility();
	// A null name with POP_BACK_STACK_INCLUSIVE pops every entry. Showing home therefore clears
	// all fragments pushed through startFragment, and Back leaves home rather than reopening a
	// feature.
	getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
}

/**
 * Alpha runs from 0.2 to 1 over 1200 ms, then back again because of REVERSE. One full
 * dim-bright-dim cycle takes 2400 ms and repeats until the view goes away.
 */
private void startJourneyAnimation() {
	//Blink the journey circle
	AlphaAnimation blinkAnimation = new AlphaAnimation(0.2f, 1f);
	//Animate every 1200 mS
	blinkAnimation.setDuration(1200);
	// Waits 300 ms after the animation is started before the first fade begins.
	blinkAnimation.setStartOffset(300);
	// mode of repeat is reverse from first animation
	blinkAnimation.setRepeatMode(Animation.REVERSE);
	//Repeat indefinitely
	blinkAnimation.setRepeatCount(Animation.INFINITE);
	//Call for animation
	journeyCircleImage.startAnimation(blinkAnimation);
}

//Layout Functions
private void bindViews() {
	visualizationLayout = (LinearLayout) rootView.findViewById(R.id.llVisualization);
	sonicCueLayout = (LinearLayout) rootView.findViewById(R.id.llSonicCue);
	twoFactorLayout = (LinearLayout) rootView.findViewById(R.id.llTwoFactor);
	indoorPositioningLayout = (LinearLayout) rootView.findViewById(R.id.llIndoorPositioning);
	sdkDemoLayout = (LinearLayout) rootView.findViewById(R.id.llSdkDemo);
	accessControlLayout = (LinearLayout) rootView.findViewById(R.id.llAccessControl);
	iotLayout = (LinearLayout) rootView.findViewById(R.id.llIoT);
	journeyCircleImage = (ImageView) rootView.findViewById(R.id.ivFullJourneyCircle);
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
	// bindViews reads rootView, so it must be set before setupScreen.
	rootView = inflater.inflate(R.layout.fragment_home, container, false);
	setupScreen();
	return rootView;
}
}
