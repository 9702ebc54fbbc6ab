/*
 * Holds dialogue definitions from two sources: built-ins registered in code, and JSON files in the
 * "dialogues" data-pack directory parsed on each resource reload. apply builds a fresh map that
 * starts from the built-ins, adds every data-pack dialogue that parses and uses only known
 * parameters, and publishes it in one assignment. Lookups read only the published map, so
 * built-ins are visible only after a reload has run. Each entry pairs a per-player function that
 * produces the Dialogue with an optional template and a display name.
 */
package net.evvavo.shels_quest_book.dialogue.registry;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.dialogue.data.DialogueJson;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;
import net.evvavo.shels_quest_book.dialogue.text.DialogueParameters;

public class DialogueRegistry extends SimpleJsonResourceReloadListener {

    public record Entry(Function<ServerPlayer, Dialogue> provider, DialogueTemplate template, String displayName) {
        public Entry {
            Dialogue.requireDisplayName(displayName);
        }

        public Entry(Function<ServerPlayer, Dialogue> provider, DialogueTemplate template) {
            // Without a template the display name is empty, and displayName then falls back to the
            // id.
            this(provider, template, template == null ? "" : template.displayName());
        }

        public Entry(Function<ServerPlayer, Dialogue> provider) {
            this(provider, null);
        }
    }

    /**
     * Insertion-ordered, so the reload map lists built-ins first, in registration order.
     */
    private static final Map<String, Entry> BUILTINS = new LinkedHashMap<>();
    /**
     * Replaced as a whole on each reload, so readers see either the old map or the new one, never
     * a mix.
     */
    private static volatile Map<String, Entry> definitions = Map.of();

    private DialogueRegistry() {
        super(new Gson(), "dialogues");
    }

    public static synchronized void register(String id, Function<ServerPlayer, Dialogue> provider) {
        registerEntry(id, new Entry(Objects.requireNonNull(provider)));
    }

    public static synchronized void register(String id, String displayName, Function<ServerPlayer, Dialogue> provider) {
        registerEntry(id, new Entry(Objects.requireNonNull(provider), null, displayName));
    }

    public static synchronized void register(String id, DialogueTemplate template) {
        registerEntry(id, new Entry(provider(Objects.requireNonNull(template)), template));
    }

    private static void registerEntry(String id, Entry entry) {
        Condition.requireId(id);
        // A duplicate id throws and the first registration is kept.
        if (BUILTINS.putIfAbsent(id, entry) != null) {
            throw new IllegalArgumentException("对话标识重复：" + id);
        }
    }

    public static Function<ServerPlayer, Dialogue> provider(DialogueTemplate template) {
        // The template is resolved again on every call against that player's condition context, so
        // each player can get a different result.
        return player -> template.resolve(ConditionContext.forPlayer(player));
    }

    public static List<String> ids() {
        // Sorted alphabetically, whatever order the entries were added in.
        return definitions.keySet().stream().sorted().toList();
    }

    public static Entry get(String id) {
        return definitions.get(id);
    }

    public static String displayName(String id) {
        Entry entry = get(id);
        return entry == null || entry.displayName().isBlank() ? id : entry.displayName();
    }

    public static Map<String, String> displayNames() {
        var names = new LinkedHashMap<String, String>();
        // Takes at most the first 4096 ids in sorted order. Map.copyOf returns an immutable map
        // with unspecified iteration order, so that sorting is not kept.
        ids().stream().limit(4096L).forEach(id -> names.put(id, displayName(id)));
        return Map.copyOf(names);
    }

    public static void reloadListener(AddReloadListenerEvent event) {
        event.addListener(new DialogueRegistry());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        // Data-pack ids are stored as their full "namespace:path" string, so one equal to a
        // built-in id replaces that built-in.
        var next = new LinkedHashMap<String, Entry>(BUILTINS);
        resources.forEach((id, json) -> {
            try {
                var template = DialogueJson.parse(json.getAsJsonObject());
                // A single unknown argument in any node rejects the whole dialogue.
                for (var node : template.nodes().values()) {
                    for (String argument : node.arguments()) {
                        if (!DialogueParameters.known(argument)) {
                            throw new IllegalArgumentException("未注册的对话参数：" + argument);
                        }
                    }
                }
                next.put(id.toString(), new Entry(provider(template), template));
            } catch (RuntimeException error) {
                ShelsQuestBook.LOGGER.error("无法加载对话 {}", id, error);
            }
        });
        definitions = Collections.unmodifiableMap(next);
    }
}
