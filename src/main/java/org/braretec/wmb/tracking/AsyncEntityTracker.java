/*
 * Spreads per-player entity visibility work across background thread pools in two phases driven by
 * the server tick. Before each tick, onServerPreTick picks a limited number of due players. For
 * each one it snapshots the player's position and nearby entities on the calling thread. It then
 * submits a horizontal-distance check to either a global pool or a pool for the player's
 * dimension, depending on config. Each task yields a TrackingResult of entity IDs to add and
 * remove, which lands in a shared queue. After the tick, onServerPostTick drains a batch of
 * results, applies the add and remove calls on the calling thread and updates per-player state,
 * while playersInProgress keeps at most one outstanding task per player between the two phases.
 */
package org.braretec.wmb.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.tune.AutoTuner;

/**
 * Asynchronous entity tracking system
 * Distributes distance calculations across a global or per-dimension thread pools
 */
public final class AsyncEntityTracker {
  private static final Logger LOGGER = LogManager.getLogger("wmb:tracker");

  // Thread pools - global or per dimension
  private static volatile ThreadPoolExecutor globalPool;
  /**
   * Used only in per-dimension mode, keyed by the dimension ID string and filled lazily by
   * getExecutorFor; ensureThreadPools empties it whenever global mode is active.
   */
  private static final ConcurrentMap<String, ThreadPoolExecutor> dimensionPools = new ConcurrentHashMap<>();
  /**
   * The write lock guards replacing and shutting down pools; the read lock is held while summing
   * queue sizes and thread counts. The computeIfAbsent in getExecutorFor does not take it.
   */
  private static final ReentrantReadWriteLock poolLock = new ReentrantReadWriteLock();

  // Player tracking state - per-player to avoid shared state
  private static final ConcurrentMap<UUID, PlayerTrackingState> playerStates = new ConcurrentHashMap<>();
  /**
   * A UUID is added when a task is scheduled and removed when its result is polled, when
   * scheduling throws, when cleanupDisconnectedPlayers drops the player, or on shutdown; while
   * present, shouldSchedulePlayer skips that player.
   */
  private static final Set<UUID> playersInProgress = ConcurrentHashMap.newKeySet();

  // Results aggregation
  private static final ConcurrentLinkedQueue<TrackingResult> completedResults = new ConcurrentLinkedQueue<>();
  /**
   * Wall-clock millis of each player's last applied result, pruned by disconnect handling and by
   * performMaintenance once older than five minutes.
   */
  private static final ConcurrentMap<UUID, Long> lastResultProcessTime = new ConcurrentHashMap<>();

  // Performance counters
  private static final AtomicInteger currentTick = new AtomicInteger(0);
  /**
   * These counters only feed the maintenance debug log and getStatusString.
   */
  private static final AtomicLong totalTasksSubmitted = new AtomicLong(0);
  private static final AtomicLong totalTasksCompleted = new AtomicLong(0);
  private static final AtomicLong totalTasksTimedOut = new AtomicLong(0);
  private static final AtomicLong totalEntitiesProcessed = new AtomicLong(0);

  // Constants
  private static final int MAX_ENTITIES_PER_TASK = 2048;
  private static final int MAX_BATCH_SIZE = 32; // Process results in batches
  /**
   * Applied through completeOnTimeout: if the task has not finished about 50 ms after submission,
   * the future completes with null, which whenComplete treats as a timeout.
   */
  private static final long TASK_TIMEOUT_MS = 50; // 50ms timeout per task
  /**
   * Lower bound for the chunk size in processPlayerTracking.
   */
  private static final int MIN_CHUNK_SIZE = 64;

  private AsyncEntityTracker() {}

