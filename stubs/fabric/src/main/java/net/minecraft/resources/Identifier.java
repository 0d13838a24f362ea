// Stand-in of Minecraft's server classes (net.minecraft.resources.Identifier), written from QuavonexCore's calls only.
package net.minecraft.resources;

/** namespace:path, both lower case. */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) throw new IllegalArgumentException("Bad identifier " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    /** null when the text is no identifier; no namespace means minecraft. */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        try {
            return colon < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
