/*
 * Plans and carries out renames of identifiers in a pack. plan scans the pack's own documents and
 * read-only external ones through a PackReferences index, collects matching references and
 * blockers, and builds edited deep copies of the JSON as Change records inside a Plan. commit
 * takes that Plan with the current document list and a revision string and refuses to run if
 * anything changed since planning. It then backs up the originals under a random folder with a
 * transaction manifest, writes the new files, deletes moved sources and restores the originals if
 * any step fails.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.quest.authoring.CategoryAuthoringStorage;
import net.evvavo.shels_quest_book.quest.authoring.QuestAuthoringStorage;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.shop.authoring.ShopAuthoringStorage;

/** Semantic rename planning and execution. */
public class PackRename {

    /**
     * One pending edit: the source document, the pack-relative path the edited JSON is written to,
     * and the rewritten JSON. The destination differs from the document path only for the
     * authoritative file of a renamed authority id.
     */
    public record Change(PackWorkspace.Document document,
                         String destination,
                         JsonObject json) {}

    /**
     * Result of planning. Any entry in blockers makes commit refuse the plan, and references also
     * holds external matches, each of which adds a blocker.
     */
    public record Plan(String kind,
                       String oldId,
                       String newId,
                       String scope,
                       List<Change> changes,
                       List<PackReferences.Reference> references,
                       List<String> blockers) {}

    private PackRename() {}

