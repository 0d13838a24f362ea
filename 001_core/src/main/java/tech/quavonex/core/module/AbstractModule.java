/*
 * Lets modules register Velocity commands and listeners and track scheduled tasks, keeping each in
 * a list so that disable can undo them all. Subclasses call command, listen and task from their
 * enable. disable unregisters commands, then listeners, then cancels tasks, empties the lists and
 * only then calls onDisable, so the module can be enabled again from a clean slate.
 */
package tech.quavonex.core.module;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;

import tech.quavonex.core.QuavonexCore;

/**
 * Base for modules. Commands, listeners and tasks registered through it are remembered, and
 * {@link #disable()} unregisters them all before calling {@link #onDisable()}.
 */
public abstract class AbstractModule implements Module {

    protected final QuavonexCore core;

    private final List<CommandMeta> commands = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    private final List<ScheduledTask> tasks = new ArrayList<>();

    protected AbstractModule(QuavonexCore core) {
        this.core = core;
    }

    /** Register a command under {@code name} and its aliases, owned by this module. */
    protected void command(Command cmd, String name, String... aliases) {
        // The core plugin is set as the command's owner; the meta is kept because unregistering
        // below takes the meta, not the name.
        CommandMeta meta = core.proxy().getCommandManager().metaBuilder(name)
                .aliases(aliases).plugin(core).build();
        core.proxy().getCommandManager().register(meta, cmd);
        commands.add(meta);
    }

    /** Register an event listener, owned by this module. */
    protected void listen(Object listener) {
        core.proxy().getEventManager().register(core, listener);
        listeners.add(listener);
    }

    /** Remember an already scheduled task, so it is cancelled on disable. */
    protected void task(ScheduledTask task) {
        // Scheduling is the caller's job; this only keeps the handle so disable can cancel it.
        tasks.add(task);
    }

    @Override
    public final void disable() {
        commands.forEach(core.proxy().getCommandManager()::unregister);
        listeners.forEach(l -> core.proxy().getEventManager().unregisterListener(core, l));
        tasks.forEach(ScheduledTask::cancel);
        commands.clear();
        listeners.clear();
        tasks.clear();
        onDisable();
    }

    /** Module-specific cleanup, run after the commands, listeners and tasks are gone. */
    protected void onDisable() {
    }
}
