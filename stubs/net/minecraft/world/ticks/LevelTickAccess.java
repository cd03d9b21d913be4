// Stand-in for Minecraft's LevelTickAccess.
package net.minecraft.world.ticks;

@FunctionalInterface
public interface LevelTickAccess<T> {
    void schedule(ScheduledTick<T> tick);
}
