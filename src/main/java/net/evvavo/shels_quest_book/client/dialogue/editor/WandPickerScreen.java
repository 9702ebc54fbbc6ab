/*
 * Builds a searchable picker that lists candidate ids of one kind, previews the highlighted entry
 * and passes the confirmed id to a callback. The static factories fix the kind, plus a source id
 * (a dialogue, a quest or the current flag) and, for messages, a node. `build` lays out the search
 * box, list, preview panel and footer buttons. Every change then goes through `update`, which
 * rebuilds the options from the editor context's inspection data, filters them by the query, keeps
 * the selection valid and refreshes the list, the confirm button and the preview. Inspection data
 * can arrive later, so `update` records the context's inspection revision and `m_86600_` calls it
 * again whenever that revision changes.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.client.quest.render.QuestText;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

/**
 * Shared quest, dialogue, stage, flag, node, message and state picker.
 */
class WandPickerScreen extends AuthorEditorScreen {

    /**
     * The kind decides where options come from, whether a preview panel is shown and which
     * inspection the retry button invalidates.
     */
    private enum Kind {
        QUEST, DIALOGUE, NODE, MESSAGE, STAGE, FLAG, STATE
    }

    /**
     * The id is what the callback receives and what the selection is matched against; title and
     * subtitle are shown in the list and searched; details is the preview text, left empty for
     * quests and dialogues, whose preview `selectedDetails` builds on demand.
     */
    private record Option(String id, Component title, Component subtitle,
                          Component details) {
    }

    private final Kind kind;

    /**
     * Its meaning depends on the kind: the dialogue id for NODE and MESSAGE, the quest id for
     * STAGE, the current flag for FLAG, and empty otherwise.
     */
    private final String source;

    /**
     * Read only by MESSAGE, to pick the node whose messages are listed.
     */
    private final String node;

    private final Consumer<String> select;

    private String query = "";

    /**
     * Holds the id of the highlighted option, or null when nothing matches the query; for MESSAGE
     * the whole-node option makes it the empty string.
     */
    private String selected;

    /**
     * Starts at -1 and is overwritten by each `update` with the context's current inspection
     * revision.
     */
    private int revision = -1;

    /**
     * Null until `build` runs; `update` returns early while it is still null.
     */
    private WandList list;

    private WandTextPanel preview;

    private Button confirm;

    private List<Option> options = List.of();

    private WandPickerScreen(WandScreen parent, Kind kind, String source,
                             String node, Consumer<String> select) {
        // The title key comes from the kind; for example Kind.STAGE gives the label
        // "choose_stage".
        super(parent, label("choose_" + kind.name().toLowerCase(Locale.ROOT)));
        this.kind = kind;
        this.source = source;
        this.node = node;
        this.select = select;
    }

    static WandPickerScreen quests(WandScreen parent,
                                   Consumer<String> select) {
        return new WandPickerScreen(parent, Kind.QUEST, "", "", select);
    }

    static WandPickerScreen dialogues(WandScreen parent,
                                      Consumer<String> select) {
        return new WandPickerScreen(parent, Kind.DIALOGUE, "", "", select);
    }

    static WandPickerScreen nodes(WandScreen parent, String dialogue,
                                  Consumer<String> select) {
        return new WandPickerScreen(parent, Kind.NODE, dialogue, "", select);
    }

    static WandPickerScreen messages(WandScreen parent, String dialogue,
                                     String node,
                                     Consumer<String> select) {
        return new WandPickerScreen(parent, Kind.MESSAGE, dialogue, node, select);
    }

    static WandPickerScreen stages(WandScreen parent, String quest,
                                   Consumer<String> select) {
        return new WandPickerScreen(parent, Kind.STAGE, quest, "", select);
    }

    /**
     * The current flag is always offered, even if no other source knows it.
     */
    static WandPickerScreen flags(WandScreen parent, String current,
                                  Consumer<String> select) {
        return new WandPickerScreen(parent, Kind.FLAG, current, "", select);
    }

    static WandPickerScreen states(WandScreen parent,
                                   Consumer<String> select) {
        return new WandPickerScreen(parent, Kind.STATE, "", "", select);
    }

    /**
     * FLAG and STATE lists span the full width with no preview panel.
     */
    private boolean hasPreview() {
        return kind != Kind.FLAG && kind != Kind.STATE;
    }