  /**
   * Ensure the global pool exists when per-dimension pools are disabled; per-dimension pools are created on demand.
   */
  private static void ensureThreadPools() {
    WmbConfig cfg = WmbConfig.get();

    // Every call takes the write lock, including each call made from getExecutorFor in global
    // mode. In per-dimension mode nothing happens here, and existing dimension pools are kept.
    poolLock.writeLock().lock();
    try {
      // Ensure global pool only if not using per-dimension pools
      if (!cfg.asyncTracker.perDimensionPools) {
        // A global pool whose core size no longer matches threadPoolSize is shut down (waiting up
        // to five seconds) and replaced, so a size change in config takes effect on the next call.
        if (globalPool == null || globalPool.getCorePoolSize() != cfg.asyncTracker.threadPoolSize) {
          if (globalPool != null) {
            shutdownPool(globalPool, "global");
          }

          globalPool = createThreadPool(cfg.asyncTracker.threadPoolSize, "WMB-AsyncTrack-Global");
        }

        // Clear dimension pools when global is enabled
        dimensionPools.values().forEach(pool -> shutdownPool(pool, "dimension"));
        // Clearing after shutdown means a later switch to per-dimension mode builds fresh pools
        // through computeIfAbsent.
        dimensionPools.clear();
      }
    } finally {
      poolLock.writeLock().unlock();
    }
  }

