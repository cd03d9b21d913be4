// Stand-in for Minecraft's TracingExecutor: a named view of one executor service.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public record TracingExecutor(ExecutorService service) {
    public Executor forName(String name) {
        return service;
    }
}
