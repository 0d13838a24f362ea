/*
 * Fans out typed JSON events to each subscribed callback in subscription order. The varargs
 * publish builds a JsonObject from alternating key/value arguments and hands it to the JsonObject
 * overload, which swallows RuntimeExceptions so one failing listener doesn't stop the rest.
 */
package tech.quavonex.core.util;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** Lightweight pub/sub. Publishing is lock-free for readers. */
public final class Bus {
    /**
     * Copy-on-write list, so publish iterates a snapshot and listeners added or removed
     * mid-publish neither throw nor join the current round.
     */
    private final List<BiConsumer<String, JsonObject>> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(BiConsumer<String, JsonObject> listener) {
        listeners.add(listener);
    }

    public void unsubscribe(BiConsumer<String, JsonObject> listener) {
        listeners.remove(listener);
    }

    public void publish(String type, JsonObject data) {
        for (var l : listeners) {
            try {
                l.accept(type, data);
            } catch (RuntimeException ignored) {
                // a misbehaving listener must never break the sender
            }
        }
    }

    public void publish(String type, Object... keyValues) {
        JsonObject o = new JsonObject();
        // Arguments are read as key, value pairs; an odd trailing key is dropped, null values are
        // skipped, and other non-number, non-boolean values become strings, e.g. ("id", 5, "ok",
        // true, "x") gives {id:5, ok:true}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = String.valueOf(keyValues[i]);
            if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v != null) o.addProperty(k, String.valueOf(v));
        }
        publish(type, o);
    }
}
