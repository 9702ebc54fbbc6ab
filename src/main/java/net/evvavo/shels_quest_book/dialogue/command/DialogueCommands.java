/*
 * Builds the "dialogue" command tree with list, open and close branches behind a requires check,
 * and passes the actual work to DialogueApi. An open first checks the id in DialogueRegistry, then
 * tries each target player and counts how many succeed. Every branch returns a count as its
 * command result, and openForPlayer gives other code the same open path for the source's own
 * player.
 */
package net.evvavo.shels_quest_book.dialogue.command;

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
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;

/**
 * 对话相关命令，具体操作委托给 DialogueApi。
 */
public class DialogueCommands {

    /**
     * Used when the id is not registered; FAILED is used when the id exists but no player could be
     * opened. Both pass the id as the translation argument.
     */
    private static final DynamicCommandExceptionType UNKNOWN =
            new DynamicCommandExceptionType(id -> Component.m_237110_("dialogue.shels_quest_book.command.unknown", id));

    private static final DynamicCommandExceptionType FAILED =
            new DynamicCommandExceptionType(id -> Component.m_237110_("dialogue.shels_quest_book.command.failed", id));

    private DialogueCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.m_82127_("dialogue")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list")
                        .executes(context -> {
                            context.getSource().m_288197_(() -> Component.m_237113_(
                                            String.join(", ", DialogueApi.ids())),
                                    false);
                            return DialogueApi.ids().size();
                        }))
                .then(Commands.m_82127_("open")
                        .then(Commands.m_82129_("dialogue", ResourceLocationArgument.m_106984_())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82957_(
                                        DialogueApi.ids().stream().map(ResourceLocation::parse),
                                        builder))
                                .executes(context -> open(ResourceLocationArgument.m_107011_(
                                                context, "dialogue").toString(),
                                        List.of(context.getSource().m_81375_())))
                                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                        .executes(context -> open(ResourceLocationArgument.m_107011_(
                                                        context, "dialogue").toString(),
                                                EntityArgument.m_91477_(context, "players"))))))
                .then(Commands.m_82127_("close")
                        .executes(context -> close(List.of(context.getSource().m_81375_())))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(context -> close(EntityArgument.m_91477_(context, "players")))));
    }

    /** 为命令源对应的玩家打开对话。 */
    public static int openForPlayer(CommandSourceStack source, String id)
            throws CommandSyntaxException {
        return open(id, List.of(source.m_81375_()));
    }

    private static int open(String id, Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        // Checking the registry first makes an unknown id report UNKNOWN instead of the more
        // general FAILED.
        if (DialogueRegistry.get(id) == null) {
            throw UNKNOWN.create(id);
        }
        // A partial success still succeeds: with three players and one successful open, the result
        // is 1. The command only throws when the count is zero.
        int opened = 0;
        for (ServerPlayer player : players) {
            if (DialogueApi.open(player, id)) {
                opened++;
            }
        }
        if (opened == 0) {
            throw FAILED.create(id);
        }
        return opened;
    }

    private static int close(Collection<ServerPlayer> players) {
        // The result is the size of the target collection, not a count of dialogues that were
        // actually open.
        players.forEach(DialogueApi::close);
        return players.size();
    }
}
