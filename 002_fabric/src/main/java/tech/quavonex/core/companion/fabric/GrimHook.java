/*
 * Connects to the GrimAC anticheat at runtime. start looks up Grim's API provider by class name
 * and, if an API instance exists, builds a hook that resolves the event accessors, picks an owning
 * context and registers a dynamic proxy as a CommandExecuteEvent listener. Each event the proxy
 * receives goes through onCommand, which drops log and webhook actions, cancelled events, events
 * without a player or check, and repeats of the same pair within 250 ms, then hands the rest to
 * the Sink. The Method fields are written once in subscribe, before the listener is registered,
 * and only read afterwards.
 */
package tech.quavonex.core.companion.fabric;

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
import java.util.logging.Logger;

/**
 * The GrimAC flag listener, reached through Grim's API by reflection so this module never links
 * Grim itself. Every CommandExecuteEvent that names a player and a check is passed to the
 * {@link Sink}.
 */
final class GrimHook {

  /** What a flag is recorded into. */
  interface Sink {
    /**
     * violations is Grim's value rounded to the nearest int; verbose is never null here, and is an
     * empty string when Grim gives none.
     */
    void flag(UUID player, String check, int violations, String verbose);
  }

  /**
   * Package prefix that every Grim class name below is built from.
   */
  private static final String API = "ac.grim.grimac.api.";

  // repeats of the same player and check within this window are recorded once
  private static final long SAME_FLAG_MILLIS = 250;

  private final Sink sink;
  private final Logger log;
  /**
   * Keyed by the text uuid|checkName, with the time in milliseconds of the last event seen for
   * that pair.
   */
  private final Map<String, Long> last = new ConcurrentHashMap<>();

  // every Grim method this listener reads, resolved once at subscribe time: a Grim update that moves
  // or renames one of them fails the subscribe audibly, instead of the flag feed going silent inside
  // every handled event.
  private Method getCommand;
  private Method isCancelled;
  private Method getUser;
  private Method getCheck;
  private Method getViolations;
  private Method getVerbose;
  private Method getUniqueId;
  private Method getCheckName;
  /**
   * Set on the first failed read, so only one warning is logged for the lifetime of this hook.
   */
  private boolean complained;

  private GrimHook(Sink sink, Logger log) {
    this.sink = sink;
    this.log = log;
  }

  /**
   * Attempts the subscription now.
   * <p>
   * Returns "ok" when subscribed, "later" when the API provider exists but no API instance is
   * available yet, "absent" when Grim's API is not on the classpath at all, and the failure text
   * otherwise.
   */
  static String start(Object fallbackContext, File folder, String version, Logger log, Sink sink) {
    final Class<?> api;
    try {
      // LinkageError is caught too, since a class can fail while being linked as well as by being
      // absent.
      api = Class.forName(API + "GrimAPIProvider");
    } catch (ClassNotFoundException | LinkageError e) {
      return "absent";
    }
    final Object grim;
    try {
      // get is static, hence the null target.
      grim = api.getMethod("get").invoke(null);
      if (grim == null) {
        return "later";
      }
    } catch (ReflectiveOperationException | RuntimeException e) {
      return "later";
    }
    try {
      new GrimHook(sink, log).subscribe(grim, fallbackContext, folder, version);
      return "ok";
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      // An exception thrown inside an invoked method arrives wrapped, so its cause is reported
      // when there is one.
      return String.valueOf(e.getCause() != null ? e.getCause() : e);
    }
  }

