/*
 * Builds the "shop" command tree. "list" reports the ids of all registered shops. "open <shop>
 * [players]" opens a registered shop, through ShopSessions, for the command source or for the
 * selected players. Failures are raised as Brigadier syntax exceptions whose messages use the
 * translation keys below, with the shop id as the argument.
 */
package net.evvavo.shels_quest_book.shop.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;
import net.evvavo.shels_quest_book.shop.runtime.ShopSessions;

public class ShopCommands {
    /**
     * Thrown when the id is not in ShopRegistry. The second type is thrown when the shop opened
     * for nobody.
     */
    private static DynamicCommandExceptionType unknown = new DynamicCommandExceptionType(id -> Component.m_237110_("shop.shels_quest_book.command.unknown", new Object[]{id}));
    private static DynamicCommandExceptionType failed = new DynamicCommandExceptionType(id -> Component.m_237110_("shop.shels_quest_book.command.failed", new Object[]{id}));

    private ShopCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.m_82127_("shop").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list").executes(context -> {
                    List<ShopDefinition> shops = ShopRegistry.all();
                    // Ids are joined with ", ", and the command's result is the number of
                    // registered shops, so 0 when none exist.
                    context.getSource().m_288197_(() -> Component.m_237113_(String.join(", ", shops.stream().map(shop -> shop.id()).toList())), false);
                    return shops.size();
                }))
                .then(Commands.m_82127_("open")
                        .then(Commands.m_82129_("shop", ResourceLocationArgument.m_106984_())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82957_(ShopRegistry.all().stream().map(shop -> ResourceLocation.parse(shop.id())), builder))
                                .executes(context -> open(ResourceLocationArgument.m_107011_(context, "shop").toString(), List.of(context.getSource().m_81375_())))
                                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                        .executes(context -> open(ResourceLocationArgument.m_107011_(context, "shop").toString(), EntityArgument.m_91477_(context, "players"))))));
    }

    /**
     * The registry is checked before any player is touched, so an unknown id fails immediately.
     * The result counts the players for whom ShopSessions.open returned true: with 3 players and 2
     * successes it returns 2, and with 0 successes it throws.
     */
    private static int open(String id, Collection<ServerPlayer> players) throws CommandSyntaxException {
        if (ShopRegistry.get(id) == null) throw unknown.create(id);
        int count = 0;
        for (ServerPlayer player : players) if (ShopSessions.open(player, id)) count++;
        if (count == 0) throw failed.create(id);
        return count;
    }
}
