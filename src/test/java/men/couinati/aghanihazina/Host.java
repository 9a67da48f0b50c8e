package men.couinati.aghanihazina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: each started service intent goes to one running
 * instance of the service it names.
 */
public final class Host {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** The running instance of the service, created on first use. */
    public <T extends Service> T service(final Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Hands each intent started since the last call to its service. */
    public void route() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Routes started services and runs the main looper until the condition holds, 10 s at most. */
    public boolean await(final BooleanSupplier condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            route();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** The last broadcast sent with that action, or null. */
    public Intent lastBroadcast(final String action) {
        final List<Intent> sent = shadowOf(application).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
