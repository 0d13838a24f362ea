// Stand-in of Minecraft's server classes (net.minecraft.core.Holder), written from QuavonexCore's calls only.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    record Reference<T>(net.minecraft.resources.Identifier id, T value) implements Holder<T> {}
}
