/*
 * Tests how CubePreparationFailures sorts each recorded preparation failure of a cube. Failures
 * are recorded against the epoch in which they were recorded. An IllegalStateException wrapped in
 * a CompletionException, or a RejectedExecutionException, comes back TRANSIENT and leaves the cube
 * unblocked. Other exceptions come back TERMINAL_FIRST, then TERMINAL_REPEATED, and block the
 * cube. After clear() a new epoch begins, and failures still carrying the old epoch come back
 * STALE and change nothing.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;

import static dev.mc3.server.CubePreparationFailures.Disposition.STALE;
import static dev.mc3.server.CubePreparationFailures.Disposition.TERMINAL_FIRST;
import static dev.mc3.server.CubePreparationFailures.Disposition.TERMINAL_REPEATED;
import static dev.mc3.server.CubePreparationFailures.Disposition.TRANSIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CubePreparationFailuresTest {
    private static final CubePos CUBE = CubePos.of(1, 2, 3);
    private static final CubePos OTHER = CubePos.of(4, 5, 6);

    @Test
    void transientFailuresNeverBlockAndTerminalRepeatsAreTold() {
        CubePreparationFailures failures = new CubePreparationFailures();
        // The epoch is read once and passed to every record below, so all of them belong to the
        // same epoch.
        long epoch = failures.epoch();
        assertEquals(TRANSIENT, failures.record(CUBE, new CompletionException(new IllegalStateException("band")), epoch));
        assertEquals(TRANSIENT, failures.record(CUBE, new RejectedExecutionException(), epoch));
        assertFalse(failures.blocks(CUBE));

        assertEquals(TERMINAL_FIRST, failures.record(CUBE, new CompletionException(new IllegalArgumentException()), epoch));
        // A second terminal failure of the same cube is TERMINAL_REPEATED even with another
        // exception type, and the count stays 1, not 2.
        assertEquals(TERMINAL_REPEATED, failures.record(CUBE, new NullPointerException(), epoch));
        assertTrue(failures.blocks(CUBE));
        assertEquals(1, failures.terminalCount());

        Set<CubePos> pending = new HashSet<>(List.of(CUBE, OTHER));
        // prune drops CUBE from the caller's set because CUBE blocks; OTHER never failed and
        // stays.
        failures.prune(pending);
        assertEquals(Set.of(OTHER), pending);
    }

    @Test
    void clearingStartsAnEpochInWhichOlderFailuresDoNotCount() {
        CubePreparationFailures failures = new CubePreparationFailures();
        long old = failures.epoch();
        failures.record(CUBE, new IllegalArgumentException(), old);
        failures.clear();

        assertFalse(failures.blocks(CUBE));
        assertTrue(failures.epoch() != old);
        // The epoch read before clear() no longer matches, so this failure is STALE: OTHER is not
        // blocked and the terminal count stays 0.
        assertEquals(STALE, failures.record(OTHER, new IllegalArgumentException(), old));
        assertFalse(failures.blocks(OTHER));
        assertEquals(0, failures.terminalCount());
        // The same exception recorded under the current epoch counts as a fresh terminal failure.
        assertEquals(TERMINAL_FIRST, failures.record(OTHER, new IllegalArgumentException(), failures.epoch()));
    }
}
