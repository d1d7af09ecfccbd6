/*
 * Checks the shared WatchfaceRegistry singleton against the real catalog: its order, keys,
 * filtering and lookup, and that edits made through it reach the lists and objects that other
 * callers already hold.
 */
package jalnemex.wearwatchfaces;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import jalnemex.wearwatchfaces.catalog.Availability;
import jalnemex.wearwatchfaces.catalog.Watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WatchfaceRegistryTest {

    private final WatchfaceRegistry registry = WatchfaceRegistry.getInstance();

    @Test
    public void listsNewestFirstAndFindsByKeyAndAvailability() {
        List<Watchface> all = registry.getWatchfaces();
        // Numbers fall from 48 to 1 along the list.
        assertEquals(48, (int) all.get(0).number);
        assertEquals(1, (int) all.get(all.size() - 1).number);

        List<String> keys = registry.getKeys();
        // Keys do not follow numbers: watchface_6 belongs to face 21, as checked below.
        assertEquals("watchface_24", keys.get(0));
        assertEquals("watchface_1", keys.get(keys.size() - 1));
        assertFalse(keys.contains(null));

        List<Watchface> featured = registry.getByAvailability(Availability.FEATURED);
        for (Watchface w : featured) {
            assertEquals(Availability.FEATURED, w.availability);
        }
        assertEquals(12, featured.size());
        assertEquals("Loop", featured.get(featured.size() - 1).name);
        // A null availability matches nothing instead of throwing.
        assertTrue(registry.getByAvailability(null).isEmpty());

        Watchface kompass = registry.findByKey("watchface_6");
        assertEquals(21, (int) kompass.number);
        assertFalse(kompass.isFree());
        assertTrue(all.get(1).isFree());
        assertNull(registry.findByKey("watchface_99"));
        // A null key gives null instead of throwing.
        assertNull(registry.findByKey(null));
    }

    @Test
    public void changesReachEveryCaller() {
        List<Watchface> earlier = registry.getByAvailability(Availability.FREE);
        Watchface santa = registry.findByKey("watchface_7");
        // This has the same key and name as the registry's entry, yet the registry does not match
        // the two: replace throws IndexOutOfBoundsException for it and removeAll skips it.
        Watchface copy = new Watchface(23, "Santa", "Example Studio", 0, "watchface_7", Availability.NONE);
        int index = registry.getWatchfaces().indexOf(santa);

        registry.replace(santa);
        // Replacing an entry with itself keeps it at the same index.
        assertSame(santa, registry.getWatchfaces().get(index));
        assertThrows(IndexOutOfBoundsException.class, () -> registry.replace(copy));

        registry.markAllFlagged();
        // A list fetched earlier sees the flag, so it shares the registry's Watchface objects.
        assertTrue(earlier.get(0).flagged);

        int size = registry.getWatchfaces().size();
        registry.removeAll(Collections.singletonList(copy));
        assertEquals(size, registry.getWatchfaces().size());
        registry.removeAll(Collections.singletonList(santa));
        assertEquals(size - 1, registry.getWatchfaces().size());
        // Removing the registry's own object also drops its key from lookups.
        assertNull(registry.findByKey("watchface_7"));
    }
}
