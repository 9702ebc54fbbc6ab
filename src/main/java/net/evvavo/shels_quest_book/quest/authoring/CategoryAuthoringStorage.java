/*
 * Maps category ids to file paths inside a pack folder and performs the file operations behind
 * category authoring: listing, loading, hashing, saving, applying, archiving and exporting. Each
 * id has a draft file holding the whole project (definition plus language dictionaries) and a
 * published file holding only the category JSON. Load prefers the draft and otherwise rebuilds a
 * project from the published file and the pack's lang files. The revision hash covers both files,
 * and archive checks it before moving them. Every path is passed through AuthoringStorage.confined
 * before use.
 */
package net.evvavo.shels_quest_book.quest.authoring;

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
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

public class CategoryAuthoringStorage {
    private CategoryAuthoringStorage() {
    }

    /**
     * Ids without a colon, with ".." in m_135815_(), or naming a reserved primary category are
     * rejected. For a non-global pack and id "a:b", the draft path is ".sqb-category-editor/" +
     * m_135827_() + "/" + m_135815_() + ".json" and the published path is "data/" + m_135827_() +
     * "/quest_categories/" + m_135815_() + ".json". A global pack drops the m_135827_() segment,
     * and that value must equal the key text after "global/".
     */
    public static String relative(AuthoringStorage.PackFolder pack, String id, boolean draft) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null || !id.contains(":") || location.m_135815_().contains("..")
                || QuestPrimaryCategory.reserved(location)) {
            throw new IllegalArgumentException("类别 ID 无效或为保留主类");
        }
        boolean global = pack.key().startsWith("global/");
        if (global && !pack.key().substring(7).equals(location.m_135827_())) {
            throw new IllegalArgumentException("全局类别命名空间必须与目录一致");
        }
        return (draft ? ".sqb-category-editor/" : global ? "quest_categories/" : "data/")
                + (global ? "" : location.m_135827_() + (draft ? "/" : "/quest_categories/"))
                + location.m_135815_() + ".json";
    }

    /**
     * Both the published and the draft roots are walked, up to 16 levels deep and at most 8192
     * JSON files each. Ids are merged in a TreeSet, so the result is sorted and an id that has
     * both files appears once.
     */
    public static List<String> categories(AuthoringStorage.PackFolder pack) throws IOException {
        TreeSet<String> ids = new TreeSet<>();
        boolean global = pack.key().startsWith("global/");
        for (boolean draft : List.of(false, true)) {
            Path root = AuthoringStorage.confined(pack.root(),
                    draft ? ".sqb-category-editor" : global ? "quest_categories" : "data");
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (var files = Files.walk(root, 16)) {
                for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && path.toString().endsWith(".json")).limit(8192).toList()) {
                    String item = root.relativize(file).toString().replace('\\', '/');
                    String id;
                    if (global) {
                        // For pack key "global/ns" and file "foo/bar.json", the id is
                        // "ns:foo/bar".
                        id = pack.key().substring(7) + ":" + item.substring(0, item.length() - 5);
                    } else {
                        // The split limit keeps nested folders in the last piece, so published
                        // "mymod/quest_categories/a/b.json" gives "mymod:a/b" and draft
                        // "mymod/a/b.json" gives the same id. Files outside a quest_categories
                        // folder are skipped.
                        String[] pieces = item.split("/", draft ? 2 : 3);
                        if (pieces.length != (draft ? 2 : 3) || !draft && !pieces[1].equals("quest_categories")) {
                            continue;
                        }
                        id = pieces[0] + ":" + pieces[pieces.length - 1].substring(0,
                                pieces[pieces.length - 1].length() - 5);
                    }
                    // A derived id is kept only if relative() and confined() accept it; otherwise
                    // the file is silently left out of the list.
                    try {
                        AuthoringStorage.confined(pack.root(), relative(pack, id, draft));
                        ids.add(id);
                    } catch (IllegalArgumentException | IOException ignored) {
                    }
                }
            }
        }
        return List.copyOf(ids);
    }

    /**
     * When no draft exists, the published definition is wrapped as a project. The pack's lang
     * files, at most 64 whose names match the locale pattern, are then scanned and each one's text
     * for the definition's name key is copied in.
     */
    public static CategoryProject load(AuthoringStorage.PackFolder pack, String id) throws IOException {
        Path draft = AuthoringStorage.confined(pack.root(), relative(pack, id, true));
        if (Files.exists(draft)) {
            return new CategoryProject(AuthoringStorage.read(draft));
        }
        JsonObject source = new JsonObject();
        source.add("definition", AuthoringStorage.read(
                AuthoringStorage.confined(pack.root(), relative(pack, id, false))));
        CategoryProject project = new CategoryProject(source);
        ResourceLocation location = ResourceLocation.parse(id);
        String key = project.definition().get("name").getAsString();
        Path directory = AuthoringStorage.confined(pack.root(),
                "assets/" + location.m_135827_() + "/lang");
        if (Files.isDirectory(directory)) {
            try (var files = Files.list(directory)) {
                for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && path.getFileName().toString().matches("[a-z]{2,3}_[a-z0-9_]{2,16}\\.json"))
                        .limit(64).toList()) {
                    // The result of confined is unused; an exception it throws aborts the whole
                    // load.
                    AuthoringStorage.confined(pack.root(), pack.root().relativize(file).toString());
                    JsonObject dictionary = AuthoringStorage.read(file);
                    if (dictionary.has(key)) {
                        project.language(file.getFileName().toString().replace(".json", ""))
                                .add(key, dictionary.get(key).deepCopy());
                    }
                }
            }
        }
        return project;
    }

    /**
     * A marker byte is hashed before each file, so a missing draft and an empty draft give
     * different revisions. Any file over 400000 bytes throws, which makes load, save and delete
     * fail for that id.
     */
    public static String revision(AuthoringStorage.PackFolder pack, String id) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the published file and the draft, each prefixed by a marker byte.
            for (boolean draft : List.of(false, true)) {
                Path path = AuthoringStorage.confined(pack.root(), relative(pack, id, draft));
                digest.update((byte) (draft ? 1 : 0));
                if (Files.exists(path)) {
                    if (Files.size(path) > 400000L) {
                        throw new IOException("类别文件过大");
                    }
                    digest.update(Files.readAllBytes(path));
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The whole project source, not just the category JSON, goes to the draft path.
     */
    public static void save(AuthoringStorage.PackFolder pack, String id, CategoryProject project)
            throws IOException {
        project.validate(id);
        AuthoringStorage.write(pack.root(), relative(pack, id, true), project.source());
    }

    /**
     * Validation runs before any write, so an invalid project changes nothing. The draft is
     * written before the published file, so if the second write fails the draft is already
     * updated.
     */
    public static void apply(AuthoringStorage.PackFolder pack, String id, CategoryProject project)
            throws IOException {
        QuestCategory category = project.validate(id);
        save(pack, id, project);
        AuthoringStorage.write(pack.root(), relative(pack, id, false), category.toJson());
    }

    /**
     * Existing files are moved under a fresh random folder in ".sqb-trash", keeping their relative
     * paths. On an IOException, every move already made is undone in reverse order; restore
     * failures are attached as suppressed exceptions to the error that is rethrown. If neither
     * file exists, it throws.
     */
    public static void archive(AuthoringStorage.PackFolder pack, String id, String revision)
            throws IOException {
        if (!revision(pack, id).equals(revision)) {
            throw new IOException("类别文件已改变，请重新打开");
        }
        Path target = AuthoringStorage.confined(pack.root(), ".sqb-trash/" + UUID.randomUUID());
        ArrayList<Path[]> moved = new ArrayList<>();
        try {
            for (boolean draft : List.of(false, true)) {
                String relative = relative(pack, id, draft);
                Path source = AuthoringStorage.confined(pack.root(), relative);
                if (!Files.exists(source)) {
                    continue;
                }
                Path destination = AuthoringStorage.confined(target, relative);
                Files.createDirectories(destination.getParent());
                Files.move(source, destination);
                moved.add(new Path[]{source, destination});
            }
            if (moved.isEmpty()) {
                throw new IOException("类别不存在");
            }
        } catch (IOException error) {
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
     * The zip always contains source/category.json and, depending on the flags, a datapack tree
     * and a resourcepack tree with one lang file per locale in the project. The size limit is
     * checked only after the whole archive is built in memory.
     */
    public static byte[] export(String id, CategoryProject project, boolean data, boolean resources)
            throws IOException {
        QuestCategory category = project.validate(id);
        if (!data && !resources) {
            throw new IllegalArgumentException("至少选择一种导出内容");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ResourceLocation location = ResourceLocation.parse(id);
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
                if (data) {
                    entry(zip, "datapack/pack.mcmeta", AuthoringStorage.metadata(id, 15));
                    entry(zip, "datapack/data/" + location.m_135827_() + "/quest_categories/"
                            + location.m_135815_() + ".json", category.toJson());
                }
                if (resources) {
                    entry(zip, "resourcepack/pack.mcmeta",
                            AuthoringStorage.metadata(id + " languages", 15));
                    for (Map.Entry<String, JsonElement> locale
                            : project.source().getAsJsonObject("languages").entrySet()) {
                        entry(zip, "resourcepack/assets/" + location.m_135827_()
                                + "/lang/" + locale.getKey() + ".json",
                                locale.getValue().getAsJsonObject());
                    }
                }
                entry(zip, "source/category.json", project.source());
        }
        if (bytes.size() > 700000) {
            throw new IOException("导出包过大");
        }
        return bytes.toByteArray();
    }

    /**
     * Each entry is written as pretty-printed UTF-8 JSON.
     */
    private static void entry(ZipOutputStream zip, String path, JsonObject data) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        zip.write(new GsonBuilder().setPrettyPrinting().create()
                .toJson(data).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
