/*
 * Checks the process-wide profiler. While a profile runs, spawning position attempts and recorded
 * durations are counted per metric, durations are bucketed by threshold, and only the slowest
 * hundred events are kept. stop returns the snapshot and ends the profile.
 */
package dev.mc3.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.example.HostExample;
import dev.mc3.profile.Mc3Profiling.Metric;
import dev.mc3.profile.Mc3Profiling.Snapshot;
import dev.mc3.server.CubicNaturalSpawning;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Mc3ProfilingTest {
   @BeforeEach
   void stopAnyProfile() {
      // The profile is global, so any profile another test left running is stopped first.
      Mc3Profiling.stop();
   }

   @Test
   void aProfileCountsTheSpawningJobsRecordedWhileItRuns() {
      final ServerLevel level = HostExample.cubicLevel(new MinecraftServer(),
         new LayeredChunkGenerator(HostExample.layers()));
      final LevelChunk chunk = (LevelChunk) level.getChunkSource().getChunk(0, 0, ChunkStatus.FULL, true);

      CubicNaturalSpawning.randomPosition(level, chunk);
      // Work done with no profile running is not counted, and there is nothing to snapshot.
      assertNull(Mc3Profiling.snapshot());
      assertTrue(Mc3Profiling.start());
      // start reports false when a profile is already active.
      assertFalse(Mc3Profiling.start());
      for (int i = 0; i < 3; i++) {
         CubicNaturalSpawning.randomPosition(level, chunk);
      }
      // A snapshot taken mid-profile sees the three attempts; the fourth is counted only in the
      // final stop.
      assertEquals(3, Mc3Profiling.snapshot().units(Metric.SERVER_NATURAL_SPAWN_POSITION));
      CubicNaturalSpawning.randomPosition(level, chunk);

      final Snapshot snapshot = Mc3Profiling.stop();
      final Mc3Profiling.MetricStats stats = snapshot.metrics().stream()
         .filter(metric -> metric.id().equals(Metric.SERVER_NATURAL_SPAWN_POSITION.id()))
         .findFirst().orElseThrow();
      assertEquals(4, stats.count());
      assertEquals("attempts", stats.unit());
      assertFalse(Mc3Profiling.isActive());
      // stop with nothing running returns null.
      assertNull(Mc3Profiling.stop());
   }

   @Test
   void onlyTheSlowestEventsAreKeptSlowestFirst() {
      Mc3Profiling.start();
      // Records one 49 ms event and 101 events of i × 60 ms, from 60 ms up to 6,060 ms.
      Mc3Profiling.recordDuration(Metric.WORLDGEN_NOISE, 49_000_000L, 1L, "fast");
      for (int i = 1; i <= 101; i++) {
         Mc3Profiling.recordDuration(Metric.WORLDGEN_NOISE, i * 60_000_000L, i, "event " + i);
      }
      Mc3Profiling.count(Metric.WORLDGEN_GENERATED_SECTIONS, 7L, null);
      final Snapshot snapshot = Mc3Profiling.stop();

      // The list holds 100 events, slowest first; the 49 ms event and event 1 at 60 ms are the two
      // dropped.
      assertEquals(100, snapshot.slowestEvents().size());
      assertEquals("event 101", snapshot.slowestEvents().getFirst().detail());
      assertEquals("event 2", snapshot.slowestEvents().getLast().detail());
      final Mc3Profiling.MetricStats noise = snapshot.metrics().stream()
         .filter(metric -> metric.id().equals(Metric.WORLDGEN_NOISE.id())).findFirst().orElseThrow();
      assertEquals(102, noise.count());
      // Only event 1 at 60 ms falls short of 100 ms, so 100 of the 102 are over it; all 102,
      // including the 49 ms one, pass 16 ms.
      assertEquals(100, noise.over100Millis());
      assertEquals(102, noise.over16Millis());
      assertEquals(7, snapshot.units(Metric.WORLDGEN_GENERATED_SECTIONS));
   }
}
