/*
 * Groups an integer-to-long map, a last-access time and a final lock object; the class itself does
 * no locking.
 */
package unnamed;

import android.support.v4.util.ArrayMap;

import java.util.Map;

public class CacheStore {

    public long lastAccessTime;
    public final Object lock = new Object();
    public final Map<Integer, Long> cache = new ArrayMap<Integer, Long>();
}
