// Stand-in of Minecraft's server classes (net.minecraft.core.registries.BuiltInRegistries), written from QuavonexCore's calls only.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        Object loaded = Items.AIR; // every item registers itself when Items loads
    }
}
