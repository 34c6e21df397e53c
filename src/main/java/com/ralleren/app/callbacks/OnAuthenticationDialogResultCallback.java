/*
 * Handles the outcome of an authentication dialog by opening a RallerenFragment.
 */
package com.ralleren.app.callbacks;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ralleren.app.R;
import com.ralleren.app.managers.authentication.AuthenticationDialogManager;
import com.ralleren.app.utils.MyFragment;
import com.ralleren.app.views.fragments.Authenticator.RallerenFragment;

/**
 * On SUCCESS this opens RallerenFragment. FAILURE is ignored.
 */
public class OnAuthenticationDialogResultCallback implements AuthenticationDialogManager.OnAuthenticationResult {
    private final FragmentActivity activity;
    private final MyFragment myCurrentlyVisibleFragment;

    public OnAuthenticationDialogResultCallback(FragmentActivity activity, MyFragment myCurrentlyVisibleFragment) {
        this.activity = activity;
        this.myCurrentlyVisibleFragment = myCurrentlyVisibleFragment;
    }

    @Override
    public void onResult(AuthenticationDialogManager.AuthenticationResult result) {

        if (result == AuthenticationDialogManager.AuthenticationResult.SUCCESS) {
            RallerenFragment fragment = new RallerenFragment();

            // The currently visible fragment does the navigation when one was given; otherwise the
            // activity replaces the main content container directly, adding the transaction to the
            // back stack so Back returns to the previous screen. With both null nothing happens.
            if (myCurrentlyVisibleFragment != null) {
                myCurrentlyVisibleFragment.goToFragment(fragment);
            } else if (activity != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_main, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }
}
