/*
 * Edits one entity dialogue rule: the dialogue id, an optional display name, an enabled flag and a
 * list of conditions matched all-or-any. The constructor works on a copy of the given draft and
 * unpacks its when tree into the flat conditions list. build lays out the controls from that state
 * and restores the list's scroll position, and content paints the section boxes and labels behind
 * them. Pressing apply packs the list back into a when tree, checks its shape and hands a fresh
 * copy to the apply callback, so nothing reaches the caller before then.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueBindings;

class WandRuleScreen extends WandScreen {
    private static final int HEADER_HEIGHT = 32;
    private static final int BINDING_Y = 42;
    private static final int CONDITIONS_Y = 160;

    private final EntityDialogueScreen.Draft draft;
    private final Consumer<EntityDialogueScreen.Draft> apply;
    /**
     * Entries are deep-copied on the way in and on the way out, so condition sub-screens and the
     * caller never share a tree with this list.
     */
    private final List<JsonElement> conditions = new ArrayList<>();
    /**
     * True means any condition may match; false means all must.
     */
    private boolean any;
    private WandList list;
    private EditBox nameBox;
    /**
     * Kept across rebuilds so the list does not jump back to the top.
     */
    private double scroll;
    private String error = "";

    WandRuleScreen(EntityDialogueScreen parent, EntityDialogueScreen.Draft source, Consumer<EntityDialogueScreen.Draft> apply) {
        super(parent, label("title"));
        this.draft = source.copy();
        this.apply = apply;
        JsonElement when = draft.when;
        // A bare all/any wrapper is unwrapped into the editable list; a literal true means no conditions.
        if (when.isJsonArray()) when.getAsJsonArray().forEach(element -> conditions.add(element.deepCopy()));
        else if (when.isJsonObject() && when.getAsJsonObject().has("type")) {
            JsonObject object = when.getAsJsonObject();
            String type = object.get("type").getAsString();
            // Only a wrapper with exactly the two keys type and conditions is unwrapped; for
            // example {"type":"any","conditions":[a,b]} gives any = true and rows a and b, while a
            // wrapper with a third key stays as one condition.
            if ((type.equals("all") || type.equals("any") || type.equals("shels_quest_book:all") || type.equals("shels_quest_book:any")) && object.keySet().size() == 2 && object.has("conditions") && object.get("conditions").isJsonArray()) {
                any = type.endsWith("any");
                object.getAsJsonArray("conditions").forEach(element -> conditions.add(element.deepCopy()));
            } else conditions.add(when.deepCopy());
        } else if (!when.isJsonPrimitive() || !when.getAsJsonPrimitive().isBoolean() || !when.getAsBoolean()) conditions.add(when.deepCopy());
    }

    @Override protected int panelWidth() { return 540; }
    @Override protected int panelHeight() { return 360; }
    @Override protected int layoutWindowMargin() { return 32; }
    @Override protected boolean sizesBackgroundToWindow() { return true; }
    @Override protected boolean centeredButtonText() { return true; }
    @Override protected float bodyTextScale() { return 1.20F; }
    @Override protected float buttonTextScale(int height) { return 1.25F; }
    @Override protected int controlHeight() { return 26; }

    @Override protected void build() {
        // Reading the old list first keeps the user's position when the widgets are laid out
        // again.
        if (list != null) scroll = list.scroll();
        int x = left + 12, end = right - 12, fieldX = x + 86;
        // Leaves 84 pixels for the 8-pixel gap and the 76-pixel choose button; with a 540-wide
        // panel, end - fieldX - 84 is 346, so the cap of 296 applies.
        int fieldWidth = Math.min(296, end - fieldX - 84);
        EditBox id = input(fieldX, top + BINDING_Y + 40, fieldWidth, 26, draft.dialogue, "dialogue_id", value -> {
            draft.dialogue = value;
            updateNameHint();
        });
        id.m_94199_(512);
        button("choose", fieldX + fieldWidth + 8, top + BINDING_Y + 40, 76, () -> f_96541_.m_91152_(WandPickerScreen.dialogues(this, value -> draft.dialogue = value)));
        nameBox = input(fieldX, top + BINDING_Y + 76, fieldWidth, 26, draft.name, "display_name_hint", value -> draft.name = value);
        nameBox.m_94199_(128);
        updateNameHint();
        describe(button(draft.enabled ? "enabled" : "disabled", end - 88, headerButtonY(BINDING_Y, controlHeight()), 84, () -> { draft.enabled = !draft.enabled; m_232761_(); }), label("help_rule_enabled"));
        describe(button(any ? "match_any" : "match_all", end - 148, headerButtonY(CONDITIONS_Y, controlHeight()), 116, () -> { any = !any; m_232761_(); }), label(any ? "help_match_any" : "help_match_all"));
        icon("add_condition", GuiIcons.ADD, end - 24, headerButtonY(CONDITIONS_Y, 20),
                () -> f_96541_.m_91152_(new WandConditionPickerScreen(this, definition -> f_96541_.m_91152_(new WandConditionScreen(this, definition, value -> {
                    conditions.add(value.deepCopy());
                    // The list is dropped so the next build does not overwrite this scroll value
                    // with the old list's position; the large value asks for the end, where the
                    // new row lands.
                    scroll = Double.MAX_VALUE;
                    list = null;
                }, 1)))))
                .f_93623_ = conditions.size() < 64;
        int listY = top + CONDITIONS_Y + HEADER_HEIGHT + 1;
        list = list(x + 1, listY, end - x - 2, bottom - 66 - listY, label("conditions"), true);
        ArrayList<WandList.Row> rows = new ArrayList<>();
        for (int index = 0; index < conditions.size(); index++) {
            int targetIndex = index;
            JsonElement condition = conditions.get(index);
            rows.add(new WandList.Row(WandConditionScreen.summary(condition), WandConditionScreen.description(condition), false, () -> {
                scroll = list.scroll();
                f_96541_.m_91152_(new WandConditionScreen(this, condition, value -> conditions.set(targetIndex, value.deepCopy()), 1));
            }, WandConditionScreen.help(condition), () -> { scroll = list.scroll(); conditions.remove(targetIndex); m_232761_(); }));
        }
        list.rows(rows, scroll);
        list.emptyText(label(any ? "empty_any" : "empty_all"));
        footerBackButton();
        describe(primaryButton("apply_return", footerActionEnd() - 128, bottom - 34, 128, () -> {
            try {
                // A blank dialogue id lands in the same catch as a failed shape check, so both
                // show the invalid_json message.
                if (draft.dialogue.isBlank()) throw new IllegalArgumentException();
                // A single condition under match-all is stored unwrapped.
                if (conditions.size() == 1 && !any) draft.when = conditions.get(0).deepCopy();
                else {
                    JsonArray array = new JsonArray(); conditions.forEach(c -> array.add(c.deepCopy()));
                    // Zero conditions produce an empty all wrapper, not the literal true the
                    // constructor accepts.
                    JsonObject object = new JsonObject(); object.addProperty("type", any ? "any" : "all"); object.add("conditions", array); draft.when = object;
                }
                // draft.when is already replaced at this point, so a failed check leaves the new
                // tree in the draft without applying it.
                EntityDialogueBindings.validateShape(draft.when);
                apply.accept(draft.copy()); m_7379_();
            } catch (RuntimeException exception) { error = "invalid_json"; }
        }), label("help_apply_rule"));
    }

    private void updateNameHint() {
        // Does nothing until a build has created the name box.
        if (nameBox == null) return;
        // Blanking the name on a copy asks the editor for the name the rule would get without one,
        // which is shown as the box's placeholder.
        EntityDialogueScreen.Draft inherited = draft.copy(); inherited.name = "";
        nameBox.m_257771_(editor().ruleName(inherited));
    }

    private int headerButtonY(int sectionY, int buttonHeight) {
        // Centres a control in a section header; for example a 26-high button in the conditions
        // header sits at top + 160 + 3.
        return top + sectionY + (HEADER_HEIGHT - buttonHeight) / 2;
    }

    private void ruleArea(GuiGraphics graphics, String key, int y, int height) {
        int x = left + 12, width = right - left - 24;
        box(graphics, x, y, width, height);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + HEADER_HEIGHT - 1, 0xFF354757);
        graphics.m_280509_(x + 1, y + HEADER_HEIGHT - 1, x + width - 1, y + HEADER_HEIGHT, AREA_BORDER);
        // The title is centred using the font line height scaled by bodyTextScale, and its width
        // stops 164 pixels short to leave room for the header buttons.
        drawText(graphics, label(key), x + 8, y + (HEADER_HEIGHT - (int) Math.ceil(f_96547_.f_92710_ * bodyTextScale())) / 2, 0xECE9DF, width - 164);
    }

    @Override protected void content(GuiGraphics graphics) {
        int x = left + 12, end = right - 12;
        // 110 pixels tall, so the binding box ends at 152, above the conditions section at 160.
        ruleArea(graphics, "bind_dialogue", top + BINDING_Y, 110);
        // The 8-pixel offset from the input row at +40 lines the label up with the 26-high inputs.
        drawText(graphics, label("dialogue_id"), x + 8, top + BINDING_Y + 48, 0xA5ADB7, 72);
        drawText(graphics, label("display_name"), x + 8, top + BINDING_Y + 84, 0xA5ADB7, 72);
        // Its height stops 66 above the bottom, the same limit the condition list uses in build.
        ruleArea(graphics, "conditions", top + CONDITIONS_Y, bottom - top - CONDITIONS_Y - 66);
        // The footer line shows the hint until apply records an error key.
        drawText(graphics, label(error.isEmpty() ? "conditions_hint" : error), x, bottom - 54, error.isEmpty() ? 0xA5ADB7 : 0xE7C98B, end - x);
    }
}
