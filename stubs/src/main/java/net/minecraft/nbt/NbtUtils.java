// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {
    }

    /**
     * True when actual holds expected. Compounds compare key by key (actual may have more keys);
     * with partial, each element of an expected list must match some element of the actual list,
     * and an empty expected list matches only an empty one.
     */
    public static boolean m_129235_(Tag expected, Tag actual, boolean partial) {
        if (expected == actual || expected == null) return true;
        if (actual == null || expected.getClass() != actual.getClass()) return false;
        if (expected instanceof CompoundTag wanted) {
            CompoundTag present = (CompoundTag) actual;
            for (String key : wanted.m_128431_()) {
                if (!m_129235_(wanted.get(key), present.get(key), partial)) return false;
            }
            return true;
        }
        if (expected instanceof ListTag wanted && partial) {
            ListTag present = (ListTag) actual;
            if (wanted.isEmpty()) return present.isEmpty();
            for (Tag element : wanted) {
                boolean found = false;
                for (Tag candidate : present) {
                    if (m_129235_(element, candidate, true)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }
}
