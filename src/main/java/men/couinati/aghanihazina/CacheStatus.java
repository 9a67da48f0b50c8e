package men.couinati.aghanihazina;

/**
 * The state of a cached item.
 */
public enum CacheStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
