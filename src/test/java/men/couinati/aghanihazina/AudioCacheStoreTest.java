package men.couinati.aghanihazina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheStoreTest {
    private static final String URI = "http://127.0.0.1/songs/one.mp3";

    private final Host host = new Host();

    @Test
    public void boundClientUsesServiceAsStoreAndHearsStatusChanges() {
        final AudioCacheService service = host.service(AudioCacheService.class);
        final AudioCacheStore store = ((AudioCacheBinder) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        store.setListener((uriString, status) -> heard.add(uriString + " " + status));

        store.setFilePath(URI, "/music/one.mp3");
        store.setStatus(URI, CacheStatus.QUEUED);

        assertTrue(store.contains(URI));
        assertEquals(CacheStatus.QUEUED, store.getItem(URI).getStatus());
        assertEquals("/music/one.mp3", store.getFilePath(URI));
        assertEquals("one.mp3", store.getFileName(URI));
        final Intent change = host.lastBroadcast("men.couinati.aghanihazina.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("men.couinati.aghanihazina.extra.STATUS"));
        assertEquals(URI, change.getStringExtra("men.couinati.aghanihazina.extra.FILE"));
        assertEquals(List.of(URI + " QUEUED"), heard);
    }

    @Test
    public void unknownUriAnswersEmpty() {
        final AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.contains(URI));
        assertEquals(CacheStatus.NONE, map.getStatus(URI));
        assertEquals("", map.getItem(URI).getFilePath());
        assertEquals("", map.getFileName(URI));
        assertFalse(map.isCached(URI));
    }

    @Test
    public void parcelledMapComesBackWithItsItems() {
        final AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(URI, "/music/one.mp3");
        map.setFileExists(URI, true);
        map.setProgressStatus(URI, 40, CacheStatus.DOWNLOADING);
        final Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        final AudioCacheMap back = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/music/one.mp3", back.getFilePath(URI));
        assertTrue(back.isCached(URI));
        assertEquals(CacheStatus.DOWNLOADING, back.getStatus(URI));
        assertEquals(40, back.getItem(URI).getProgress());
    }

    @Test
    public void createFilePathSkipsPathsThatAreTaken() throws Exception {
        final AudioCacheMap map = new AudioCacheMap();
        final File first = new File(map.createFilePath(URI));
        assertEquals(new File(map.getCachePath(), "one.mp3"), first);
        first.getParentFile().mkdirs();
        first.createNewFile();
        assertEquals(new File(map.getCachePath(), "one-1.mp3").getPath(), map.createFilePath(URI));
        // a path that another item holds is taken too
        map.setFilePath("http://127.0.0.1/other/one.mp3", new File(map.getCachePath(), "one-1.mp3").getPath());
        assertEquals(new File(map.getCachePath(), "one-2.mp3").getPath(), map.createFilePath(URI));
    }

    @Test
    public void storeAnswersEmptyAfterDestroy() {
        final AudioCacheService service = host.service(AudioCacheService.class);
        service.setStatus(URI, CacheStatus.READY);
        service.onDestroy();

        service.setStatus(URI, CacheStatus.QUEUED);
        assertFalse(service.contains(URI));
        assertEquals(CacheStatus.NONE, service.getStatus(URI));
        assertEquals("", service.getFilePath(URI));
        assertEquals(CacheStatus.NONE, service.getItem(URI).getStatus());
        assertFalse(service.download(URI, false, false));
    }
}
