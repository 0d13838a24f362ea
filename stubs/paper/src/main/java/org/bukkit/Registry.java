// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> {
    T get(NamespacedKey key);

    Registry<Enchantment> ENCHANTMENT = Enchantment::byKey;
}
