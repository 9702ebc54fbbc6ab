/*
 * Builds the editing screen for one action or condition object: it edits a deep copy of the source
 * JSON through a field editor whose schema comes from the object's normalised type, and only hands
 * a fresh copy to the apply callback once validation passes. The shorter constructor supplies a
 * default callback that writes the result back into the original object in place and marks the
 * owning author as changed. A JSON button lets the raw object be replaced, as long as the type
 * stays the same. Any validation or parse failure is stored as a message and drawn in gold instead
 * of closing the screen.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.api.client.AuthoringForms;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;

/** 行为或条件参数的编辑界面。 */
class AuthorConfigScreen extends AuthorEditorScreen {
    private final JsonObject data;
    private final Consumer<JsonObject> apply;
    private final WandFieldEditor fields;
    private final boolean condition;
    private String error = "";

    AuthorConfigScreen(WandScreen parent, JsonObject source, boolean condition) {
        // Clearing the keys and copying entries into source, rather than replacing it, keeps every
        // existing reference to that object pointing at the edited content; the quest author is
        // notified when present, otherwise the dialogue author.
        this(parent, source, condition, next -> {
            source.keySet().clear();
            next.entrySet().forEach(entry -> source.add(entry.getKey(), entry.getValue().deepCopy()));
            if (parent.questAuthor() != null) parent.questAuthor().changed();
            else parent.author().changed();
        });
    }

    AuthorConfigScreen(WandScreen parent, JsonObject source, boolean condition, Consumer<JsonObject> apply) {
        super(parent, DialogueAuthorScreen.authorText("configure_action"));
        // The screen works on a deep copy, so edits never touch source until apply runs.
        data = source.deepCopy();
        this.condition = condition;
        this.apply = apply;
        // The stored type is normalised through AuthoringSchemas.typeId and written back, so the
        // schema lookup, the hidden-field check and the type comparison in the JSON editor all use
        // the same form.
        String type = AuthoringSchemas.typeId(DialogueAuthorScreen.string(data, "type"));
        data.addProperty("type", type);
        // Conditions use the context's condition schemas; actions use the dialogue author's
        // schemas, or the quest book's when a quest author is present.
        var schemas = condition ? context().conditionSchemas()
                : questAuthor() == null ? author().actionSchemas : questAuthor().book.actionSchemas;
        JsonObject defaults = AuthoringSchemas.seed(type, schemas);
        // hud_dialogue 的 arguments 字段不在参数界面显示
        Set<String> hidden = type.equals("shels_quest_book:hud_dialogue")
                ? Set.of("type", "arguments") : Set.of("type");
        // The change callback is a no-op because edits go straight into data; the fields that
        // defaults marks as required are declared as mandatory.
        fields = new WandFieldEditor(this, data, defaults, () -> {}, hidden)
                .declared(WandFieldRules.required(defaults))
                .form(condition ? AuthoringForms.Kind.CONDITION : AuthoringForms.Kind.ACTION, type, schemas);
    }
    @Override protected int panelWidth() { return 520; }
    /**
     * The height is 140 plus 34 per field, clamped to the range 194 to 400: one field gives 174,
     * raised to 194; five fields give 310; eight fields give 412, capped at 400.
     */
    @Override protected int panelHeight() { return Math.min(400, Math.max(194, 140 + fields.size() * 34)); }
    @Override protected void build() {
        fields.build(left + 13, top + 65, right - left - 26, bottom - top - 140);
        button(condition ? label("edit_condition_json") : DialogueAuthorScreen.authorText("edit_action_json"), left + 12, footerButtonY(), 124, () -> {
            try {
                // The current fields must validate before the raw JSON editor opens; a failure is
                // shown as the error and no editor opens.
                fields.validate();
                f_96541_.m_91152_(new AuthorJsonScreen(this, f_96539_.getString(), data, next -> {
                    JsonObject replacement = next.getAsJsonObject();
                    // A replacement must keep the same type string, because changing the type
                    // would need a different schema. The accepted replacement is deep-copied into
                    // data in place, so the field editor bound to data sees it.
                    if (!replacement.has("type")) throw new IllegalArgumentException("缺少 type");
                    if (!DialogueAuthorScreen.string(data, "type").equals(DialogueAuthorScreen.string(replacement, "type")))
                        throw new IllegalArgumentException("请在行为选择界面更换类型");
                    data.keySet().clear(); replacement.entrySet().forEach(entry -> data.add(entry.getKey(), entry.getValue().deepCopy()));
                }));
            } catch (RuntimeException invalid) { error = invalid.getMessage() == null ? "参数无效" : invalid.getMessage(); }
        });
        primaryButton("apply", footerActionEnd() - 112, footerButtonY(), 112, () -> {
            try {
                fields.validate();
                // schedule_quest actions are also run through DialogueActionTypes.parse. This only
                // makes parse errors surface as the error message before apply; the parsed result
                // is discarded.
                if (!condition && "shels_quest_book:schedule_quest".equals(DialogueAuthorScreen.string(data, "type"))) DialogueActionTypes.parse(data);
                // A deep copy is passed so the applied object is not shared with this screen's
                // working data; the screen closes only after apply returns without throwing.
                apply.accept(data.deepCopy()); super.m_7379_();
            } catch (RuntimeException invalid) { error = invalid.getMessage() == null ? "参数无效" : invalid.getMessage(); }
        });
        footerBackButton();
    }
    @Override protected void content(GuiGraphics g) {
        area(g, (condition ? WandConditionPickerScreen.name(DialogueAuthorScreen.string(data, "type"))
                : AuthorActionsScreen.name(DialogueAuthorScreen.string(data, "type"))).getString(),
                left + 12, top + 40, right - left - 24, bottom - top - 114);
        if (!error.isBlank()) drawText(g, Component.m_237113_(error), left + 12, bottom - 62, GOLD, right - left - 24);
    }

    /**
     * Maps known parameter keys to display labels; any unknown key is returned unchanged as its
     * own label.
     */
    static String fieldName(String key) { return switch (key) {
        case "quest" -> "任务"; case "quests" -> "任务列表"; case "flag" -> "剧情标记";
        case "command" -> "指令"; case "function" -> "函数"; case "target" -> "目标节点";
        case "speaker" -> "说话者"; case "messages" -> "台词列表"; case "arguments" -> "文本参数";
        case "queued" -> "加入队列"; case "min" -> "最小值"; case "max" -> "最大值";
        case "value" -> "预期值"; case "item" -> "物品 ID"; case "weather" -> "天气";
        case "start" -> "开始时间"; case "end" -> "结束时间"; case "dimension" -> "维度";
        case "radius" -> "半径"; case "check_nbt" -> "检测 NBT"; case "x" -> "X 坐标";
        case "y" -> "Y 坐标"; case "z" -> "Z 坐标"; case "count" -> "数量";
        case "nbt" -> "NBT 标签"; case "mode" -> "游戏模式"; case "biome" -> "生物群系";
        case "advancement" -> "进度"; case "status" -> "任务状态"; case "stage" -> "任务阶段";
        case "dialogue" -> "对话"; case "node" -> "对话节点"; case "message" -> "台词";
        default -> key; }; }
}
