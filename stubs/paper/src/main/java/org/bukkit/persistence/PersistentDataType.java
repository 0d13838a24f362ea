// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
        @Override public Class<String> getPrimitiveType() { return String.class; }
        @Override public Class<String> getComplexType() { return String.class; }
    };
}
