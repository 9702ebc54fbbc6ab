/*
 * Builds the currency subtree: a players selector followed by get, which reports each target's
 * balance, or by one literal per Operation taking a non-negative amount. Changes run in two
 * passes. Every new balance is computed first, and only then are balances written, synced and open
 * shops refreshed. So an overflow on any target leaves every balance untouched.
 */
package net.evvavo.shels_quest_book.quest.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.capability.currency.CurrencyManager;
import net.evvavo.shels_quest_book.shop.runtime.ShopSessions;

public class CurrencyCommands {
    /**
     * Raised from change when ADD would exceed the long range; the message takes the overflowing
     * player's display name.
     */
    private static final DynamicCommandExceptionType OVERFLOW =
            new DynamicCommandExceptionType(player -> Component.m_237110_(
                    "currency.shels_quest_book.command.overflow", player));

    private CurrencyCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> players =
                Commands.m_82129_("players", EntityArgument.m_91470_())
                        .then(Commands.m_82127_("get").executes(context -> {
                            // Read-only branch: feedback goes only to the source (second argument
                            // false), and the result is the number of targets reported.
                            var targets = EntityArgument.m_91477_(context, "players");
                            for (var player : targets) {
                                long balance = CurrencyManager.get(player).getCurrency();
                                context.getSource().m_288197_(
                                        () -> Component.m_237110_(
                                                "currency.shels_quest_book.command.get",
                                                player.m_5446_(), balance),
                                        false);
                            }
                            return targets.size();
                        }));

        // One literal per Operation, named by its lowercased constant using Locale.ROOT so SET
        // becomes set under any default locale. longArg(0) rejects negative amounts, so lowering a
        // balance goes through REMOVE rather than a negative ADD.
        for (Operation operation : Operation.values()) {
            players.then(Commands.m_82127_(operation.name().toLowerCase(Locale.ROOT))
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg(0)).executes(context ->
                            change(context.getSource(),
                                    EntityArgument.m_91477_(context, "players"),
                                    operation,
                                    LongArgumentType.getLong(context, "amount")))));
        }

        // players is attached only after the loop, so the node built here already holds get and
        // every operation branch; the requires predicate with level 2 guards the whole subtree.
        return Commands.m_82127_("currency")
                .requires(source -> source.m_6761_(2))
                .then(players);
    }

    private static int change(CommandSourceStack source,
                              Collection<ServerPlayer> players,
                              Operation operation,
                              long amount) throws CommandSyntaxException {
        // Keyed by player in selector order, so feedback follows that order; no balance is written
        // while this map is being filled.
        LinkedHashMap<ServerPlayer, Long> balances = new LinkedHashMap<>();
        for (ServerPlayer player : players) {
            long current = CurrencyManager.get(player).getCurrency();
            try {
                balances.put(player, switch (operation) {
                    case SET -> amount;
                    // addExact throws instead of wrapping, e.g. Long.MAX_VALUE - 5 plus 10; REMOVE
                    // floors at zero, so 30 minus 50 stores 0.
                    case ADD -> Math.addExact(current, amount);
                    case REMOVE -> Math.max(0L, current - amount);
                });
            } catch (ArithmeticException overflow) {
                throw OVERFLOW.create(player.m_5446_());
            }
        }
        // Second pass: store, sync the client, refresh any open shop so it shows the new balance,
        // then report with the flag true, unlike get. The command result is the number of players
        // changed.
        balances.forEach((player, balance) -> {
            CurrencyManager.get(player).setCurrency(balance);
            CurrencyManager.sync(player);
            ShopSessions.refreshIfOpen(player);
            source.m_288197_(() -> Component.m_237110_(
                    "currency.shels_quest_book.command.changed",
                    player.m_5446_(), balance), true);
        });
        return balances.size();
    }

    private enum Operation {SET, ADD, REMOVE}
}
