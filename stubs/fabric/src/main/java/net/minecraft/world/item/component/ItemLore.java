// Stand-in of Minecraft's server classes (net.minecraft.world.item.component.ItemLore), written from QuavonexCore's calls only.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {}
