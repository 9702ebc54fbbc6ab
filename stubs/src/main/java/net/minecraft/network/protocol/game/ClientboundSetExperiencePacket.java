// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client the player's experience bar progress, total experience and level. */
public class ClientboundSetExperiencePacket implements Packet<Object> {
    private final float experienceProgress;
    private final int totalExperience;
    private final int experienceLevel;

    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
        this.experienceProgress = experienceProgress;
        this.totalExperience = totalExperience;
        this.experienceLevel = experienceLevel;
    }

    public float getExperienceProgress() {
        return experienceProgress;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public int getExperienceLevel() {
        return experienceLevel;
    }

    @Override
    public String toString() {
        return "SetExperience[progress=" + experienceProgress + ", total=" + totalExperience + ", level=" + experienceLevel + "]";
    }
}
