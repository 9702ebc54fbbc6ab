// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what a widget says about itself for the narrator. */
public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component contents);
}
