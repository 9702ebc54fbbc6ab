/*
 * Scans a pack folder's fixed set of top-level directories for JSON files and classifies each one
 * by path into a kind, a namespaced ID and a draft flag. It then loads each file's bytes and
 * parsed object into an immutable Document list sorted by path. Parse and shape failures are kept
 * as an error string on the document rather than aborting the scan, and validate() rethrows them
 * later. view() folds that list into an identity-keyed map in which drafts replace live files, and
 * revision() hashes every key and its bytes into one SHA-256 hex fingerprint of the snapshot.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueProject;
import net.evvavo.shels_quest_book.quest.authoring.CategoryProject;
import net.evvavo.shels_quest_book.quest.authoring.QuestProject;
import net.evvavo.shels_quest_book.shop.authoring.ShopProject;

/** Snapshot of editable resource documents inside one data pack folder. */
public class PackWorkspace {
    /**
     * Cap on classified documents per read: read() throws when this many are already collected and
     * another matching file turns up.
     */
    public static final int MAX_FILES = 8192;
    private PackWorkspace() {}

    /**
     * One pack file. describe() builds a template with null bytes and json; read() builds the
     * loaded copy, where json may be null when error is non-empty and bytes is empty for files
     * over 800000 bytes.
     */
    public record Document(String pack, String kind, String id, boolean draft, String path,
                           byte[] bytes, JsonObject json, String error) {
        /** Returns the editable definition carried either by a live file or a draft wrapper. */
        public JsonObject definition() { return draft ? json.getAsJsonObject("definition") : json; }
        /**
         * Unique per pack file; revision() sorts and hashes by it.
         */
        public String key() { return pack + "/" + path; }
        /**
         * A draft and the live file it edits get the same kind and ID, so they share an identity,
         * which lets view() replace one with the other.
         */
        public String identity() { return kind + ":" + id; }
        /** Validates the document's ID and content according to its kind. */
        public void validate() {
            // A stored read or shape error is rethrown first; for documents from read(), an empty
            // error means parsing succeeded, so json is non-null past this line.
            if (!error.isEmpty()) throw new IllegalArgumentException(error);
            // The ID must be accepted by ResourceLocation.m_135820_ and must not contain "..".
            if (ResourceLocation.m_135820_(id) == null || id.contains("..")) throw new IllegalArgumentException("\u6587\u4ef6\u8def\u5f84\u4e0d\u80fd\u6784\u6210\u6709\u6548\u8d44\u6e90 ID\uff1a" + id);
            // Language files are flat maps: every key must be non-blank and every value a JSON
            // string, so {"a.b": 3} fails on a.b.
            if (kind.equals("language")) {
                json.entrySet().forEach(entry -> {
                    if (entry.getKey().isBlank() || !entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                        throw new IllegalArgumentException("\u7ffb\u8bd1\u5fc5\u987b\u4e3a\u975e\u7a7a\u952e\u5230\u6587\u672c\u7684\u6620\u5c04\uff1a" + entry.getKey());
                    }
                });
                return;
            }
            // Project constructors take the draft wrapper shape, so a live definition is wrapped
            // under "definition"; both branches deep-copy, so nothing validation does touches the
            // stored json.
            JsonObject source = new JsonObject();
            if (draft) source = json.deepCopy();
            else source.add("definition", json.deepCopy());
            switch (kind) {
                case "quest" -> new QuestProject(source).validate(id);
                case "dialogue" -> new DialogueProject(source).validate();
                case "category" -> new CategoryProject(source).validate(id);
                case "shop" -> new ShopProject(source).validate(id);
                default -> throw new IllegalArgumentException("\u672a\u77e5\u5185\u5bb9\u7c7b\u578b");
            }
        }
    }

