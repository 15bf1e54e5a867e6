package org.braretec.wmb.tune;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.braretec.wmb.config.WmbConfig;

/**
 * Auto-tuner that optimizes performance using PID control.
 * 
 * <p>This system:
 * <ul>
 *   <li>Measures server tick performance using exponential moving average</li>
 *   <li>Uses PID control to adjust pathfinding intervals and tracker addend</li>
 *   <li>Implements cooldown periods to prevent oscillation</li>
 *   <li>Provides configurable limits and safety measures</li>
 * </ul>
 */
public final class AutoTuner {
    
    private static final Logger LOGGER = LogManager.getLogger("wmb:autotuner");
    
    // Performance tracking
    private static final AtomicInteger ticksInWindow = new AtomicInteger(0);
    private static final AtomicLong nanosInWindow = new AtomicLong(0L);
    private static final AtomicInteger cooldownTicksLeft = new AtomicInteger(0);
    
    // Tracker adjustment (to be applied to tracking intervals)
    private static final AtomicInteger trackerIntervalAddend = new AtomicInteger(0);
    
    // Configuration state
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static volatile ConfigSnapshot lastConfig = null;
    
    // PID control state
    private static final PidState pidState = new PidState();
    
    // Smoothed performance metrics
    private static volatile double tickEmaMs = 0.0;
    /**
     * Each new tick carries 10% weight, and older history decays by 0.9 per tick.
     */
    private static final double EMA_ALPHA = 0.1; // Smoothing factor for exponential moving average
    
    private AutoTuner() {
        // Utility class
    }
    
    /**
     * Called once per server tick to update performance tracking and trigger adjustments.
     *
     * @param tickDurationNanos the duration of the tick in nanoseconds
     */
    public static void onServerTick(long tickDurationNanos) {
        // Snapshot config once
        WmbConfig cfg;
        // Any failure while fetching the config skips the whole tick, and no counters or cooldown
        // advance.
        try {
            cfg = WmbConfig.get();
        } catch (Throwable t) {
            LOGGER.debug("Config not available, skipping auto-tune tick");
            return;
        }
        
        if (!cfg.tuning.enabled) {
            // Disabling clears the addend and lastConfig on every tick, so re-enabling starts from
            // fresh PID and EMA state.
            reset();
            return;
        }
        
        // Check if configuration has changed and reset PID state if needed
        ConfigSnapshot currentConfig = new ConfigSnapshot(cfg);
        // lastConfig is null at start and after reset(), so the first enabled tick always counts
        // as a change and starts from cleared state.
        if (hasConfigChanged(currentConfig)) {
            resetForConfigChange(currentConfig);
        }
        
        // Decrement cooldown
        cooldownTicksLeft.updateAndGet(val -> Math.max(0, val - 1));
        
        // Apply exponential moving average to tick time
        if (tickDurationNanos > 0) {
            updateTickMetrics(tickDurationNanos);
        }
        
        // Track performance within the current window
        int currentTicks = ticksInWindow.incrementAndGet();
        
        // Check if window is complete and process it
        int windowSize = Math.max(1, cfg.tuning.windowTicks);
        // windowTicks below 1 is treated as 1, so each tick is processed as its own window.
        if (currentTicks >= windowSize) {
            processWindow(cfg);
        }
    }
    
    /**
     * Gets the current tracker interval addend for use by the tracking system.
     *
     * @return the addend value to add to tracking intervals
     */
    public static int getTrackerIntervalAddend() {
        return trackerIntervalAddend.get();
    }
    
    /**
     * Gets current performance metrics for monitoring or debugging.
     *
     * @return a snapshot of current performance state
     */
    public static PerformanceMetrics getMetrics() {
        // The read lock keeps the integral and lastError from being read while processWindow is
        // updating them.
        lock.readLock().lock();
        try {
            return new PerformanceMetrics(
                tickEmaMs,
                pidState.integral,
                pidState.lastError,
                trackerIntervalAddend.get(),
                cooldownTicksLeft.get()
            );
        } finally {
            lock.readLock().unlock();
        }
    }
    
