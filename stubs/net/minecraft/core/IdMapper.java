// Stand-in for Minecraft's IdMapper: dense ids in insertion order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Minecraft's IdMapper, this stub has no way to look a value up by id.
 */
public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }
}
