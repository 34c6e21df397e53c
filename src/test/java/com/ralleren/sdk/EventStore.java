package com.ralleren.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads back the events the SDK stored in its database, in both of its tables.
 */
public final class EventStore {
    private EventStore() {
    }

    static List<EventManager.EventRecord> find(EventManager.EventCategory category, String eventName) {
        List<EventManager.EventRecord> found = new ArrayList<>();
        synchronized (EventDatabase.class) {
            for (EventManager.EventRecord[] table : new EventManager.EventRecord[][]{EventDatabase.getEvents(), EventDatabase.getPendingEvents()}) {
                for (EventManager.EventRecord record : table) {
                    if (record.category == category && record.eventName.equals(eventName)) {
                        found.add(record);
                    }
                }
            }
        }
        return found;
    }

    /** Waits up to five seconds for at least count such events: the SDK stores them from its sender thread too. */
    static List<EventManager.EventRecord> await(EventManager.EventCategory category, String eventName, int count) {
        long end = System.currentTimeMillis() + 5000;
        List<EventManager.EventRecord> found = find(category, eventName);
        while (found.size() < count && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
            found = find(category, eventName);
        }
        return found;
    }

    /** Waits up to five seconds for the SDK's sender threads to end. */
    static void awaitSender() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && senderAlive()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private static boolean senderAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().equals(EventManager.class.getName() + "$SendThread")) {
                return true;
            }
        }
        return false;
    }
}
