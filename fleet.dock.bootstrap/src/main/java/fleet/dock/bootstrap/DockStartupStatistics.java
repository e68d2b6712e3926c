package fleet.dock.bootstrap;

/**
 * All three are epoch milliseconds, so their differences give phase durations.
 */
public record DockStartupStatistics(
  /**
   * Timestamp of jvm spawn
   */
  long jvmStartTimeMs,
  /**
   * Timestamp of bootstrap start
   */
  long bootstrapStartTimeMs,
  /**
   * Timestamp of bootstrap end
   */
  long bootstrapEndTimeMs
) {

}
