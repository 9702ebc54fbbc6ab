// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** Players argument: a player name, or the selectors @s, @p and @a. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final Message NO_PLAYERS = new LiteralMessage("No player matches");
    private static final Message INVALID_NAME = new LiteralMessage("A player name has 1 to 16 characters");
    private static final List<String> SELECTORS = List.of("@a", "@p", "@s");

    /** players. */
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    /** getPlayers: the players the selector finds for the source; none is an error. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw new CommandSyntaxException(NO_PLAYERS);
        }
        return players;
    }

    @Override
    public EntitySelector parse(String word) throws CommandSyntaxException {
        // Only the bare @a, @p and @s are accepted, unlike the real argument, which also takes @r,
        // @e and bracketed filters.
        if (word.startsWith("@")) {
            if (!SELECTORS.contains(word)) {
                throw new CommandSyntaxException(
                        new LiteralMessage("'" + word + "' is none of the selectors @a, @p and @s"));
            }
        } else if (word.isEmpty() || word.length() > 16) {
            throw new CommandSyntaxException(INVALID_NAME);
        }
        return new EntitySelector(word);
    }

    /** The selectors and the names of the players online. */
    @Override
    public void suggest(CommandContext<?> context, SuggestionsBuilder builder) {
        List<String> words = new ArrayList<>(SELECTORS);
        if (context.getSource() instanceof CommandSourceStack source && source.getServer() != null) {
            for (ServerPlayer player : source.getServer().m_6846_().m_11314_()) {
                words.add(player.m_36316_().getName());
            }
        }
        SharedSuggestionProvider.suggest(words, builder);
    }
}
