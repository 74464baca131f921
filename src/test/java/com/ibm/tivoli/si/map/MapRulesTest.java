/*
 * Robolectric tests of the map code's rules: which JSON resources fall inside a rectangle and
 * become markers, how a Cache evicts by size, drops expired items only when every remove listener
 * agrees, and keeps items added from another thread while it recycles, and which status events
 * JSStatusChangedEvent accepts. Each test builds its own objects.
 */
package com.ibm.tivoli.si.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tivoli.si.event.JSEventInvalidJSONException;
import com.ibm.tivoli.si.event.JSStatusChangedEvent;
import com.ibm.tivoli.si.map.cache.Cache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    @Test
    public void onlyResourcesWithCoordinatesInsideTheBoundsBecomeMarkers() throws Exception {
        // Entry 1 lies inside the 0..10 square, entry 2 has x 11 outside it, entry 3 has no
        // coordinates, and entry 4 sits on the corner (10, 0), so two markers come back and points
        // on the edge count as inside.
        JSONArray resources = new JSONArray("[{\"_id\":\"1\",\"longitudex\":5,\"latitudey\":5},{\"_id\":\"2\",\"longitudex\":11,\"latitudey\":5},"
                + "{\"_id\":\"3\"},{\"_id\":\"4\",\"longitudex\":10,\"latitudey\":0}]");
        LocalizedResource[] markers = new ResourceLocationExtractor(new RectD(0, 0, 10, 10)).getLocalizedResources(resources);
        assertEquals(2, markers.length);
        assertEquals("1", markers[0].getAttributes().get("_id"));
        assertEquals("4", markers[1].getAttributes().get("_id"));
        // Entry 4, the second marker, gets label "2" yet index 3, its zero-based place among the
        // input entries.
        assertEquals("2", markers[1].getAttributes().get("label"));
        assertEquals(3, markers[1].getAttributes().get("index"));
        // The markers' _id values joined with commas, in marker order.
        assertEquals("1,4", AbstractMap.generateUUID(markers));
    }

    /**
     * Puts a few milliseconds between cache operations so consecutive adds do not share a clock
     * reading.
     */
    private static void later() throws InterruptedException {
        Thread.sleep(5);
    }

    @Test
    public void theCacheDropsItsOldestItemPastItsSize() throws Exception {
        // A cache of at most 2 items: adding "c" evicts "a", the earliest of the three.
        Cache<String> cache = new Cache<String>(false, 2);
        cache.add("a");
        later();
        cache.add("b");
        later();
        cache.add("c");
        assertEquals(2, cache.getSize());
        assertFalse(cache.contains("a"));
        assertTrue(cache.contains("b") && cache.contains("c"));
    }

    @Test
    public void expiredItemsGoOnlyWhenEveryListenerAgrees() throws Exception {
        // A lifetime of 0 minutes, so after later() both items count as expired at recycle.
        Cache<String> cache = new Cache<String>(false, 0, 0, Cache.TimeUnit.MINUTE);
        List<String> asked = new ArrayList<String>();
        // ArrayList.add returns true, so this listener records each item offered and always
        // agrees; only the next listener decides.
        cache.addRemoveListener(item -> asked.add((String) item));
        cache.addRemoveListener(item -> !item.equals("kept"));
        cache.add("kept");
        cache.add("gone");
        later();
        cache.recycle();
        assertTrue(cache.contains("kept"));
        assertFalse(cache.contains("gone"));
        // Both items were offered to the listeners, the refused one included.
        assertEquals(2, asked.size());
        // An explicit remove also asks the listeners: it is refused for "kept", so it answers
        // false and the item stays, while "asked" passes both and goes.
        assertFalse(cache.remove("kept"));
        assertTrue(cache.contains("kept"));
        cache.add("asked");
        assertTrue(cache.remove("asked"));
        assertFalse(cache.contains("asked"));

        // With 10 minutes to live, "new" is not expired yet, so recycle keeps it.
        Cache<String> fresh = new Cache<String>(false, 0, 10, Cache.TimeUnit.MINUTE);
        fresh.add("new");
        fresh.recycle();
        assertTrue(fresh.contains("new"));
    }

    @Test
    public void itemsAddedWhileTheCacheRecyclesAreAllKept() throws Exception {
        Cache<Integer> cache = new Cache<Integer>(false);
        Thread adder = new Thread(() -> {
            for (int i = 0; i < 100000; i++) {
                cache.add(i);
            }
        });
        adder.start();
        // Recycles over and over on this thread while the adder runs, so any item lost to the race
        // leaves the count under 100000.
        while (adder.isAlive()) {
            cache.recycle();
        }
        assertEquals(100000, cache.getSize());
    }

    @Test
    public void aStatusEventNeedsAKnownStandaloneStatus() throws Exception {
        assertEquals("INITIALIZED", new JSStatusChangedEvent(new JSONObject("{\"type\":\"onStatusChanged\",\"status\":\"INITIALIZED\"}"))
                .getData().getString("status"));
        // Rejected in turn: no type, no status, and the statuses LOST and INITIALIZATION_FAILED;
        // fail(bad) names any input that got through.
        for (String bad : new String[] {"{\"status\":\"INITIALIZED\"}", "{\"type\":\"onStatusChanged\"}",
                "{\"type\":\"onStatusChanged\",\"status\":\"LOST\"}", "{\"type\":\"onStatusChanged\",\"status\":\"INITIALIZATION_FAILED\"}"}) {
            try {
                new JSStatusChangedEvent(new JSONObject(bad));
                fail(bad);
            } catch (JSEventInvalidJSONException expected) {
                // refused
            }
        }
    }
}
