// Stand-in of the Velocitab plugin's vanish integration (written from QuavonexCore's calls only; not the real product).
package net.william278.velocitab.vanish;

/** What another plugin tells Velocitab about hidden players, by player name. */
public interface VanishIntegration {
    boolean canSee(String viewer, String target);

    boolean isVanished(String name);
}
