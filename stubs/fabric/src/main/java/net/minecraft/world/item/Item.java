// Stand-in of Minecraft's server classes (net.minecraft.world.item.Item), written from QuavonexCore's calls only.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;
    private final int maxStackSize;

    public Item(String id, int maxStackSize) {
        this.id = Identifier.withDefaultNamespace(id);
        this.maxStackSize = maxStackSize;
        BuiltInRegistries.ITEM.register(this.id, this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
