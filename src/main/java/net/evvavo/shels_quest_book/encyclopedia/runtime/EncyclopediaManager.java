/*
 * Server-side operations on a player's encyclopedia progress, stored in a capability, that resolve
 * ids through EncyclopediaRegistry and push state to the client. Unknown ids are ignored and count
 * as no change. Unlock and lock send the full state only when progress changed; reset always sends
 * it, and markViewed sends nothing. A sync is an ordered run of packets: an opening packet,
 * categories, unlocked entries with their unread ids, new-unlock notices, and a closing packet
 * carrying the open flag and the selected value.
 */
package net.evvavo.shels_quest_book.encyclopedia.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.evvavo.shels_quest_book.capability.encyclopedia.EncyclopediaCapability;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaCategory;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;
import net.evvavo.shels_quest_book.encyclopedia.progress.EncyclopediaProgress;
import net.evvavo.shels_quest_book.encyclopedia.registry.EncyclopediaRegistry;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CEncyclopediaPacket;

public class EncyclopediaManager {
    private EncyclopediaManager() {
    }

    /**
     * Throws IllegalStateException when the player has no encyclopedia capability, so every method
     * here requires it to be attached.
     */
    public static EncyclopediaProgress get(Player player) {
        return player.getCapability(EncyclopediaCapability.CAPABILITY)
                .orElseThrow(() -> new IllegalStateException("玩家缺少百科 Capability"));
    }

    public static boolean unlocked(ServerPlayer player, ResourceLocation id) {
        EncyclopediaEntry entry = EncyclopediaRegistry.get(id);
        return entry != null && get(player).unlocked(entry);
    }

    public static boolean unlock(ServerPlayer player, ResourceLocation id) {
        return unlock(player, List.of(id)) > 0;
    }

    /**
     * Only ids that resolve and whose unlock reports a change are collected. They drive one sync
     * that carries them as notices, and their count is returned; with no change, nothing is sent.
     */
    public static int unlock(ServerPlayer player, List<ResourceLocation> ids) {
        ArrayList<ResourceLocation> notices = new ArrayList<>();
        for (ResourceLocation id : ids) {
            EncyclopediaEntry entry = EncyclopediaRegistry.get(id);
            if (entry != null && get(player).unlock(entry)) notices.add(id);
        }
        if (!notices.isEmpty()) sync(player, false, "", notices);
        return notices.size();
    }

    public static boolean lock(ServerPlayer player, ResourceLocation id) {
        EncyclopediaEntry entry = EncyclopediaRegistry.get(id);
        if (entry == null || !get(player).lock(entry)) return false;
        sync(player);
        return true;
    }

    public static void reset(ServerPlayer player) {
        get(player).reset();
        sync(player);
    }

    /**
     * Nothing is sent here; the unread state reaches the client with the next sync, which reads it
     * in sendEntries.
     */
    public static boolean markViewed(ServerPlayer player, ResourceLocation id) {
        EncyclopediaEntry entry = EncyclopediaRegistry.get(id);
        return entry != null && get(player).markViewed(entry);
    }

    public static void sync(ServerPlayer player) {
        sync(player, false, "", List.of());
    }

    public static void open(ServerPlayer player, String selected) {
        sync(player, true, selected, List.of());
    }

    private static void sync(
            ServerPlayer player,
            boolean open,
            String selected,
            List<ResourceLocation> notices
    ) {
        List<EncyclopediaCategory> categories = EncyclopediaRegistry.categories();
        // The opening packet has only its first flag set; every other packet of the run follows
        // it.
        QuestNetworkHandler.sendToClientPlayer(player,
                new S2CEncyclopediaPacket(true, false, false, "",
                        List.of(), List.of(), List.of()));
        // Categories go in chunks of at most 128; for example, 300 categories give chunks of 128,
        // 128 and 44.
        for (int start = 0; start < categories.size(); start += 128) {
            QuestNetworkHandler.sendToClientPlayer(player,
                    new S2CEncyclopediaPacket(false, false, false, "",
                            categories.subList(start, Math.min(categories.size(), start + 128)),
                            List.of(), List.of()));
        }

        ArrayList<EncyclopediaEntry> batch = new ArrayList<>();
        int size = 0;
        for (EncyclopediaEntry entry : EncyclopediaRegistry.entries()) {
            if (!get(player).unlocked(entry)) continue;
            int length = entry.json().toString().length();
            // A batch closes when adding this entry would pass 180,000 JSON characters, or when it
            // already holds 128 entries. The non-empty test lets an entry over the limit still go
            // out alone. Entries of 100,000 and 90,000 characters make two batches, since their
            // sum of 190,000 is over the limit.
            if (!batch.isEmpty() && (size + length > 180_000 || batch.size() >= 128)) {
                sendEntries(player, batch);
                batch = new ArrayList<>();
                size = 0;
            }
            batch.add(entry);
            size += length;
        }
        if (!batch.isEmpty()) sendEntries(player, batch);

        for (int start = 0; start < notices.size(); start += 128) {
            QuestNetworkHandler.sendToClientPlayer(player,
                    new S2CEncyclopediaPacket(false, false, false, "",
                            List.of(), List.of(),
                            notices.subList(start, Math.min(notices.size(), start + 128))));
        }
        // The closing packet has the second flag set and carries open and selected; open is true
        // only when called from open().
        QuestNetworkHandler.sendToClientPlayer(player,
                new S2CEncyclopediaPacket(false, true, open, selected,
                        List.of(), List.of(), List.of()));
    }

    private static void sendEntries(
            ServerPlayer player,
            List<EncyclopediaEntry> entries
    ) {
        // Each entry packet also carries, as its last list, the ids of its own entries that
        // progress reports unread.
        List<ResourceLocation> unread = entries.stream()
                .filter(entry -> get(player).unread(entry))
                .map(EncyclopediaEntry::id)
                .toList();
        QuestNetworkHandler.sendToClientPlayer(player,
                new S2CEncyclopediaPacket(false, false, false, "",
                        List.of(), entries, List.of(), unread));
    }
}
