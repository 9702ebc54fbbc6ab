// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server;

import java.io.BufferedReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.CommandFunction;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** The data pack functions: data/<namespace>/functions/<path>.mcfunction, id namespace:path. */
public class ServerFunctionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerFunctionManager.class);
    private static final String FOLDER = "functions";
    private static final String SUFFIX = ".mcfunction";

    private final MinecraftServer server;
    private Map<ResourceLocation, CommandFunction> functions = Map.of();

    public ServerFunctionManager(MinecraftServer server) {
        this.server = server;
    }

    /** get: the function with this id. */
    public Optional<CommandFunction> m_136118_(ResourceLocation id) {
        return Optional.ofNullable(functions.get(id));
    }

    /** execute: runs each command of the function as source; the sum of their results. */
    public int m_136112_(CommandFunction function, CommandSourceStack source) {
        return function.execute(server.m_129892_(), source);
    }

    /** Host side: reads the functions again from the resources. */
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, CommandFunction> next = new LinkedHashMap<>();
        manager.m_214159_(FOLDER, id -> id.m_135815_().endsWith(SUFFIX)).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.m_135827_(),
                    path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length()));
            try (BufferedReader reader = resource.m_215508_()) {
                // Lines are kept as plain text here. Minecraft parses each command at load and
                // leaves out any function with a line that does not parse.
                next.put(id, new CommandFunction(id, reader.lines().toList()));
            } catch (Exception e) {
                LOGGER.error("Function {} left out: its file is unreadable", id, e);
            }
        });
        functions = next;
    }
}
