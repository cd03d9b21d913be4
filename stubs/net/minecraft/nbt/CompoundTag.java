// Stand-in for Minecraft's CompoundTag: a real map of named values (primitives, strings, arrays, tags).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    /**
     * This stub keeps insertion order and stores strings, ints and booleans as plain Java values,
     * whereas Minecraft's CompoundTag holds Tag objects in a HashMap.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Only the exact stored Java type matches, so getIntOr on a stored boolean returns the
     * fallback, whereas Minecraft converts between numeric tags.
     */
    private <T> Optional<T> get(String key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value.clone());
    }

    public Optional<String> getString(String key) {
        return get(key, String.class);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<Integer> getInt(String key) {
        return get(key, Integer.class);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return get(key, Boolean.class).orElse(fallback);
    }

    public Optional<int[]> getIntArray(String key) {
        return get(key, int[].class).map(int[]::clone);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return get(key, CompoundTag.class);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return get(key, ListTag.class);
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof Tag tag) return tag.copy();
        if (value instanceof int[] ints) return ints.clone();
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CompoundTag tag) || !tag.values.keySet().equals(values.keySet())) return false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), tag.values.get(entry.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the keys are hashed here, whereas Minecraft's CompoundTag hashes its whole map,
        // values included.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        // Values print without quotes here, whereas Minecraft's SNBT output quotes strings.
        StringBuilder text = new StringBuilder("{");
        values.forEach((key, value) -> text.append(text.length() > 1 ? "," : "").append(key).append(':')
                .append(value instanceof int[] ints ? Arrays.toString(ints) : value));
        return text.append('}').toString();
    }
}
