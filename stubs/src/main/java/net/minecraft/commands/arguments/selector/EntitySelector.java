// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A parsed players argument: "@s", "@p", "@a" or a player name. */
public class EntitySelector {
    private final String selector;

    public EntitySelector(String selector) {
        this.selector = selector;
    }

    /** The online players this selector names, seen from the source. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = new ArrayList<>(source.getServer().m_6846_().m_11314_());
        Entity self = source.getEntity();
        switch (selector) {
            case "@a":
                return online;
            case "@s":
                return self instanceof ServerPlayer player ? List.of(player) : List.of();
            // For @p this stub measures from the source's entity, so a source with no entity, such
            // as the server console, fails here; the game measures from the source's position
            // instead. Only @a, @s, @p and exact names are understood here, while the game's
            // selectors also take @e, @r and bracketed options.
            case "@p":
                return online.stream()
                        .filter(player -> player.m_9236_() == self.m_9236_())
                        .min(Comparator.comparingDouble(player -> player.m_20280_(self)))
                        .map(List::of)
                        .orElse(List.of());
            default:
                return online.stream()
                        .filter(player -> player.m_36316_().getName().equalsIgnoreCase(selector))
                        .limit(1)
                        .toList();
        }
    }
}
