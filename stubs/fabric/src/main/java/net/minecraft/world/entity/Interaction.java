// Stand-in of Minecraft's server classes (net.minecraft.world.entity.Interaction), written from QuavonexCore's calls only.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

/** An invisible clickable spot. */
public class Interaction extends Entity {
    public Interaction(Level level) {
        super(level, UUID.randomUUID());
    }
}
