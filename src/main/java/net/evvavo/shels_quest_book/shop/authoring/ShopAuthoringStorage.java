/*
 * Maps shop ids to JSON files inside an authoring pack and manages both draft and published
 * copies. Drafts live under .sqb-shop-editor; published definitions live under
 * data/<namespace>/shops, or under shops/ in global packs. Listing, loading and revision hashing
 * all go through relative, so paths and id checks agree. save writes only the draft, apply
 * validates and then writes draft and definition, and archive moves both into a trash folder with
 * rollback. export packs a validated definition, language files and the raw source into an
 * in-memory zip.
 */
package net.evvavo.shels_quest_book.shop.authoring;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;

/** Stores raw shop drafts separately and validates before publishing JSON definitions. */
public class ShopAuthoringStorage {
    private ShopAuthoringStorage() {}

    /**
     * Ids without ":" are rejected explicitly, as is a ".." in the path part. For a global pack
     * the folder after "global/" must equal the id's m_135827_(). Ordinary packs get
     * .sqb-shop-editor/<m_135827_>/<m_135815_>.json or data/<m_135827_>/shops/<m_135815_>.json;
     * global packs drop the m_135827_ folder.
     */
    public static String relative(AuthoringStorage.PackFolder pack, String id, boolean draft) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null || !id.contains(":") || location.m_135815_().contains(".."))
            throw new IllegalArgumentException("商店 ID 无效");
        boolean global = pack.key().startsWith("global/");
        if (global && !pack.key().substring("global/".length()).equals(location.m_135827_()))
            throw new IllegalArgumentException("全局商店命名空间必须与目录一致");
        return (draft ? ".sqb-shop-editor/" : global ? "shops/" : "data/") + (global ? ""
                : location.m_135827_() + (draft ? "/" : "/shops/"))
                + location.m_135815_() + ".json";
    }

    /**
     * Reverses relative for every JSON file found. Walks are limited to depth 16 and 8192 regular
     * files, and symlinks are not followed. The TreeSet merges a shop present as both draft and
     * definition into one sorted entry.
     */
    public static List<String> shops(AuthoringStorage.PackFolder pack) throws IOException {
        TreeSet<String> ids = new TreeSet<>();
        boolean global = pack.key().startsWith("global/");
        for (boolean draft : List.of(false, true)) {
            Path root = AuthoringStorage.confined(pack.root(), draft ? ".sqb-shop-editor"
                    : global ? "shops" : "data");
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root, 16)) {
                files.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
                        && p.toString().endsWith(".json")).limit(8192)
                        .toList().forEach(file -> {
                            String item = root.relativize(file).toString().replace('\\', '/');
                            String id;
                            if (global) id = pack.key().substring("global/".length()) + ":"
                                    + item.substring(0, item.length() - 5);
                            else {
                                // A definition path must split as ns/shops/rest, so
                                // "ns/shops/a/b.json" becomes "ns:a/b"; a draft path splits as
                                // ns/rest.
                                String[] pieces = item.split("/", draft ? 2 : 3);
                                if (pieces.length != (draft ? 2 : 3)
                                        || !draft && !pieces[1].equals("shops")) return;
                                id = pieces[0] + ":" + pieces[pieces.length - 1].substring(
                                        0, pieces[pieces.length - 1].length() - 5);
                            }
                            // Rebuilding the path through relative and confined drops any file
                            // whose derived id would not map back into the pack.
                            try {
                                AuthoringStorage.confined(pack.root(), relative(pack, id, draft));
                                ids.add(id);
                            } catch (IllegalArgumentException | IOException ignored) {
                            }
                        });
            }
        }
        return List.copyOf(ids);
    }

    /**
     * A draft takes priority. Without one, the published file is wrapped as "definition", and its
     * used translation keys are copied in from up to 64 lang files named like en_us.json. Each
     * locale name is the file name without ".json".
     */
    public static ShopProject load(AuthoringStorage.PackFolder pack, String id) throws IOException {
        Path draft = AuthoringStorage.confined(pack.root(), relative(pack, id, true));
        if (Files.exists(draft)) return new ShopProject(AuthoringStorage.read(draft));
        JsonObject source = new JsonObject();
        source.add("definition", AuthoringStorage.read(AuthoringStorage.confined(
                pack.root(), relative(pack, id, false))));
        ShopProject project = new ShopProject(source);
        ResourceLocation location = ResourceLocation.parse(id);
        Set<String> keys = project.usedKeys();
        Path directory = AuthoringStorage.confined(pack.root(), "assets/" +
                location.m_135827_() + "/lang");
        if (Files.isDirectory(directory))
            try (Stream<Path> files = Files.list(directory)) {
                for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && path.getFileName().toString().matches("[a-z]{2,3}_[a-z0-9_]{2,16}\\.json"))
                        .limit(64).toList()) {
                    // Each lang file is re-checked through confined before being read.
                    AuthoringStorage.confined(pack.root(), pack.root().relativize(file).toString());
                    JsonObject dictionary = AuthoringStorage.read(file);
                    for (String key : keys)
                        if (dictionary.has(key))
                            project.language(file.getFileName().toString().replace(".json", ""))
                                    .add(key, dictionary.get(key).deepCopy());
                }
            }
        return project;
    }

    /**
     * SHA-256 over a 0 marker with the definition bytes, then a 1 marker with the draft bytes. The
     * markers keep identical bytes in different slots from hashing alike, and a missing file adds
     * only its marker. Files over 720000 bytes are refused.
     */
    public static String revision(AuthoringStorage.PackFolder pack, String id) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (boolean draft : List.of(false, true)) {
                Path path = AuthoringStorage.confined(pack.root(), relative(pack, id, draft));
                digest.update((byte) (draft ? 1 : 0));
                if (Files.exists(path)) {
                    if (Files.size(path) > 720_000)
                        throw new IOException("商店文件过大");
                    digest.update(Files.readAllBytes(path));
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Only the draft is written; the published definition stays as it was until apply.
     */
    public static void save(AuthoringStorage.PackFolder pack, String id, ShopProject project)
            throws IOException {
        project.validateLanguages();
        AuthoringStorage.write(pack.root(), relative(pack, id, true), project.source());
    }

    public static void apply(AuthoringStorage.PackFolder pack, String id,
                             ShopProject project) throws IOException {
        // Validation runs before any write, so an invalid project leaves both files unchanged.
        ShopDefinition shop = project.validate(id);
        save(pack, id, project);
        AuthoringStorage.write(pack.root(), relative(pack, id, false), shop.json());
    }

    /**
     * Each existing file moves to .sqb-trash/<random UUID> under its own relative path. On any
     * IOException, including the case where neither file exists, already moved files go back in
     * reverse order. Failed restores are attached as suppressed exceptions.
     */
    public static void archive(AuthoringStorage.PackFolder pack, String id, String revision)
            throws IOException {
        if (!revision(pack, id).equals(revision))
            throw new IOException("商店文件已改变，请重新打开");
        Path target = AuthoringStorage.confined(pack.root(), ".sqb-trash/" +
                UUID.randomUUID());
        List<Path[]> moved = new ArrayList<>();
        try {
            for (boolean draft : List.of(false, true)) {
                String relative = relative(pack, id, draft);
                Path source = AuthoringStorage.confined(pack.root(), relative);
                if (!Files.exists(source)) continue;
                Path destination = AuthoringStorage.confined(target, relative);
                Files.createDirectories(destination.getParent());
                Files.move(source, destination);
                moved.add(new Path[] { source, destination });
            }
            if (moved.isEmpty()) throw new IOException("商店不存在");
        } catch (IOException error) {
            // Roll back already moved files in reverse order
            for (int i = moved.size() - 1; i >= 0; i--) {
                try {
                    Files.move(moved.get(i)[1], moved.get(i)[0]);
                } catch (IOException restore) {
                    error.addSuppressed(restore);
                }
            }
            throw error;
        }
    }

    /**
     * The definition is validated only when data is exported, but languages are always validated.
     * The zip holds a datapack, a resourcepack with one lang file per locale, and
     * source/shop.json, which is always included.
     */
    public static byte[] export(String id, ShopProject project, boolean data,
                                boolean resources) throws IOException {
        ShopDefinition shop = data ? project.validate(id) : null;
        project.validateLanguages();
        if (!data && !resources) throw new IllegalArgumentException("至少选择一种导出内容");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ResourceLocation location = ResourceLocation.parse(id);
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            if (data) {
                entry(zip, "datapack/pack.mcmeta", AuthoringStorage.metadata(id, 15));
                entry(zip, "datapack/data/" + location.m_135827_() + "/shops/" +
                        location.m_135815_() + ".json", shop.json());
            }
            if (resources) {
                entry(zip, "resourcepack/pack.mcmeta", AuthoringStorage.metadata(id + " languages", 15));
                for (Map.Entry<String, JsonElement> locale : project.source().getAsJsonObject("languages").entrySet())
                    entry(zip, "resourcepack/assets/" + location.m_135827_() + "/lang/" +
                            locale.getKey() + ".json", locale.getValue().getAsJsonObject());
            }
            entry(zip, "source/shop.json", project.source());
        }
        // The size is checked after try-with-resources closes the zip, so it is the finished
        // archive's length.
        if (bytes.size() > 700000)
            throw new IOException("导出包过大");
        return bytes.toByteArray();
    }

    /**
     * Each entry is written as pretty-printed UTF-8 JSON.
     */
    private static void entry(ZipOutputStream zip, String path, JsonObject data) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        zip.write(new GsonBuilder().setPrettyPrinting().create().toJson(data)
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
