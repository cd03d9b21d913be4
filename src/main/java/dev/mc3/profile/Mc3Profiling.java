/*
 * Process-wide profiler with at most one active Session, held in an AtomicReference. Callers take
 * a start time from begin, which returns 0 while profiling is off, and pass it to record, which
 * converts the elapsed time and feeds the session; count adds units with zero duration. A Session
 * keeps lock-free per-metric counters indexed by enum ordinal, plus a bounded heap of the slowest
 * events guarded by the session's monitor. snapshot converts everything to immutable records in
 * milliseconds.
 */
package dev.mc3.profile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

public final class Mc3Profiling {
   /**
    * Upper bound on the slowest events kept per session; a faster event is dropped once the heap
    * is full.
    */
   private static final int MAX_SLOW_EVENTS = 100;
   /**
    * Null whenever profiling is off, and each static entry point reads it once per call.
    */
   private static final AtomicReference<Session> ACTIVE = new AtomicReference<>();

   /**
    * Each constant carries a report id, a unit label and a slow-event threshold in milliseconds,
    * where 0 turns slow-event capture off for that metric.
    */
   public enum Metric {
      CLIENT_TICK("client.tick", "ticks", 25),
      CLIENT_TICK_GAP("client.tick_gap", "gaps", 100),
      CLIENT_CUBE_APPLY("client.cube_apply", "payload_bytes", 16),
      CLIENT_CUBE_LIGHT("client.cube_light", "payload_bytes", 16),
      CLIENT_CUBE_FORGET("client.cube_forget", "cubes", 16),
      CLIENT_SHELL("client.shell_lookup_or_create", "cubes", 4),
      CLIENT_SECTION_READ("client.section_read", "cubes", 4),
      CLIENT_BLOCK_ENTITIES("client.block_entities", "entities", 4),
      CLIENT_HEIGHTMAPS("client.heightmaps", "cubes", 4),
      CLIENT_LIGHT_SOURCES("client.light_sources", "columns", 4),
      CLIENT_TINT_INVALIDATION("client.tint_invalidation", "columns", 4),
      CLIENT_SECTION_NOTIFY("client.section_notify", "sections", 4),
      CLIENT_LIGHT_TASK("client.light_task", "updates", 4),
      CLIENT_RENDER_DIRTY("client.render_dirty", "sections", 4),
      CLIENT_COMPAT("client.compat", "hooks", 4),
      CLIENT_RENDER_RECENTER("client.render_recenter", "nodes_remapped", 16),
      SERVER_VIEW_DIFF("server.view_diff", "cube_changes", 25),
      SERVER_SEND_BATCH("server.send_batch", "cubes", 25),
      SERVER_FORGET_BATCH("server.forget_batch", "cubes", 16),
      SERVER_PAYLOAD_BUILD("server.payload_build", "payload_bytes", 4),
      SERVER_NATURAL_SPAWN_POSITION("server.natural_spawn_position", "attempts", 4),
      SERVER_NATURAL_SPAWN_RESIDENT_Y("server.natural_spawn_resident_y", "cube_candidates", 0),
      SERVER_PENDING_SEND_HIGH_WATER("server.pending_send_high_water", "queued_cubes", 0),
      SERVER_PENDING_FORGET_HIGH_WATER("server.pending_forget_high_water", "queued_cubes", 0),
      LIGHT_DIRECT_SKY_QUERY("light.direct_sky_query", "queries", 4),
      LIGHT_DIRECT_SKY_BUILD("light.direct_sky_build", "sections", 4),
      LIGHT_DIRECT_SKY_INVALIDATE("light.direct_sky_invalidate", "columns", 4),
      LIGHT_SKY_SOURCE_FILL("light.sky_source_fill", "sections", 16),
      LIGHT_SKY_SOURCE_DESCENT("light.sky_source_descent", "sections", 4),
      WORLDGEN_NOISE("worldgen.noise", "sections", 50),
      WORLDGEN_LAYER_NOISE("worldgen.layer_noise", "sections", 25),
      WORLDGEN_SURFACE("worldgen.surface", "layers", 25),
      WORLDGEN_CARVERS("worldgen.carvers", "layers", 25),
      WORLDGEN_HEIGHTMAP_PRIME("worldgen.heightmap_prime", "states_inspected", 25),
      WORLDGEN_STRUCTURE_GENERATION("worldgen.structure_generation", "starts", 25),
      WORLDGEN_STRUCTURE_PLACEMENT("worldgen.structure_placement", "starts", 25),
      WORLDGEN_DECORATION("worldgen.decoration", "features", 50),
      WORLDGEN_ORIGINAL_MOBS("worldgen.original_mobs", "layers", 25),
      WORLDGEN_DEFERRED_DEMAND("worldgen.deferred_demand", "bands", 0),
      WORLDGEN_DEFERRED_QUEUE("worldgen.deferred_queue", "jobs", 0),
      WORLDGEN_DEFERRED_ACTIVE("worldgen.deferred_active", "jobs", 0),
      WORLDGEN_DEFERRED_STAGE("worldgen.deferred_stage", "callbacks", 16),
      WORLDGEN_DEFERRED_JOB("worldgen.deferred_job", "bands", 100),
      WORLDGEN_GENERATED_SECTIONS("worldgen.generated_sections", "sections", 0);

