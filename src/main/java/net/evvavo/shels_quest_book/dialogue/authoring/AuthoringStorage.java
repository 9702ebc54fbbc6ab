/*
 * Finds, creates and edits dialogue pack folders on disk, either under the shared GlobalPacks root
 * or in the folder the server returns for LevelResource.f_78180_. packs lists the folders that can
 * be edited, and pack resolves a key against a fresh listing, so every later call works on a
 * PackFolder that passed those checks. Each dialogue id maps to two JSON files: a draft source
 * under .sqb-editor and a published definition. Their layout differs between global and world
 * packs; relative builds these paths and confined keeps them inside the pack root. Writes replace
 * files through a temp file, revision hashes reject edits made against stale content, and removals
 * move files into a .sqb-trash folder instead of deleting them.
 */
package net.evvavo.shels_quest_book.dialogue.authoring;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.evvavo.shels_quest_book.content.pack.GlobalPacks;

/**
 * Holds only static helpers; the private constructor blocks instances.
 */
public class AuthoringStorage {
    /**
     * key is "global/<folder>" or "world/<folder>" and is what callers use to name a pack;
     * repositoryId is "sqb_global" for global packs or "file/<folder>" for world packs.
     */
    public record PackFolder(String key, Path root, String repositoryId) {}
    /**
     * Pretty-printed output, with HTML escaping off so characters such as < and = stay literal in
     * the saved JSON.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private AuthoringStorage() {}

    /**
     * Global folders come first, then world folders, each group in sorted path order; folders that
     * are symbolic links or not writable are left out.
     */
    public static List<PackFolder> packs(MinecraftServer server) throws IOException {
        ArrayList<PackFolder> result = new ArrayList<>();
        // Creating the root first keeps Files.list from failing on a fresh install.
        java.nio.file.Files.createDirectories(GlobalPacks.root());
        try (var stream = java.nio.file.Files.list(GlobalPacks.root())) {
            for (Path path : stream.sorted().toList()) {
                String name = path.getFileName().toString();
                // Global folders need only a valid lowercase name; unlike world folders they need
                // no pack.mcmeta.
                if (name.matches("[a-z0-9_][a-z0-9_.-]*") && !java.nio.file.Files.isSymbolicLink(path)
                        && java.nio.file.Files.isDirectory(path) && java.nio.file.Files.isWritable(path))
                    result.add(new PackFolder("global/" + name, path.toRealPath(), "sqb_global"));
            }
        }
        // World folders are checked against the "file/" ids returned by m_129891_().m_10523_().
        discover(server.m_129843_(LevelResource.f_78180_), "world/", "file/", server, result);
        return result;
    }

    /**
     * A folder qualifies when it has a regular pack.mcmeta and either its "file/<name>" id is in
     * the server's list or it holds a .sqb-editor marker, so packs made by create show up before
     * they are enabled.
     */
    private static void discover(Path datapacks, String prefix, String source, MinecraftServer server,
                                 List<PackFolder> result) throws IOException {
        java.nio.file.Files.createDirectories(datapacks);
        try (var stream = java.nio.file.Files.list(datapacks)) {
            for (Path path : stream.sorted().toList()) {
                String name = path.getFileName().toString();
                if (!java.nio.file.Files.isSymbolicLink(path) && java.nio.file.Files.isDirectory(path)
                        && java.nio.file.Files.isWritable(path) && java.nio.file.Files.isRegularFile(path.resolve("pack.mcmeta"))
                        && (prefix.equals("global/")
                        || server.m_129891_().m_10523_().contains(source + name)
                        || java.nio.file.Files.exists(path.resolve(".sqb-editor"))))
                    result.add(new PackFolder(prefix + name, path.toRealPath(), source + name));
            }
        }
    }

    /**
     * Re-lists on each call, so a key stops resolving as soon as its folder no longer passes the
     * listing checks.
     */
    public static PackFolder pack(MinecraftServer server, String key) throws IOException {
        return packs(server).stream().filter(pack -> pack.key().equals(key)).findFirst()
                .orElseThrow(() -> new IOException("数据包不可编辑或未启用"));
    }

