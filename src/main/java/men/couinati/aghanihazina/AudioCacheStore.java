package men.couinati.aghanihazina;

/**
 * The cache of mp3 files, keyed by URI string.
 */
public interface AudioCacheStore {
    boolean contains(String uriString);

    String getCachePath();

    CacheItem getItem(String uriString);

    String getFilePath(String uriString);

    String getFileName(String uriString);

    String createFilePath(String uriString);

    CacheStatus getStatus(String uriString);

    boolean isCached(String uriString);

    void setFileExists(String uriString, boolean value);

    void setFilePath(String uriString, String filePath);

    void setProgress(String uriString, int value);

    void setProgressStatus(String uriString, int value, CacheStatus status);

    void setStatus(String uriString, CacheStatus status);

    void setListener(CacheListener value);
}
