package tech.quavonex.core.companion.paper;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens to GrimAC's command execute events through its api and passes each flag on to a {@link Sink}.
 *
 * <p>The api may not be present, so everything about it is reached by reflection; a server without GrimAC simply
 * goes without anticheat flags.
 */
final class GrimHook {

    interface Sink {
        void flag(UUID player, String checkName, int violations, String verbose);
    }

    private static final String API = "ac.grim.grimac.api.";
    // The same flag for the same player repeated within this window is dropped.
    private static final long SAME_FLAG_MILLIS = 250;

    private final Sink sink;
    private final Logger log;
    private final Map<String, Long> last = new ConcurrentHashMap<>();
    // The api is looked up by name and not compiled against; the methods are resolved once when subscribing.
    private Method getCommand, isCancelled, getUser, getCheck, getViolations, getVerbose;
    private Method getUniqueId, getCheckName;
    private boolean complained;

    private GrimHook(Sink sink, Logger log) {
        this.sink = sink;
        this.log = log;
    }

    /**
     * @return "absent", "later", "ok" or the error that stopped the subscription
     */
    static String start(Object fallbackContext, File folder, String version, Logger log, Sink sink) {
        Class<?> provider;
        try {
            provider = Class.forName(API + "GrimAPIProvider");
        } catch (ClassNotFoundException | LinkageError e) {
            return "absent";
        }
        Object api;
        try {
            api = provider.getMethod("get").invoke(null);
            if (api == null) return "later"; // the api is not ready yet
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "later";
        }
        try {
            new GrimHook(sink, log).subscribe(api, fallbackContext, folder, version);
            return "ok";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A failed reflective call is reported by its cause rather than by the
            // InvocationTargetException around it.
            return String.valueOf(e.getCause() != null ? e.getCause() : e);
        }
    }

    private void subscribe(Object api, Object fallbackContext, File folder, String version)
            throws ReflectiveOperationException {
        Class<?> event = Class.forName(API + "event.events.CommandExecuteEvent");
        Class<?> listener = Class.forName(API + "event.GrimEventListener");
        getCommand = event.getMethod("getCommand");
        isCancelled = event.getMethod("isCancelled");
        getUser = event.getMethod("getUser");
        getCheck = event.getMethod("getCheck");
        getViolations = event.getMethod("getViolations");
        getVerbose = event.getMethod("getVerbose");
        getUniqueId = Class.forName(API + "GrimIdentity").getMethod("getUniqueId");
        getCheckName = Class.forName(API + "AbstractCheck").getMethod("getCheckName");

        // Use a BasicGrimPlugin as the context where the api has one; otherwise keep the given context.
        Object context = fallbackContext;
        try {
            context = Class.forName(API + "plugin.BasicGrimPlugin")
                    .getConstructor(Logger.class, File.class, String.class, String.class, Collection.class)
                    .newInstance(log, folder, version, "QuavonexCore companion", List.of("Example Studio"));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // keep fallbackContext
        }

        // The listener is a dynamic proxy because its interface is not known when compiling.
        // equals and hashCode use identity so the bus can tell this listener apart.
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            case "handle" -> {
                onCommand(args[0]);
                yield null;
            }
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "QuavonexCore's GrimAC listener";
            default -> null;
        };
        Class<?> busType = Class.forName(API + "event.EventBus");
        Object bus;
        try {
            bus = MethodHandles.publicLookup()
                    .findVirtual(Class.forName(API + "GrimAbstractAPI"), "getEventBus",
                            MethodType.methodType(busType))
                    .invoke(api);
        } catch (ReflectiveOperationException | RuntimeException | Error e) {
            // Reflection failures and errors pass through unchanged; only other throwables from
            // invoke are wrapped.
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        busType.getMethod("subscribe", Object.class, Class.class, listener)
                .invoke(bus, context, event,
                        Proxy.newProxyInstance(listener.getClassLoader(), new Class[]{listener}, handler));
    }

    private void onCommand(Object event) {
        try {
            // The methods were resolved in subscribe; the event arrives as a plain Object.
            String command = String.valueOf(getCommand.invoke(event)).strip();
            // Skip empty commands and GrimAC's [log] and [webhook] entries.
            if (command.isEmpty() || command.equalsIgnoreCase("[log]") || command.equalsIgnoreCase("[webhook]")) return;
            // Cancelled commands are not reported.
            if (Boolean.TRUE.equals(isCancelled.invoke(event))) return;
            Object user = getUser.invoke(event);
            Object check = getCheck.invoke(event);
            if (user == null || check == null) return;
            UUID id = (UUID) getUniqueId.invoke(user);
            String name = String.valueOf(getCheckName.invoke(check));
            if (id == null || name.isBlank()) return;

            long now = System.currentTimeMillis();
            // The time is stored even when the flag is dropped. Repeats every 200 ms are therefore
            // all dropped after the first, until a gap of at least 250 ms.
            Long before = last.put(id + "|" + name, now);
            if (before != null && now - before < SAME_FLAG_MILLIS) return;
            // Once the map holds over 4000 keys, entries older than 60 s are removed.
            if (last.size() > 4000) last.values().removeIf(t -> now - t > 60000); // prune stale entries

            // Violations are rounded to the nearest int, so 2.5 gives 3.
            int violations = (int) Math.round(((Number) getViolations.invoke(event)).doubleValue());
            Object verbose = getVerbose.invoke(event);
            sink.flag(id, name, violations, verbose == null ? "" : String.valueOf(verbose));
        } catch (Throwable t) {
            // Only the first failure is logged, so a changed api does not produce one warning per
            // alert.
            if (!complained) {
                complained = true;
                log.log(Level.WARNING, "Could not read a GrimAC alert; anticheat flags may be missing from player histories", t);
            }
        }
    }
}
