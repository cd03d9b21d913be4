package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Classifies failed cube preparations of one sender.
 *
 * <p>A failure caused by state that can still change (an incomplete band, an unloaded column,
 * a saturated or timed-out executor) is transient and the cube stays eligible. Any other
 * failure, a quarantined band's refusal among them, is terminal: the cube is blocked until
 * {@link #clear()}. Each {@link #clear()} starts a new epoch; a failure of a preparation started
 * in an older epoch is not recorded. Completions arrive on any thread, so every member is synchronized.</p>
 */
final class CubePreparationFailures {
    enum Disposition {
        /** Retried on a later send. */
        TRANSIENT,
        /** First terminal failure of the cube in this epoch; the cube is now blocked. */
        TERMINAL_FIRST,
        /** Another terminal failure of an already blocked cube. */
        TERMINAL_REPEATED,
        /** The preparation belonged to an older epoch; nothing was recorded. */
        STALE
    }

    private final Set<CubePos> terminal = new HashSet<>();
    /**
     * Counts clear() calls. A preparation captures the epoch it started in and passes it back to
     * record.
     */
    private long epoch;

    synchronized boolean blocks(CubePos cube) {
        return terminal.contains(cube);
    }

    synchronized void clear() {
        terminal.clear();
        epoch++;
    }

    synchronized long epoch() {
        return epoch;
    }

    synchronized int terminalCount() {
        return terminal.size();
    }

    /** Removes every blocked cube from {@code pending}. */
    synchronized void prune(Set<CubePos> pending) {
        pending.removeAll(terminal);
    }

    synchronized Disposition record(CubePos cube, Throwable failure, long preparationEpoch) {
        // A clear() ran after this preparation started, so its failure must not block the cube in
        // the new epoch.
        if (preparationEpoch != epoch) {
            return Disposition.STALE;
        }
        if (isTransient(failure)) {
            return Disposition.TRANSIENT;
        }
        // add reports whether the cube was newly blocked, which tells a first terminal failure
        // from a repeated one.
        return terminal.add(cube) ? Disposition.TERMINAL_FIRST : Disposition.TERMINAL_REPEATED;
    }

    static boolean isTransient(Throwable failure) {
        Throwable cause = failure;
        // Unwraps future wrappers down to the real cause. The self-cause check stops the loop on
        // an exception that names itself as its cause.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        // QuarantinedBandException is an IllegalStateException, so it is excluded here to make a
        // quarantine refusal terminal.
        return cause instanceof IllegalStateException && !(cause instanceof LayerGenerationManager.QuarantinedBandException)
                || cause instanceof RejectedExecutionException
                || cause instanceof TimeoutException;
    }
}
