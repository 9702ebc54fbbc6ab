/*
 * Looks up a player's currency data and sends its full serialized form to that player's client.
 */
package net.evvavo.shels_quest_book.capability.currency;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CCurrencyPacket;

public class CurrencyManager {
    private CurrencyManager() {}

    /**
     * Throws IllegalStateException rather than returning null when the player has no currency
     * capability, so callers must pass a player that had it attached.
     */
    public static CurrencyData get(Player player) {
        return player.getCapability(CurrencyCapability.CAPABILITY)
                .orElseThrow(() -> new IllegalStateException("玩家缺少货币 Capability"));
    }

    public static void sync(ServerPlayer player) {
        QuestNetworkHandler.sendToClientPlayer(player, new S2CCurrencyPacket(get(player).serializeNBT()));
    }
}
