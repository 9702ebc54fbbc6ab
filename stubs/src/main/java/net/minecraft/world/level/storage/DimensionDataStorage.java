// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data of one level, by name, kept as <folder>/<name>.dat (NBT with the data under "data").
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);

    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** computeIfAbsent: the cached data, else the data read from its file, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            data = read(load, name);
            if (data == null) data = create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    private <T extends SavedData> T read(Function<CompoundTag, T> load, String name) {
        Path file = folder.resolve(name + ".dat");
        if (!Files.isRegularFile(file)) return null;
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file))) {
            // Read uncompressed and as it stands; the real storage reads GZip-compressed files and
            // brings old data up to date with the data fixer.
            CompoundTag root = NbtIo.read(new DataInputStream(input));
            return load.apply(root.m_128469_("data"));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Saved data in {} is unreadable; it starts anew", file, e);
            return null;
        }
    }

    /** Host side: writes every dirty entry to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            // No DataVersion is written and the file is not compressed, unlike the real storage.
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            Path file = folder.resolve(name + ".dat");
            try {
                Files.createDirectories(folder);
                Path temporary = folder.resolve(name + ".dat.tmp");
                try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(temporary))) {
                    NbtIo.write(root, new DataOutputStream(output));
                }
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
                data.setDirty(false);
            } catch (IOException e) {
                LOGGER.error("Saved data could not be written to {}", file, e);
            }
        });
    }
}
