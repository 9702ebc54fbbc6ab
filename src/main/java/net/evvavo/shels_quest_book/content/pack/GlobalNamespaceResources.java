/*
 * Serves a directory tree as server data, treating each subdirectory of the root as a namespace
 * and each file under it as a resource. Each lookup, listing and namespace check goes through
 * safe, which returns null for a path that leaves the root or runs through a symbolic link. The
 * pack description is answered from a fixed string, and file streams open only when the returned
 * supplier is called.
 */
package net.evvavo.shels_quest_book.content.pack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class GlobalNamespaceResources extends AbstractPackResources {

    /**
     * Stored absolute and normalized so the startsWith check in safe compares paths in the same
     * form.
     */
    private final Path root;

    public GlobalNamespaceResources(String name, Path root) {
        super(name, false);
        this.root = root.toAbsolutePath().normalize();
    }

    // Resolves a path inside the root, rejecting traversal and any symbolic link along the way
    private Path safe(String namespace, String path) {
        // A namespace starting with a dot is refused, so a folder such as .resourcepacks is never
        // served as data.
        if (namespace.startsWith(".") || !namespace.matches("[a-z0-9_.-]+")
                || path.contains("..") || path.contains("\\")
                || path.startsWith("/")) return null;
        Path target = this.root.resolve(namespace).resolve(path).normalize();
        if (!target.startsWith(this.root) || Files.isSymbolicLink(this.root)) return null;
        Path current = this.root;
        // Each step from the root down is tested; for quests and data/a.json the checks are
        // quests, quests/data and quests/data/a.json.
        for (Path part : this.root.relativize(target)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) return null;
        }
        return target;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... resources) {
        // Only this one root-level name has an answer; every other request yields null.
        if (resources.length == 1 && resources[0].equals("pack.mcmeta")) {
            return () -> new ByteArrayInputStream(
                    ("{\"pack\":{\"pack_format\":15,\"description\":\"Global quests and dialogues\"}}")
                            .getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id) {
        if (type != PackType.SERVER_DATA) return null;
        Path file = this.safe(id.m_135827_(), id.m_135815_());
        if (file == null || !Files.isRegularFile(file)) return null;
        return () -> Files.newInputStream(file);
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new HashSet<>();
        if (type != PackType.SERVER_DATA || !Files.isDirectory(this.root)) return namespaces;
        try (Stream<Path> paths = Files.list(this.root)) {
            paths.filter(Files::isDirectory).forEach(path -> {
                String namespace = path.getFileName().toString();
                // An empty path checks the namespace folder itself, so linked folders and names
                // failing the pattern are left out; an IOException ends the listing with the names
                // gathered so far.
                if (this.safe(namespace, "") != null) namespaces.add(namespace);
            });
        } catch (IOException e) { }
        return namespaces;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String directory,
                        PackResources.ResourceOutput output) {
        if (type != PackType.SERVER_DATA) return;
        Path target = this.safe(namespace, directory);
        if (target == null || !Files.isDirectory(target)) return;
        try (Stream<Path> paths = Files.walk(target)) {
            for (Path file : paths.filter(Files::isRegularFile).toList()) {
                // For namespace quests and file quests/dialogues/a.json the id becomes
                // quests:dialogues/a.json, with backslash separators turned into slashes.
                String relative = this.root.resolve(namespace).relativize(file)
                        .toString().replace('\\', '/');
                // Rechecked per file because isRegularFile follows links; files that safe refuses,
                // or whose id fails to parse to a non-null value, are skipped.
                Path checked = this.safe(namespace, relative);
                ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + relative);
                if (id != null && checked != null) {
                    output.accept(id, () -> Files.newInputStream(checked));
                }
            }
        } catch (IOException e) { }
    }

    @Override
    public void close() { }

}
