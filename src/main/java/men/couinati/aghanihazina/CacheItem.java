package men.couinati.aghanihazina;

/**
 * The cache's state of one URI: its file, whether that file exists, its status and progress.
 */
public class CacheItem {
    String filePath = "";
    boolean fileExists;
    CacheStatus status = CacheStatus.NONE;
    int progress;

    /**
     * @return an item that stands for no item: no path, status NONE
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean fileExists() {
        return fileExists;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
