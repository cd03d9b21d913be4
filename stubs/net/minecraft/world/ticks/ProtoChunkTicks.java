// Stand-in for Minecraft's ProtoChunkTicks: the ticks scheduled on one column, in order.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

public class ProtoChunkTicks<T> implements LevelTickAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    @Override
    public synchronized void schedule(ScheduledTick<T> tick) {
        // Keeps duplicates; vanilla drops a second tick of one type at one position.
        ticks.add(tick);
    }
}
