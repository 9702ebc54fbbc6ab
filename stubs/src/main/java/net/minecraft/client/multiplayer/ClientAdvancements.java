// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.advancements.Advancement;

/** The advancements the server has sent to the client: the launcher sends none. */
public class ClientAdvancements {
    private final Tree advancements = new Tree();

    public Tree m_104396_() {
        return advancements;
    }

    /** All known advancements. */
    public static class Tree {
        /**
         * Always empty here, unlike the real tree, which holds every advancement the server has
         * sent.
         */
        public Collection<Advancement> m_139344_() {
            return List.of();
        }
    }
}
