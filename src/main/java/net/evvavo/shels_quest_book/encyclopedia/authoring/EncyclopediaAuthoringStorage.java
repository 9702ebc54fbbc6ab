/*
 * Maps each encyclopedia id to two files inside a pack folder and works on them. One is a draft
 * holding the full editor source; the other is a published definition that the game loads. Paths
 * come from relative and are passed through AuthoringStorage.confined before any read, write or
 * move. Listing, loading, hashing, saving, publishing, archiving to a trash folder and zip export
 * all work on that draft and published pair. The revision hash covers both files, so any change to
 * either one changes it.
 */
package net.evvavo.shels_quest_book.encyclopedia.authoring;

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
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

public class EncyclopediaAuthoringStorage {

    private EncyclopediaAuthoringStorage() {
    }

    /**
     * Rejects ids without ':' or with ".." in m_135815_(). In a pack keyed "global/X", m_135827_()
     * must equal X and is left out of the path. Given a kind folder F, an id with m_135827_() A
     * and m_135815_() B maps to ".sqb-encyclopedia-editor/F/A/B.json" as a draft and
     * "data/A/encyclopedia/F/B.json" as published. In a global pack these are
     * ".sqb-encyclopedia-editor/F/B.json" and "encyclopedia/F/B.json".
     */
    public static String relative(AuthoringStorage.PackFolder pack, EncyclopediaProject.Kind kind, String id, boolean draft) {
        ResourceLocation identifier = ResourceLocation.m_135820_(id);
        if (identifier == null || !id.contains(":") || identifier.m_135815_().contains("..")) throw new IllegalArgumentException("\u767e\u79d1 ID \u65e0\u6548");
        boolean global = pack.key().startsWith("global/");
        if (global && !pack.key().substring("global/".length()).equals(identifier.m_135827_())) throw new IllegalArgumentException("\u5168\u5c40\u767e\u79d1\u547d\u540d\u7a7a\u95f4\u5fc5\u987b\u4e0e\u76ee\u5f55\u4e00\u81f4");
        if (draft) return ".sqb-encyclopedia-editor/" + kind.folder() + "/" + (global ? "" : identifier.m_135827_() + "/") + identifier.m_135815_() + ".json";
        return (global ? "" : "data/" + identifier.m_135827_() + "/") + "encyclopedia/" + kind.folder() + "/" + identifier.m_135815_() + ".json";
    }

