/*
 * Edits one weighted candidate of a random reward: its weight, an optional stock and the reward
 * itself. It works on a deep copy of the source. Weight and stock stay as raw strings while being
 * edited. save() parses and range-checks them, validates the nested reward through
 * QuestRewardTypes, and hands apply another copy.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import static net.evvavo.shels_quest_book.client.dialogue.editor.QuestAuthorScreen.q;
import static net.evvavo.shels_quest_book.client.dialogue.editor.QuestAuthorScreen.s;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;

class QuestRandomEntryScreen extends QuestEditorScreen {
    private final JsonObject entry;
    private final Consumer<JsonObject> apply;
    private String weight;
    private String stock;
    private String error = "";

    QuestRandomEntryScreen(WandScreen parent, JsonObject source, Consumer<JsonObject> apply) {
        super(parent, q("random_candidate"));
        entry = source.deepCopy();
        this.apply = apply;
        // A candidate with no weight starts at "1".
        weight = entry.has("weight") ? s(entry, "weight") : "1";
        // A stock of zero or below starts blank, and the field then shows the unlimited
        // placeholder.
        stock = entry.has("stock") && entry.get("stock").getAsInt() > 0 ? s(entry, "stock") : "";
    }

    @Override
    protected int panelWidth() {
        return 440;
    }

    @Override
    protected int panelHeight() {
        return 286;
    }

    @Override
    protected void build() {
        var column = (right - left - 36) / 2;
        describe(input(left + 12, top + 98, column, weight, "", value -> weight = value),
                q("help.random_weight"));
        var stockField = input(left + 24 + column, top + 98, column, stock, "", value -> stock = value);
        stockField.m_257771_(q("random_unlimited"));
        describe(stockField, q("help.random_stock"));
        describe(
                button(QuestRewardScreen.summary(entry.getAsJsonObject("reward")),
                        left + 12, top + 170, right - left - 24,
                        () -> f_96541_.m_91152_(QuestRewardScreen.create(this,
                                entry.getAsJsonObject("reward"), value -> entry.add("reward", value)))),
                q("help.random_candidate"));
        primaryButton("apply", footerActionEnd() - 112, footerButtonY(), 112, this::save);
        footerBackButton();
    }

    private void save() {
        try {
            var parsedWeight = Integer.parseInt(weight.strip());
            var parsedStock = stock.isBlank() ? 0 : Integer.parseInt(stock.strip());
            // Weight must be between 1 and 1,000,000 and stock must not be negative. A blank stock
            // counts as 0, so weight "3" with stock "" passes, while weight "0" is rejected.
            if (parsedWeight < 1 || parsedWeight > 1_000_000 || parsedStock < 0) {
                throw new IllegalArgumentException(q("random_candidate_invalid").getString());
            }
            var child = entry.getAsJsonObject("reward");
            QuestRewardTypes.validate(new QuestDefinition.Reward(s(child, "id"), s(child, "type"),
                    child.getAsJsonObject("data")));
            entry.addProperty("weight", parsedWeight);
            // A stock of 0 removes the key, so an unlimited stock is stored as the key being
            // absent.
            if (parsedStock == 0) {
                entry.remove("stock");
            } else {
                entry.addProperty("stock", parsedStock);
            }
            // Hands out a copy, so later edits on this screen cannot change what the owner stored.
            apply.accept(entry.deepCopy());
            m_7379_();
        } catch (NumberFormatException exception) {
            error = q("random_candidate_invalid").getString();
        } catch (RuntimeException exception) {
            // Range and reward validation failures show their own message.
            error = exception.getMessage();
        }
    }

    @Override
    protected void content(GuiGraphics g) {
        var column = (right - left - 36) / 2;
        headingBar(g, q("random_settings"), left + 12, top + 42, right - left - 24);
        drawText(g, q("field.weight"), left + 12, top + 78, 0xa5adb7, column);
        drawText(g, q("field.stock"), left + 24 + column, top + 78, 0xa5adb7, column);
        headingBar(g, q("random_reward_content"), left + 12, top + 134, right - left - 24);
        if (!error.isBlank()) {
            drawText(g, Component.m_237113_(error), left + 12, bottom - 62, 0xe7c98b, right - left - 24);
        }
    }
}
