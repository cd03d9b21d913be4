// Stand-in for Minecraft's Util (background executor only).
package net.minecraft.util;

import java.util.concurrent.ForkJoinPool;
import net.minecraft.TracingExecutor;

public class Util {
    private static final TracingExecutor BACKGROUND = new TracingExecutor(ForkJoinPool.commonPool());

    public static TracingExecutor backgroundExecutor() {
        return BACKGROUND;
    }
}