    /**
     * Reads only the given documents and one existence check per moved file. Unusable input throws
     * IllegalArgumentException, while other problems are collected as blockers so a caller can
     * still preview the plan.
     */
    public static Plan plan(AuthoringStorage.PackFolder pack,
                            List<PackWorkspace.Document> own,
                            List<PackWorkspace.Document> external,
                            PackReferences index,
                            Map<String, Set<String>> loaded,
                            String kind,
                            String oldId,
                            String newId,
                            String scope) throws IOException {
        if (!List.of("quest", "dialogue", "category", "shop", "shop_product", "shop_category", "node", "stage",
                "objective", "translation").contains(kind)) {
            throw new IllegalArgumentException("不支持的引用类型");
        }
        if (oldId.equals(newId) || oldId.isBlank() || newId.isBlank() || newId.length() > 512)
            throw new IllegalArgumentException("新旧标识必须有效且不同");

        // Authority kinds are whole files named by namespace:path. All other kinds are local ids
        // inside some content and are matched together with scope.
        boolean authority = switch (kind) {
            case "quest", "dialogue", "category", "shop" -> true;
            default -> false;
        };
        if (authority) {
            // A null parse result rejects the new id, and so does a missing colon, "..", "//" or a
            // trailing slash; for example "pack:quests/" fails on the trailing slash.
            ResourceLocation parsed = ResourceLocation.m_135820_(newId);
            if (parsed == null
                    || !newId.contains(":")
                    || newId.contains("..")
                    || newId.contains("//")
                    || newId.endsWith("/")) {
                throw new IllegalArgumentException("新标识必须为 namespace:path");
            }
            // Both sides are checked, so a reserved category can neither be renamed nor become the
            // target of a rename.
            if (kind.equals("category")
                    && (QuestPrimaryCategory.reserved(parsed)
                    || QuestPrimaryCategory.reserved(ResourceLocation.m_135820_(oldId)))) {
                throw new IllegalArgumentException("不能重命名内置主类");
            }
        } else if (!kind.equals("translation") && !newId.matches("[a-z0-9_./:-]+")) {
            throw new IllegalArgumentException("局部标识格式无效");
        }
        if (!authority && !kind.equals("translation") && scope.isBlank())
            throw new IllegalArgumentException("局部标识需要指定所属内容 ID");

        ArrayList<PackReferences.Reference> references = new ArrayList<>();
        ArrayList<String> blockers = new ArrayList<>();
        // An unreadable own file is not scanned, because references inside it could not be
        // rewritten; it becomes a blocker instead.
        for (PackWorkspace.Document document : own) {
            if (!document.error().isEmpty()) {
                blockers.add("存在无法读取的文件，无法保证引用完整：" + document.path());
                continue;
            }
            references.addAll(index.index(document).stream()
                    .filter(reference -> reference.matches(kind, oldId, scope))
                    .toList());
        }
        // For authority kinds, the old id counts as declared when an own document of that kind
        // carries it; for local kinds, one matched reference must be a declaration. An undeclared
        // id is a hard error, not a blocker.
        boolean declared = authority
                ? own.stream().anyMatch(document -> document.kind().equals(kind) && document.id().equals(oldId))
                : references.stream().anyMatch(PackReferences.Reference::declaration);
        if (!declared) {
            throw new IllegalArgumentException("当前数据包内未定义该标识，不能重命名");
        }
        if (authority && (loaded.getOrDefault(kind, Set.of()).contains(newId)
                || own.stream().anyMatch(document -> document.kind().equals(kind) && document.id().equals(newId)))) {
            blockers.add("新标识已存在或已加载：" + newId);
        }
        // The id collision check runs before the error check, so even an unreadable external
        // document with the old or new id blocks. Every non-declaration reference in a readable
        // external document blocks too, since those files are never edited.
        for (PackWorkspace.Document document : external) {
            if (authority && document.kind().equals(kind) && (document.id().equals(oldId) || document.id().equals(newId))) {
                blockers.add("其他来源存在相同标识：" + document.pack() + " · " + document.id());
            }
            if (!document.error().isEmpty()) continue;
            for (PackReferences.Reference reference : index.index(document)) {
                if (reference.matches(kind, oldId, scope) && !reference.declaration()) {
                    references.add(reference);
                    blockers.add("外部只读引用：" + document.pack() + " · " + document.id() + " " + reference.path());
                }
            }
        }
        // For local ids, a declaration of the new id in the same scope in any readable own
        // document blocks the rename.
        if (!authority) {
            for (PackWorkspace.Document document : own) {
                if (!document.error().isEmpty()) continue;
                for (PackReferences.Reference reference : index.index(document)) {
                    if (reference.declaration() && reference.matches(kind, newId, scope)) {
                        blockers.add("新标识已存在：" + document.path() + " " + reference.path());
                    }
                }
            }
        }

        ArrayList<Change> changes = new ArrayList<>();
        for (PackWorkspace.Document document : own) {
            if (!document.error().isEmpty()) continue;
            // References are matched to documents by identity, so they must come from indexing
            // these same document instances.
            List<PackReferences.Reference> affected = references.stream()
                    .filter(reference -> reference.document() == document)
                    .toList();
            // The file that declares the authority id gets a change even with no references, so
            // that it can be moved and renamed.
            boolean authoritative = authority && document.kind().equals(kind) && document.id().equals(oldId);
            if (affected.isEmpty() && !authoritative) continue;
            JsonObject json = document.json().deepCopy();
            // Edits are grouped by object key, and within a key longer paths are replaced first;
            // for example, path length 12 goes before length 5.
            List<PackReferences.Reference> ordered = affected.stream()
                    .sorted(Comparator.comparing(PackReferences.Reference::objectKey)
                            .thenComparing(Comparator.comparingInt((PackReferences.Reference reference)
                                    -> reference.path().length()).reversed()))
                    .toList();
            // If a replacement throws, the message becomes a blocker and the document gets no
            // Change.
            try {
                for (PackReferences.Reference reference : ordered)
                    reference.replace(json, newId);
            } catch (RuntimeException invalid) {
                blockers.add(document.path() + "：" + invalid.getMessage());
                continue;
            }
            // Only the authoritative document moves, to the path that the kind's storage computes
            // from the new id and the draft flag.
            String destination = authoritative ? relative(pack, kind, newId, document.draft()) : document.path();
            // The copy keeps the original bytes and an empty error so that validate checks the
            // edited JSON. A validation failure blocks, but the change is still recorded for
            // preview.
            PackWorkspace.Document changed = new PackWorkspace.Document(document.pack(), document.kind(),
                    authoritative ? newId : document.id(), document.draft(), destination, document.bytes(), json, "");
            try {
                changed.validate();
            } catch (RuntimeException invalid) {
                blockers.add(destination + "：修改后校验失败：" + invalid.getMessage());
            }
            if (authoritative && Files.exists(AuthoringStorage.confined(pack.root(), destination)))
                blockers.add("目标路径已存在：" + destination);
            changes.add(new Change(document, destination, json));
        }
        // Blockers keep their first-seen order with duplicates removed.
        return new Plan(kind, oldId, newId, scope, List.copyOf(changes), List.copyOf(references),
                blockers.stream().distinct().toList());
    }

