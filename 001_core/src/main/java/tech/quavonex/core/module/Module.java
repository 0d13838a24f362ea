/*
 * One switchable feature: ModuleManager reads id, onByDefault and needsDatabase to decide whether
 * to call enable, and calls disable to stop the feature or to undo a failed start.
 */
package tech.quavonex.core.module;

/** One feature of the plugin that can be switched on and off in config.yml ({@code modules.<id>}). */
public interface Module {

    /** The module's id, also its key under {@code modules} in config.yml. */
    String id();

    /**
     * Throwing here makes ModuleManager run disable and mark the module FAILED.
     */
    void enable() throws Exception;

    /** Undo everything {@link #enable()} registered, so a later enable starts clean. */
    void disable();

    /** True for modules that cannot run without the database. */
    default boolean needsDatabase() {
        return false;
    }

    /** Whether the module runs when config.yml has no {@code modules.<id>} entry. */
    default boolean onByDefault() {
        return false;
    }
}
