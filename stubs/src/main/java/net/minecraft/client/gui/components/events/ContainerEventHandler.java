// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.components.events;

import java.util.List;

/** A listener holding child listeners, one of which may have the focus. */
public interface ContainerEventHandler extends GuiEventListener {
    /**
     * Input is not passed on to the children here, unlike the real interface's defaults.
     */
    List<? extends GuiEventListener> m_6702_();

    void m_7897_(boolean dragging);

    void m_7522_(GuiEventListener focused);
}
