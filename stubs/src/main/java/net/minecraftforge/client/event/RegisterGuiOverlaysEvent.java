// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Adds HUD overlays, named in the registering mod's namespace, to the HUD's ordered list. */
public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final String namespace;
    private final List<NamedGuiOverlay> overlays;

    public RegisterGuiOverlaysEvent(String namespace, List<NamedGuiOverlay> overlays) {
        this.namespace = namespace;
        this.overlays = overlays;
    }

    /** Places the overlay above every overlay registered so far. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ResourceLocation key = ResourceLocation.parse(namespace + ":" + id);
        if (overlays.stream().anyMatch(existing -> existing.id().equals(key))) {
            throw new IllegalStateException(key + " names an overlay twice");
        }
        overlays.add(new NamedGuiOverlay(key, overlay));
    }
}
