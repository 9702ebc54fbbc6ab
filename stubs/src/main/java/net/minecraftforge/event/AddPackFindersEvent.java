// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Posted on the mod bus once per pack type. A repository source is called with a consumer and
 * hands it the packs it finds.
 */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<Consumer<Consumer<Pack>>> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(Consumer<Consumer<Pack>> source) {
        sources.add(source);
    }

    /** Host side: the sources added, in order. */
    public List<Consumer<Consumer<Pack>>> getSources() {
        return Collections.unmodifiableList(sources);
    }
}
