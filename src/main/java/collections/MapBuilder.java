package collections;

import core.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    /** A map of the pairs, in the order given. */
    @SafeVarargs
    public static Map<String, Object> of(Pair<String, ?>... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Pair<String, ?> pair : pairs) map.put(pair.first, pair.second);
        return map;
    }
}