      private final String id;
      private final String unit;
      private final long slowNanos;

      Metric(final String id, final String unit, final long slowMillis) {
         this.id = id;
         this.unit = unit;
         // Example: 25 ms becomes 25_000_000 ns, the form compared against measured durations in
         // Session.record.
         this.slowNanos = slowMillis * 1_000_000L;
      }

      public String id() {
         return this.id;
      }

      public String unit() {
         return this.unit;
      }
   }

   /**
    * The three over fields count durations at or above 16, 50 and 100 ms, independent of each
    * metric's own slow threshold.
    */
   public record MetricStats(String id, String unit, long count, long units, long maxUnits,
                             double totalMillis, double averageMillis, double maxMillis,
                             long over16Millis, long over50Millis, long over100Millis) {
   }

   public record SlowEvent(String metric, double durationMillis, long units, long offsetMillis,
                           String thread, String detail) {
   }

   public record Snapshot(String startedAt, long durationMillis,
                          List<MetricStats> metrics,
                          List<SlowEvent> slowestEvents) {
      /**
       * Linear search by id, returning 0 for a metric absent from the list, such as one that saw
       * no activity.
       */
      public long units(final Metric metric) {
         for (final MetricStats stats : this.metrics) {
            if (stats.id().equals(metric.id())) {
               return stats.units();
            }
         }
         return 0L;
      }
   }

   private Mc3Profiling() {
   }

   public static boolean start() {
      // Returns false and keeps the existing session if one is active; the new Session is still
      // built first and then discarded.
      return ACTIVE.compareAndSet(null, new Session());
   }

   public static Snapshot stop() {
      // getAndSet ensures that, of concurrent stops, only one receives the session and the others
      // get null.
      final Session session = ACTIVE.getAndSet(null);
      return session == null ? null : session.snapshot();
   }

   public static Snapshot snapshot() {
      final Session session = ACTIVE.get();
      // Reads the live session without ending it, so counting continues afterward.
      return session == null ? null : session.snapshot();
   }

   public static boolean isActive() {
      return ACTIVE.get() != null;
   }

   public static long begin() {
      // 0 acts as the "not profiling" marker that record checks before measuring anything.
      return ACTIVE.get() == null ? 0L : System.nanoTime();
   }

   public static long record(final Metric metric, final long startedNanos) {
      return record(metric, startedNanos, 1L, null);
   }

   public static long record(final Metric metric, final long startedNanos,
                             final long units, final Object detail) {
      // A begin taken while inactive is skipped, even if a session started in the meantime.
      if (startedNanos == 0L) {
         return 0L;
      }
      // Clamped so a negative difference never reaches the counters.
      final long durationNanos = Math.max(0L, System.nanoTime() - startedNanos);
      recordDuration(metric, durationNanos, units, detail);
      return durationNanos;
   }

   public static void recordDuration(final Metric metric, final long durationNanos,
                                     final long units, final Object detail) {
      final Session session = ACTIVE.get();
      if (session != null) {
         // Clamped again because recordDuration is also called directly with caller-supplied
         // durations.
         session.record(metric, Math.max(0L, durationNanos), units, detail);
      }
   }

   public static void count(final Metric metric, final long units, final Object detail) {
      final Session session = ACTIVE.get();
      if (session != null) {
         // Zero duration still increments the call count and units but can never cross a slow
         // threshold.
         session.record(metric, 0L, units, detail);
      }
   }

   private static final class Session {
      private final Instant startedAt = Instant.now();
      private final long startedNanos = System.nanoTime();
      /**
       * Every array has one slot per Metric, indexed by ordinal.
       */
      private final LongAdder[] counts = adders();
      private final LongAdder[] units = adders();
      private final LongAdder[] totalNanos = adders();
      private final LongAdder[] over16Millis = adders();
      private final LongAdder[] over50Millis = adders();
      private final LongAdder[] over100Millis = adders();
      /**
       * Max accumulators start at 0, so a reported maximum is never below 0.
       */
      private final LongAccumulator[] maxUnits = accumulators();
      private final LongAccumulator[] maxNanos = accumulators();
      /**
       * Ordered by ascending duration, so the head is the shortest event retained.
       */
      private final PriorityQueue<SlowEventNanos> slowest =
         new PriorityQueue<>(Comparator.comparingLong(SlowEventNanos::durationNanos));

