// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.advancements.Advancement;

/** The advancements the server has sent to the client. */
public class ClientAdvancements {
    private final Tree advancements = new Tree();

    public Tree m_104396_() {
        return advancements;
    }

    /** All known advancements; the host adds those the server has. */
    public static class Tree {
        private final List<Advancement> all = new ArrayList<>();

        public Collection<Advancement> m_139344_() {
            return all;
        }

        /** Host side. */
        public void add(Advancement advancement) {
            all.add(advancement);
        }
    }
}
