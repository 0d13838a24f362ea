// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class Block {
    private final Location location;
    private Material type;

    public Block(Location location, Material type) { this.location = location; this.type = type; }

    public Material getType() { return type; }
    public void setType(Material m) { type = m; }
    public Location getLocation() { return location.clone(); }
}
