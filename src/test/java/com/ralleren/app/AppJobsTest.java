/*
 * Runs the app's jobs under Robolectric the way a user and the SDK would drive them. AppHost lets
 * a user in, opens screens and reads the fragment in content_main. SdkReceiver delivers symbols
 * and data as if they had been heard, and the assertions then read the views. Tests that rely on
 * timers either sleep in real time or move the main looper's clock on. restoreDefaults undoes what
 * a test changed in the SDK listeners, the stored permissions and the sign-in flag.
 */
package com.ralleren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.app.utils.RallerenAppDemo;
import com.ralleren.app.views.activities.MainActivity;
import com.ralleren.app.views.activities.SignActivity;
import com.ralleren.app.views.fragments.AboutFragment;
import com.ralleren.app.views.fragments.Chat.EmojieChatFragment;
import com.ralleren.app.views.fragments.IPS.IpsMainFragment;
import com.ralleren.app.views.fragments.IPS.IpsReceiveFragment;
import com.ralleren.app.views.fragments.IPS.IpsSendFragment;
import com.ralleren.app.views.fragments.SdkDemo.DemoDataReceiveFragment;
import com.ralleren.app.views.fragments.SdkDemo.DemoDataSendFragment;
import com.ralleren.app.views.fragments.SdkDemo.DemoMainFragment;
import com.ralleren.app.views.fragments.SdkDemo.DemoSymbolSendFragment;
import com.ralleren.app.views.fragments.SonicCue.SonicCueFragment;
import com.ralleren.app.views.fragments.SonicCue.SonicCuePromotionFragment;
import com.ralleren.app.views.fragments.SonicCue.SonicCueValueFragment;
import com.ralleren.app.views.fragments.SonicCue.SonicCueWelcomeFragment;
import com.ralleren.sdk.RallerenSDK;
import com.ralleren.sdk.SdkReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.Fragment;

import java.time.Duration;

