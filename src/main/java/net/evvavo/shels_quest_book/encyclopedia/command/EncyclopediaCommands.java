/*
 * Builds the "encyclopedia" command tree and maps each branch onto EncyclopediaManager calls.
 * Opening without arguments targets the command's source with an empty entry id. Branches that
 * name players carry a requires check, as do unlock, lock and reset. Entry arguments are suggested
 * from registry ids and checked with require before anything changes. Each branch returns a count
 * that is also reported through feedback.
 */
package net.evvavo.shels_quest_book.encyclopedia.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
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
import net.evvavo.shels_quest_book.encyclopedia.registry.EncyclopediaRegistry;
import net.evvavo.shels_quest_book.encyclopedia.runtime.EncyclopediaManager;

public class EncyclopediaCommands {
    /**
     * Error raised by require; it carries the unknown id as its translation argument.
     */
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> Component.m_237110_("encyclopedia.shels_quest_book.unknown", id));
    private EncyclopediaCommands() {}

    /**
     * The bare command and "open" behave the same way. Opening a specific entry first passes
     * require, and reset returns the number of targeted players.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.m_82127_("encyclopedia")
            .executes(c -> open(List.of(c.getSource().m_81375_()), ""))
            .then(Commands.m_82127_("open")
                .executes(c -> open(List.of(c.getSource().m_81375_()), ""))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_()).requires(s -> s.m_6761_(2))
                    .executes(c -> open(EntityArgument.m_91477_(c, "players"), ""))
                    .then(Commands.m_82129_("entry", ResourceLocationArgument.m_106984_()).suggests((c,b) -> SharedSuggestionProvider.m_82957_(EncyclopediaRegistry.entries().stream().map(e -> e.id()), b))
                        .executes(c -> { ResourceLocation id = ResourceLocationArgument.m_107011_(c, "entry"); require(id.toString()); return open(EntityArgument.m_91477_(c, "players"), id.toString()); }))))
            .then(change("unlock", true)).then(change("lock", false))
            .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                    .executes(c -> { Collection<ServerPlayer> players = EntityArgument.m_91477_(c, "players"); players.forEach(EncyclopediaManager::reset); feedback(c, "reset", players.size()); return players.size(); })));
    }

    /**
     * Builds the subtree shared by unlock and lock. The "all" form applies the action to every
     * registered entry, and the single-entry form counts players whose state changed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> change(String name, boolean unlock) {
        return Commands.m_82127_(name).requires(s -> s.m_6761_(2)).then(Commands.m_82129_("players", EntityArgument.m_91470_())
            .then(Commands.m_82127_("all").executes(c -> {
                // Takes the registered ids once, so every player is processed against the same
                // list; count sums changes across all players.
                int count = 0; List<ResourceLocation> ids = EncyclopediaRegistry.entries().stream().map(e -> e.id()).toList();
                for (ServerPlayer player : EntityArgument.m_91477_(c, "players")) {
                    // Unlocking uses the bulk call and adds its returned number. Locking changes
                    // each entry on the player's data directly, counts the successful locks and
                    // syncs once per player after its loop.
                    if (unlock) count += EncyclopediaManager.unlock(player, ids);
                    else { for (ResourceLocation id : ids) if (EncyclopediaManager.get(player).lock(EncyclopediaRegistry.get(id))) count++; EncyclopediaManager.sync(player); }
                }
                // With two players who each gain three entries, count and the command result are
                // both 6.
                feedback(c, name, count); return count;
            }))
            .then(Commands.m_82129_("entry", ResourceLocationArgument.m_106984_()).suggests((c,b) -> SharedSuggestionProvider.m_82957_(EncyclopediaRegistry.entries().stream().map(e -> e.id()), b))
                .executes(c -> { ResourceLocation id = ResourceLocationArgument.m_107011_(c, "entry"); require(id.toString()); int count=0; for (ServerPlayer player : EntityArgument.m_91477_(c, "players")) { if (unlock ? EncyclopediaManager.unlock(player, id) : EncyclopediaManager.lock(player, id)) count++; } feedback(c, name, count); return count; })));
    }

    /**
     * Re-parses the string form of the argument and throws UNKNOWN when the registry has no entry
     * for it.
     */
    private static void require(String id) throws CommandSyntaxException { if (EncyclopediaRegistry.get(ResourceLocation.parse(id)) == null) throw UNKNOWN.create(id); }
    /**
     * Returns how many players were targeted.
     */
    private static int open(Collection<ServerPlayer> players, String entry) { players.forEach(p -> EncyclopediaManager.open(p, entry)); return players.size(); }
    /**
     * The translation key is suffixed with the action, e.g.
     * "encyclopedia.shels_quest_book.command.unlock", and takes the count as its argument.
     */
    private static void feedback(CommandContext<CommandSourceStack> c, String action, int count) { c.getSource().m_288197_(() -> Component.m_237110_("encyclopedia.shels_quest_book.command." + action, count), true); }
}
