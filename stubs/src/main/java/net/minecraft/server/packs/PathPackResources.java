// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack in a folder. */
public class PathPackResources extends AbstractPackResources {
    private final Path root;

    public PathPackResources(String name, Path root, boolean builtin) {
        super(name, builtin);
        this.root = root;
    }

    private static IoSupplier<InputStream> file(Path path) {
        return Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        return file(root.resolve(String.join("/", path)));
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id) {
        return file(root.resolve(type.getDirectory()).resolve(id.m_135827_()).resolve(id.m_135815_()));
    }

    @Override
    public void m_8031_(PackType type, String namespace, String directory, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = base.resolve(directory);
        if (!Files.isDirectory(start)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(start)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            return;
        }
        for (Path path : files) {
            String relative = base.relativize(path).toString().replace('\\', '/');
            ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + relative);
            if (id != null) output.accept(id, () -> Files.newInputStream(path));
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new HashSet<>();
        Path base = root.resolve(type.getDirectory());
        if (!Files.isDirectory(base)) return namespaces;
        try (Stream<Path> list = Files.list(base)) {
            // Every sub-folder counts as a namespace here, whereas the game skips, and logs,
            // folder names that are not valid namespaces.
            list.filter(Files::isDirectory).forEach(path -> namespaces.add(path.getFileName().toString()));
        } catch (IOException e) {
            return namespaces;
        }
        return namespaces;
    }

    @Override
    public void close() {
    }
}
