/*
 * Each event carries the stored username under user_email plus one caller-chosen key and value.
 * The nested classes hold the string constants used as event titles, keys and values for the demo,
 * sign-up, authentication and sonic cue flows.
 */
package com.ralleren.app.managers;

import android.content.Context;
import android.os.Bundle;

import com.ralleren.app.utils.RallerenAppDemo;

/**
 * A singleton that sends analytics events through RallerenAppDemo.mFirebaseAnalytics.
 */
public class FirebaseEventManager {


    private static FirebaseEventManager instance = null;
    public static final String DEVICE_ID = "device_id";
    public static final String USER_EMAIL = "user_email";


    private FirebaseEventManager(Context context) {
    }


    /**
     * The instance is created on the first call and the same one is returned afterwards, so the
     * context passed on later calls has no effect.
     */
    public static FirebaseEventManager getInstance(Context context) {

        if (instance == null) {

            instance = new FirebaseEventManager(context);
        }
        return instance;
    }

    /**
     * For example, sendFirebaseEvent(AuthEvent.TITLE, AuthEvent.AUTH_STATUS,
     * AuthEvent.AUTH_SUCCEEDED) logs an event named "auth_event" with auth_status set to
     * "auth_succeeded" and user_email set to the stored username.
     */
    public void sendFirebaseEvent(String eventTitle, String eventName, String eventDetails) {

        Bundle bundle = new Bundle();

        String username = RallerenAppDemo.mUtils.getPrefUsername();
        bundle.putString(USER_EMAIL, username);

        // Put after the username, so an eventName of "user_email" would replace it.
        bundle.putString(eventName, eventDetails);
        RallerenAppDemo.mFirebaseAnalytics.logEvent(eventTitle, bundle);

        return;
    }

    public static class DemoEvent {
        public static final String TITLE = "demo_event";
        public static final String DEMO = "demo";
        public static final String IPS = "ips";
        public static final String SONIC_QR = "sonic_qr";
        public static final String DEMO_SDK = "demo_sdk";
        public static final String EMOJI_CHAT = "emoji_chat";
        public static final String SECOND_FACTOR_AUTH = "second_factor_auth";

    }

    public static class SignEvent {
        public static final String TITLE = "sign_event";
        public static final String VALID_USER_NAME_ENTERED = "valid_user_name_entered";
        public static final String EMAIL_CONFIRMATION_SENT = "email_confirmation_sent";
        public static final String PRIVACY_POLICY_AGREED = "privacy_policy_agreed";
        public static final String PIN_CODE_ENTERED = "pin_code_entered";
        public static final String EMAIL_CONFIRMED = "email_confirmed";
        public static final String SIGN_FORGOT_PIN_CODE = "sign_forgot_pin_code";
        public static final String SIGN_MODE = "sign_mode";
    }

    public static class AuthEvent {
        public static final String TITLE = "auth_event";
        public static final String AUTH_STATUS = "auth_status";
        public static final String CONTACT_US_PRESSED = "contact_us_pressed";
        public static final String TOKEN_RECEIVED = "token_received";
        public static final String PIN_CODE = "pin_code";
        public static final String FINGERPRINT = "fingerprint";

        public static final String AUTH_FORGOT_PIN_CODE = "auth_forgot_pin_code";
        public static final String FIRST_AUTH_FACTOR = "first_auth_factor";

        public static final String RESET_PIN_CODE_COMPLETED = "reset_pin_code_completed";
        public static final String AUTH_FAILED = "auth_failed";
        public static final String AUTH_SUCCEEDED = "auth_succeeded";
        public static final String IN_LISTENING_MODE = "in_listening_mode";

    }

    /**
     * IN_LISTENING_MODE has the same string as AuthEvent.IN_LISTENING_MODE, so the two are told
     * apart only by the event title.
     */
    public static class SonicCueEvent {
        public static final String TITLE = "sonic_cue_event";
        public static final String SONIC_CUE_DETECTED = "sonic_cue_detected";
        public static final String IN_LISTENING_MODE = "in_listening_mode";
    }

}
