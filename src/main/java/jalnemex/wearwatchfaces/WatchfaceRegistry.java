/*
 * Keeps one process-wide, in-memory catalog of watch faces, seeded with a fixed list and sorted so
 * the highest number comes first. Callers get it through getInstance, then query the shared list
 * by key or availability, or change it in place by removing, replacing or flagging entries. Every
 * method reads and writes the same static list, so a change made through one call is seen by all
 * later ones, and queries return matches in the sorted order.
 */
package jalnemex.wearwatchfaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jalnemex.wearwatchfaces.catalog.Availability;
import jalnemex.wearwatchfaces.catalog.Watchface;

class WatchfaceRegistry {

    /**
     * Built during class initialization, and its constructor is what assigns watchfaces, because
     * static initializers run in textual order.
     */
    private static WatchfaceRegistry INSTANCE = new WatchfaceRegistry();
    /**
     * Must keep no initializer: one here would run after INSTANCE is built and overwrite the list
     * the constructor just stored.
     */
    private static ArrayList<Watchface> watchfaces;

    /**
     * Fills the list in number order, then sorts it descending by comparing w2 to w1, so 48 comes
     * before 47 and 1 ends up last. Entries with a null key are the ones isFree reports as free,
     * and every other entry carries a key that getKeys and findByKey use.
     */
    private WatchfaceRegistry() {
        watchfaces = new ArrayList<Watchface>();
        watchfaces.add(new Watchface(1, "Uhr 1", "Example Studio", R.drawable.preview_normal_1, "watchface_1", Availability.NONE));
        watchfaces.add(new Watchface(2, "Loop", "Example Studio", R.drawable.preview_normal_2, "watchface_2", Availability.FEATURED));
        watchfaces.add(new Watchface(3, "Uhr 2", "Example Studio", R.drawable.preview_normal_3, "watchface_3", Availability.FEATURED));
        watchfaces.add(new Watchface(4, "Durchsicht", "Example Studio", R.drawable.preview_normal_4, "watchface_4", Availability.NONE));
        watchfaces.add(new Watchface(5, "Fadenkreuz", "Example Studio", R.drawable.preview_normal_5, "watchface_5", Availability.NONE));
        watchfaces.add(new Watchface(6, "Reticule", "Alex Sample", R.drawable.preview_normal_6, null, Availability.FREE));
        watchfaces.add(new Watchface(7, "HS Red", "Jordan Doe", R.drawable.preview_normal_7, null, Availability.FREE));
        watchfaces.add(new Watchface(8, "Analogue v2", "Alex Sample", R.drawable.preview_normal_8, null, Availability.FREE));
        watchfaces.add(new Watchface(9, "Argentum", "Alex Sample", R.drawable.preview_normal_9, null, Availability.FREE));
        watchfaces.add(new Watchface(10, "99", "designer.example", R.drawable.preview_normal_10, null, Availability.FREE));
        watchfaces.add(new Watchface(11, "Blips", "Sam Example", R.drawable.preview_normal_11, null, Availability.FREE));
        watchfaces.add(new Watchface(12, "Blue Essence", "Taylor Doe", R.drawable.preview_normal_12, null, Availability.FREE));
        watchfaces.add(new Watchface(13, "Blue Minimal", "Casey Sample", R.drawable.preview_normal_13, null, Availability.FREE));
        watchfaces.add(new Watchface(14, "Ceramic", "Studio North", R.drawable.preview_normal_14, null, Availability.FREE));
        watchfaces.add(new Watchface(15, "The One", "Studio East", R.drawable.preview_normal_15, null, Availability.FREE));
        watchfaces.add(new Watchface(16, "The Night Ranger", "Studio West", R.drawable.preview_normal_16, null, Availability.FREE));
        watchfaces.add(new Watchface(17, "Grey Elegance", "Morgan Doe", R.drawable.preview_normal_17, null, Availability.FREE));
        watchfaces.add(new Watchface(18, "Fortytwo", "Riley Sample", R.drawable.preview_normal_18, null, Availability.FREE));
        watchfaces.add(new Watchface(19, "Hot Rod", "Jamie Example", R.drawable.preview_normal_19, null, Availability.FREE));
        watchfaces.add(new Watchface(20, "Light Analogue", "Alex Sample", R.drawable.preview_normal_20, null, Availability.FREE));
        watchfaces.add(new Watchface(21, "Kompass", "Example Studio", R.drawable.preview_normal_21, "watchface_6", Availability.NONE));
        watchfaces.add(new Watchface(22, "Moto 360", "Motorola", R.drawable.preview_normal_22, null, Availability.FREE));
        watchfaces.add(new Watchface(23, "Santa", "Example Studio", R.drawable.preview_normal_23, "watchface_7", Availability.NONE));
        watchfaces.add(new Watchface(25, "WA01 Watchface", "Example Studio", R.drawable.preview_normal_25, "watchface_8", Availability.FEATURED));
        watchfaces.add(new Watchface(26, "WA02 Watchface", "Example Studio", R.drawable.preview_normal_26, "watchface_9", Availability.FEATURED));
        watchfaces.add(new Watchface(27, "WA03 Watchface", "Example Studio", R.drawable.preview_normal_27, "watchface_10", Availability.NONE));
        watchfaces.add(new Watchface(28, "Minimal Retro", "Robin Doe", R.drawable.preview_normal_28, null, Availability.FREE));
        watchfaces.add(new Watchface(29, "Simplism", "Studio South", R.drawable.preview_normal_29, "watchface_11", Availability.FEATURED));
        watchfaces.add(new Watchface(31, "BAUHAUS", "Quinn Sample", R.drawable.preview_normal_31, "watchface_13", Availability.FEATURED));
        watchfaces.add(new Watchface(32, "SQUARE60", "Drew Example", R.drawable.preview_normal_32, "watchface_14", Availability.NONE));
        watchfaces.add(new Watchface(33, "Beam Orbit", "Alex Sample", R.drawable.preview_normal_33, "watchface_15", Availability.NONE));
        watchfaces.add(new Watchface(34, "Stellar", "Avery Doe", R.drawable.preview_normal_34, null, Availability.FREE));
        watchfaces.add(new Watchface(35, "Peer", "Studio Central", R.drawable.preview_normal_35, null, Availability.FREE));
        watchfaces.add(new Watchface(36, "WA05 Watchface", "Example Studio", R.drawable.preview_normal_36, "watchface_16", Availability.FEATURED));
        watchfaces.add(new Watchface(37, "WA06 Watchface", "Example Studio", R.drawable.preview_normal_37, "watchface_17", Availability.FEATURED));
        watchfaces.add(new Watchface(39, "Light Precision", "Avery Doe", R.drawable.preview_normal_39, null, Availability.FREE));
        watchfaces.add(new Watchface(40, "WA07 Watchface", "Example Studio", R.drawable.preview_normal_40, "watchface_18", Availability.NONE));
        watchfaces.add(new Watchface(41, "WA08 Watchface", "Example Studio", R.drawable.preview_normal_41, "watchface_19", Availability.FEATURED));
        watchfaces.add(new Watchface(42, "Halloween", "Example Studio", R.drawable.preview_normal_42, "watchface_20", Availability.NONE));
        watchfaces.add(new Watchface(43, "WA09 Watchface", "Example Studio", R.drawable.preview_normal_43, "watchface_21", Availability.FEATURED));
        watchfaces.add(new Watchface(44, "WA10 Watchface", "Example Studio", R.drawable.preview_normal_44, "watchface_22", Availability.FEATURED));
        watchfaces.add(new Watchface(46, "WA12 Watchface", "Example Studio", R.drawable.preview_normal_46, null, Availability.FREE));
        watchfaces.add(new Watchface(47, "WA13 Watchface", "Example Studio", R.drawable.preview_normal_47, null, Availability.FREE));
        watchfaces.add(new Watchface(48, "WA14 Watchface", "Example Studio", R.drawable.preview_normal_48, "watchface_24", Availability.FEATURED));

        // Newest (highest number) first
        Collections.sort(watchfaces, (w1, w2) -> w2.number.compareTo(w1.number));
    }

