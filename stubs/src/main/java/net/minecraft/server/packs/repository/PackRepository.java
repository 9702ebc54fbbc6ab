// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.packs.PackResources;

/**
 * The packs that the sources find (available) and those in use (selected, lowest priority first:
 * BOTTOM packs, then the rest in selection order, TOP packs last).
 */
public class PackRepository {
    private final List<Consumer<Consumer<Pack>>> sources = new ArrayList<>();
    private Map<String, Pack> available = new LinkedHashMap<>();
    private List<Pack> selected = new ArrayList<>();

    /** Host side: a source that hands its packs to the consumer it is given. */
    public void addSource(Consumer<Consumer<Pack>> source) {
        sources.add(source);
    }

    /** reload: asks every source again; selected packs that are gone are dropped. */
    public void m_10506_() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (Consumer<Consumer<Pack>> source : sources) {
            // Here the first source to give an id keeps it, and ids stay in discovery order,
            // whereas the game keeps the last pack given for an id and sorts available packs by
            // id.
            source.accept(pack -> found.putIfAbsent(pack.getId(), pack));
        }
        available = found;
        List<String> ids = selected.stream().map(Pack::getId).toList();
        setSelected(ids);
    }

    /** getSelectedIds. */
    public Collection<String> m_10523_() {
        return selected.stream().map(Pack::getId).toList();
    }

    /** getPack: an available pack by id, or null. */
    public Pack m_10507_(String id) {
        return available.get(id);
    }

    /** Host side. */
    public Collection<String> getAvailableIds() {
        return List.copyOf(available.keySet());
    }

    /** Host side: selects the known ids given (and every required pack), in order. */
    public void setSelected(Collection<String> ids) {
        List<Pack> next = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !next.contains(pack)) next.add(pack);
        }
        for (Pack pack : available.values()) {
            if (pack.isRequired() && !next.contains(pack)) next.add(pack);
        }
        // Every selected pack is reordered by its default position here, in a stable sort, whereas
        // the game places only the required packs by position and keeps the given order for the
        // rest.
        next.sort(Comparator.comparingInt(pack -> switch (pack.getDefaultPosition()) {
            case BOTTOM -> 0;
            case TOP -> 2;
        }));
        selected = next;
    }

    /** Host side: opens the selected packs, lowest priority first. */
    public List<PackResources> openAllSelected() {
        return selected.stream().map(Pack::open).toList();
    }
}
