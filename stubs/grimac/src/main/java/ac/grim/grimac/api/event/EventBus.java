// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api.event;

import java.util.ArrayList;
import java.util.List;

/** Calls each listener subscribed for an event's class. */
public class EventBus {
    private record Subscription(Object context, Class<?> type, GrimEventListener<Object> listener) {}

    private final List<Subscription> subscriptions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> void subscribe(Object context, Class<T> type, GrimEventListener<? super T> listener) {
        subscriptions.add(new Subscription(context, type, (GrimEventListener<Object>) listener));
    }

    public void post(Object event) {
        List<Subscription> now;
        synchronized (this) {
            now = List.copyOf(subscriptions);
        }
        for (Subscription s : now) {
            if (!s.type().isInstance(event)) continue;
            try {
                s.listener().handle(event);
            } catch (Exception e) {
                java.util.logging.Logger.getLogger("GrimAC").log(java.util.logging.Level.WARNING, "Event listener failed", e);
            }
        }
    }

    public synchronized List<Object> contexts() {
        return subscriptions.stream().map(Subscription::context).toList();
    }
}
