// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who runs a command: the player, the server, the permission level, and whether feedback is suppressed.
 */
public class CommandSourceStack {
    private static final Message NOT_PLAYER = new LiteralMessage("Only a player can run this command");

    private final Entity entity;
    private final MinecraftServer server;
    private final int permission;
    private final boolean silent;

    public CommandSourceStack(Entity entity, MinecraftServer server, int permission) {
        this(entity, server, permission, false);
    }

    private CommandSourceStack(Entity entity, MinecraftServer server, int permission, boolean silent) {
        this.entity = entity;
        this.server = server;
        this.permission = permission;
        this.silent = silent;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** hasPermission: the source's level is at least {@code level}. */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /** withPermission: the same source at the given permission level. */
    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(entity, server, level, silent);
    }

    /** withSuppressedOutput: the same source, whose feedback nobody sees. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(entity, server, permission, true);
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException(NOT_PLAYER);
    }

    /** sendSuccess: the message goes to the source unless its output is suppressed. */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        if (!silent) {
            deliver(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            deliver(message);
        }
    }

    /**
     * Only a player source receives messages here, unlike the real stack, which also delivers to
     * the server console and other sources.
     */
    private void deliver(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(message, false);
        }
    }
}
