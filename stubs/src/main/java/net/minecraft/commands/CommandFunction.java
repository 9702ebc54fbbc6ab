// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.commands;

import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;

/** A data pack function: its id and its command lines (blank lines and '#' comments dropped). */
public class CommandFunction {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ResourceLocation id;
    private final List<String> commands;

    public CommandFunction(ResourceLocation id, List<String> lines) {
        this.id = id;
        this.commands = lines.stream().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).toList();
    }

    /** Runs every line for the source; a failing line is logged and skipped. Returns the sum of results. */
    public int execute(Commands commands, CommandSourceStack source) {
        int result = 0;
        for (String command : this.commands) {
            try {
                result += commands.m_82094_().execute(command, source);
            } catch (CommandSyntaxException error) {
                LOGGER.warn("Function {} failed at '{}': {}", id, command, error.getMessage());
            }
        }
        return result;
    }
}
