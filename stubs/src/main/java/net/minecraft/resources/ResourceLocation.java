// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.resources;

/** A namespaced id "namespace:path"; an id without ':' is in the "minecraft" namespace. */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Throws IllegalArgumentException when either part holds a character an id cannot hold. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Bad ids throw IllegalArgumentException here, where Minecraft throws
        // ResourceLocationException, a RuntimeException that is not an IllegalArgumentException.
        if (namespace == null || path == null) throw new IllegalArgumentException("Null id part");
        if (!validNamespace(namespace)) {
            throw new IllegalArgumentException("The namespace of " + namespace + ":" + path + " may hold only a-z, 0-9, _, . and -");
        }
        if (!validPath(path)) {
            throw new IllegalArgumentException("The path of " + namespace + ":" + path + " may hold only a-z, 0-9, /, _, . and -");
        }
        return new ResourceLocation(namespace, path);
    }

    /** Parses "namespace:path" (or "path"); throws IllegalArgumentException on a bad id. */
    public static ResourceLocation parse(String id) {
        if (id == null) throw new IllegalArgumentException("Null id");
        int colon = id.indexOf(':');
        if (colon < 0) return fromNamespaceAndPath("minecraft", id);
        String namespace = colon == 0 ? "minecraft" : id.substring(0, colon);
        return fromNamespaceAndPath(namespace, id.substring(colon + 1));
    }

    /** Like parse, but gives null for a bad id. */
    public static ResourceLocation m_135820_(String id) {
        try {
            return parse(id);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public String m_135827_() {
        return namespace;
    }

    public String m_135815_() {
        return path;
    }

    /** The same namespace with another path; throws IllegalArgumentException on a bad path. */
    public ResourceLocation m_247449_(String newPath) {
        return fromNamespaceAndPath(namespace, newPath);
    }

    private static boolean validNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    private static boolean validPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceLocation location
                && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        // This orders by namespace first, unlike Minecraft, which compares paths first and
        // namespaces only on a tie.
        int result = namespace.compareTo(other.namespace);
        return result != 0 ? result : path.compareTo(other.path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