/**
 * The app's jobs that need no server, each run from the app's own start and navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Screens add data listeners and symbol detectors to the SDK, and tests store permissions and
     * the already-entered flag. All of these are cleared after each test, so the next test starts
     * like a first run.
     */
    @After
    public void restoreDefaults() {
        RallerenSDK.clearDataListeners();
        RallerenSDK.clearSymbolDetectors();
        // An all-false array with one entry per Apps value switches every app off before the
        // defaults are written on top. Apps that permitAll turned on therefore do not stay on.
        RallerenAppDemo.mAppsPermissions.setPrefAppsPermission(new boolean[AppsPermissions.Apps.values().length]);
        RallerenAppDemo.mAppsPermissions.setDefaultAppsPermission();
        RallerenAppDemo.mUtils.setPrefAlreadyEntered(false);
    }

    /**
     * Checks what RallerenAppDemo.onCreate left behind: analytics and the event manager are set
     * up, and the first-run permissions allow SONIC_CUE but not DEMO.
     */
    @Test
    public void startSetsUpTheAppAndLaunchesSignIn() {
        assertNotNull(RallerenAppDemo.mFirebaseAnalytics);
        assertNotNull(RallerenAppDemo.mFirebaseEventManager);
        assertTrue(RallerenAppDemo.mAppsPermissions.isAppPermitted(AppsPermissions.Apps.SONIC_CUE));
        assertFalse(RallerenAppDemo.mAppsPermissions.isAppPermitted(AppsPermissions.Apps.DEMO));
        assertFalse(RallerenSDK.isInitialized());

        // The intent comes from the package manager. This checks the manifest's launcher entry
        // instead of starting SignActivity by name.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SignActivity.class.getName(), launch.getComponent().getClassName());
        // setup() creates, starts and resumes the activity. The already-entered flag is false, so
        // onCreate inflates the sign-up layout with etEmail instead of forwarding to MainActivity.
        Activity signIn = Robolectric.buildActivity(SignActivity.class, launch).setup().get();
        assertNotNull(signIn.findViewById(R.id.etEmail));
    }

    @Test
    public void homeShowsTilesPerPermissionAndEachOpensItsScreen() throws Exception {
        MainActivity main = AppHost.startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llVisualization).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llSdkDemo).getVisibility());

        main.findViewById(R.id.llVisualization).performClick();
        // The click commits its fragment change asynchronously. shown idles the main looper and
        // runs pending transactions before it reads content_main.
        assertTrue(AppHost.shown(main) instanceof EmojieChatFragment);

        AppHost.permitAll();
        // The first activity keeps the tiles it already laid out. A new MainActivity builds a new
        // HomeFragment, which reads the permissions just stored, so the SDK demo tile can now be
        // clicked.
        main = AppHost.startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llIndoorPositioning).getVisibility());
        main.findViewById(R.id.llSdkDemo).performClick();
        assertTrue(AppHost.shown(main) instanceof DemoMainFragment);
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = AppHost.startMain();
        // clickMenuItem goes through onOptionsItemSelected, which opens AboutFragment under the
        // tag "AboutFragment".
        shadowOf(main).clickMenuItem(R.id.action_about);
        Fragment about = AppHost.shown(main);
        assertTrue(about instanceof AboutFragment);
        assertEquals("Version: 5.1.1-F", ((TextView) about.getView().findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void emojiChatShowsTheEmojiOfAReceivedSymbol() {
        MainActivity main = AppHost.startMain();
        main.findViewById(R.id.llVisualization).performClick();
        View chat = AppHost.shown(main).getView();

        // The chat reacts to the delivered symbol through its own detector. Symbol 22 is expected
        // to show emoji_3.
        SdkReceiver.deliverSymbol(22);
        ImageView shown = chat.findViewById(R.id.ivMain);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(R.drawable.emoji_3, shadowOf(shown.getDrawable()).getCreatedFromResId());

        SdkReceiver.deliverSymbol(30);
        // Symbol 30 is expected to leave the image unchanged, so it still shows emoji_3.
        assertEquals(R.drawable.emoji_3, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void indoorPositioningMovesTheIconToTheRoomHeardFiveTimes() throws Exception {
        MainActivity main = AppHost.startMain();
        AppHost.open(main, new IpsMainFragment()).getView().findViewById(R.id.btnRoom).performClick();
        View room = AppHost.shown(main).getView();
        View livingRoom = room.findViewById(R.id.buttonLivingRoom);
        // The first click sets the pressed background and the second click sets the plain one
        // again.
        livingRoom.performClick();
        assertEquals(R.drawable.toggle_dark_demo_pressed_button, shadowOf(livingRoom.getBackground()).getCreatedFromResId());
        livingRoom.performClick();
        assertEquals(R.drawable.toggle_dark_demo_button, shadowOf(livingRoom.getBackground()).getCreatedFromResId());

        // Back pops the room screen off the back stack and returns to the main IPS screen, whose
        // visitor button opens the receive screen.
        main.onBackPressed();
        AppHost.shown(main).getView().findViewById(R.id.btnVisitor).performClick();
        Fragment visitor = AppHost.shown(main);
        assertTrue(visitor instanceof IpsReceiveFragment);
        View icon = visitor.getView().findViewById(R.id.iconLocation);

        for (int i = 0; i < 4; i++) {
            SdkReceiver.deliverSymbol(20);
        }
        // Four deliveries of symbol 20 are not enough, and the icon stays hidden. The fifth
        // delivery is expected to show it.
        assertEquals(View.INVISIBLE, icon.getVisibility());
        SdkReceiver.deliverSymbol(20);
        assertEquals(View.VISIBLE, icon.getVisibility());
        float firstRoom = icon.getX();
        for (int i = 0; i < 5; i++) {
            SdkReceiver.deliverSymbol(17);
        }
        // Five deliveries of symbol 17 must move the icon by more than one pixel along x from
        // where symbol 20 put it.
        assertNotEquals(firstRoom, icon.getX(), 1f);

        // Two seconds of silence hide it again.
        Thread.sleep(3000);
        // After the real sleep, idle runs the tasks the main looper has due. One of them is
        // expected to hide the icon.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, icon.getVisibility());
    }

    @Test
    public void sonicCueOpensTheWelcomeAndThePromotionOnTheirSymbols() throws Exception {
        MainActivity main = AppHost.startMain();
        main.findViewById(R.id.llSonicCue).performClick();
        assertTrue(AppHost.shown(main) instanceof SonicCueFragment);

        // Nine deliveries of symbol 10 are expected to replace SonicCueFragment with the welcome
        // screen.
        for (int i = 0; i < 9; i++) {
            SdkReceiver.deliverSymbol(10);
        }
        assertTrue(AppHost.shown(main) instanceof SonicCueWelcomeFragment);

        // A single 14 comes before nine deliveries of 12. After them the promotion screen is
        // expected.
        SdkReceiver.deliverSymbol(14);
        for (int i = 0; i < 9; i++) {
            SdkReceiver.deliverSymbol(12);
        }
        assertTrue(AppHost.shown(main) instanceof SonicCuePromotionFragment);
        // The welcome screen, once left, opens no value screen; promotion and value left by Back
        // stay closed.
        Thread.sleep(10500);
        // After more than ten real seconds the promotion screen is still shown, so nothing
        // replaced it on its own.
        assertTrue(AppHost.shown(main) instanceof SonicCuePromotionFragment);
        main.onBackPressed();
        // The looper clock is moved on instead of slept through. Any delayed callback posted by
        // the screen just left would run here and change what content_main shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.open(main, new SonicCueValueFragment());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(AppHost.shown(main) instanceof SonicCueWelcomeFragment);
    }

    /**
     * With every app permitted, each send is expected to end in a failure toast that names its
     * input, and received data fills the list.
     */
    @Test
    public void sdkDemoSendsEndInTheirFailureToastsAndReceivedDataIsListed() throws Exception {
        AppHost.permitAll();
        MainActivity main = AppHost.startMain();
        View demo = AppHost.open(main, new DemoMainFragment()).getView();
        ((RadioButton) demo.findViewById(R.id.rbData)).setChecked(true);
        // Checking the data radio button reveals the buttons for the data direction.
        assertEquals(View.VISIBLE, demo.findViewById(R.id.llDataComunnicationDirectionBtn).getVisibility());

        demo.findViewById(R.id.btnDataSend).performClick();
        Fragment send = AppHost.shown(main);
        assertTrue(send instanceof DemoDataSendFragment);
        ((EditText) send.getView().findViewById(R.id.etMessage)).setText("hello");
        ((EditText) send.getView().findViewById(R.id.etRepeats)).setText("99999999999");
        // The repeat count is larger than an int can hold (2147483647). Even so, the expected
        // toast is the failed-send one naming the message, not a parse error.
        send.getView().findViewById(R.id.btnSend).performClick();
        assertEquals(main.getString(R.string.failed_send) + " hello", ShadowToast.getTextOfLatestToast());

        View symbolSend = AppHost.open(main, new DemoSymbolSendFragment()).getView();
        EditText symbol = symbolSend.findViewById(R.id.etSymbol);
        symbol.setText("7");
        symbolSend.findViewById(R.id.btnSend).performClick();
        assertEquals(main.getString(R.string.failed_send) + " 7", ShadowToast.getTextOfLatestToast());
        // The symbol field must be usable again once a send has ended, whether it failed or was
        // refused.
        assertTrue(symbol.isEnabled());
        symbolSend.findViewById(R.id.btnDurationOff).performClick();
        ((EditText) symbolSend.findViewById(R.id.etDuration)).setText("1.5");
        symbol.setText("42");
        symbolSend.findViewById(R.id.btnSend).performClick();
        assertEquals(main.getString(R.string.failed_send) + " 42", ShadowToast.getTextOfLatestToast());
        assertTrue(symbol.isEnabled());
        symbol.setText("abc");
        symbolSend.findViewById(R.id.btnSend).performClick();
        // Text that is not an integer gets its own error toast instead of a failed send.
        assertEquals("Error: Invalid input, could not be parsed into an integer.", ShadowToast.getTextOfLatestToast());
        assertTrue(symbol.isEnabled());

        View receive = AppHost.open(main, new DemoDataReceiveFragment()).getView();
        ListView received = receive.findViewById(R.id.lv_tableReceived);
        SdkReceiver.deliverData("first");
        SdkReceiver.deliverData("second");
        // Each delivered text adds one row, so two deliveries give a count of 2, and clear empties
        // the adapter.
        assertEquals(2, received.getAdapter().getCount());
        receive.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, received.getAdapter().getCount());
    }
}
