// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

public final class GameRules {
    private GameRules() {}

    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>("locator_bar", true);
}