    /**
     * Walks each candidate directory up to 16 levels deep and keeps only regular .json files that
     * describe() classifies. Global packs (key starting "global/") keep content folders at the
     * root; other packs use the data/ namespace layout. Exceeding 32768 walked entries in one
     * directory, MAX_FILES documents or 64 MiB in total throws IOException.
     */
    public static List<Document> read(AuthoringStorage.PackFolder pack) throws IOException {
        var result = new ArrayList<Document>();
        // Running size across all directories, counted even for oversized files that are never
        // read.
        long total = 0;
        List<String> directories = pack.key().startsWith("global/")
                ? List.of("assets", "dialogues", "quests", "quest_categories", "shops", ".sqb-editor", ".sqb-quest-editor", ".sqb-category-editor", ".sqb-shop-editor")
                : List.of("data", "assets", ".sqb-editor", ".sqb-quest-editor", ".sqb-category-editor", ".sqb-shop-editor");
        for (String directory : directories) {
            var root = AuthoringStorage.confined(pack.root(), directory);
            // Missing directories, and symbolic links to directories, are skipped because links
            // are not followed.
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) continue;
            try (var paths = Files.walk(root, 16)) {
                int visited = 0;
                // Taking one entry past the cap lets the counter detect an overfull directory
                // without collecting the whole walk.
                for (Path file : paths.limit(32769L).toList()) {
                    if (++visited > 32768) throw new IOException("\u76ee\u5f55\u5185\u5bb9\u8fc7\u591a\uff0c\u8bf7\u62c6\u5206\u6570\u636e\u5305");
                    // Symbolic links fail the regular-file check without following, so they are
                    // skipped along with non-JSON files.
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || !file.toString().endsWith(".json")) continue;
                    // Separators are normalized to '/' so describe() splits the path the same way
                    // on every platform.
                    String relative = pack.root().relativize(file).toString().replace('\\', '/');
                    var descriptor = describe(pack.key(), relative);
                    if (descriptor == null) continue;
                    // The relative path is re-checked through AuthoringStorage.confined; its
                    // result is discarded, so only an exception it throws has any effect.
                    AuthoringStorage.confined(pack.root(), relative);
                    if (result.size() >= MAX_FILES) throw new IOException("\u6570\u636e\u5305\u8d85\u8fc7 8192 \u4e2a\u5185\u5bb9\u6587\u4ef6");
                    long size = Files.size(file);
                    total += size;
                    if (total > 64L * 1024 * 1024) throw new IOException("\u6570\u636e\u5305\u5185\u5bb9\u8d85\u8fc7 64 MiB\uff0c\u8bf7\u62c6\u5206\u68c0\u67e5");
                    // Oversized files are never read; their empty byte array still goes into
                    // revision(), so only their path affects the hash.
                    byte[] bytes = size > 800_000 ? new byte[0] : Files.readAllBytes(file);
                    JsonObject json = null;
                    String error = "";
                    // Any runtime failure here, including a non-object root rejected by
                    // getAsJsonObject, becomes the document's error text instead of ending the
                    // scan.
                    try {
                        if (size > 800_000) throw new IllegalArgumentException("\u6587\u4ef6\u8d85\u8fc7 800000 \u5b57\u8282");
                        json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                        if (descriptor.draft() && (!json.has("definition") || !json.get("definition").isJsonObject())) {
                            throw new IllegalArgumentException("\u8349\u7a3f\u7f3a\u5c11 definition \u5bf9\u8c61");
                        }
                    } catch (RuntimeException invalid) {
                        // Falls back to a fixed message when the exception carries none, keeping
                        // error non-empty for failed files.
                        error = invalid.getMessage() == null ? "JSON \u683c\u5f0f\u65e0\u6548" : invalid.getMessage();
                    }
                    result.add(new Document(pack.key(), descriptor.kind(), descriptor.id(), descriptor.draft(), relative, bytes, json, error));
                }
            }
        }
        // Sorting by pack-relative path makes the order independent of walk order and of the
        // directory list order.
        result.sort(Comparator.comparing(Document::path));
        return List.copyOf(result);
    }

    /** Maps a pack-relative path to its resource type, ID and draft status. */
    private static Document describe(String pack, String path) {
        // Limit 4 keeps everything after the third '/' in the last part, e.g.
        // data/ns/quests/a/b.json gives [data, ns, quests, a/b.json].
        String[] parts = path.split("/", 4);
        boolean draft = path.startsWith(".sqb-");
        // Only files directly inside assets/<ns>/lang/ count, so assets/ns/lang/en_us.json becomes
        // language ID ns:en_us; other asset files fall through and are dropped later.
        if (parts[0].equals("assets") && parts.length == 4 && parts[2].equals("lang") && !parts[3].contains("/")) {
            return new Document(pack, "language", parts[1] + ":" + parts[3].replaceFirst("\\.json$", ""), false, path, null, null, "");
        }
        String kind;
        String id;
        // Layout data/<ns>/<folder>/<path>: the ID is ns:path, still ending in .json until the
        // final trim.
        if (parts[0].equals("data") && parts.length == 4) {
            kind = kind(parts[2]);
            id = parts[1] + ":" + parts[3];
        } else if (draft) {
            kind = switch (parts[0]) {
                case ".sqb-editor" -> "dialogue";
                case ".sqb-quest-editor" -> "quest";
                case ".sqb-category-editor" -> "category";
                case ".sqb-shop-editor" -> "shop";
                default -> "";
            };
            // The tail is the path with the editor folder and its slash removed.
            String tail = path.substring(parts[0].length() + 1);
            // Global pack drafts take their namespace from the pack key after "global/", e.g. pack
            // global/foo with .sqb-editor/intro.json gives dialogue foo:intro.
            if (pack.startsWith("global/")) id = pack.substring(7) + ":" + tail;
            else {
                // Other packs store drafts as <ns>/<path>; a tail with no slash, or one starting
                // with a slash, is skipped.
                int split = tail.indexOf('/');
                if (split < 1) return null;
                id = tail.substring(0, split) + ":" + tail.substring(split + 1);
            }
        } else if (pack.startsWith("global/")) {
            // Global packs keep live files at the root under the content folder, e.g.
            // quests/a.json in global/foo gives quest foo:a.
            kind = kind(parts[0]);
            id = pack.substring(7) + ":" + path.substring(parts[0].length() + 1);
        } else return null;
        // Unknown folders yield an empty kind and are not content.
        if (kind.isEmpty()) return null;
        // Drops the trailing ".json", which read() guarantees by filtering on it.
        id = id.substring(0, id.length() - 5);
        return new Document(pack, kind, id, draft, path, null, null, "");
    }

    /**
     * Maps a content folder name to its kind; any other folder maps to empty, which describe()
     * treats as not content.
     */
    private static String kind(String folder) {
        return switch (folder) {
            case "quests" -> "quest";
            case "dialogues" -> "dialogue";
            case "quest_categories" -> "category";
            case "shops" -> "shop";
            default -> "";
        };
    }

    /** Merges live resources and, when requested, drafts into a deterministic identity map. */
    public static Map<String, Document> view(List<Document> documents, boolean drafts) {
        // A TreeMap keeps iteration sorted by identity, so callers see a stable order.
        var result = new TreeMap<String, Document>();
        // Live files go in first so that drafts with the same identity overwrite them; language
        // files are left out entirely.
        documents.stream().filter(doc -> !doc.draft() && !doc.kind().equals("language"))
                .forEach(doc -> result.put(doc.identity(), doc));
        if (drafts) documents.stream().filter(Document::draft)
                .forEach(doc -> result.put(doc.identity(), doc));
        return result;
    }

    /**
     * Each document key and its bytes are fed in key order, each followed by a zero byte
     * separator. It needs non-null bytes, i.e. documents produced by read().
     */
    public static String revision(List<Document> documents) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            documents.stream().sorted(Comparator.comparing(Document::key)).forEach(doc -> {
                digest.update(doc.key().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(doc.bytes());
                digest.update((byte) 0);
            });
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
