// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

/** An id argument such as {@code shels_quest_book:intro}. */
public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    /** id. */
    public static ResourceLocationArgument m_106984_() {
        return new ResourceLocationArgument();
    }

    /** getId. */
    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    /**
     * The whole word is parsed at once in this stub; the game's id argument reads from a brigadier
     * StringReader and stops at the first character that an id cannot contain.
     */
    @Override
    public ResourceLocation parse(String word) throws CommandSyntaxException {
        try {
            return ResourceLocation.parse(word);
        } catch (RuntimeException invalid) {
            throw new CommandSyntaxException(new LiteralMessage("Not an id of the form namespace:path"));
        }
    }
}
