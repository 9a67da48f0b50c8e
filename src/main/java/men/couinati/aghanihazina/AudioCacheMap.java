package men.couinati.aghanihazina;

import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by URI string. A setter on an unknown URI adds its item; a getter on an
 * unknown URI answers as for an empty item.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException | IllegalArgumentException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads a map written by write.
     *
     * @throws IllegalArgumentException for an unknown status name
     */
    static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            final String uriString = in.readUTF();
            final CacheItem item = new CacheItem();
            item.filePath = in.readUTF();
            item.fileExists = in.readBoolean();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(uriString, item);
        }
        return map;
    }

    /**
     * Writes the items: their count, then each one's URI, path, file flag, status name, progress.
     */
    void write(final DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.fileExists);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    private CacheItem itemToSet(final String uriString) {
        CacheItem item = items.get(uriString);
        if (item == null) {
            item = new CacheItem();
            items.put(uriString, item);
        }
        return item;
    }

    private void statusChanged(final String uriString, final CacheStatus status) {
        if (listener != null) {
            listener.onStatusChanged(uriString, status);
        }
    }

    @Override
    public boolean contains(final String uriString) {
        return items.containsKey(uriString);
    }

    /**
     * @return the folder for mp3 files, in the app's own folder on external storage
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/men.couinati.aghanihazina/files/mp3").getPath();
    }

    @Override
    public CacheItem getItem(final String uriString) {
        final CacheItem item = items.get(uriString);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getFilePath(final String uriString) {
        return getItem(uriString).filePath;
    }

    @Override
    public String getFileName(final String uriString) {
        return new File(getFilePath(uriString)).getName();
    }

    /**
     * @return a path in the cache folder named from the URI's last path segment, that neither a
     *         file nor another item holds; a number is added to a name that is taken
     */
    @Override
    public String createFilePath(final String uriString) {
        String name = Uri.parse(uriString).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio.mp3";
        }
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCachePath(), name);
        for (int number = 1; file.exists() || isHeldByOther(uriString, file.getPath()); number++) {
            file = new File(getCachePath(), base + "-" + number + extension);
        }
        return file.getPath();
    }

    private boolean isHeldByOther(final String uriString, final String path) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uriString) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheStatus getStatus(final String uriString) {
        return getItem(uriString).status;
    }

    @Override
    public boolean isCached(final String uriString) {
        return getItem(uriString).fileExists;
    }

    @Override
    public void setFileExists(final String uriString, final boolean value) {
        itemToSet(uriString).fileExists = value;
    }

    @Override
    public void setFilePath(final String uriString, final String filePath) {
        itemToSet(uriString).filePath = filePath;
    }

    @Override
    public void setProgress(final String uriString, final int value) {
        itemToSet(uriString).progress = value;
    }

    @Override
    public void setProgressStatus(final String uriString, final int value, final CacheStatus status) {
        final CacheItem item = itemToSet(uriString);
        item.progress = value;
        item.status = status;
        statusChanged(uriString, status);
    }

    @Override
    public void setStatus(final String uriString, final CacheStatus status) {
        itemToSet(uriString).status = status;
        statusChanged(uriString, status);
    }

    @Override
    public void setListener(final CacheListener value) {
        listener = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writing to memory does not fail
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }
}
