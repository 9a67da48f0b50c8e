package men.couinati.aghanihazina;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads files one at a time, in the order asked, off the main thread, and broadcasts how each
 * one goes. The action CANCEL stops the download of its URI and removes the part written.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "men.couinati.aghanihazina.extra.";
    private static final String CANCEL = "men.couinati.aghanihazina.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "men.couinati.aghanihazina.FileDownloader.broadcast.";

    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel acts at once on the download under way; the queue then passes it over. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI").equals(currentUri)) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    private void download(final Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final File file = new File(toPath);
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + toPath));
            return;
        }
        currentUri = fromUri;
        cancelled = false;
        sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
        HttpURLConnection connection = null;
        Intent result;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP status " + code + " for " + fromUri);
            }
            final String contentType = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            long written = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int count; !cancelled && (count = in.read(buffer)) != -1; written += count) {
                    out.write(buffer, 0, count);
                }
            }
            final long length = connection.getContentLengthLong();
            if (!cancelled && length >= 0 && written != length) {
                throw new IOException("Incomplete download of " + fromUri + ": " + written + " of " + length + " bytes");
            }
            if (cancelled) {
                file.delete();
                result = broadcast("CANCELLED", fromUri);
            } else {
                result = broadcast("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            }
        } catch (IOException e) {
            file.delete();
            result = broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            currentUri = null;
        }
        sendBroadcast(result);
    }

    private static Intent broadcast(final String name, final String fromUri) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", fromUri);
    }
}
