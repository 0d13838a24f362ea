// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double v) { base = v; }
    /**
     * This equals the base value, where Bukkit applies modifiers on top.
     */
    public double getValue() { return base; }
}
