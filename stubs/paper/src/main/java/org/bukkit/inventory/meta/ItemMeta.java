// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class here, where Bukkit's ItemMeta is an interface whose instances come from the
 * item factory.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public Set<ItemFlag> getItemFlags() { return Set.copyOf(flags); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.pdc = new PersistentDataContainer();
            m.pdc.entries().putAll(pdc.entries());
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Stand-in helper: whether nothing is set. */
    public boolean isEmpty() { return displayName == null && lore == null && flags.isEmpty() && pdc.entries().isEmpty(); }
}