    /**
     * Returns the single registry made at class load; the private constructor means no other
     * instance exists.
     */
    static WatchfaceRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Collects the key of each entry that has one, in the list's current order, and skips keyless
     * entries. The result is a new list, so changing it leaves the registry untouched.
     */
    List<String> getKeys() {
        List<String> keys = new LinkedList<>();
        for (Watchface w : watchfaces) {
            if (w.key != null) {
                keys.add(w.key);
            }
        }
        return keys;
    }

    /**
     * Builds a new list of entries whose availability is the same enum constant as the argument,
     * in registry order; passing null matches only entries whose availability is null.
     */
    List<Watchface> getByAvailability(Availability availability) {
        List<Watchface> result = new ArrayList<>();
        for (Watchface w : watchfaces) {
            if (w.availability == availability) {
                result.add(w);
            }
        }
        return result;
    }

    /**
     * Returns the first entry in registry order whose key equals the argument, or null when none
     * does. A null argument never matches, since equals(null) is false for any non-null key.
     */
    Watchface findByKey(String key) {
        for (Watchface w : watchfaces) {
            if (w.key != null && w.key.equals(key)) return w;
        }
        return null;
    }

    /**
     * Watchface does not override equals, so only the very same instances found in purchased are
     * dropped, not other objects with the same number.
     */
    void removeAll(List<Watchface> purchased) {
        watchfaces.removeAll(purchased);
    }

    /**
     * indexOf uses Object equality here, so the slot found is the one holding this same instance.
     * If w is not in the list, indexOf gives -1 and set throws IndexOutOfBoundsException.
     */
    void replace(Watchface w) {
        watchfaces.set(watchfaces.indexOf(w), w);
    }

    /**
     * Hands out the live shared list, not a copy, so a caller's changes are seen by every other
     * method here.
     */
    List<Watchface> getWatchfaces() {
        return watchfaces;
    }

    /**
     * The objects are shared, so the flag also shows through any list handed out earlier that
     * holds them.
     */
    void markAllFlagged() {
        for (Watchface w : watchfaces) {
            w.flagged = true;
        }
    }
}
