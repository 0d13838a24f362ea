// Stand-in of the GrimAC API, as QuavonexCore reaches it by reflection.
package ac.grim.grimac.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners by event type; post hands an event to every listener of its type. */
public class EventBus {
    private record Sub(Object context, Class<?> type, GrimEventListener<Object> listener) {}

    private final List<Sub> subs = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void subscribe(Object context, Class<T> type, GrimEventListener<T> listener) {
        subs.add(new Sub(context, type, (GrimEventListener<Object>) listener));
    }

    public void post(Object event) {
        for (Sub s : subs) {
            if (!s.type().isInstance(event)) continue;
            try {
                s.listener().handle(event);
            } catch (Throwable t) {
                java.util.logging.Logger.getLogger("GrimAC").log(java.util.logging.Level.WARNING, "Event listener failed", t);
            }
        }
    }
}
