// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

import java.util.Set;

/** A named group of materials. */
public interface Tag<T> {
    boolean isTagged(T item);

    /**
     * Each tag holds only the few members this stub's Material has, far fewer than Minecraft's
     * tags.
     */
    Tag<Material> CROPS = of(Set.of(Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS, Material.MELON_STEM, Material.PUMPKIN_STEM));
    Tag<Material> BEE_GROWABLES = of(Set.of(Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS, Material.MELON_STEM,
            Material.PUMPKIN_STEM, Material.SWEET_BERRY_BUSH, Material.CAVE_VINES));
    Tag<Material> DOORS = of(Set.of(Material.OAK_DOOR, Material.SPRUCE_DOOR, Material.IRON_DOOR));
    Tag<Material> TRAPDOORS = of(Set.of(Material.OAK_TRAPDOOR, Material.IRON_TRAPDOOR));
    Tag<Material> FENCE_GATES = of(Set.of(Material.OAK_FENCE_GATE, Material.SPRUCE_FENCE_GATE));

    private static Tag<Material> of(Set<Material> members) { return members::contains; }
}
