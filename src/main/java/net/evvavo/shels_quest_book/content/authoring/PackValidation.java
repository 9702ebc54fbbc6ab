/*
 * Checks an authoring workspace's own pack documents against external documents and the ids loaded
 * at runtime, and reports findings as a flat list of Issue records. check first validates each own
 * document and walks its JSON for typed entries (conditions, actions, objectives, rewards, shop
 * values). It then runs a published pass, plus a draft pass when any own document is a draft. Each
 * pass builds a merged document map, indexes references, resolves those from the target pack and
 * runs the cycle, reachability, translation-conflict and placeholder checks. The target pack is
 * the pack of the first own document, or "" when there are none.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.registry.QuestObjectiveTypes;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;

public class PackValidation {
    /**
     * Severity is one of "error", "warning" or "info" and view is "draft" or "published"; path is
     * a slash-separated location inside the document's JSON with keys escaped by
     * PackReferences.escape, and "" points at the whole document.
     */
    public record Issue(String severity, String view, PackWorkspace.Document document, String path, String message) {}

    private PackValidation() {}

    /**
     * loaded maps a kind to the ids known at runtime (item tags live in the "item" set with a
     * leading "#"), and activeSources maps a document identity to the pack currently in effect;
     * the result is an unmodifiable copy, and a problem can be reported once per pass.
     */
    public static List<Issue> check(List<PackWorkspace.Document> own, List<PackWorkspace.Document> external, PackReferences index, Map<String, Set<String>> loaded, Map<String, String> activeSources) {
        List<Issue> issues = new ArrayList<>();
        for (PackWorkspace.Document document : own) {
            // A failed validate is recorded and the loop goes on, so one broken document does not
            // hide issues in the others.
            try { document.validate(); } catch (RuntimeException error) { issues.add(new Issue("error", document.draft() ? "draft" : "published", document, "", message(error))); }
            // Draft documents keep their content under /definition, so their issue paths start
            // with that prefix; documents that already carry an error and language files are not
            // walked.
            if (document.error().isEmpty() && !document.kind().equals("language")) details(document, document.definition(), document.draft() ? "/definition" : "", issues, 0);
            String active = activeSources.get(document.identity());
            // Warns when a published document is not the source currently in effect for its
            // identity.
            if (!document.draft() && active != null && !active.equals(document.pack())) issues.add(new Issue("warning", "published", document, "", "当前生效来源为 " + active + "；本文件可能被更高优先级数据包覆盖。"));
        }
        // The draft pass is skipped when no own document is a draft, since it would repeat the
        // published pass.
        for (boolean draftView : List.of(false, true)) {
            if (draftView && own.stream().noneMatch(PackWorkspace.Document::draft)) continue;
            String view = draftView ? "draft" : "published";
            // External documents always use their published view; putAll then lets an own document
            // replace an external one with the same key.
            Map<String, PackWorkspace.Document> documents = PackWorkspace.view(external, false);
            documents.putAll(PackWorkspace.view(own, draftView));
            List<PackReferences.Reference> references = new ArrayList<>();
            for (PackWorkspace.Document document : documents.values()) {
                // Indexing failures are swallowed so that one unreadable document still lets the
                // rest of the references be checked.
                try { references.addAll(index.index(document)); } catch (RuntimeException ignored) {}
            }
            Set<String> declarations = new HashSet<>();
            // Declarations are keyed as kind:scope:target, so a node named "start" in two
            // dialogues gives two distinct keys.
            references.stream().filter(PackReferences.Reference::declaration).forEach(reference -> declarations.add(reference.kind() + ":" + reference.scope() + ":" + reference.target()));
            Set<String> nonDraftStrings = new HashSet<>();
            for (PackWorkspace.Document document : own) {
                // Reads as (draft && !draftView) || has error: the published pass ignores drafts,
                // the draft pass takes every error-free own document.
                if (document.draft() && !draftView || !document.error().isEmpty()) continue;
                index.index(document).stream().filter(reference -> reference.kind().equals("translation") && reference.declaration()).forEach(reference -> nonDraftStrings.add(reference.target()));
            }
            for (PackReferences.Reference reference : references) {
                // Only references made by documents of the target pack are resolved, and
                // declarations are never checked against themselves.
                if (!reference.document().pack().equals(own.isEmpty() ? "" : own.get(0).pack()) || reference.declaration()) continue;
                boolean exists = switch (reference.kind()) {
                    // Top-level objects exist if a merged document, a loaded id or, for
                    // categories, a reserved category matches.
                    case "quest", "dialogue", "shop", "category" -> documents.containsKey(reference.kind() + ":" + reference.target()) || loaded.getOrDefault(reference.kind(), Set.of()).contains(reference.target()) || reference.kind().equals("category") && QuestPrimaryCategory.reserved(ResourceLocation.m_135820_(reference.target()));
                    // Nested objects must be declared in the same scope, for example a stage
                    // inside the quest that names it.
                    case "node", "stage", "shop_category", "shop_product", "objective" -> declarations.contains(reference.kind() + ":" + reference.scope() + ":" + reference.target());
                    // Tags are compared in "#" form, so target "minecraft:logs" is looked up as
                    // "#minecraft:logs"; without an "item" set every tag is accepted.
                    case "item_tag" -> !loaded.containsKey("item") || loaded.get("item").contains(reference.target().startsWith("#") ? reference.target() : "#" + reference.target());
                    // A kind with no loaded set cannot be checked and counts as existing.
                    default -> !loaded.containsKey(reference.kind()) || loaded.get(reference.kind()).contains(reference.target());
                };
                // Nodes or stages whose owner is only known as loaded (not as a document) come from code and cannot be checked statically.
                boolean toolManaged = (reference.kind().equals("node") || reference.kind().equals("stage")) && !documents.containsKey((reference.kind().equals("node") ? "dialogue:" : "quest:") + reference.scope()) && loaded.getOrDefault(reference.kind().equals("node") ? "dialogue" : "quest", Set.of()).contains(reference.scope());
                // Missing categories, tags, targets starting with "#" and tool-managed nodes or
                // stages are only warnings; any other missing target is an error naming its kind,
                // target and scope.
                if (!exists) issues.add(new Issue(toolManaged || reference.kind().equals("category") || reference.target().startsWith("#") || reference.kind().equals("item_tag") ? "warning" : "error", view, reference.document(), reference.path(), toolManaged ? "此引用由动态代码提供，无法静态检查：" + reference.scope() + " / " + reference.target() : reference.kind().equals("category") ? "类别不存在，游戏中将归入其他任务：" + reference.target() : "引用的" + reference.kind() + "不存在：" + reference.target() + (reference.scope().isEmpty() ? "" : "（" + reference.scope() + "）")));
                // Independently of existence, a dotted translation key that no own document
                // declares in this view is reported as info only.
                if (reference.kind().equals("translation") && reference.target().contains(".") && !nonDraftStrings.contains(reference.target())) issues.add(new Issue("info", view, reference.document(), reference.path(), "包内未提供翻译键：" + reference.target() + "；可由外部资源包提供。"));
            }
            // The remaining checks run once per pass against the same merged view, so draft edits
            // affect cycles and reachability in the draft pass.
            cycles(documents, view, issues, own.isEmpty() ? "" : own.get(0).pack());
            documents.values().stream().filter(document -> document.kind().equals("dialogue") && document.pack().equals(own.isEmpty() ? "" : own.get(0).pack()) && document.error().isEmpty()).forEach(document -> unreachable(document, view, index, issues));
            translations(own, draftView, view, issues);
            placeholders(own, documents, references, draftView, view, issues);
        }
        return List.copyOf(issues);
    }

    /**
     * Builds quest id to prerequisite edges, taking the "prerequisites" array when present and
     * otherwise a single "prerequisite" string, then searches depth-first from each target-pack
     * quest. A cycle is reported only when the search comes back to the starting quest; the
     * visited set stops other loops from running forever. Example: A requires B and B requires A,
     * so from A the stack holds B, popping B pushes A, and popping A marks the cycle.
     */
    private static void cycles(Map<String, PackWorkspace.Document> documents, String view, List<Issue> issues, String targetPack) {
        Map<String, List<String>> edges = new HashMap<>();
        documents.values().stream().filter(document -> document.kind().equals("quest") && document.error().isEmpty()).forEach(document -> {
            List<String> prerequisites = new ArrayList<>();
            JsonObject definition = document.definition();
            // Non-primitive array entries are dropped silently.
            if (definition.has("prerequisites") && definition.get("prerequisites").isJsonArray()) definition.getAsJsonArray("prerequisites").forEach(value -> { if (value.isJsonPrimitive()) prerequisites.add(value.getAsString()); });
            else if (definition.has("prerequisite") && definition.get("prerequisite").isJsonPrimitive()) prerequisites.add(definition.get("prerequisite").getAsString());
            edges.put(document.id(), prerequisites);
        });
        for (PackWorkspace.Document document : documents.values()) {
            if (!document.kind().equals("quest") || !document.pack().equals(targetPack) || !edges.containsKey(document.id())) continue;
            Set<String> visited = new HashSet<>();
            ArrayDeque<String> stack = new ArrayDeque<>(edges.get(document.id()));
            boolean cycle = false;
            while (!stack.isEmpty()) {
                String next = stack.removeLast();
                if (next.equals(document.id())) { cycle = true; break; }
                if (visited.add(next)) stack.addAll(edges.getOrDefault(next, List.of()));
            }
            // The path always ends in /prerequisites, even when the edge came from the single
            // "prerequisite" field.
            if (cycle) issues.add(new Issue("error", view, document, (document.draft() ? "/definition" : "") + "/prerequisites", "前置任务形成循环，任务无法正常解锁。"));
        }
    }

    /**
     * Builds a node graph from the dialogue's node references, using the first path segment under
     * /nodes/ as the source node, then walks depth-first from entry_node. Every key of "nodes"
     * that the walk never reaches gets a warning.
     */
    private static void unreachable(PackWorkspace.Document document, String view, PackReferences index, List<Issue> issues) {
        JsonObject definition = document.definition();
        if (!definition.has("nodes") || !definition.get("nodes").isJsonObject()) return;
        JsonObject nodes = definition.getAsJsonObject("nodes");
        String entry = PackReferences.text(definition, "entry_node", "");
        Map<String, List<String>> graph = new HashMap<>();
        for (PackReferences.Reference reference : index.index(document)) {
            if (!reference.kind().equals("node") || reference.declaration()) continue;
            // The prefix must match how PackReferences builds paths, including /definition for
            // drafts; otherwise no edge is found and every node but the entry is reported.
            String prefix = (document.draft() ? "/definition" : "") + "/nodes/";
            if (!reference.path().startsWith(prefix)) continue;
            String rest = reference.path().substring(prefix.length());
            int slash = rest.indexOf('/');
            // slash > 0 keeps only references nested inside a named node, and the segment is
            // unescaped so that it matches the raw keys of "nodes".
            if (slash > 0) graph.computeIfAbsent(PackReferences.unescape(rest.substring(0, slash)), ignored -> new ArrayList<>()).add(reference.target());
        }
        Set<String> visited = new HashSet<>();
        ArrayDeque<String> stack = new ArrayDeque<>();
        stack.add(entry);
        while (!stack.isEmpty()) {
            String node = stack.removeLast();
            if (visited.add(node)) stack.addAll(graph.getOrDefault(node, List.of()));
        }
        for (String node : nodes.keySet()) {
            if (!visited.contains(node)) issues.add(new Issue("warning", view, document, (document.draft() ? "/definition" : "") + "/nodes/" + PackReferences.escape(node), "此节点无法从固定入口沿已声明的跳转到达：" + node + "。外部代码仍可能直接进入此节点。"));
        }
    }

    /**
     * Gathers every translation value of the own pack, from language files (the language is the id
     * after its first ':') and, in the draft pass, from drafts' "languages" objects. Keys repeated
     * with different values are reported in dictionary.
     */
    private static void translations(List<PackWorkspace.Document> own, boolean includeDraft, String view, List<Issue> issues) {
        Map<String, String> values = new HashMap<>();
        Map<String, PackWorkspace.Document> owners = new HashMap<>();
        for (PackWorkspace.Document document : own) {
            if (document.error().isEmpty() && document.kind().equals("language")) dictionary(document, document.id().substring(document.id().indexOf(':') + 1), document.json(), "", values, owners, view, issues);
        }
        if (includeDraft) {
            for (PackWorkspace.Document document : own) {
                if (!document.draft() || !document.error().isEmpty() || !document.json().has("languages") || !document.json().get("languages").isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> entry : document.json().getAsJsonObject("languages").entrySet()) if (entry.getValue().isJsonObject()) dictionary(document, entry.getKey(), entry.getValue().getAsJsonObject(), "/languages/" + PackReferences.escape(entry.getKey()), values, owners, view, issues);
            }
        }
    }

    private static void dictionary(PackWorkspace.Document document, String language, JsonObject values, String prefix, Map<String, String> seen, Map<String, PackWorkspace.Document> owners, String view, List<Issue> issues) {
        values.entrySet().forEach(entry -> {
            // Values are compared as JSON text, so the string "1" and the number 1 count as
            // different.
            String composite = language + ":" + entry.getKey(); String value = entry.getValue().toString();
            // The warning goes on the later document and names the earlier owner; the later value
            // then becomes the one compared against.
            if (seen.containsKey(composite) && !seen.get(composite).equals(value)) issues.add(new Issue("warning", view, document, prefix + "/" + PackReferences.escape(entry.getKey()), "同语言的翻译键与 " + owners.get(composite).path() + " 内容不同：" + entry.getKey()));
            seen.put(composite, value); owners.put(composite, document);
        });
    }

    /**
     * Collects string translations per language, with draft values replacing language-file values
     * for the same key in the draft pass. It then checks that each translation reference's text
     * matches the number of arguments given next to it.
     */
    private static void placeholders(List<PackWorkspace.Document> own, Map<String, PackWorkspace.Document> documents, List<PackReferences.Reference> references, boolean includeDraft, String view, List<Issue> issues) {
        Map<String, Map<String, String>> dictionaries = new HashMap<>();
        for (PackWorkspace.Document document : own) {
            if (!document.kind().equals("language") || !document.error().isEmpty()) continue;
            String language = document.id().substring(document.id().indexOf(':') + 1);
            document.json().entrySet().forEach(entry -> { if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) dictionaries.computeIfAbsent(language, ignored -> new HashMap<>()).put(entry.getKey(), entry.getValue().getAsString()); });
        }
        String target = own.isEmpty() ? "" : own.get(0).pack();
        if (includeDraft) {
            for (PackWorkspace.Document document : documents.values()) {
                if (!document.pack().equals(target) || !document.draft() || !document.error().isEmpty() || !document.json().has("languages") || !document.json().get("languages").isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> languages : document.json().getAsJsonObject("languages").entrySet()) if (languages.getValue().isJsonObject()) languages.getValue().getAsJsonObject().entrySet().forEach(entry -> { if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) dictionaries.computeIfAbsent(languages.getKey(), ignored -> new HashMap<>()).put(entry.getKey(), entry.getValue().getAsString()); });
            }
        }
        for (PackReferences.Reference reference : references) {
            if (!reference.document().pack().equals(target) || !reference.kind().equals("translation") || reference.declaration()) continue;
            // The argument count comes from the nearest enclosing object that carries an "arguments" array.
            int arguments = 0; String cursor = reference.path();
            while (cursor.contains("/")) {
                cursor = cursor.substring(0, cursor.lastIndexOf('/'));
                // An ancestor that cannot be resolved is skipped and the climb goes on to its
                // parent.
                JsonElement value; try { value = PackReferences.at(reference.document().json(), cursor); } catch (RuntimeException ignored) { continue; }
                if (value.isJsonObject() && value.getAsJsonObject().has("arguments") && value.getAsJsonObject().get("arguments").isJsonArray()) { arguments = value.getAsJsonObject().getAsJsonArray("arguments").size(); break; }
            }
            // Each language defining the key is validated on its own, so a bad text in two
            // languages gives two errors.
            for (var language : dictionaries.entrySet()) if (language.getValue().containsKey(reference.target())) {
                try { TranslationKeys.validateArguments(language.getValue().get(reference.target()), arguments); }
                catch (RuntimeException error) { issues.add(new Issue("error", view, reference.document(), reference.path(), language.getKey() + " · " + reference.target() + "：" + message(error))); }
            }
        }
    }

    /**
     * A null message falls back to the exception's simple class name, and long messages are cut to
     * 1200 characters.
     */
    private static String message(Throwable error) {
        String value = error.getMessage();
        return value == null ? error.getClass().getSimpleName() : value.substring(0, Math.min(1200, value.length()));
    }

    /**
     * Recursively walks a document's JSON, and for each object with a "type" asks
     * PackReferences.schemaKind which parser the path belongs to, recording any parse failure as
     * an error. Arrays extend the path by index and objects by escaped key. The walk stops below
     * depth 64 and does not enter "nbt", "tag" or "components" values.
     */
    private static void details(PackWorkspace.Document document, JsonElement value, String path, List<Issue> issues, int depth) {
        if (value == null || depth > 64) return;
        if (value.isJsonArray()) { for (int index = 0; index < value.getAsJsonArray().size(); index++) details(document, value.getAsJsonArray().get(index), path + "/" + index, issues, depth + 1); return; }
        if (!value.isJsonObject()) return;
        JsonObject object = value.getAsJsonObject();
        if (object.has("type")) try {
            AuthoringSchemas.Kind kind = PackReferences.schemaKind(path);
            // A path with no schema kind, or a kind not listed, is not parsed; the object's
            // children are still walked.
            if (kind != null) switch (kind) {
                case CONDITION -> ConditionTypes.parse(object);
                case ACTION -> DialogueActionTypes.parse(object);
                case OBJECTIVE -> QuestObjectiveTypes.validate(QuestDefinition.objectiveFromJson(object));
                case REWARD -> QuestRewardTypes.validate(new QuestDefinition.Reward(object.get("id").getAsString(), object.get("type").getAsString(), object.getAsJsonObject("data")));
                case SHOP_VALUE -> ShopValue.fromJson(object);
                default -> {}
            };
        } catch (RuntimeException error) {
            // Point the issue at the first field whose name appears in the error message.
            String detailPath = path;
            String description = message(error);
            // Keys are tried in object order and the first one that occurs in the message wins, so
            // "id" matches any message containing those letters.
            for (String key : object.keySet()) if (description.contains(key)) { detailPath = path + "/" + PackReferences.escape(key); break; }
            issues.add(new Issue("error", document.draft() ? "draft" : "published", document, detailPath, description));
        }
        // The walk continues after a parse failure, so nested typed objects are still checked.
        object.entrySet().stream().filter(entry -> !List.of("nbt", "tag", "components").contains(entry.getKey())).forEach(entry -> details(document, entry.getValue(), path + "/" + PackReferences.escape(entry.getKey()), issues, depth + 1));
    }
}
