/*
 * Saves one record to each of the SDK's two event tables and reads both back field by field.
 * saveEvent writes to the events table when its second argument is false and to the pending table
 * when it is true. Both tables are emptied first so that the counts reflect only these two
 * records.
 */
package com.ralleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's event store: each table reads back what was saved, absent fields stay null, and
 * clearing one table leaves the other.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {

    @Test
    public void eventsAreStoredAndReadBackPerTable() {
        // The sender thread may still be writing or clearing rows, so it is allowed to end before
        // the tables are emptied.
        EventStore.awaitSender();
        assertTrue(EventDatabase.clearEvents());
        assertTrue(EventDatabase.clearPendingEvents());

        // Every field is set, so each column is checked for a full round trip.
        EventManager.EventRecord sent = new EventManager.EventRecord(1000L, EventManager.EventCategory.INTERNAL,
                "SEND", "DATA", 44100, "HIGH", "hello", 250L, 3, 7);
        // Only the timestamp, category, name and data are set, which checks that unset fields read
        // back as null and not as zero.
        EventManager.EventRecord pending = new EventManager.EventRecord(2000L, EventManager.EventCategory.ERROR,
                "EXCEPTION", null, null, null, "trace", null, null, null);
        assertTrue(EventDatabase.saveEvent(sent, false));
        assertTrue(EventDatabase.saveEvent(pending, true));

        EventManager.EventRecord[] events = EventDatabase.getEvents();
        assertEquals(1, events.length);
        EventManager.EventRecord read = events[0];
        assertEquals(Long.valueOf(1000L), read.timestamp);
        assertEquals(EventManager.EventCategory.INTERNAL, read.category);
        assertEquals("SEND", read.eventName);
        assertEquals("DATA", read.dataType);
        assertEquals(Integer.valueOf(44100), read.sampleRate);
        assertEquals("HIGH", read.rangeMode);
        assertEquals("hello", read.data);
        assertEquals(Long.valueOf(250L), read.duration);
        assertEquals(Integer.valueOf(3), read.repeats);
        assertEquals(Integer.valueOf(7), read.volume);

        EventManager.EventRecord[] pendingEvents = EventDatabase.getPendingEvents();
        assertEquals(1, pendingEvents.length);
        assertEquals("trace", pendingEvents[0].data);
        assertNull(pendingEvents[0].dataType);
        assertNull(pendingEvents[0].sampleRate);
        assertNull(pendingEvents[0].duration);

        // Clearing the events table leaves the pending record in place, so the two tables are
        // cleared separately.
        assertTrue(EventDatabase.clearEvents());
        assertEquals(0, EventDatabase.getEvents().length);
        assertEquals(1, EventDatabase.getPendingEvents().length);
    }
}
