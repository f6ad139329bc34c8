package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/** Ordered key/value pairs. */
public class MPropertyContainer {
    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public int size() {
        return map.size();
    }

    public String get(String key) {
        return map.get(key);
    }

    /** Sets a value; null removes the key. */
    public void set(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /** The keys in insertion order. */
    public String[] getKeys() {
        return map.keySet().toArray(new String[map.size()]);
    }
}
