// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack in a zip file. */
public class FilePackResources extends AbstractPackResources {
    private final File file;
    private ZipFile zip;
    private boolean failed;

    public FilePackResources(String name, File file, boolean builtin) {
        super(name, builtin);
        this.file = file;
    }

    private synchronized ZipFile zip() {
        if (zip == null && !failed) {
            try {
                zip = new ZipFile(file);
            } catch (IOException e) {
                failed = true;
            }
        }
        return zip;
    }

    private IoSupplier<InputStream> entry(String name) {
        ZipFile archive = zip();
        if (archive == null) return null;
        ZipEntry entry = archive.getEntry(name);
        return entry == null || entry.isDirectory() ? null : () -> archive.getInputStream(entry);
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        return entry(String.join("/", path));
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id) {
        return entry(type.getDirectory() + "/" + id.m_135827_() + "/" + id.m_135815_());
    }

    @Override
    public void m_8031_(PackType type, String namespace, String directory, ResourceOutput output) {
        ZipFile archive = zip();
        if (archive == null) return;
        String base = type.getDirectory() + "/" + namespace + "/";
        String prefix = base + directory + "/";
        // Entries are sorted by name here, so the listing order is fixed, whereas the game passes
        // them in the zip's own entry order.
        List<? extends ZipEntry> entries = Collections.list(archive.entries()).stream()
                .filter(entry -> !entry.isDirectory() && entry.getName().startsWith(prefix))
                .sorted((a, b) -> a.getName().compareTo(b.getName())).toList();
        for (ZipEntry entry : entries) {
            ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + entry.getName().substring(base.length()));
            if (id != null) output.accept(id, () -> archive.getInputStream(entry));
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new HashSet<>();
        ZipFile archive = zip();
        if (archive == null) return namespaces;
        String prefix = type.getDirectory() + "/";
        Collections.list(archive.entries()).forEach(entry -> {
            String name = entry.getName();
            if (!name.startsWith(prefix)) return;
            int slash = name.indexOf('/', prefix.length());
            // Any folder name counts as a namespace here, whereas the game skips, and logs, names
            // that are not lowercase.
            if (slash > prefix.length()) namespaces.add(name.substring(prefix.length(), slash));
        });
        return namespaces;
    }

    @Override
    public synchronized void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
            zip = null;
        }
    }
}
