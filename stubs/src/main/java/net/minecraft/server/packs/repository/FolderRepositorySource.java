// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

/**
 * Finds the packs in a folder (such as the world's datapacks): sub-folders and .zip files, with
 * ids "file/<name>", placed at the top of the order.
 */
public class FolderRepositorySource implements Consumer<Consumer<Pack>> {
    private final Path folder;
    private final PackType type;

    public FolderRepositorySource(Path folder, PackType type) {
        this.folder = folder;
        this.type = type;
    }

    @Override
    public void accept(Consumer<Pack> output) {
        if (!Files.isDirectory(folder)) return;
        List<Path> entries;
        try (Stream<Path> list = Files.list(folder)) {
            entries = list.sorted().toList();
        } catch (IOException e) {
            return;
        }
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            boolean directory = Files.isDirectory(entry);
            if (!directory && !name.endsWith(".zip")) continue;
            Pack pack = Pack.m_245429_("file/" + name, Component.m_237113_(name), false,
                    id -> directory ? new PathPackResources(id, entry, false) : new FilePackResources(id, entry.toFile(), false),
                    type, Pack.Position.TOP, PackSource.f_10527_);
            if (pack != null) output.accept(pack);
        }
    }
}
