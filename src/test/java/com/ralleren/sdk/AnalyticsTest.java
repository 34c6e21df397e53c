package com.ralleren.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralleren.app.AppHost;
import com.ralleren.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Event recording: the refused init's events reach the analytics server as JSON and are then
 * cleared from the SDK's database.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Each posted body is an object holding an events array, and every element becomes one string
     * of eventType then event; for example, eventType API with event INIT gives "API INIT".
     */
    private static List<String> postedEvents(StandInServer server) throws JSONException {
        List<String> events = new ArrayList<>();
        for (String body : server.analyticsEvents()) {
            JSONArray posted = new JSONObject(body).getJSONArray("events");
            for (int i = 0; i < posted.length(); i++) {
                events.add(posted.getJSONObject(i).getString("eventType") + " " + posted.getJSONObject(i).getString("event"));
            }
        }
        return events;
    }

    @Test
    public void refusedInitIsPostedAndCleared() throws Exception {
        StandInServer server = AppHost.startServer();
        try {
            assertFalse(RallerenSDK.init("any-key", RuntimeEnvironment.getApplication()));

            assertTrue(AppHost.await(() -> {
                try {
                    List<String> events = postedEvents(server);
                    return events.contains("API INIT") && events.contains("ERROR INITIALIZATION_FAILURE");
                } catch (JSONException e) {
                    return false;
                }
            }));
            // The server can receive the post before the sender thread clears the rows, so the
            // thread is allowed to finish before the database is checked.
            EventStore.awaitSender();
            assertTrue(EventStore.find(EventManager.EventCategory.API, "INIT").isEmpty());
            assertTrue(EventStore.find(EventManager.EventCategory.ERROR, "INITIALIZATION_FAILURE").isEmpty());
        } finally {
            // Stopped in finally because this class has no after-hook to stop it.
            AppHost.stopServer(server);
        }
    }
}