    private static void updateTickMetrics(long tickDurationNanos) {
        double tickMs = tickDurationNanos / 1_000_000.0;
        double currentEma;
        double newEma;
        
        do {
            currentEma = tickEmaMs;
            // A stored EMA of 0.0 means no sample yet, so the first tick after a reset seeds the
            // average directly. After that, with alpha 0.1, an EMA of 50 ms and a 60 ms tick give
            // 0.1*60 + 0.9*50 = 51 ms.
            newEma = (currentEma == 0.0) ? tickMs : 
                (EMA_ALPHA * tickMs) + ((1.0 - EMA_ALPHA) * currentEma);
        } while (!compareAndSetTickEma(currentEma, newEma));
        
        nanosInWindow.addAndGet(tickDurationNanos);
    }
    
    private static boolean compareAndSetTickEma(double expect, double update) {
        // Simple compare-and-set for volatile double (not perfectly atomic but good enough for stats)
        if (Double.compare(tickEmaMs, expect) == 0) {
            tickEmaMs = update;
            return true;
        }
        return false;
    }
    
    private static void processWindow(WmbConfig cfg) {
        lock.writeLock().lock();
        try {
            // getAndSet takes the totals and starts the next window in one step, so later ticks
            // count toward the new window.
            int ticks = ticksInWindow.getAndSet(0);
            long nanos = nanosInWindow.getAndSet(0L);
            
            // This guards the division below against zero ticks.
            if (ticks <= 0) {
                return;
            }
            
            // Calculate average tick time for this window
            double windowAvgMs = (nanos / 1_000_000.0) / ticks;
            double target = cfg.tuning.targetTickMs;
            
            // Use smoothed EMA as primary control signal, fallback to window average
            double smoothedMs = tickEmaMs > 0 ? tickEmaMs : windowAvgMs;
            
            LOGGER.debug("Window complete: {} ticks, windowAvg={}ms, smoothed={}ms, target={}ms",
                ticks, String.format("%.2f", windowAvgMs), 
                String.format("%.2f", smoothedMs), target);
            
            // Calculate control adjustments
            ControlOutput output = calculateControl(cfg, smoothedMs, target);
            
            // Apply pathfinding interval adjustment if not in cooldown
            applyPathfindingControl(cfg, output.pathfindingStep);
            
            // Clamp and apply tracker adjustment
            int clampedTrackerAdj = clamp(output.trackerAdjustment, 
                -cfg.tuning.maxStepPerWindow, 
                cfg.tuning.maxStepPerWindow);
            // The addend is replaced each window, not accumulated, so it stays within
            // ±maxStepPerWindow of zero.
            trackerIntervalAddend.set(clampedTrackerAdj);
            
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    private static ControlOutput calculateControl(WmbConfig cfg, double currentMs, double targetMs) {
        // A non-positive reading yields no change and leaves the PID state untouched.
        if (currentMs <= 0) {
            return new ControlOutput(0, 0);
        }
        
        // Get PID parameters with fallback to simple control
        double kp = cfg.tuning.kp;
        double ki = cfg.tuning.ki;
        double kd = cfg.tuning.kd;
        
        // If all PID gains are zero, use simple bang-bang control
        if (kp == 0.0 && ki == 0.0 && kd == 0.0) {
            // All gains at zero select the deadband control, which always yields steps of -1, 0 or
            // +1 and ignores maxStepPerWindow and the integral.
            return calculateSimpleControl(currentMs, targetMs);
        }
        
        // PID control
        return calculatePidControl(cfg, currentMs, targetMs);
    }
    
    private static ControlOutput calculateSimpleControl(double currentMs, double targetMs) {
        // Simple bang-bang control with deadband
        double deadband = 1.0; // ±1ms deadband
        
        // With a 50 ms target, more than 51 ms gives +1, less than 49 ms gives -1, and anything
        // from 49 to 51 ms gives no change.
        if (currentMs > targetMs + deadband) {
            // Performance is poor, increase intervals (slow down pathfinding)
            return new ControlOutput(1, 1);
        } else if (currentMs < targetMs - deadband) {
            // Performance is good, decrease intervals (speed up pathfinding)
            return new ControlOutput(-1, -1);
        } else {
            // Within acceptable range, no change
            return new ControlOutput(0, 0);
        }
    }
    
    private static ControlOutput calculatePidControl(WmbConfig cfg, double currentMs, double targetMs) {
        // PID control calculation
        // Positive when ticks are slower than the target, so the step lengthens the interval as in
        // the simple control.
        double error = currentMs - targetMs;
        
        // Update integral with windup protection
        pidState.integral += error;
        // A negative integralMaxAbs is floored to 0, which pins the integral at 0 and removes the
        // ki term.
        double maxIntegral = Math.max(0.0, cfg.tuning.integralMaxAbs);
        pidState.integral = clamp(pidState.integral, -maxIntegral, maxIntegral);
        
        // Calculate derivative
        double derivative = pidState.hasLastError ? (error - pidState.lastError) : 0.0;
        pidState.lastError = error;
        pidState.hasLastError = true;
        
        // PID output
        double pidOutput = (cfg.tuning.kp * error) + 
                          (cfg.tuning.ki * pidState.integral) + 
                          (cfg.tuning.kd * derivative);
        
        // Convert to integer steps
        int maxStep = Math.max(1, cfg.tuning.maxStepPerWindow);
        // Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2, before the value
        // is clamped to ±maxStep.
        int pathfindingStep = clamp((int) Math.round(pidOutput), -maxStep, maxStep);
        
        // Tracker adjustment is opposite of pathfinding adjustment
        // If pathfinding is slowed down (+step), tracking should be more frequent (-step)
        int trackerAdjustment = -pathfindingStep;
        
        LOGGER.debug("PID: error={}, integral={}, derivative={}, output={}, pathStep={}, trackerAdj={}",
            String.format("%.3f", error), 
            String.format("%.3f", pidState.integral),
            String.format("%.3f", derivative),
            String.format("%.3f", pidOutput),
            pathfindingStep, trackerAdjustment);
        
        return new ControlOutput(pathfindingStep, trackerAdjustment);
    }
    
    private static void applyPathfindingControl(WmbConfig cfg, int step) {
        // Cooldown gates only the pathfinding interval. The tracker addend is still replaced every
        // window.
        if (step == 0 || cooldownTicksLeft.get() > 0) {
            return; // No change needed or still in cooldown
        }
        
        // minRecalcInterval is read from and written back to the live config, so each change
        // becomes the base for the next window. It is not part of ConfigSnapshot, so the tuner's
        // own writes never trigger a reset.
        int currentInterval = cfg.pathfinding.minRecalcInterval;
        int newInterval = clamp(currentInterval + step,
            cfg.tuning.minRecalcMin,
            cfg.tuning.minRecalcMax);
        
        if (newInterval != currentInterval) {
            cfg.pathfinding.minRecalcInterval = newInterval;
            // Cooldown is counted in server ticks and is decremented at the start of every enabled
            // tick. It starts only when the clamped interval actually changed.
            cooldownTicksLeft.set(Math.max(0, cfg.tuning.cooldownTicks));
            LOGGER.info("AutoTuner: pathfinding.minRecalcInterval {} -> {} (step={}, smoothedMs={}, target={})",
                currentInterval, newInterval, step, String.format("%.2f", tickEmaMs),
                String.format("%.2f", cfg.tuning.targetTickMs));
        }
    }
    
    private static boolean hasConfigChanged(ConfigSnapshot current) {
        return !current.equals(lastConfig);
    }
    
    private static void resetForConfigChange(ConfigSnapshot newConfig) {
        lock.writeLock().lock();
        try {
        LOGGER.debug("Configuration changed, resetting AutoTuner state");
            
            // Reset all state
            ticksInWindow.set(0);
            nanosInWindow.set(0L);
            pidState.reset();
            tickEmaMs = 0.0;
            
            // Update config reference (NOT trackerIntervalAddend - that's persistent state)
            lastConfig = newConfig;
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    private static void reset() {
        lock.writeLock().lock();
        try {
        ticksInWindow.set(0);
        nanosInWindow.set(0L);
        pidState.reset();
        tickEmaMs = 0.0;
        trackerIntervalAddend.set(0);
        lastConfig = null;
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    // Utility methods
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
    
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
    
    // Value objects
    private static class ControlOutput {
        final int pathfindingStep;
        final int trackerAdjustment;
        
        ControlOutput(int pathfindingStep, int trackerAdjustment) {
            this.pathfindingStep = pathfindingStep;
            this.trackerAdjustment = trackerAdjustment;
        }
    }
    
    private static class PidState {
        double integral = 0.0;
        double lastError = 0.0;
        boolean hasLastError = false;
        
        void reset() {
            integral = 0.0;
            lastError = 0.0;
            hasLastError = false;
        }
    }
    
    /**
     * These are the tuning settings whose change resets the PID state. The enabled flag and the
     * pathfinding settings are not included.
     */
    private static class ConfigSnapshot {
        final int windowTicks;
        final double targetTickMs;
        final int minRecalcMin;
        final int minRecalcMax;
        final double kp, ki, kd;
        final int maxStepPerWindow;
        final double integralMaxAbs;
        final int cooldownTicks;
        
        ConfigSnapshot(WmbConfig cfg) {
            this.windowTicks = cfg.tuning.windowTicks;
            this.targetTickMs = cfg.tuning.targetTickMs;
            this.minRecalcMin = cfg.tuning.minRecalcMin;
            this.minRecalcMax = cfg.tuning.minRecalcMax;
            this.kp = cfg.tuning.kp;
            this.ki = cfg.tuning.ki;
            this.kd = cfg.tuning.kd;
            this.maxStepPerWindow = cfg.tuning.maxStepPerWindow;
            this.integralMaxAbs = cfg.tuning.integralMaxAbs;
            this.cooldownTicks = cfg.tuning.cooldownTicks;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof ConfigSnapshot)) return false;
            ConfigSnapshot other = (ConfigSnapshot) obj;
            // Double.compare treats NaN as equal to NaN, so a NaN setting does not count as a
            // change and reset the state on every tick. It does treat 0.0 and -0.0 as different.
            return windowTicks == other.windowTicks
                && Double.compare(targetTickMs, other.targetTickMs) == 0
                && minRecalcMin == other.minRecalcMin
                && minRecalcMax == other.minRecalcMax
                && Double.compare(kp, other.kp) == 0
                && Double.compare(ki, other.ki) == 0
                && Double.compare(kd, other.kd) == 0
                && maxStepPerWindow == other.maxStepPerWindow
                && Double.compare(integralMaxAbs, other.integralMaxAbs) == 0
                && cooldownTicks == other.cooldownTicks;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(windowTicks, targetTickMs, minRecalcMin, minRecalcMax,
                kp, ki, kd, maxStepPerWindow, integralMaxAbs, cooldownTicks);
        }
    }
    
    /**
     * Immutable snapshot of performance metrics for monitoring.
     */
    public static class PerformanceMetrics {
        public final double smoothedTickMs;
        public final double pidIntegral;
        public final double pidLastError;
        public final int trackerAddend;
        public final int cooldownRemaining;
        
        PerformanceMetrics(double smoothedTickMs, double pidIntegral, double pidLastError,
                          int trackerAddend, int cooldownRemaining) {
            this.smoothedTickMs = smoothedTickMs;
            this.pidIntegral = pidIntegral;
            this.pidLastError = pidLastError;
            this.trackerAddend = trackerAddend;
            this.cooldownRemaining = cooldownRemaining;
        }
        
        @Override
        public String toString() {
            return String.format("PerformanceMetrics{tickMs=%.2f, integral=%.3f, lastError=%.3f, trackerAddend=%d, cooldown=%d}",
                smoothedTickMs, pidIntegral, pidLastError, trackerAddend, cooldownRemaining);
        }
    }
}