  private static ThreadPoolExecutor createThreadPool(int size, String namePrefix) {
    // Fixed-size pool: core and max are both equal to size. The queue holds size*4 tasks, e.g. 16
    // for 4 threads; beyond that, CallerRunsPolicy runs the task on the submitting thread, which
    // here is the thread calling onServerPreTick.
    return new ThreadPoolExecutor(
      size, size,
      60L, TimeUnit.SECONDS,
      new LinkedBlockingQueue<>(size * 4), // Bounded queue to prevent memory issues
      new ThreadFactory() {
        private final AtomicInteger threadIndex = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, namePrefix + "-" + threadIndex.getAndIncrement());
          // Daemon threads do not keep the JVM alive if shutdown is never called.
          t.setDaemon(true);
          t.setUncaughtExceptionHandler((thread, ex) -> {
            LOGGER.error("Uncaught exception in tracker thread {}", thread.getName(), ex);
          });
          return t;
        }
      },
      new ThreadPoolExecutor.CallerRunsPolicy() // Run on caller thread if queue is full
    );
  }

  private static ThreadPoolExecutor getExecutorFor(String dimensionId) {
    WmbConfig cfg = WmbConfig.get();
    if (!cfg.asyncTracker.perDimensionPools) {
      ensureThreadPools();
      return globalPool;
    }

    // A pool is created on the first use of a dimension ID and then reused. A ':' in the ID
    // becomes '_' in thread names, so an ID a:b gives threads WMB-AsyncTrack-a_b-1, -2 and so on.
    // The size is read from threadPoolSizePerDim only at creation.
    return dimensionPools.computeIfAbsent(dimensionId, dimId -> {
      LOGGER.debug("Creating thread pool for dimension: {}", dimId);
      return createThreadPool(
        cfg.asyncTracker.threadPoolSizePerDim,
        "WMB-AsyncTrack-" + dimId.replace(':', '_')
      );
    });
  }

  private static void shutdownPool(ThreadPoolExecutor pool, String name) {
    if (pool != null && !pool.isShutdown()) {
      LOGGER.debug("Shutting down {} thread pool", name);
      pool.shutdown();
      try {
        // Waits up to 5 s for queued and running tasks, then interrupts the rest; if interrupted
        // while waiting, it forces shutdown and restores the interrupt flag for the caller.
        if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
          LOGGER.warn("{} pool didn't terminate gracefully, forcing shutdown", name);
          pool.shutdownNow();
        }
      } catch (InterruptedException e) {
        pool.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Called before server tick - submit tracking tasks
   */
  public static void onServerPreTick(MinecraftServer server) {
    if (!WmbConfig.get().asyncTracker.enabled) {
      return;
    }

    ensureThreadPools();
    // The counter advances only here and only while the tracker is enabled. onServerPostTick and
    // cleanupDisconnectedPlayers read the same value, so their modulo checks count these calls
    // rather than real server ticks.
    int tick = currentTick.incrementAndGet();

    // Update queue size metrics
    if (WmbConfig.get().metrics.enabled) {
      Metrics.onTrackerQueueSize(getTotalQueueSize());
    }

    List<ServerPlayer> players = server.m_6846_().m_11314_();
    if (players.isEmpty()) {
      return;
    }

    // Rate limiting: don't schedule too many tasks per tick
    int processed = 0;
    // Caps new schedules per tick at a quarter of the player list, with a minimum of 1: 10 players
    // give 2, and 3 players give 1. Only players actually scheduled count toward the cap, and the
    // loop always starts from the front of the list.
    int maxPerTick = Math.max(1, players.size() / 4); // Process at most 25% of players per tick

    for (ServerPlayer player : players) {
      if (processed >= maxPerTick) {
        break;
      }

      if (shouldSchedulePlayer(player, tick)) {
        schedulePlayerTracking(player, tick);
        processed++;
      }
    }

    // Clean up disconnected players
    cleanupDisconnectedPlayers(server);
  }

  /**
   * A player is due when no task is outstanding and both gaps have passed: the ticks since the
   * last schedule must reach the effective interval, and the ticks since the last applied result
   * must reach cacheDuration. A player with no state yet is due at once.
   */
  private static boolean shouldSchedulePlayer(ServerPlayer player, int currentTick) {
    UUID playerId = player.m_20148_();

    // Skip if player already has a tracking task in progress
    if (playersInProgress.contains(playerId)) {
      return false;
    }

    PlayerTrackingState state = playerStates.get(playerId);
    if (state == null) {
      return true; // New player, schedule immediately
    }

    WmbConfig cfg = WmbConfig.get();
    int baseInterval = Math.max(1, cfg.asyncTracker.updateInterval);
    int tunerAdjustment = AutoTuner.getTrackerIntervalAddend();

    // Apply simple backpressure: increase effective interval when pool queue is long
    ThreadPoolExecutor executor = getExecutorFor(player.m_284548_().m_46472_().m_135782_().toString());
    int queueSize = executor.getQueue().size();
    int threadCount = executor.getCorePoolSize();
    // Backpressure adds one tick for each queued task per core thread, capped at 10. For example,
    // 12 queued tasks on 4 threads add 3, and 80 queued tasks add 10. With base 5 and a tuner
    // addend of 0, the effective interval in the first case is 8.
    int backpressureAdjustment = Math.min(10, queueSize / Math.max(1, threadCount)); // up to +10 ticks when overloaded

    int effectiveInterval = Math.max(1, baseInterval + tunerAdjustment + backpressureAdjustment);

    // Check if enough time has passed since last scheduling
    if (currentTick - state.lastScheduledTick < effectiveInterval) {
      return false;
    }

    // Check if enough time has passed since last completion (avoid back-to-back tasks)
    int cacheDuration = Math.max(1, cfg.asyncTracker.cacheDuration);
    // lastCompletedTick is the tick on which the applied result was scheduled. With cacheDuration
    // 20 and a result from tick 100, the player is due again at tick 120 at the earliest.
    if (currentTick - state.lastCompletedTick < cacheDuration) {
      return false;
    }

    return true;
  }

  private static void schedulePlayerTracking(ServerPlayer player, int tick) {
    UUID playerId = player.m_20148_();

    // Mark as in progress
    if (!playersInProgress.add(playerId)) {
      return; // Already in progress
    }

    try {
      // Create snapshot of player data for thread safety
      PlayerSnapshot snapshot = PlayerSnapshot.capture(player);

      // Get or create player state
      PlayerTrackingState state = playerStates.computeIfAbsent(playerId, k -> new PlayerTrackingState());
      // Set before the task runs, so the interval check counts from scheduling even if the task
      // later times out or fails.
      state.lastScheduledTick = tick;

      // Get entity snapshots (this must be done on main thread)
      List<EntitySnapshot> entitySnapshots = collectEntitySnapshots(player);

      // With no nearby entities, the result removes everything currently tracked and adds nothing.
      // It still goes through the queue, so playersInProgress is cleared in the usual place.
      if (entitySnapshots.isEmpty()) {
        // No entities to track, create empty result immediately
        TrackingResult emptyResult = new TrackingResult(
          playerId, snapshot.dimensionId,
          Collections.emptySet(), new HashSet<>(state.currentlyTracked),
          tick, 0
        );
        completedResults.offer(emptyResult);
        return;
      }

      // Submit task to per-dimension or global thread pool
      ThreadPoolExecutor executor = getExecutorFor(snapshot.dimensionId);
      // The worker copies state.currentlyTracked while the tick thread may be changing it; that
      // set is a concurrent key set. completeOnTimeout completes the future with null rather than
      // exceptionally.
      CompletableFuture<TrackingResult> future = CompletableFuture.supplyAsync(() ->
        processPlayerTracking(snapshot, entitySnapshots, state, tick), executor
      ).completeOnTimeout(null, TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);

      // Handle result
      future.whenComplete((result, throwable) -> {
        // Every branch offers exactly one result, so each scheduled player reaches
        // processCompletedResults and leaves playersInProgress. The fallback results carry empty
        // sets, so tracking stays as it was and only lastCompletedTick moves to this tick.
        if (throwable != null) {
          if (throwable instanceof TimeoutException) {
            totalTasksTimedOut.incrementAndGet();
            LOGGER.debug("Tracking task timed out for player {}", snapshot.playerName);
          } else {
            LOGGER.warn("Tracking task failed for player {}", snapshot.playerName, throwable);
          }
          // Create empty result to ensure we clean up
          completedResults.offer(new TrackingResult(
            playerId, snapshot.dimensionId,
            Collections.emptySet(), Collections.emptySet(),
            tick, 0
          ));
        } else if (result != null) {
          completedResults.offer(result);
        } else {
          // Timeout: completeOnTimeout completed the future with null - create empty result
          totalTasksTimedOut.incrementAndGet();
          LOGGER.debug("Tracking task timed out for player {}", snapshot.playerName);
          completedResults.offer(new TrackingResult(
            playerId, snapshot.dimensionId,
            Collections.emptySet(), Collections.emptySet(),
            tick, 0
          ));
        }
      });

      // Counted only once the future is set up; the early returns for an already-claimed player or
      // for empty snapshots are not counted.
      totalTasksSubmitted.incrementAndGet();

    } catch (Exception e) {
      LOGGER.error("Failed to schedule tracking for player {}", player.m_6302_(), e);
      // Releasing the claim lets the player be scheduled again when due; lastScheduledTick may
      // already hold this tick.
      playersInProgress.remove(playerId);
    }
  }

  /**
   * Runs on the calling tick thread because it queries the level. It copies each entity's ID,
   * position and a type string into immutable records, so the worker never touches live entities.
   */
  private static List<EntitySnapshot> collectEntitySnapshots(ServerPlayer player) {
    ServerLevel level = player.m_284548_();
    MinecraftServer server = level.m_7654_();
    int viewDistanceChunks = server.m_6846_().m_11312_();
    // The horizontal radius is 16 blocks per unit of the player-list value plus 32, floored at 64:
    // a value of 10 gives 192, and a value of 1 gives 64 because 48 is below the floor.
    // Vertically, the box spans 256 blocks each way.
    int searchRadius = Math.max(64, viewDistanceChunks * 16 + 32);

    double px = player.m_20185_();
    double py = player.m_20186_();
    double pz = player.m_20189_();

    AABB searchBox = new AABB(
      px - searchRadius, py - 256, pz - searchRadius,
      px + searchRadius, py + 256, pz + searchRadius
    );

    // The predicate excludes every ServerPlayer, so players never appear in a result.
    List<Entity> nearbyEntities = level.m_6443_(
      Entity.class, searchBox,
      candidate -> !(candidate instanceof ServerPlayer)
        && !candidate.m_213877_()
    );

    // Only the first 2048 entries of the query are examined. Entries with a null ID or the
    // player's own ID are dropped, so the list can be shorter than the cap.
    int entityCount = Math.min(nearbyEntities.size(), MAX_ENTITIES_PER_TASK);
    List<EntitySnapshot> snapshots = new ArrayList<>(entityCount);

    for (int i = 0; i < entityCount; i++) {
      Entity entity = nearbyEntities.get(i);
      UUID entityId = entity.m_20148_();
      if (entityId != null && !entityId.equals(player.m_20148_())) {
        snapshots.add(new EntitySnapshot(
          entityId, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
          entity.m_6095_().m_20675_()
        ));
      }
    }

    return snapshots;
  }

  /**
   * Actual tracking processing - runs in thread pool
   */
  private static TrackingResult processPlayerTracking(PlayerSnapshot playerSnapshot,
                                                     List<EntitySnapshot> entitySnapshots,
                                                     PlayerTrackingState state,
                                                     int tick) {
    // Runs on a pool thread and reads only snapshots, config and the concurrent tracked set.
    long startTime = System.nanoTime();

    try {
      WmbConfig cfg = WmbConfig.get();
      // Compares squared distances to avoid a square root. A maxTrackingDistance of 64 gives 4096,
      // so an entity at dx=40, dz=50 (1600+2500=4100) is left out.
      double maxTrackingDistanceSq = Math.pow(cfg.asyncTracker.maxTrackingDistance, 2);

      // Calculate visibility for all entities
      Set<UUID> newTrackedEntities = new HashSet<>();

      // Process entities in chunks
      int chunkSize = Math.max(MIN_CHUNK_SIZE, entitySnapshots.size() / 4);
      // Chunking does not change the result, since every entity is visited exactly once. chunkSize
      // is a quarter of the list, at least 64: 1000 entities give 250, and 100 give 64.
      for (int start = 0; start < entitySnapshots.size(); start += chunkSize) {
        int end = Math.min(start + chunkSize, entitySnapshots.size());

        for (int i = start; i < end; i++) {
          EntitySnapshot entity = entitySnapshots.get(i);

          // Horizontal distance calculation
          double dx = entity.x - playerSnapshot.x;
          double dz = entity.z - playerSnapshot.z;
          // Only x and z count. An entity straight above or below the player within the search box
          // has distance 0.
          double distanceSq = dx * dx + dz * dz;

          if (distanceSq <= maxTrackingDistanceSq) {
            newTrackedEntities.add(entity.id);
          }
        }
      }

      // Calculate changes
      Set<UUID> currentTracked = new HashSet<>(state.currentlyTracked);
      // toAdd holds entities that are in range but not tracked; toRemove holds entities that are
      // tracked but no longer in range.
      Set<UUID> toAdd = new HashSet<>(newTrackedEntities);
      toAdd.removeAll(currentTracked);

      Set<UUID> toRemove = new HashSet<>(currentTracked);
      toRemove.removeAll(newTrackedEntities);

      totalEntitiesProcessed.addAndGet(entitySnapshots.size());

      return new TrackingResult(
        playerSnapshot.playerId, playerSnapshot.dimensionId,
        toAdd, toRemove, tick, entitySnapshots.size()
      );

    } finally {
      // Timing is recorded in finally, so a task that throws is measured as well.
      if (WmbConfig.get().metrics.enabled) {
        long duration = System.nanoTime() - startTime;
        Metrics.onTrackerTaskDuration(duration);
      }
    }
  }

  /**
   * Called after server tick - apply completed results
   */
  public static void onServerPostTick(MinecraftServer server) {
    if (!WmbConfig.get().asyncTracker.enabled) {
      return;
    }

    // Runs every enabled tick, draining results queued by tasks from earlier ticks.
    processCompletedResults(server);

    // Periodic maintenance
    if (currentTick.get() % 200 == 0) { // Every 10 seconds
      performMaintenance(server);
    }
  }

  private static void processCompletedResults(MinecraftServer server) {
    int processed = 0;
    TrackingResult result;

    // Check the batch limit before polling so no result is dropped
    while (processed < MAX_BATCH_SIZE && (result = completedResults.poll()) != null) {
      // Only successful applications count toward the batch of 32, so failing results do not
      // shorten it. Results past the batch stay queued for the next call.
      try {
        applyTrackingResult(server, result);
        processed++;
      } catch (Exception e) {
        LOGGER.error("Failed to apply tracking result for player {}", result.playerId, e);
      } finally {
        // In finally so the player is released even when applying fails. The completed count
        // therefore includes failed, timed-out and discarded results.
        playersInProgress.remove(result.playerId);
        totalTasksCompleted.incrementAndGet();
      }
    }
  }

  /**
   * If the player is no longer found, its state is dropped. A result from a different dimension
   * than the player's current one is ignored without touching state, so lastCompletedTick stays
   * old and only the schedule interval gates the next task.
   */
  private static void applyTrackingResult(MinecraftServer server, TrackingResult result) {
    ServerPlayer player = server.m_6846_().m_11259_(result.playerId);
    if (player == null) {
      // Player disconnected, clean up state
      playerStates.remove(result.playerId);
      lastResultProcessTime.remove(result.playerId);
      return;
    }

    // Check if player is still in the same dimension
    String currentDimension = player.m_284548_().m_46472_().m_135782_().toString();
    if (!currentDimension.equals(result.playerDimensionId)) {
      // Player changed dimension, discard this result
      LOGGER.debug("Player {} changed dimensions, skipping result", player.m_6302_());
      return;
    }

    // State may have been removed by disconnect cleanup while the task ran; the result is then
    // dropped.
    PlayerTrackingState state = playerStates.get(result.playerId);
    if (state == null) {
      return;
    }

    ServerLevel level = player.m_284548_();

    // Apply tracking changes on main thread
    applyEntityVisibilityChanges(player, level, result.toAdd, result.toRemove);

    // Update player state
    state.currentlyTracked.addAll(result.toAdd);
    // The tracked set follows the result's ID sets, not the success of the entity calls, so an ID
    // whose entity was not found is still recorded as tracked.
    state.currentlyTracked.removeAll(result.toRemove);
    state.lastCompletedTick = result.tick;
    state.totalEntitiesProcessed += result.entitiesProcessed;

    lastResultProcessTime.put(result.playerId, System.currentTimeMillis());
  }

  private static void applyEntityVisibilityChanges(ServerPlayer player, ServerLevel level,
                                                 Set<UUID> toAdd, Set<UUID> toRemove) {
    // Apply new visible entities
    for (UUID entityId : toAdd) {
      // Each UUID is looked up in the player's current level. For adding, entities that fail the
      // removal-state check are skipped; for removal, only a null lookup is skipped.
      Entity entity = level.m_8791_(entityId);
      if (entity != null && !entity.m_213877_()) {
        try {
          // Each call is wrapped on its own, so one failing entity does not stop the rest;
          // failures are logged only at debug level.
          entity.m_6457_(player);
        } catch (Exception e) {
          LOGGER.debug("Failed to start tracking entity {} for player {}",
            entityId, player.m_6302_(), e);
        }
      }
    }

    // Apply entities to hide
    for (UUID entityId : toRemove) {
      Entity entity = level.m_8791_(entityId);
      if (entity != null) {
        try {
          entity.m_6452_(player);
        } catch (Exception e) {
          LOGGER.debug("Failed to stop tracking entity {} for player {}",
            entityId, player.m_6302_(), e);
        }
      }
    }
  }

  private static void cleanupDisconnectedPlayers(MinecraftServer server) {
    // Uses the counter already incremented earlier in this same onServerPreTick call.
    if (currentTick.get() % 100 != 0) { // Every 5 seconds
      return;
    }

    Set<UUID> connectedPlayers = new HashSet<>();
    for (ServerPlayer player : server.m_6846_().m_11314_()) {
      connectedPlayers.add(player.m_20148_());
    }

    // Remove disconnected players
    playerStates.entrySet().removeIf(entry -> {
      UUID playerId = entry.getKey();
      // Disconnected players also lose their in-progress claim. If their task is still running,
      // applyTrackingResult removes the state again when its lookup finds no player.
      if (!connectedPlayers.contains(playerId)) {
        LOGGER.debug("Cleaning up state for disconnected player {}", playerId);
        playersInProgress.remove(playerId);
        lastResultProcessTime.remove(playerId);
        return true;
      }
      return false;
    });
  }

  private static void performMaintenance(MinecraftServer server) {
    // Clean up stale result timestamps
    long cutoff = System.currentTimeMillis() - 300000; // 5 minutes
    // Entries are refreshed by each applied result, so only players with no applied result in five
    // minutes are pruned.
    lastResultProcessTime.entrySet().removeIf(entry -> entry.getValue() < cutoff);

    // Log performance stats
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Tracker stats: submitted={}, completed={}, timedOut={}, entitiesProcessed={}, queueSize={}",
        totalTasksSubmitted.get(), totalTasksCompleted.get(), totalTasksTimedOut.get(),
        totalEntitiesProcessed.get(), getTotalQueueSize());
    }
  }

  private static int getTotalQueueSize() {
    poolLock.readLock().lock();
    try {
      // Reports only the pools of the current mode; in per-dimension mode, a global pool left from
      // earlier is not counted.
      if (!WmbConfig.get().asyncTracker.perDimensionPools) {
        return globalPool != null ? globalPool.getQueue().size() : 0;
      }
      return dimensionPools.values().stream()
        .mapToInt(pool -> pool.getQueue().size())
        .sum();
    } finally {
      poolLock.readLock().unlock();
    }
  }

  /**
   * Get current status for debugging
   */
  public static String getStatusString() {
    WmbConfig cfg = WmbConfig.get();
    long submitted = totalTasksSubmitted.get();
    long completed = totalTasksCompleted.get();
    long timedOut = totalTasksTimedOut.get();
    int queued = getTotalQueueSize();
    int inProgress = playersInProgress.size();

    // Counters and queue size are read before this lock is taken, so the figures in one string may
    // come from slightly different moments.
    poolLock.readLock().lock();
    try {
      int totalThreads;
      int poolCount;

      if (!cfg.asyncTracker.perDimensionPools) {
        totalThreads = globalPool != null ? globalPool.getCorePoolSize() : 0;
        poolCount = globalPool != null ? 1 : 0;
      } else {
        totalThreads = dimensionPools.values().stream()
          .mapToInt(ThreadPoolExecutor::getCorePoolSize).sum();
        poolCount = dimensionPools.size();
      }

      return String.format("AsyncTracker: enabled=%s, perDim=%s, threads=%d, pools=%d, " +
        "submitted=%d, completed=%d, timedOut=%d, queued=%d, inProgress=%d, players=%d, entitiesProcessed=%d",
        cfg.asyncTracker.enabled, cfg.asyncTracker.perDimensionPools,
        totalThreads, poolCount,
        submitted, completed, timedOut, queued, inProgress, playerStates.size(), totalEntitiesProcessed.get());
    } finally {
      poolLock.readLock().unlock();
    }
  }

  /**
   * Shutdown thread pools and clear state
   */
  public static void shutdown() {
    LOGGER.info("Shutting down AsyncEntityTracker");

    poolLock.writeLock().lock();
    try {
      shutdownPool(globalPool, "global");
      // Nulling it makes the next ensureThreadPools call in global mode build a new pool.
      globalPool = null;

      dimensionPools.values().forEach(pool -> shutdownPool(pool, "dimension"));
      dimensionPools.clear();
    } finally {
      poolLock.writeLock().unlock();
    }

    // State is cleared after the pools are stopped; any results still queued are dropped rather
    // than applied.
    playerStates.clear();
    playersInProgress.clear();
    completedResults.clear();
    lastResultProcessTime.clear();
  }

  /**
   * Player tracking state - persists across tasks
   */
  private static class PlayerTrackingState {
    /**
     * Concurrent set: written on the tick thread in applyTrackingResult and copied on pool threads
     * in processPlayerTracking.
     */
    final Set<UUID> currentlyTracked = ConcurrentHashMap.newKeySet();
    /**
     * Both ticks start at 0, but they are only read after state exists, and state is created on
     * the player's first schedule.
     */
    volatile int lastScheduledTick = 0;
    volatile int lastCompletedTick = 0;
    volatile long totalEntitiesProcessed = 0;
  }

  /**
   * Immutable copy of the player's ID, name, dimension and position, taken on the tick thread so
   * that tasks and callbacks never read the live player.
   */
  private static final class PlayerSnapshot {
    final UUID playerId;
    final String playerName;
    final String dimensionId;
    final double x, y, z;
    final int chunkX, chunkZ;

    private PlayerSnapshot(UUID playerId, String playerName, String dimensionId,
                           double x, double y, double z, int chunkX, int chunkZ) {
      this.playerId = playerId;
      this.playerName = playerName;
      this.dimensionId = dimensionId;
      this.x = x;
      this.y = y;
      this.z = z;
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
    }

    /**
     * Chunk coordinates are the block coordinates shifted right by 4, which floors toward negative
     * infinity: x 37 gives 2, and x -1 gives -1.
     */
    static PlayerSnapshot capture(ServerPlayer player) {
      BlockPos pos = player.m_20183_();
      return new PlayerSnapshot(
        player.m_20148_(),
        player.m_6302_(),
        player.m_284548_().m_46472_().m_135782_().toString(),
        player.m_20185_(), player.m_20186_(), player.m_20189_(),
        pos.m_123341_() >> 4, pos.m_123343_() >> 4
      );
    }
  }

  private record EntitySnapshot(UUID id,
                                double x,
                                double y,
                                double z,
                                String type) {
  }

  /**
   * Carries only UUID sets, no entity references, so it can cross threads. tick is the schedule
   * tick and becomes lastCompletedTick when the result is applied.
   */
  private record TrackingResult(UUID playerId,
                                String playerDimensionId,
                                Set<UUID> toAdd,
                                Set<UUID> toRemove, int tick,
                                int entitiesProcessed) {
  }
}
