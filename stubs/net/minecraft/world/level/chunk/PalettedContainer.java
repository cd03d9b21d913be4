// Stand-in for Minecraft's PalettedContainer: an array-backed cube of values, allocated on the first differing write.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int edge;
    private final T initial;
    private T single;
    private Object[] data;

    public PalettedContainer(int edge, T initial) {
        this.edge = edge;
        this.initial = initial;
        this.single = initial;
    }

    private int index(int x, int y, int z) {
        return (y * edge + z) * edge + x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T get(int x, int y, int z) {
        return data == null ? single : (T) data[index(x, y, z)];
    }

    /**
     * Concurrent writers wait here; Minecraft's container instead fails when two threads write at
     * once.
     */
    @SuppressWarnings("unchecked")
    public synchronized T getAndSet(int x, int y, int z, T value) {
        if (data == null) {
            if (value == single) return single;
            data = new Object[edge * edge * edge];
            Arrays.fill(data, single);
        }
        int index = index(x, y, z);
        T previous = (T) data[index];
        data[index] = value;
        return previous;
    }

    public void set(int x, int y, int z, T value) {
        getAndSet(x, y, z, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized int count(Predicate<T> predicate) {
        if (data == null) return predicate.test(single) ? edge * edge * edge : 0;
        int count = 0;
        for (Object value : data) if (predicate.test((T) value)) count++;
        return count;
    }

    @Override
    public synchronized PalettedContainer<T> copy() {
        PalettedContainer<T> copy = new PalettedContainer<>(edge, initial);
        copy.single = single;
        copy.data = data == null ? null : data.clone();
        return copy;
    }

    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(edge, initial);
    }
}