    @Override
    protected int panelWidth() {
        // With a preview the panel is 700 wide when neither author nor questAuthor is set and 600
        // otherwise; without a preview it is 360.
        return hasPreview() ? author() == null && questAuthor() == null
                ? 700 : 600 : 360;
    }

    @Override
    protected int panelHeight() {
        // STATE offers only five fixed options, so its panel is shorter.
        return kind == Kind.STATE ? 270 : 380;
    }

    @Override
    protected void build() {
        int x = left + 12;
        int y = top + 69;
        // 63 pixels are left below the list for the hint line and footer buttons; `content`
        // repeats this geometry, so both places must change together.
        int h = bottom - y - 63;
        // The split is the list column's width plus its gap; the preview area starts at x + split.
        int split = author() == null && questAuthor() == null ? 236 : 200;
        // Each edit stores the query and calls update(false), which also resets the list scroll to
        // the top.
        EditBox search = input(x, top + 39, right - x - 12, query, "search",
                value -> {
            query = value;
            update(false);
        });
        list = list(x, y, hasPreview() ? split - 10 : right - x - 12, h,
                f_96539_, !hasPreview()).framed();
        if (hasPreview()) {
            // The preview is inset 24 pixels below the list top, leaving room for the area caption
            // that `content` draws.
            preview = m_142416_(new WandTextPanel(x + split + 1, y + 24, right - x - split - 14, h - 25));
        }
        footerBackButton();
        if (kind != Kind.STATE) {
            // Retry drops the cached inspection this kind depends on, then calls update(true) so
            // the data is requested again while the scroll position is kept; for QUEST and
            // DIALOGUE only the selected entry's inspection is dropped, and nothing is dropped
            // when no entry is selected.
            button("retry_preview", x, footerButtonY(), 100, () -> {
                switch (kind) {
                    case NODE, MESSAGE -> context().invalidateInspection(
                            EntityDialogueEditor.Action.INSPECT_DIALOGUE, source);
                    case STAGE -> context().invalidateInspection(
                            EntityDialogueEditor.Action.INSPECT_QUEST, source);
                    case FLAG -> context().invalidateInspection(
                            EntityDialogueEditor.Action.INSPECT_FLAGS, "");
                    case QUEST, DIALOGUE -> {
                        if (selected != null) {
                            context().invalidateInspection(kind == Kind.QUEST
                                    ? EntityDialogueEditor.Action.INSPECT_QUEST
                                    : EntityDialogueEditor.Action.INSPECT_DIALOGUE, selected);
                        }
                    }
                    // STATE never reaches this switch because the button is not added for it.
                    default -> {
                    }
                }
                update(true);
            });
        }
        // Confirm does nothing without a selection; `update` also disables the button in that
        // case.
        confirm = primaryButton("choose", footerActionEnd() - 84, footerButtonY(), 84, () -> {
            if (selected != null) {
                select.accept(selected);
                m_7379_();
            }
        });
        // The first `update` must come after the list and confirm button exist, because it writes
        // to both.
        update(false);
        m_264313_(search);
    }

    /**
     * A missing key yields "", but the object itself must not be null, unlike in `array`.
     */
    private static String string(JsonObject data, String key) {
        return data.has(key) ? data.get(key).getAsString() : "";
    }

