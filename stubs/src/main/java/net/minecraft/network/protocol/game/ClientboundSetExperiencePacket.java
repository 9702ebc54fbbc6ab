// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client the player's experience bar (this JVM's client copies it from the server player). */
public class ClientboundSetExperiencePacket implements Packet<Object> {
    /**
     * The three values are dropped here; Minecraft's packet keeps them to send to the client.
     */
    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
    }
}