  /** Resolves every method this listener reads, builds the owning context, and subscribes. */
  private void subscribe(Object grim, Object fallbackContext, File folder, String version)
      throws ReflectiveOperationException {
    final Class<?> commandEvent = Class.forName(API + "event.events.CommandExecuteEvent");
    final Class<?> listener = Class.forName(API + "event.GrimEventListener");
    getCommand = commandEvent.getMethod("getCommand");
    isCancelled = commandEvent.getMethod("isCancelled");
    getUser = commandEvent.getMethod("getUser");
    getCheck = commandEvent.getMethod("getCheck");
    getViolations = commandEvent.getMethod("getViolations");
    getVerbose = commandEvent.getMethod("getVerbose");
    getUniqueId = Class.forName(API + "GrimIdentity").getMethod("getUniqueId");
    getCheckName = Class.forName(API + "AbstractCheck").getMethod("getCheckName");

    // The owning context the listener is subscribed under: a BasicGrimPlugin when this Grim
    // version offers one, otherwise the caller's fallback.
    Object owningContext = fallbackContext;
    // Any failure here, such as a missing class or a constructor with another signature, leaves
    // the fallback context in place.
    try {
      owningContext =
          Class.forName(API + "plugin.BasicGrimPlugin")
              .getConstructor(Logger.class, File.class, String.class,
                  String.class, Collection.class)
              .newInstance(log, folder, version, "QuavonexCore companion", List.of("Example Studio"));
    } catch (ReflectiveOperationException | LinkageError e) {
      // no BasicGrimPlugin constructor available: keep the fallback context
    }

    // The proxy answers the Object methods itself so the event bus can hold and compare it by
    // identity. handle is the listener callback and receives the event as its only argument; every
    // other method returns null.
    final InvocationHandler handle = (proxy, method, args) -> {
      switch (method.getName()) {
        case "handle" -> {
          onCommand(args[0]);
          return null;
        }
        case "toString" -> {
          return "QuavonexCore's GrimAC listener";
        }
        case "hashCode" -> {
          return System.identityHashCode(proxy);
        }
        case "equals" -> {
          return proxy == args[0];
        }
        default -> {
          return null;
        }
      }
    };
    final Class<?> eventBus = Class.forName(API + "event.EventBus");
    final Object bus;
    try {
      // getEventBus is reached through a public method handle on GrimAbstractAPI. Because invoke
      // is declared to throw Throwable, reflective exceptions and errors are rethrown unchanged
      // and anything else is wrapped.
      bus = MethodHandles.publicLookup()
          .findVirtual(Class.forName(API + "GrimAbstractAPI"), "getEventBus",
              MethodType.methodType(eventBus))
          .invoke(grim);
    } catch (ReflectiveOperationException | RuntimeException | Error e) {
      throw e;
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }
    // Registration is the last step, so every Method field is already set when the first event can
    // arrive.
    eventBus.getMethod("subscribe", Object.class, Class.class, listener).invoke(bus,
        owningContext, commandEvent,
        Proxy.newProxyInstance(listener.getClassLoader(), new Class[] {listener}, handle));
  }

  /** One GrimAC flag, read reflectively off the event and passed to the sink. */
  private void onCommand(Object event) {
    try {
      // Grim's [log] and [webhook] action entries are skipped
      final String command = String.valueOf(getCommand.invoke(event)).strip();
      if (command.isEmpty() || command.equalsIgnoreCase("[log]") || command.equalsIgnoreCase("[webhook]")) {
        return;
      }
      if (Boolean.TRUE.equals(isCancelled.invoke(event))) {
        return;
      }
      final Object user = getUser.invoke(event);
      final Object check = getCheck.invoke(event);
      if (user == null || check == null) {
        return;
      }
      final UUID id = (UUID) getUniqueId.invoke(user);
      final String name = String.valueOf(getCheckName.invoke(check));
      if (id == null || name.isBlank()) {
        return;
      }
      // the same player and check repeat often while a cheat runs: dedup
      final long now = System.currentTimeMillis();
      // put records the new time even when the event is then dropped. A flag repeating every 200
      // ms is therefore passed on only once, because each repeat falls within 250 ms of the
      // previous one.
      final Long before = last.put(id + "|" + name, now);
      if (before != null && now - before < SAME_FLAG_MILLIS) {
        return;
      }
      // Pruning runs only once the map holds more than 4000 keys, and then removes the keys not
      // seen for over a minute.
      if (last.size() > 4000) {
        last.values().removeIf(time -> now - time > 60_000);
      }
      // The count is read as any Number and rounded, so 2.5 becomes 3 and 2.4 becomes 2.
      final int violations = (int) Math.round(((Number) getViolations.invoke(event)).doubleValue());
      final Object verbose = getVerbose.invoke(event);
      sink.flag(id, name, violations, verbose == null ? "" : String.valueOf(verbose));
    } catch (Throwable t) {
      // A reflective read broke: note the first one audibly and let the flag go.
      if (!complained) {
        complained = true;
        QuavonexCoreFabric.LOG.warn("Could not read a GrimAC alert; anticheat flags may be missing"
            + " from player histories", t);
      }
    }
  }
}
