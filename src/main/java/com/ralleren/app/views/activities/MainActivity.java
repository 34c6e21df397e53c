package com.ralleren.app.views.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralleren.app.R;
import com.ralleren.app.callbacks.OnAuthenticationDialogResultCallback;
import com.ralleren.app.managers.authentication.AuthenticationDialogManager;
import com.ralleren.app.utils.MyFragment;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.views.fragments.AboutFragment;
import com.ralleren.app.views.fragments.HomeFragment;

/**
 * Hosts the screens in content_main, starting with HomeFragment. Asks for authentication when no
 * PIN code is stored and when the PIN code is reset by a push message.
 */
public class MainActivity extends AppCompatActivity {

    private final PushDataReceiver pushDataReceiver = new PushDataReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            showHome();
            // Home must be in place first, so a successful authentication goes through it.
            getSupportFragmentManager().executePendingTransactions();
            if (RallerenAppDemo.mUtils.getPrefPinCode() == null) {
                startAuthentication();
            }
        }
    }

    /**
     * The receiver is registered only while the activity is in front, so its fragment changes
     * never come after the state is saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(PushDataReceiver.ACTION_APPS_PERMISSION_CHANGED);
        filter.addAction(PushDataReceiver.ACTION_RESET_PIN_CODE);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushDataReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushDataReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            startFragment(new AboutFragment(), "AboutFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces content_main with the fragment under the tag and adds the change to the back stack.
     */
    public void startFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Clears the back stack and shows a new HomeFragment, whose tiles follow the stored permissions.
     */
    private void showHome() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.content_main, new HomeFragment()).commit();
    }

    /**
     * On success the two-factor screen is opened through the visible MyFragment, if there is one.
     */
    private void startAuthentication() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
        AuthenticationDialogManager.authenticate(this, new OnAuthenticationDialogResultCallback(this,
                fragment instanceof MyFragment ? (MyFragment) fragment : null));
    }

    /**
     * Receives the local broadcasts of MyFirebaseMessagingService: changed app permissions show
     * home again, and a reset PIN code asks for authentication.
     */
    public static class PushDataReceiver extends BroadcastReceiver {
        public static final String ACTION_APPS_PERMISSION_CHANGED =
                "com.ralleren.app.views.activities.MainActivity.PushDataReceiver.ACTION_CUSTOM_APPS_PERMISSION_CHANGED_MAINACTIVITY";
        public static final String ACTION_RESET_PIN_CODE =
                "com.ralleren.app.views.activities.MainActivity.PushDataReceiver.ACTION_CUSTOM_RESET_PIN_CODE_MAINACTIVITY";

        private final MainActivity activity;

        PushDataReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_APPS_PERMISSION_CHANGED.equals(intent.getAction())) {
                activity.showHome();
            } else if (ACTION_RESET_PIN_CODE.equals(intent.getAction())) {
                activity.startAuthentication();
            }
        }
    }
}
