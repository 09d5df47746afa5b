package itlm.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map of pending entries that expire a fixed time after they were put. An expired entry is
 * removed by removeExpired() and a thread waiting on its value is woken.
 */
public class PendingMap {

    private final long timeout;
    private final Map values = new HashMap();
    private final Map deadlines = new HashMap();

    public PendingMap(long timeout) {
        this.timeout = timeout;
    }

    public synchronized Object get(Object key) {
        return values.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        // A second put of a key restarts its deadline from now.
        deadlines.put(key, Long.valueOf(System.currentTimeMillis() + timeout));
        return values.put(key, value);
    }

    public synchronized Object remove(Object key) {
        // The deadline goes with the value, so a removed key never expires later.
        deadlines.remove(key);
        return values.remove(key);
    }

    public void removeExpired() {
        Map expired = new HashMap();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Iterator i = deadlines.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                // Expired once the deadline is reached: with timeout 200, an entry put at 1000
                // expires on a pass at 1200 or later.
                if (((Long) entry.getValue()).longValue() <= now) {
                    expired.put(entry.getKey(), values.remove(entry.getKey()));
                    i.remove();
                }
            }
        }
        // Waiters are woken outside the map's lock, as they may read the map again.
        for (Iterator i = expired.values().iterator(); i.hasNext(); ) {
            Object value = i.next();
            // HashMap keeps null values; there is no monitor to wake for them.
            if (value != null) {
                // To be woken here, a waiter has to wait on the value object itself.
                synchronized (value) {
                    value.notifyAll();
                }
            }
        }
    }
}
