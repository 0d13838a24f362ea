/*
 * Ties a JoinQuitFilter's lifetime to the module: enable registers one against the core's proxy
 * and logger, and disable shuts it down and forgets it.
 */
package tech.quavonex.core.module.quiet;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.hook.JoinQuitFilter;
import tech.quavonex.core.module.AbstractModule;

/**
 * Registers a {@link JoinQuitFilter} for join/quit messages while enabled.
 */
public final class QuietJoinsModule extends AbstractModule {
  private JoinQuitFilter filter;

  public QuietJoinsModule(QuavonexCore core) {
    super(core);
  }

  @Override
  public String id() {
    return "quiet-joins";
  }

  @Override
  public boolean onByDefault() {
    return true;
  }

  @Override
  public void enable() {
    filter = JoinQuitFilter.register(core, core.proxy(), core.logger());
  }

  @Override
  protected void onDisable() {
    // Skips shutdown when disable runs without an earlier enable, so the field is still null.
    if (filter != null) {
      filter.shutdown();
    }
    filter = null;
  }
}