    /**
     * Picks the namespace for new ids in order: the folder name for global packs, then the
     * namespace of the alphabetically first dialogue, then a subfolder of data or .sqb-editor, and
     * finally a value derived from the folder name.
     */
    public static String namespace(PackFolder pack) throws IOException {
        // "global/" is 7 characters, so "global/foo" gives "foo".
        if (pack.key().startsWith("global/")) return pack.key().substring(7);
        // Returns on the first element; dialogues is sorted, so this is the smallest id.
        for (String id : dialogues(pack)) return id.substring(0, id.indexOf(':'));
        for (String area : List.of("data", ".sqb-editor")) {
            Path directory = confined(pack.root(), area);
            if (!java.nio.file.Files.isDirectory(directory)) continue;
            try (var stream = java.nio.file.Files.list(directory)) {
                // Sorting on name.equals("minecraft") puts false before true, so with subfolders
                // "minecraft" and "zzz" the result is "zzz"; "minecraft" is used only when it is
                // the only candidate.
                var candidate = stream
                        .filter(path -> java.nio.file.Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.matches("[a-z0-9_][a-z0-9_.-]*") && !name.contains(".."))
                        .sorted(Comparator.comparing((String name) -> name.equals("minecraft"))
                                .thenComparing(name -> name)).findFirst();
                if (candidate.isPresent()) return candidate.get();
            }
        }
        // Example: key "world/My Pack!" becomes "my pack!" and then "my_pack_"; a result that is
        // blank or starts with a dot falls back to "my_story".
        String fallback = pack.key().substring(pack.key().indexOf('/') + 1).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.-]", "_").replace("..", "_");
        return fallback.isBlank() || fallback.startsWith(".") ? "my_story" : fallback;
    }

    /**
     * The name must be a bare path with no namespace and no empty segments; "intro/start" in a
     * pack whose namespace is "ns" gives "ns:intro/start", while "Intro", "/a", "a/" and "a//b"
     * are rejected.
     */
    public static String dialogueId(PackFolder pack, String name) throws IOException {
        String trimmed = name.strip();
        if (trimmed.isBlank() || trimmed.contains(":") || trimmed.contains("..")
                || trimmed.startsWith("/") || trimmed.endsWith("/") || trimmed.contains("//")
                || !trimmed.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("名称仅使用小写字母、数字、下划线、短横线或子目录，不需要填写命名空间");
        return namespace(pack) + ":" + trimmed;
    }

    /**
     * Names are 1 to 64 characters and scope must be "world" or "global"; an existing folder of
     * the same name is never overwritten.
     */
    public static PackFolder create(MinecraftServer server, String scope, String name) throws IOException {
        if (!name.matches("[a-z0-9_][a-z0-9_.-]{0,63}")
                || name.contains("..") || !List.of("world", "global").contains(scope))
            throw new IOException("名称仅允许小写字母、数字、点、下划线和短横线");
        Path base = (scope.equals("global") ? GlobalPacks.root() : server.m_129843_(LevelResource.f_78180_))
                .toAbsolutePath().normalize();
        java.nio.file.Files.createDirectories(base);
        Path root = confined(base, name);
        if (java.nio.file.Files.exists(root)) throw new IOException("同名数据包已存在");
        java.nio.file.Files.createDirectory(root);
        // Global packs get dialogues and quests folders and no pack.mcmeta; world packs get a
        // pack.mcmeta whose description is the folder name.
        if (scope.equals("global")) {
            java.nio.file.Files.createDirectories(root.resolve("dialogues"));
            java.nio.file.Files.createDirectories(root.resolve("quests"));
        } else write(root, "pack.mcmeta", metadata(name, 15));
        // The .sqb-editor marker lets discover list a new world pack before the server has it in
        // its list.
        java.nio.file.Files.createDirectories(root.resolve(".sqb-editor"));
        // The root here is absolute and normalized but not resolved with toRealPath, unlike roots
        // from packs.
        return new PackFolder(scope + "/" + name, root, scope.equals("global") ? "sqb_global" : "file/" + name);
    }

    // Resolves a path strictly inside root, rejecting escapes and symbolic links along the way.
    public static Path confined(Path root, String relative) throws IOException {
        // Example: "a/../b" is accepted as root/b, while "../x" and "." are rejected because they
        // leave or equal the root.
        Path base = root.toAbsolutePath().normalize();
        Path path = base.resolve(relative).normalize();
        if (!path.startsWith(base) || path.equals(base)) throw new IOException("路径越界");
        Path current = base;
        if (java.nio.file.Files.isSymbolicLink(base)) throw new IOException("不允许符号链接");
        // Each component from the root down to the target is checked, including the last one when
        // it exists, so a link at any depth is refused.
        for (Path part : base.relativize(path)) {
            current = current.resolve(part);
            if (java.nio.file.Files.isSymbolicLink(current)) throw new IOException("不允许符号链接");
        }
        return path;
    }

    /**
     * A draft for ns:intro/start is ".sqb-editor/ns/intro/start.json" and its definition is
     * "data/ns/dialogues/intro/start.json"; an id without a colon is rejected even if m_135820_
     * accepts it.
     */
    private static String relative(String id, boolean draft) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null || !id.contains(":") || location.m_135815_().contains(".."))
            throw new IllegalArgumentException("对话 ID 必须为 namespace:path，且不能含 ..");
        return draft ? ".sqb-editor/" + location.m_135827_() + "/" + location.m_135815_() + ".json"
                : "data/" + location.m_135827_() + "/dialogues/" + location.m_135815_() + ".json";
    }

    /**
     * Global packs drop the namespace folder, so ns:intro/start maps to
     * "dialogues/intro/start.json" or ".sqb-editor/intro/start.json", and the id's namespace must
     * equal the folder name.
     */
    public static String relative(PackFolder pack, String id, boolean draft) {
        String simple = relative(id, draft);
        if (!pack.key().startsWith("global/")) return simple;
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (!pack.key().substring(7).equals(location.m_135827_()))
            throw new IllegalArgumentException("全局对话 ID 的命名空间必须与所选目录一致");
        return (draft ? ".sqb-editor/" : "dialogues/") + location.m_135815_() + ".json";
    }

    /**
     * Collects ids from both published files and drafts into a sorted set, so a dialogue with both
     * files appears once. Each walk goes at most 16 levels deep and takes at most 8192 JSON files.
     * Symbolic-link files are skipped, and a file whose id does not map back to a confined path is
     * dropped silently.
     */
    public static List<String> dialogues(PackFolder pack) throws IOException {
        TreeSet<String> result = new TreeSet<>();
        if (pack.key().startsWith("global/")) {
            for (String area : List.of("dialogues", ".sqb-editor")) {
                Path base = confined(pack.root(), area);
                if (!java.nio.file.Files.isDirectory(base)) continue;
                try (var stream = java.nio.file.Files.walk(base, 16)) {
                    for (Path file : stream.filter(path -> java.nio.file.Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                            && path.toString().endsWith(".json")).limit(8192).toList()) {
                        // Backslashes are turned into slashes so ids are the same on every
                        // platform.
                        String relative = base.relativize(file).toString().replace('\\', '/');
                        // Stripping ".json" (5 characters): dialogues/intro/start.json in
                        // "global/foo" becomes foo:intro/start.
                        String id = pack.key().substring(7) + ":" + relative.substring(0, relative.length() - 5);
                        try {
                            confined(pack.root(), relative(pack, id, area.equals(".sqb-editor")));
                            result.add(id);
                        } catch (RuntimeException | IOException ignored) {
                        }
                    }
                }
            }
            return List.copyOf(result);
        }
        for (String area : List.of("data", ".sqb-editor")) {
            Path base = confined(pack.root(), area);
            if (!java.nio.file.Files.isDirectory(base)) continue;
            try (var stream = java.nio.file.Files.walk(base, 16)) {
                for (Path file : stream.filter(path -> java.nio.file.Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && path.toString().endsWith(".json")).limit(8192).toList()) {
                    String relative = base.relativize(file).toString().replace('\\', '/');
                    // In data, "ns/dialogues/a/b.json" splits into [ns, dialogues, a/b.json] and
                    // gives ns:a/b; in .sqb-editor, "ns/a/b.json" splits into [ns, a/b.json] with
                    // the same id.
                    String[] parts = relative.split("/", area.equals("data") ? 3 : 2);
                    // Files outside a dialogues folder, such as data/ns/quests/x.json, or files
                    // sitting directly under the area folder, are skipped.
                    if (parts.length != (area.equals("data") ? 3 : 2)
                            || (area.equals("data") && !parts[1].equals("dialogues"))) continue;
                    String id = parts[0] + ":" + parts[parts.length - 1]
                            .substring(0, parts[parts.length - 1].length() - 5);
                    try {
                        confined(pack.root(), relative(id, area.equals(".sqb-editor")));
                        result.add(id);
                    } catch (RuntimeException | IOException ignored) {
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * A draft, when present, is the whole project source; otherwise the published definition is
     * wrapped as {"definition": ...}. If neither file exists, read fails because Files.size throws
     * on a missing file.
     */
    public static DialogueProject load(PackFolder pack, String id) throws IOException {
        Path source = confined(pack.root(), relative(pack, id, true));
        if (java.nio.file.Files.exists(source)) return new DialogueProject(read(source));
        JsonObject created = new JsonObject();
        created.add("definition", read(confined(pack.root(), relative(pack, id, false))));
        return new DialogueProject(created);
    }

    /**
     * Hashes the definition and then the draft, writing a 0 or 1 marker before each. Moving bytes
     * from one file to the other still changes the hash, and any write to either file makes an
     * older revision stale.
     */
    public static String revision(PackFolder pack, String id) throws IOException {
        var digest = digest();
        for (boolean draft : List.of(false, true)) {
            Path path = confined(pack.root(), relative(pack, id, draft));
            digest.update((byte) (draft ? 1 : 0));
            if (java.nio.file.Files.exists(path)) {
                // The size limit is checked before reading, so a huge file is never loaded just to
                // hash it.
                if (java.nio.file.Files.size(path) > 720_000) throw new IOException("文件过大");
                digest.update(java.nio.file.Files.readAllBytes(path));
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static java.security.MessageDigest digest() {
        try {
            return java.security.MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException exception) {
            // SHA-256 is a required algorithm on every Java platform, so this path is not expected
            // in practice.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Writes only the draft; the published definition is unchanged until apply.
     */
    public static void save(PackFolder pack, String id, DialogueProject project) throws IOException {
        write(pack.root(), relative(pack, id, true), project.source());
    }

    /**
     * Validation runs first, so an invalid project writes nothing; the draft is then written
     * before the definition, so a failure on the second write leaves a new draft next to the old
     * definition.
     */
    public static void apply(PackFolder pack, String id, DialogueProject project) throws IOException {
        project.validate();
        save(pack, id, project);
        write(pack.root(), relative(pack, id, false), project.definition());
    }

    private static String configurationPath(PackFolder pack) {
        return pack.key().startsWith("global/") ? ".sqb-pack.json" : "pack.mcmeta";
    }

    /**
     * A missing file hashes the same as an empty one, which is what configurePack compares
     * against.
     */
    private static String configurationRevision(PackFolder pack) throws IOException {
        Path path = confined(pack.root(), configurationPath(pack));
        var digest = digest();
        return HexFormat.of().formatHex(digest.digest(java.nio.file.Files.exists(path)
                ? java.nio.file.Files.readAllBytes(path) : new byte[0]));
    }

    /**
     * With no file yet, the default description is the folder name. A description that is not a
     * primitive, such as an object, is returned as its JSON text.
     */
    public static JsonObject packConfiguration(PackFolder pack) throws IOException {
        Path path = confined(pack.root(), configurationPath(pack));
        JsonObject root = java.nio.file.Files.exists(path) ? read(path)
                : metadata(pack.key().substring(pack.key().indexOf('/') + 1), 15);
        JsonElement description = root.getAsJsonObject("pack").get("description");
        JsonObject result = new JsonObject();
        result.addProperty("pack", pack.key());
        result.addProperty("description", description == null ? ""
                : description.isJsonPrimitive() ? description.getAsString() : description.toString());
        result.addProperty("revision", configurationRevision(pack));
        return result;
    }

    /**
     * Checks the length limit and compares the revision before writing, so a caller holding an
     * older packConfiguration result gets an error instead of overwriting a newer change.
     */
    public static void configurePack(PackFolder pack, String description, String revision) throws IOException {
        if (description.length() > 256) throw new IOException("数据包说明最多 256 个字符");
        if (!configurationRevision(pack).equals(revision)) throw new IOException("数据包配置已改变，请重新打开配置");
        String relativePath = configurationPath(pack);
        Path path = confined(pack.root(), relativePath);
        // When creating a new file, metadata is built with the given description and pack_format
        // 15.
        JsonObject root = java.nio.file.Files.exists(path) ? read(path) : metadata(description, 15);
        root.getAsJsonObject("pack").addProperty("description", description);
        write(pack.root(), relativePath, root);
    }

    public static Path archivePack(PackFolder pack) throws IOException {
        Path root = pack.root().toAbsolutePath().normalize();
        Path parent = root.getParent();
        if (parent == null || java.nio.file.Files.isSymbolicLink(root))
            throw new IOException("数据包目录无效");
        // The random UUID prefix keeps repeated removals of same-named packs from colliding. The
        // trash sits beside the pack folders but is skipped by the listings: its name starts with
        // a dot, and it has no pack.mcmeta of its own.
        Path target = confined(parent, ".sqb-trash/" + UUID.randomUUID() + "-" + root.getFileName());
        java.nio.file.Files.createDirectories(target.getParent());
        java.nio.file.Files.move(root, target);
        return target;
    }

    /**
     * The revision check makes sure the caller saw the current content before anything is moved.
     */
    public static Path archiveDialogue(PackFolder pack, String id, String expectedRevision) throws IOException {
        if (!revision(pack, id).equals(expectedRevision))
            throw new IOException("对话文件已改变，请刷新目录后重试");
        // Each removal gets its own UUID folder, and files keep their pack-relative paths inside
        // it, so they can be moved back by hand.
        Path trash = confined(pack.root(), ".sqb-trash/" + UUID.randomUUID());
        ArrayList<Path[]> moved = new ArrayList<>();
        try {
            for (boolean draft : List.of(false, true)) {
                String relative = relative(pack, id, draft);
                Path source = confined(pack.root(), relative);
                if (!java.nio.file.Files.exists(source)) continue;
                Path target = confined(trash, relative);
                java.nio.file.Files.createDirectories(target.getParent());
                java.nio.file.Files.move(source, target);
                moved.add(new Path[]{source, target});
            }
        } catch (IOException failure) {
            // Moves are undone newest first; any failure while undoing is attached to the original
            // exception rather than replacing it.
            for (int index = moved.size() - 1; index >= 0; index--) {
                try {
                    java.nio.file.Files.move(moved.get(index)[1], moved.get(index)[0]);
                } catch (IOException rollback) {
                    failure.addSuppressed(rollback);
                }
            }
            throw failure;
        }
        // This runs after the loop, so when neither file exists nothing has been moved and no
        // trash folder was created.
        if (moved.isEmpty()) throw new IOException("对话不存在，请刷新目录");
        return trash;
    }

    public static JsonObject read(Path path) throws IOException {
        // The 720,000-byte limit is checked before reading; content that is not a JSON object
        // throws from getAsJsonObject.
        if (java.nio.file.Files.size(path) > 720_000) throw new IOException("文件过大");
        return JsonParser.parseString(java.nio.file.Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void write(Path root, String relative, JsonObject data) throws IOException {
        Path path = confined(root, relative);
        java.nio.file.Files.createDirectories(path.getParent());
        // The temp file is created in the target's folder, so the move stays on one file system
        // and readers see either the old file or the new one.
        Path temp = java.nio.file.Files.createTempFile(path.getParent(), ".sqb-", ".tmp");
        try {
            java.nio.file.Files.writeString(temp, JSON.toJson(data), StandardCharsets.UTF_8);
            try {
                // If the file system cannot move atomically, a plain replacing move is used
                // instead.
                java.nio.file.Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                java.nio.file.Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file no longer exists, so this only cleans up when
            // writing or moving failed.
            java.nio.file.Files.deleteIfExists(temp);
        }
    }

    /**
     * Builds {"pack": {"pack_format": format, "description": description}}.
     */
    public static JsonObject metadata(String description, int format) {
        JsonObject value = new JsonObject();
        value.addProperty("pack_format", format);
        value.addProperty("description", description);
        JsonObject root = new JsonObject();
        root.add("pack", value);
        return root;
    }

    /**
     * Full export layout for ns:intro: datapack/pack.mcmeta,
     * datapack/data/ns/dialogues/intro.json, source/project.json and
     * resourcepack/assets/ns/lang/<code>.json. With languageOnly, only a root pack.mcmeta and the
     * assets files are written.
     */
    public static byte[] export(String id, DialogueProject project, boolean languageOnly) throws IOException {
        if (languageOnly) project.validateLanguages();
        else project.validate();
        var bytes = new java.io.ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            if (!languageOnly) {
                entry(zip, "datapack/pack.mcmeta", metadata(id, 15));
                entry(zip, "datapack/" + relative(id, false), project.definition());
                entry(zip, "source/project.json", project.source());
            }
            entry(zip, (languageOnly ? "" : "resourcepack/") + "pack.mcmeta", metadata(id + " languages", 15));
            String namespace = ResourceLocation.m_135820_(id).m_135827_();
            for (var language : project.source().getAsJsonObject("languages").entrySet()) {
                // Called for each language key before its entry is written, so any failure it
                // throws stops the export.
                project.language(language.getKey());
                entry(zip, (languageOnly ? "" : "resourcepack/") + "assets/" + namespace + "/lang/" + language.getKey() + ".json",
                        language.getValue().getAsJsonObject());
            }
        }
        // The check runs after the zip stream is closed, so the size includes the finished
        // archive.
        if (bytes.size() > 700_000) throw new IOException("导出包过大");
        return bytes.toByteArray();
    }

    /**
     * Each value becomes one entry of pretty-printed UTF-8 JSON.
     */
    private static void entry(ZipOutputStream zip, String name, JsonObject value) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(JSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
