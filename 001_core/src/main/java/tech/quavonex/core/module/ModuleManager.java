/*
 * Keeps modules in registration order, with a state for each id, and drives their start and stop.
 * enableAll checks each module against config.yml and the database and records ON, OFF,
 * NO_DATABASE or FAILED. disableAll stops the modules that are ON, and get hands a module to other
 * code only while it is ON. States live in a concurrent map apart from the module list, so lookups
 * from other threads see a state change as soon as it is written.
 */
package tech.quavonex.core.module;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.quavonex.core.QuavonexCore;

/** Holds the modules in registration order and enables, disables and looks them up. */
public final class ModuleManager {

    /** Each state has a {@code core.status-module-<state>} message (lowercase, '_' as '-'). */
    public enum State { ON, OFF, NO_DATABASE, FAILED }

    private final QuavonexCore core;
    // Read from other threads (web API, database callbacks), so neither needs a lock.
    private final List<Module> modules = new CopyOnWriteArrayList<>();
    /**
     * Keyed by module id; a second module registered with the same id shares one entry, while get
     * still returns the first one in the list.
     */
    private final Map<String, State> states = new ConcurrentHashMap<>();

    public ModuleManager(QuavonexCore core) {
        this.core = core;
    }

    public void register(Module m) {
        modules.add(m);
        // Every module starts OFF, so get finds nothing until enableAll has turned it ON.
        states.put(m.id(), State.OFF);
    }

    /**
     * Enable every module in registration order. Each one is marked ON as soon as its enable
     * returns, so a later module can already find it during its own enable.
     */
    public void enableAll() {
        for (Module m : modules) {
            // Modules already ON are skipped, so calling enableAll again only starts the rest,
            // including ones that FAILED before.
            if (states.get(m.id()) == State.ON) continue;
            // The config entry decides; onByDefault is used only when modules.<id> is absent.
            if (!core.config().bool("modules." + m.id(), m.onByDefault())) {
                states.put(m.id(), State.OFF);
            } else if (m.needsDatabase() && core.database() == null) {
                states.put(m.id(), State.NO_DATABASE);
            } else {
                try {
                    m.enable();
                    states.put(m.id(), State.ON);
                } catch (Exception e) {
                    core.logger().error("Module {} failed to start", m.id(), e);
                    // disable runs on a failed start, so whatever enable registered before it
                    // threw is undone. An error during that cleanup is logged and does not stop
                    // the loop.
                    try {
                        m.disable();
                    } catch (RuntimeException undo) {
                        core.logger().error("Module {} failed to clean up", m.id(), undo);
                    }
                    states.put(m.id(), State.FAILED);
                }
            }
        }
    }

    /** Disable every module that is ON; each ends OFF. */
    public void disableAll() {
        for (Module m : modules) {
            if (states.get(m.id()) != State.ON) continue;
            // Marked OFF first, so nothing finds the module while it shuts down.
            states.put(m.id(), State.OFF);
            try {
                m.disable();
            } catch (RuntimeException e) {
                core.logger().error("Module {} failed to stop", m.id(), e);
            }
        }
    }

    /** A snapshot of every module's state, in registration order. */
    public Map<String, State> states() {
        Map<String, State> out = new LinkedHashMap<>();
        modules.forEach(m -> out.put(m.id(), states.get(m.id())));
        return out;
    }

    /** The module with this id, only while it is ON and of the given type. */
    public <T> Optional<T> get(String id, Class<T> type) {
        // Checking the state first means a module that is OFF, FAILED or without its database is
        // never handed out. A wrong type also gives empty rather than a ClassCastException.
        if (states.get(id) != State.ON) return Optional.empty();
        return modules.stream().filter(m -> m.id().equals(id)).findFirst()
                .filter(type::isInstance).map(type::cast);
    }
}