    /**
     * Walks the published root, then the draft root, to at most 16 levels and 8192 .json files
     * each. The TreeSet merges an id found in both places and returns the ids sorted.
     */
    public static List<String> ids(AuthoringStorage.PackFolder pack, EncyclopediaProject.Kind kind) throws IOException {
        TreeSet<String> identifiers = new TreeSet<>();
        boolean global = pack.key().startsWith("global/");
        for (boolean draft : List.of(false, true)) {
            String folder = draft ? ".sqb-encyclopedia-editor/" + kind.folder() : global ? "encyclopedia/" + kind.folder() : "data";
            Path root = AuthoringStorage.confined(pack.root(), folder);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> stream = Files.walk(root, 16)) {
                for (Path path : stream.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && p.toString().endsWith(".json")).limit(8192).toList()) {
                    String relative = root.relativize(path).toString().replace('\\', '/');
                    String id;
                    // The 5 characters removed are ".json".
                    if (global) id = pack.key().substring("global/".length()) + ":" + relative.substring(0, relative.length() - 5);
                    else {
                        // In a pack that is not global, the first folder is taken as the part
                        // before ':'. A published file must then sit under
                        // "encyclopedia/<folder>/", which also skips other kinds under "data". For
                        // example, "demo/encyclopedia/F/intro/a.json" gives "demo:intro/a". A file
                        // directly in the root has slash < 1 and is skipped.
                        int slash = relative.indexOf('/');
                        if (slash < 1) continue;
                        String value = relative.substring(slash + 1);
                        String prefix = "encyclopedia/" + kind.folder() + "/";
                        if (!draft && !value.startsWith(prefix)) continue;
                        id = relative.substring(0, slash) + ":" + (draft ? value : value.substring(prefix.length()));
                        id = id.substring(0, id.length() - 5);
                    }
                    try {
                        // Each derived id is mapped back to a path and checked, so only ids that
                        // relative accepts are listed.
                        AuthoringStorage.confined(pack.root(), relative(pack, kind, id, draft));
                        identifiers.add(id);
                    } catch (IllegalArgumentException | IOException ignored) {
                        // Files with invalid IDs or paths outside the pack are skipped.
                    }
                }
            }
        }
        return List.copyOf(identifiers);
    }

    /**
     * If a draft exists, it is the whole project. Otherwise the published definition is wrapped as
     * {"definition": ...}, and the language values are collected from the pack's lang files.
     */
    public static EncyclopediaProject load(AuthoringStorage.PackFolder pack, EncyclopediaProject.Kind kind, String id) throws IOException {
        Path draft = AuthoringStorage.confined(pack.root(), relative(pack, kind, id, true));
        if (Files.exists(draft)) return new EncyclopediaProject(kind, AuthoringStorage.read(draft));
        JsonObject source = new JsonObject();
        source.add("definition", AuthoringStorage.read(AuthoringStorage.confined(pack.root(), relative(pack, kind, id, false))));
        EncyclopediaProject project = new EncyclopediaProject(kind, source);
        Set<String> keys = project.usedKeys();
        String namespace = ResourceLocation.parse(id).m_135827_();
        Path languages = AuthoringStorage.confined(pack.root(), "assets/" + namespace + "/lang");
        if (Files.isDirectory(languages)) try (Stream<Path> files = Files.list(languages)) {
            // Reads at most 64 lang files whose names look like "en_us.json". Only keys that the
            // project uses are copied, under a locale named after the file without ".json".
            for (Path path : files.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && p.getFileName().toString().matches("[a-z]{2,3}_[a-z0-9_]{2,16}\\.json")).limit(64).toList()) {
                AuthoringStorage.confined(pack.root(), pack.root().relativize(path).toString());
                JsonObject dictionary = AuthoringStorage.read(path);
                for (String key : keys) if (dictionary.has(key)) {
                    project.language(path.getFileName().toString().replace(".json", "")).add(key, dictionary.get(key).deepCopy());
                }
            }
        }
        return project;
    }

    public static String revision(AuthoringStorage.PackFolder pack, EncyclopediaProject.Kind kind, String id) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (boolean draft : List.of(false, true)) {
                Path path = AuthoringStorage.confined(pack.root(), relative(pack, kind, id, draft));
                // The marker byte is hashed before each slot, so the same bytes stored as the
                // published file or as the draft give different revisions. When neither file
                // exists, the result is the fixed hash of the two marker bytes.
                digest.update((byte) (draft ? 1 : 0));
                if (Files.exists(path)) {
                    // Files larger than 720,000 bytes are rejected before they are read into
                    // memory.
                    if (Files.size(path) > 720_000) throw new IOException("\u767e\u79d1\u6587\u4ef6\u8fc7\u5927");
                    digest.update(Files.readAllBytes(path));
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this wrap only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Only draft rules are checked, so incomplete work can still be saved.
     */
    public static void save(AuthoringStorage.PackFolder pack, String id, EncyclopediaProject project) throws IOException {
        project.validateDraft();
        AuthoringStorage.write(pack.root(), relative(pack, project.kind(), id, true), project.source());
    }

    /**
     * Full validation runs first, so an invalid project writes neither file. The draft is then
     * saved, and only the definition part goes to the published path.
     */
    public static void apply(AuthoringStorage.PackFolder pack, String id, EncyclopediaProject project) throws IOException {
        project.validate(id);
        save(pack, id, project);
        AuthoringStorage.write(pack.root(), relative(pack, project.kind(), id, false), project.definition());
    }

    /**
     * The revision is checked before anything moves. The published file and then the draft are
     * moved under ".sqb-trash/<random UUID>/", keeping their relative paths. If neither exists, or
     * any move fails, the files already moved are put back in reverse order. Failures while
     * restoring are attached as suppressed exceptions to the original error.
     */
    public static void archive(AuthoringStorage.PackFolder pack, EncyclopediaProject.Kind kind, String id, String revision) throws IOException {
        if (!revision(pack, kind, id).equals(revision)) throw new IOException("\u767e\u79d1\u6587\u4ef6\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00");
        Path archive = AuthoringStorage.confined(pack.root(), ".sqb-trash/" + UUID.randomUUID());
        ArrayList<Path[]> moved = new ArrayList<>();
        try {
            for (boolean draft : List.of(false, true)) {
                String relative = relative(pack, kind, id, draft);
                Path path = AuthoringStorage.confined(pack.root(), relative);
                if (!Files.exists(path)) continue;
                Path destination = AuthoringStorage.confined(archive, relative);
                Files.createDirectories(destination.getParent());
                Files.move(path, destination);
                moved.add(new Path[]{path, destination});
            }
            if (moved.isEmpty()) throw new IOException("\u767e\u79d1\u5185\u5bb9\u4e0d\u5b58\u5728");
        } catch (IOException exception) {
            for (int index = moved.size() - 1; index >= 0; index--) try {
                Files.move(moved.get(index)[1], moved.get(index)[0]);
            } catch (IOException restore) {
                exception.addSuppressed(restore);
            }
            throw exception;
        }
    }

    public static byte[] export(AuthoringStorage.PackFolder pack, String id, EncyclopediaProject project, boolean datapack, boolean resourcepack, boolean media) throws IOException {
        // Draft rules always apply, but full validation applies only when the data pack is
        // exported.
        project.validateDraft();
        if (datapack) project.validate(id);
        if (!datapack && !resourcepack) throw new IllegalArgumentException("\u81f3\u5c11\u9009\u62e9\u4e00\u79cd\u5bfc\u51fa\u5185\u5bb9");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ResourceLocation identifier = ResourceLocation.parse(id);
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            if (datapack) {
                entry(zip, "datapack/pack.mcmeta", AuthoringStorage.metadata(id, 15));
                entry(zip, "datapack/data/" + identifier.m_135827_() + "/encyclopedia/" + project.kind().folder() + "/" + identifier.m_135815_() + ".json", project.definition());
            }
            if (resourcepack) {
                entry(zip, "resourcepack/pack.mcmeta", AuthoringStorage.metadata(id + " resources", 15));
                for (var language : project.source().getAsJsonObject("languages").entrySet()) entry(zip, "resourcepack/assets/" + identifier.m_135827_() + "/lang/" + language.getKey() + ".json", language.getValue().getAsJsonObject());
                // A media file that is missing or not a regular file is skipped silently. A file
                // over 8 MiB (8,388,608 bytes) is rejected. After each copy, the buffer size so
                // far is checked against 650,000 bytes.
                if (media) for (String mediaId : project.media()) {
                    ResourceLocation file = ResourceLocation.parse(mediaId);
                    // Constructed only so that an invalid media reference is rejected.
                    new EncyclopediaEntry.Block(mediaId.endsWith(".gif") ? EncyclopediaEntry.Kind.GIF : EncyclopediaEntry.Kind.IMAGE, mediaId);
                    String relative = "assets/" + file.m_135827_() + "/" + file.m_135815_();
                    Path mediaPath = AuthoringStorage.confined(pack.root(), relative);
                    if (!Files.isRegularFile(mediaPath, LinkOption.NOFOLLOW_LINKS)) continue;
                    if (Files.size(mediaPath) > 8_388_608L) throw new IOException("\u5a92\u4f53\u6587\u4ef6\u8d85\u8fc7 8 MiB");
                    zip.putNextEntry(new ZipEntry("resourcepack/" + relative));
                    Files.copy(mediaPath, zip);
                    zip.closeEntry();
                    if (bytes.size() > 650_000) throw new IOException("\u5a92\u4f53\u8f83\u5927\uff0c\u8bf7\u6539\u7528\u6574\u5305\u5bfc\u51fa");
                }
            }
            // The editor source is always included, whatever parts were chosen.
            entry(zip, "source/encyclopedia-" + project.kind().id() + ".json", project.source());
        }
        // Checked after the zip is closed, so the final size, including the zip directory, is what
        // counts against 700,000 bytes.
        if (bytes.size() > 700_000) throw new IOException("\u5bfc\u51fa\u5305\u8fc7\u5927\uff0c\u8bf7\u4f7f\u7528\u6574\u5305\u5bfc\u51fa");
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream output, String path, JsonObject value) throws IOException {
        output.putNextEntry(new ZipEntry(path));
        // HTML escaping is turned off so characters such as '<' and '=' are written as they are,
        // in pretty-printed UTF-8.
        output.write(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(value).getBytes(StandardCharsets.UTF_8));
        output.closeEntry();
    }
}