    private static JsonArray array(JsonObject data, String key) {
        // Tolerates null data (inspection not loaded yet) by returning an empty array, so the
        // loops over it simply add no options.
        return data != null && data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    private Component rendered(String value) {
        // Without an author or quest author, or with an author whose project is null, the value
        // goes straight to Component.m_237115_; otherwise it is first resolved through
        // AuthorTextScreen.rendered.
        return questAuthor() == null && (author() == null || author().project == null)
                ? Component.m_237115_(value)
                : Component.m_237113_(AuthorTextScreen.rendered(
                this, value));
    }

    private Component text(JsonObject data, String key) {
        String value = string(data, key);
        // A blank speaker, or one equal to the default speaker key, is replaced by the context's
        // default name.
        return key.equals("speaker")
                && (value.isBlank() || value.equals("dialogue.shels_quest_book.default_speaker"))
                ? context().defaultName() : rendered(value);
    }

    private static MutableComponent heading(String key) {
        return Component.m_237119_().m_7220_(label(key)
                .m_6881_().m_130938_(style -> style.m_178520_(0xE7C98B)));
    }

    private Component dialogueName(String id) {
        return context().dialogueName(id);
    }

    private Component questName(String id) {
        // Prefers a cached quest inspection, which is read without requesting a new one, then the
        // HUD entries, then the id after its first colon: "mod:first_quest" gives "first_quest",
        // and an id without a colon stays whole because indexOf returns -1 and the substring
        // starts at 0.
        JsonObject data = context().cachedInspection(
                EntityDialogueEditor.Action.INSPECT_QUEST, id);
        if (data != null && data.has("title")) {
            return text(data, "title");
        }
        return QuestHud.entries().stream()
                .filter(entry -> entry.quest().id().equals(id))
                .findFirst().map(entry -> entry.quest().text("title"))
                .orElse(Component.m_237113_(
                        id.substring(id.indexOf(':') + 1)));
    }

    private JsonObject definition() {
        // Only NODE, MESSAGE, STAGE and FLAG depend on a single inspection; null means it is not
        // loaded yet or the kind needs none. This runs on every `update`.
        return switch (kind) {
            case NODE, MESSAGE -> context().inspect(
                    EntityDialogueEditor.Action.INSPECT_DIALOGUE, source);
            case STAGE -> context().inspect(
                    EntityDialogueEditor.Action.INSPECT_QUEST, source);
            case FLAG -> context().inspect(
                    EntityDialogueEditor.Action.INSPECT_FLAGS, "");
            default -> null;
        };
    }

    private Component inspectionStatus(JsonObject data) {
        // Null shows the loading label, an "error" field is used as the label key, and anything
        // else yields an empty component.
        return data == null
                ? label("loading_preview") : data.has("error")
                ? label(string(data, "error")) : Component.m_237119_();
    }

    /**
     * Rebuilds the whole option list on each `update` and stores it as an unmodifiable copy.
     */
    private void collectOptions() {
        ArrayList<Option> next = new ArrayList<>();
        switch (kind) {
            case NODE, MESSAGE -> {
                JsonObject data = definition();
                for (JsonElement item : array(data, "nodes")) {
                    JsonObject entry = item.getAsJsonObject();
                    String id = string(entry, "id");
                    if (kind == Kind.NODE) {
                        // The subtitle is the node's first rendered message, or its speaker when
                        // the node has no messages.
                        Component detail = array(entry, "messages").size() == 0
                                ? text(entry, "speaker")
                                : rendered(array(entry, "messages").get(0).getAsString());
                        next.add(new Option(id, Component.m_237113_(id), detail,
                                nodeDetails(entry, data)));
                    } else if (id.equals(node)) {
                        next.add(new Option("", label("whole_node"),
                                Component.m_237113_(id),
                                nodeDetails(entry, data)));
                        HashSet<String> seen = new HashSet<>();
                        JsonArray messages = array(entry, "messages");
                        JsonArray readKeys = array(entry, "read_keys");
                        for (int index = 0; index < messages.size(); index++) {
                            String text = messages.get(index).getAsString();
                            // read_keys runs parallel to messages, and when it is shorter the
                            // message text is used as the key: messages [a, b, c] with read_keys
                            // [k1] give the keys k1, b and c.
                            String key = index < readKeys.size()
                                    ? readKeys.get(index).getAsString() : text;
                            // Repeated keys are skipped after the first, so each option id appears
                            // once.
                            if (seen.add(key)) {
                                next.add(new Option(key, rendered(text),
                                        Component.m_237113_(key),
                                        heading("translation_key")
                                                .m_130946_("\n").m_130946_(key)
                                                .m_130946_("\n\n")
                                                .m_7220_(heading("original_text"))
                                                .m_130946_("\n")
                                                .m_7220_(rendered(text))));
                            }
                        }
                    }
                }
            }
            case STAGE -> {
                JsonObject data = definition();
                for (JsonElement item : array(data, "stages")) {
                    JsonObject stage = item.getAsJsonObject();
                    String id = string(stage, "id");
                    // A blank title falls back to the stage id.
                    Component name = string(stage, "title").isBlank()
                            ? Component.m_237113_(id) : text(stage, "title");
                    next.add(new Option(id, name, Component.m_237113_(id),
                            stageDetails(stage)));
                }
            }
            case FLAG -> {
                // The TreeSet merges known flags, the current flag and the inspected flags,
                // removing duplicates and sorting them alphabetically.
                TreeSet<String> flags = new TreeSet<>(context().knownFlags());
                if (!source.isBlank()) {
                    flags.add(source);
                }
                JsonObject data = definition();
                for (JsonElement item : array(data, "flags")) {
                    flags.add(item.getAsString());
                }
                flags.forEach(flag -> next.add(new Option(flag,
                        Component.m_237113_(flag), Component.m_237119_(),
                        Component.m_237113_(flag))));
            }
            case QUEST -> context().quests().forEach(quest -> next.add(
                    new Option(quest, questName(quest),
                            Component.m_237113_(quest), Component.m_237119_())));
            case DIALOGUE -> context().dialogues().forEach(dialogue -> next.add(
                    new Option(dialogue, dialogueName(dialogue),
                            Component.m_237113_(dialogue), Component.m_237119_())));
            case STATE -> List.of("active", "ready", "completed", "available", "locked")
                    .forEach(state -> next.add(new Option(state,
                            label("status_" + state), Component.m_237119_(),
                            Component.m_237119_())));
        }
        options = List.copyOf(next);
    }

    private Component stageDetails(JsonObject data) {
        MutableComponent result = heading("stage_id")
                .m_130946_("\n").m_130946_(string(data, "id"));
        if (!string(data, "title").isBlank()) {
            result.m_130946_("\n\n")
                    .m_7220_(text(data, "title"));
        }
        if (!string(data, "description").isBlank()) {
            result.m_130946_("\n\n")
                    .m_7220_(text(data, "description"));
        }
        appendGoals(result, data);
        return result;
    }

    private void appendGoals(MutableComponent result, JsonObject data) {
        // The objectives heading is appended even when the array is empty.
        result.m_130946_("\n\n")
                .m_7220_(heading("preview_objectives"));
        for (JsonElement item : array(data, "objectives")) {
            JsonObject goal = item.getAsJsonObject();
            result.m_130946_("\n• ");
            try {
                result.m_7220_(QuestText.objective(
                        QuestDefinition.objectiveFromJson(goal)));
            } catch (RuntimeException invalid) {
                result.m_130946_(string(goal, "id"));
            }
            result.m_130946_(" × " + goal.get("count").getAsInt());
        }
    }

    private Component nodeDetails(JsonObject entry, JsonObject dialogue) {
        MutableComponent result = heading("node_id")
                .m_130946_("\n").m_130946_(string(entry, "id"));
        // The node is marked as the entry node when its id equals the dialogue's "entry" field.
        if (string(entry, "id").equals(string(dialogue, "entry"))) {
            result.m_130946_("\n").m_7220_(label("entry_node"));
        }
        result.m_130946_("\n\n")
                .m_7220_(text(entry, "speaker"));
        // Each message key is shown in grey, followed by its rendered text.
        for (JsonElement message : array(entry, "messages")) {
            String key = message.getAsString();
            result.m_130946_("\n\n")
                    .m_7220_(Component.m_237113_(key).m_130938_(style -> style.m_178520_(0xA5ADB7)))
                    .m_130946_("\n")
                    .m_7220_(rendered(key));
        }
        // The dynamic-preview note appears only when "complete" is present and false.
        if (dialogue.has("complete") && !dialogue.get("complete").getAsBoolean()) {
            result.m_130946_("\n\n")
                    .m_7220_(label("dynamic_preview"));
        }
        return result;
    }

    private Component selectedDetails(Option option) {
        // Other kinds return details precomputed in `collectOptions`; quests and dialogues are
        // inspected here, so only the highlighted entry is fetched.
        if (kind != Kind.QUEST && kind != Kind.DIALOGUE) {
            return option.details();
        }
        JsonObject data = context().inspect(kind == Kind.QUEST
                ? EntityDialogueEditor.Action.INSPECT_QUEST
                : EntityDialogueEditor.Action.INSPECT_DIALOGUE, option.id());
        if (data == null || data.has("error")) {
            return inspectionStatus(data);
        }
        if (kind == Kind.DIALOGUE) {
            MutableComponent result = Component.m_237119_()
                    .m_7220_(text(data, "display_name").m_6881_()
                            .m_130938_(style -> style.m_178520_(0xE7C98B)))
                    .m_130946_("\n").m_130946_(option.id());
            for (JsonElement item : array(data, "nodes")) {
                result.m_130946_("\n\n────────\n")
                        .m_7220_(nodeDetails(item.getAsJsonObject(), data));
            }
            return result;
        }
        MutableComponent result = Component.m_237119_()
                .m_7220_(text(data, "title").m_6881_()
                        .m_130938_(style -> style.m_178520_(0xE7C98B)))
                .m_130946_("\n").m_130946_(option.id());
        result.m_130946_("\n\n")
                .m_7220_(label("preview_category",
                        Component.m_237115_(ClientQuestCategories.get(QuestPrimaryCategory.parseCategoryId(string(data, "category"))).name())));
        result.m_130946_("\n")
                .m_7220_(label("preview_completion",
                        label("completion_" + string(data, "completion"))));
        result.m_130946_("\n\n")
                .m_7220_(text(data, "description"));
        // A quest without stages shows its own objectives; otherwise each stage gets its own block
        // below a divider.
        if (array(data, "stages").size() == 0) {
            appendGoals(result, data);
        }
        for (JsonElement item : array(data, "stages")) {
            result.m_130946_("\n\n────────\n")
                    .m_7220_(stageDetails(item.getAsJsonObject()));
        }
        return result;
    }

    private void update(boolean preserveScroll) {
        if (list == null) {
            return;
        }
        // The scroll offset is kept only when preserveScroll is true.
        double scroll = preserveScroll ? list.scroll() : 0;
        collectOptions();
        String needle = query.toLowerCase(Locale.ROOT);
        // The filter is a case-insensitive substring test on the id, title and subtitle joined by
        // spaces, and an empty query matches everything: the query "Intro" matches the id
        // "mod:intro_quest".
        List<Option> filtered = options.stream()
                .filter(option -> (option.id() + " " + option.title().getString()
                        + " " + option.subtitle().getString()).toLowerCase(Locale.ROOT)
                        .contains(needle))
                .toList();
        // The selection is kept while it is still visible; otherwise it moves to the first match,
        // or to null when nothing matches.
        if (filtered.stream().noneMatch(option -> option.id().equals(selected))) {
            selected = filtered.isEmpty() ? null : filtered.get(0).id();
        }
        list.rows(filtered.stream().map(option -> new WandList.Row(
                option.title(), option.subtitle(), option.id().equals(selected),
                () -> {
                    selected = option.id();
                    update(true);
                }, option.title().m_6881_().m_130946_("\n").m_7220_(option.subtitle()),
                null)).toList(), scroll);
        JsonObject data = definition();
        // Kinds that need inspection show "loading" while the data is null and the error text when
        // it failed; otherwise STAGE says there are no stages and the other kinds say there are no
        // results.
        list.emptyText(data == null && (kind == Kind.NODE
                || kind == Kind.MESSAGE || kind == Kind.STAGE
                || kind == Kind.FLAG) ? label("loading_preview")
                : data != null && data.has("error") ? inspectionStatus(data)
                : label(kind == Kind.STAGE
                ? "no_stages" : "no_results"));
        Option current = filtered.stream()
                .filter(option -> option.id().equals(selected)).findFirst()
                .orElse(null);
        // Confirm is enabled only when the selected option is among the filtered rows.
        confirm.f_93623_ = current != null;
        if (preview != null) {
            preview.text(current == null
                    ? data != null && data.has("error") ? inspectionStatus(data)
                    : label("preview_hint") : selectedDetails(current));
        }
        // The revision is stored after rebuilding, so the check in `m_86600_` fires only for
        // inspection changes made after this point.
        revision = context().inspectionRevision();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // A changed inspection revision means new data may have arrived, so the screen refreshes
        // and keeps its scroll position.
        if (revision != context().inspectionRevision()) {
            update(true);
        }
    }

    @Override
    protected void content(GuiGraphics graphics) {
        int x = left + 12;
        int y = top + 69;
        int h = bottom - y - 63;
        // Mirrors the geometry in `build`, so the preview caption sits above the panel created
        // there.
        int split = author() == null && questAuthor() == null ? 236 : 200;
        if (hasPreview()) {
            area(graphics, label("preview").getString(), x + split, y,
                    right - x - split - 12, h);
        }
        // The hint depends on the kind and is shortened to the panel's inner width before it is
        // drawn.
        Component hint = kind == Kind.FLAG ? label("flags_hint")
                : kind == Kind.MESSAGE ? label("messages_hint")
                : label("preview_hint");
        graphics.m_280614_(f_96547_, shorten(hint, right - left - 24),
                left + 12, bottom - 54, 0xA5ADB7, false);
    }
}
