package men.couinati.aghanihazina;

/**
 * Hears of cache items whose status changed.
 */
public interface CacheListener {
    void onStatusChanged(String uriString, CacheStatus status);
}