      /**
       * Lock-free except on the slow-event path, which synchronizes in addSlowEvent.
       */
      private void record(final Metric metric, final long durationNanos,
                          final long unitCount, final Object detail) {
         final int index = metric.ordinal();
         this.counts[index].increment();
         this.units[index].add(unitCount);
         this.maxUnits[index].accumulate(unitCount);
         this.totalNanos[index].add(durationNanos);
         this.maxNanos[index].accumulate(durationNanos);
         // The thresholds nest: a 60 ms call increments the 16 and 50 ms counters but not the 100
         // ms one.
         if (durationNanos >= 16_000_000L) {
            this.over16Millis[index].increment();
         }
         if (durationNanos >= 50_000_000L) {
            this.over50Millis[index].increment();
         }
         if (durationNanos >= 100_000_000L) {
            this.over100Millis[index].increment();
         }
         // Example: WORLDGEN_NOISE has a 50 ms threshold, so 49 ms is only counted while 50 ms is
         // also kept as an event, stamped with milliseconds since the session started.
         if (metric.slowNanos > 0L && durationNanos >= metric.slowNanos) {
            this.addSlowEvent(new SlowEventNanos(metric.id, durationNanos, unitCount,
               Math.max(0L, (System.nanoTime() - this.startedNanos) / 1_000_000L),
               Thread.currentThread().getName(), detail == null ? "" : detail.toString()));
         }
      }

      // Keeps only the slowest events; the queue head is the fastest one retained
      private synchronized void addSlowEvent(final SlowEventNanos event) {
         if (this.slowest.size() < MAX_SLOW_EVENTS) {
            this.slowest.add(event);
         } else if (event.durationNanos() > this.slowest.element().durationNanos()) {
            this.slowest.remove();
            this.slowest.add(event);
         }
      }

      private Snapshot snapshot() {
         final List<MetricStats> stats = new ArrayList<>();
         for (final Metric metric : Metric.values()) {
            final int index = metric.ordinal();
            final long count = this.counts[index].sum();
            final long unitCount = this.units[index].sum();
            // Metrics with neither calls nor units are omitted from the report.
            if (count == 0L && unitCount == 0L) {
               continue;
            }
            // Sums are read one metric at a time while recording may continue, so figures within a
            // snapshot can come from slightly different moments.
            final long total = this.totalNanos[index].sum();
            stats.add(new MetricStats(
               metric.id,
               metric.unit,
               count,
               unitCount,
               this.maxUnits[index].get(),
               millis(total),
               count == 0L ? 0.0D : millis(total) / count,
               millis(this.maxNanos[index].get()),
               this.over16Millis[index].sum(),
               this.over50Millis[index].sum(),
               this.over100Millis[index].sum()
            ));
         }

         final List<SlowEvent> events;
         // Locks the same monitor as addSlowEvent, because PriorityQueue iteration must not
         // overlap its updates.
         synchronized (this) {
            // Heap order is not sorted order, so events are sorted explicitly, longest first.
            events = this.slowest.stream()
               .sorted(Comparator.comparingLong(SlowEventNanos::durationNanos).reversed())
               .map(event -> new SlowEvent(event.metric(), millis(event.durationNanos()), event.units(),
                  event.offsetMillis(), event.thread(), event.detail()))
               .toList();
         }
         // The duration reported is elapsed time up to this snapshot, even when the session is
         // still running.
         return new Snapshot(this.startedAt.toString(),
            Math.max(0L, (System.nanoTime() - this.startedNanos) / 1_000_000L),
            List.copyOf(stats), List.copyOf(events));
      }

      private static LongAdder[] adders() {
         final LongAdder[] result = new LongAdder[Metric.values().length];
         for (int i = 0; i < result.length; i++) {
            result[i] = new LongAdder();
         }
         return result;
      }

      private static LongAccumulator[] accumulators() {
         final LongAccumulator[] result = new LongAccumulator[Metric.values().length];
         for (int i = 0; i < result.length; i++) {
            result[i] = new LongAccumulator(Long::max, 0L);
         }
         return result;
      }
   }

   /**
    * Internal form that keeps nanoseconds until snapshot converts them to milliseconds.
    */
   private record SlowEventNanos(String metric, long durationNanos, long units,
                                 long offsetMillis, String thread, String detail) {
   }

   /**
    * Example: 2_500_000 ns becomes 2.5 ms.
    */
   private static double millis(final long nanos) {
      return nanos / 1_000_000.0D;
   }
}