    /**
     * Only called with authority kinds, so the default branch serves "dialogue".
     */
    private static String relative(AuthoringStorage.PackFolder pack, String kind, String id, boolean draft) {
        return switch (kind) {
            case "quest" -> QuestAuthoringStorage.relative(pack, id, draft);
            case "category" -> CategoryAuthoringStorage.relative(pack, id, draft);
            case "shop" -> ShopAuthoringStorage.relative(pack, id, draft);
            default -> AuthoringStorage.relative(pack, id, draft);
        };
    }

    /**
     * Returns the pack-relative backup folder, which is kept after both success and rollback.
     */
    public static String commit(AuthoringStorage.PackFolder pack,
                                Plan plan,
                                List<PackWorkspace.Document> current,
                                String revision) throws IOException {
        if (!plan.blockers().isEmpty()) throw new IOException("仍有阻止重命名的问题");
        // Any difference between the revision of the current documents and the revision seen at
        // preview rejects the commit before anything is read or written.
        if (!PackWorkspace.revision(current).equals(revision))
            throw new IOException("数据包内容已改变，请重新预览影响范围");
        if (plan.changes().isEmpty()) throw new IOException("没有需要修改的内容");

        String backup = ".sqb-rename-backup/" + UUID.randomUUID();
        LinkedHashMap<String, byte[]> originals = new LinkedHashMap<>();
        // Each source on disk must still match the bytes captured at planning. originals maps each
        // source to its bytes and each new destination to null, and rollback deletes the paths
        // marked null.
        for (Change change : plan.changes()) {
            Path source = AuthoringStorage.confined(pack.root(), change.document().path());
            if (!Arrays.equals(Files.readAllBytes(source), change.document().bytes()))
                throw new IOException("文件已改变：" + change.document().path());
            originals.put(change.document().path(), change.document().bytes());
            if (!change.destination().equals(change.document().path())) {
                if (Files.exists(AuthoringStorage.confined(pack.root(), change.destination()))) {
                    throw new IOException("目标文件已经存在");
                }
                originals.putIfAbsent(change.destination(), null);
            }
        }
        // The manifest records, for each path, whether a backup copy of its previous contents
        // exists.
        JsonObject manifest = new JsonObject();
        for (var original : originals.entrySet()) {
            manifest.addProperty(original.getKey(), original.getValue() != null);
            if (original.getValue() != null) {
                Path copy = AuthoringStorage.confined(pack.root(),
                        backup + "/files/" + original.getKey());
                Files.createDirectories(copy.getParent());
                Files.write(copy, original.getValue());
            }
        }
        manifest.addProperty("state", "prepared");
        // The prepared manifest and the copies are written before any pack file changes, so an
        // interrupted run still leaves the paths and original bytes on disk.
        AuthoringStorage.write(pack.root(), backup + "/transaction.json", manifest);

        try {
            // All writes happen before any delete, so a failure while writing leaves every source
            // file in place.
            for (Change change : plan.changes())
                AuthoringStorage.write(pack.root(), change.destination(), change.json());
            for (Change change : plan.changes()) {
                if (!change.destination().equals(change.document().path())) {
                    Files.delete(AuthoringStorage.confined(pack.root(), change.document().path()));
                }
            }
            // The state is marked committed only after every write and delete has succeeded.
            manifest.addProperty("state", "committed");
            AuthoringStorage.write(pack.root(), backup + "/transaction.json", manifest);
            return backup;
        } catch (IOException | RuntimeException failure) {
            // Rollback rewrites every original and deletes each newly created destination. A
            // failed restore is attached as suppressed and does not stop the remaining restores.
            for (var original : originals.entrySet()) {
                try {
                    Path path = AuthoringStorage.confined(pack.root(), original.getKey());
                    if (original.getValue() == null) {
                        Files.deleteIfExists(path);
                    } else {
                        Files.createDirectories(path.getParent());
                        Files.write(path, original.getValue());
                    }
                } catch (IOException restore) {
                    failure.addSuppressed(restore);
                }
            }
            throw new IOException("重命名失败，已尝试回滚；原始文件备份：" + backup, failure);
        }
    }
}
