// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    /** A copy; changes count once given back with setItemMeta. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }
    /**
     * Always true, while Bukkit returns false when the meta cannot be applied to the item's type.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }
    public void addUnsafeEnchantment(Enchantment e, int level) { enchants.put(e, level); }
    public Map<Enchantment, Integer> getEnchantments() { return Map.copyOf(enchants); }

    /** Same item apart from the amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && enchants.equals(o.enchants)
                && Objects.equals(bytes(meta), bytes(o.meta));
    }

    @Override public ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            s.meta = meta == null ? null : meta.clone();
            s.enchants = new LinkedHashMap<>(enchants);
            return s;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }

    private static String bytes(ItemMeta m) {
        if (m == null || m.isEmpty()) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(b)) { writeMeta(out, m); } catch (IOException e) { throw new UncheckedIOException(e); }
        return java.util.Base64.getEncoder().encodeToString(b.toByteArray());
    }

    // ---- bytes for a whole inventory: type, amount, enchantments, name, lore, flags, string tags ----

    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        // The bytes follow this stub's own layout, not the NBT data Paper writes, so a real server
        // cannot read them and this method cannot read Paper's.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(b)) {
            out.writeInt(items.length);
            for (ItemStack it : items) {
                boolean empty = it == null || it.type.isAir();
                out.writeBoolean(!empty);
                if (empty) continue;
                out.writeUTF(it.type.name());
                out.writeInt(it.amount);
                out.writeInt(it.enchants.size());
                for (var e : it.enchants.entrySet()) { out.writeUTF(e.getKey().getKey().getKey()); out.writeInt(e.getValue()); }
                out.writeBoolean(it.meta != null);
                if (it.meta != null) writeMeta(out, it.meta);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (!in.readBoolean()) continue;
                ItemStack it = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                for (int n = in.readInt(); n > 0; n--) it.enchants.put(Enchantment.byKey(NamespacedKey.minecraft(in.readUTF())), in.readInt());
                if (in.readBoolean()) it.meta = readMeta(in);
                items[i] = it;
            }
            return items;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeMeta(DataOutputStream out, ItemMeta m) throws IOException {
        GsonComponentSerializer g = GsonComponentSerializer.gson();
        out.writeUTF(m.displayName() == null ? "" : g.serialize(m.displayName()));
        List<Component> lore = m.lore();
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (Component c : lore) out.writeUTF(g.serialize(c));
        out.writeInt(m.getItemFlags().size());
        for (ItemFlag f : m.getItemFlags()) out.writeUTF(f.name());
        var tags = m.getPersistentDataContainer().entries();
        out.writeInt(tags.size());
        for (var e : tags.entrySet()) {
            out.writeUTF(e.getKey().namespace());
            out.writeUTF(e.getKey().key());
            // Every tag value is written with String.valueOf and read back as a string, while
            // Paper keeps each value's persistent data type.
            out.writeUTF(String.valueOf(e.getValue()));
        }
    }

    private static ItemMeta readMeta(DataInputStream in) throws IOException {
        GsonComponentSerializer g = GsonComponentSerializer.gson();
        ItemMeta m = new ItemMeta();
        String name = in.readUTF();
        if (!name.isEmpty()) m.displayName(g.deserialize(name));
        int n = in.readInt();
        if (n >= 0) {
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < n; i++) lore.add(g.deserialize(in.readUTF()));
            m.lore(lore);
        }
        for (int i = in.readInt(); i > 0; i--) m.addItemFlags(ItemFlag.valueOf(in.readUTF()));
        for (int i = in.readInt(); i > 0; i--)
            m.getPersistentDataContainer().entries().put(new NamespacedKey(in.readUTF(), in.readUTF()), in.readUTF());
        return m;
    }
}
