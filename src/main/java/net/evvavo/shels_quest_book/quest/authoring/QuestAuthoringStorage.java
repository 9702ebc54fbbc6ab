/*
 * Maps quest IDs to files in an authoring pack: an editable draft under .sqb-quest-editor and a
 * definition under quests/ for "global/" packs or data/<part>/quests/ otherwise. Every operation
 * derives its paths through relative and passes them to AuthoringStorage.confined before touching
 * disk. Listing reverses that mapping, and revision hashes both files into the token callers
 * compare before writing or archiving. Apply writes draft then definition, archive moves both
 * files into a trash folder with rollback, and export builds an in-memory zip.
 */
package net.evvavo.shels_quest_book.quest.authoring;

import com.google.gson.GsonBuilder;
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
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;

/** Stores quest drafts and definitions inside an authoring pack folder. */
public class QuestAuthoringStorage {
    private QuestAuthoringStorage() {}

    /**
     * The ID must contain ':', be accepted by ResourceLocation.m_135820_, and have no ".." in
     * m_135815_. Example: pack "global/foo" with "foo:intro/start" gives
     * ".sqb-quest-editor/intro/start.json" or "quests/intro/start.json". A non-global pack with
     * "foo:intro" gives ".sqb-quest-editor/foo/intro.json" or "data/foo/quests/intro.json".
     */
    public static String relative(AuthoringStorage.PackFolder pack, String id, boolean draft) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null || !id.contains(":") || location.m_135815_().contains("..")) {
            throw new IllegalArgumentException("任务 ID 无效");
        }
        boolean global = pack.key().startsWith("global/");
        if (global && !pack.key().substring("global/".length()).equals(location.m_135827_())) {
            throw new IllegalArgumentException("全局任务命名空间必须与所选目录一致");
        }
        String root = draft ? ".sqb-quest-editor/" : (global ? "quests/" : "data/");
        String scope = global ? "" : location.m_135827_() + (draft ? "/" : "/quests/");
        return root + scope + location.m_135815_() + ".json";
    }

    /**
     * Walks the definition root and then the draft root, up to 16 levels deep. It keeps regular
     * .json files without following links, at most 8192 per root, and rebuilds IDs by reversing
     * relative. The TreeSet merges a quest found in both roots and sorts the result.
     */
    public static List<String> quests(AuthoringStorage.PackFolder pack) throws IOException {
        var ids = new TreeSet<String>(); boolean global = pack.key().startsWith("global/");
        for (var draft : List.of(false, true)) {
            Path root = AuthoringStorage.confined(pack.root(), draft ? ".sqb-quest-editor" :
                    (global ? "quests" : "data"));
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root, 16)) {
                for (Path file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
                        path.toString().endsWith(".json")).limit(8192).toList()) {
                    // Backslashes are normalized so Windows paths split the same way as '/' paths.
                    String item = root.relativize(file).toString().replace('\\', '/');
                    String id;
                    // 7 is the length of "global/" and 5 is the length of ".json";
                    // "intro/start.json" in pack "global/foo" becomes "foo:intro/start".
                    if (global) id = pack.key().substring(7) + ":" + item.substring(0, item.length() - 5);
                    else {
                        // A definition path splits into part, "quests", and the rest, so
                        // "foo/quests/a/b.json" becomes "foo:a/b". A draft splits into only part
                        // and rest, and anything else is skipped.
                        String[] pieces = item.split("/", draft ? 2 : 3);
                        if (pieces.length != (draft ? 2 : 3) ||
                                (!draft && !pieces[1].equals("quests"))) continue;
                        id = pieces[0] + ":" + pieces[pieces.length - 1]
                                .substring(0, pieces[pieces.length - 1].length() - 5);
                    }
                    // Each rebuilt ID must round-trip through relative and confined; IDs that fail
                    // either step are dropped silently.
                    try {
                        AuthoringStorage.confined(pack.root(), relative(pack, id, draft));
                        ids.add(id);
                    } catch (IllegalArgumentException | IOException ignored) {}
                }
            }
        }
        return List.copyOf(ids);
    }

    /**
     * The draft is preferred. Without one, the applied definition is wrapped under "definition" so
     * the quest can still be opened in the editor.
     */
    public static QuestProject load(AuthoringStorage.PackFolder pack, String id) throws IOException {
        Path draft = AuthoringStorage.confined(pack.root(), relative(pack, id, true));
        if (Files.exists(draft)) return new QuestProject(AuthoringStorage.read(draft));
        var source = new JsonObject();
        source.add("definition", AuthoringStorage.read(
                AuthoringStorage.confined(pack.root(), relative(pack, id, false))));
        return new QuestProject(source);
    }

    /**
     * Hashes the definition and then the draft with SHA-256, writing marker byte 0 or 1 before
     * each. Content moved from one file to the other therefore changes the hash, and a missing
     * file adds only its marker. Files over 720,000 bytes are refused.
     */
    public static String revision(AuthoringStorage.PackFolder pack, String id) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (boolean draft : List.of(false, true)) {
                Path path = AuthoringStorage.confined(pack.root(), relative(pack, id, draft));
                digest.update((byte) (draft ? 1 : 0));
                if (Files.exists(path)) {
                    if (Files.size(path) > 720_000) throw new IOException("任务文件过大");
                    digest.update(Files.readAllBytes(path));
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    public static void save(AuthoringStorage.PackFolder pack, String id, QuestProject project) throws IOException {
        AuthoringStorage.write(pack.root(), relative(pack, id, true), project.source());
    }

    /**
     * Validation is repeated here because callers such as save skip it, and the draft is written
     * before the definition.
     */
    public static void apply(AuthoringStorage.PackFolder pack, String id, QuestProject project) throws IOException {
        project.validate(id); save(pack, id, project);
        AuthoringStorage.write(pack.root(), relative(pack, id, false), project.definition());
    }

    /** Moves the definition and draft into a hidden trash directory, restoring them if a move fails. */
    public static Path archive(AuthoringStorage.PackFolder pack, String id, String expectedRevision) throws IOException {
        if (!revision(pack, id).equals(expectedRevision)) {
            throw new IOException("任务文件已被其他作者修改，请刷新目录");
        }
        // A fresh UUID folder keeps each archive separate, and the original relative paths are
        // recreated inside it.
        Path target = AuthoringStorage.confined(pack.root(), ".sqb-trash/" + UUID.randomUUID());
        var moved = new ArrayList<Path[]>();
        try {
            for (boolean draft : List.of(false, true)) {
                String relative = relative(pack, id, draft);
                Path file = AuthoringStorage.confined(pack.root(), relative);
                if (!Files.exists(file)) continue;
                Path destination = AuthoringStorage.confined(target, relative);
                Files.createDirectories(destination.getParent());
                Files.move(file, destination);
                moved.add(new Path[]{file, destination});
            }
            // If neither file exists, nothing was moved and the catch below has nothing to
            // restore.
            if (moved.isEmpty()) throw new IOException("任务不存在");
            return target;
        } catch (IOException error) {
            // Moves are undone in reverse order; restore failures are attached as suppressed so
            // the original error is the one thrown.
            for (int i = moved.size() - 1; i >= 0; i--) {
                try { Files.move(moved.get(i)[1], moved.get(i)[0]); }
                catch (IOException restore) { error.addSuppressed(restore); }
            }
            throw error;
        }
    }

    /** Exports either a datapack, the editable source and a language resource pack, or only the language resource pack. */
    public static byte[] export(String id, QuestProject project, boolean languageOnly) throws IOException {
        // A languages-only export checks only the languages, while a full export validates the
        // whole project for this ID.
        if (languageOnly) project.validateLanguages(); else project.validate(id);
        var bytes = new ByteArrayOutputStream();
        ResourceLocation location = ResourceLocation.parse(id);
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            if (!languageOnly) {
                entry(zip, "datapack/pack.mcmeta", AuthoringStorage.metadata(id, 15));
                entry(zip, "datapack/data/" + location.m_135827_() + "/quests/"
                        + location.m_135815_() + ".json", project.definition());
                entry(zip, "source/project.json", project.source());
            }
            // A full export nests the resource pack under "resourcepack/", while a languages-only
            // zip has it at the root.
            String prefix = languageOnly ? "" : "resourcepack/";
            entry(zip, prefix + "pack.mcmeta", AuthoringStorage.metadata(id + " languages", 15));
            // Each key of the source's "languages" object becomes one lang file, and each value
            // must be a JSON object.
            for (var locale : project.source().getAsJsonObject("languages").entrySet()) {
                entry(zip, prefix + "assets/" + location.m_135827_() + "/lang/"
                        + locale.getKey() + ".json", locale.getValue().getAsJsonObject());
            }
        }
        // The size is checked after the zip stream is closed, so the final bytes are counted.
        if (bytes.size() > 700_000) throw new IOException("导出包过大");
        return bytes.toByteArray();
    }

    /**
     * Writes pretty-printed UTF-8 JSON with HTML escaping off, so characters such as '<' and '='
     * stay literal.
     */
    private static void entry(ZipOutputStream zip, String path, JsonObject value) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        zip.write(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(value).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
