/*
 * Offers the mod's global content to the game: one data pack over the shelsquestbook folder in the
 * game directory, and a resource pack for each usable entry in its .resourcepacks subfolder. Both
 * folders are created as needed each time packs are requested, and an IOException is logged rather
 * than thrown.
 */
package net.evvavo.shels_quest_book.content.pack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.evvavo.shels_quest_book.ShelsQuestBook;

public class GlobalPacks {

    public static final String PACK_ID = "sqb_global";

    private GlobalPacks() { }

    public static Path root() {
        return FMLPaths.GAMEDIR.get().resolve("shelsquestbook");
    }

    public static Path resources() {
        // The leading dot keeps this folder out of GlobalNamespaceResources' namespace list, so
        // these packs are never read as data.
        return root().resolve(".resourcepacks");
    }

    public static void find(AddPackFindersEvent event) {
        event.addRepositorySource(output -> {
            try {
                Files.createDirectories(root());
                // Data requests get only the single global pack; any other pack type goes on to
                // the folder scan below.
                if (event.getPackType() == PackType.SERVER_DATA) {
                    Pack pack = Pack.m_245429_(PACK_ID,
                            Component.m_237113_("Shel's Quest Book global content"), true,
                            name -> new GlobalNamespaceResources(name, root()),
                            PackType.SERVER_DATA, Pack.Position.BOTTOM, PackSource.f_10530_);
                    // When the factory returns null, nothing is added.
                    if (pack != null) output.accept(pack);
                    return;
                }
                Files.createDirectories(resources());
                try (Stream<Path> paths = Files.list(resources())) {
                    for (Path entry : paths
                            .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                            .toList()) {
                        // Symbolic links are skipped; a folder counts only if it has a regular
                        // pack.mcmeta file, and a file only if its name ends in .zip.
                        if (Files.isSymbolicLink(entry)) continue;
                        boolean folder = Files.isDirectory(entry);
                        if (folder
                                ? !Files.isRegularFile(entry.resolve("pack.mcmeta"))
                                : !entry.toString().endsWith(".zip")) continue;
                        // The pack id is sqb_language/ plus the entry name, so a.zip becomes
                        // sqb_language/a.zip, and the folder flag picks a folder or zip reader.
                        Pack pack = Pack.m_245429_("sqb_language/" + entry.getFileName(),
                                Component.m_237113_(entry.getFileName().toString()), true,
                                name -> folder
                                ? new PathPackResources(name, entry, false)
                                : new FilePackResources(name, entry.toFile(), false),
                                PackType.CLIENT_RESOURCES, Pack.Position.BOTTOM,
                                PackSource.f_10527_);
                        if (pack != null) output.accept(pack);
                    }
                }
            } catch (IOException e) {
                ShelsQuestBook.LOGGER.error("无法发现全局内容目录", e);
            }
        });
    }

}
