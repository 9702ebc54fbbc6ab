/*
 * Edits a single quest reward as a private copy in one of three layouts chosen by its normalized
 * type. Item rewards get an item picker, a quantity box, an inventory copy button and an NBT text
 * box. Experience rewards get an amount box and a points/levels picker. Any other type gets a
 * field editor built from the book's reward schemas. The quantity and NBT text stay as raw strings
 * until save parses and range-checks them, writes them into parameters, runs the reward type's
 * validation and hands a copy to the callback. parameters is the same object as the reward's data
 * entry, so every write to it changes reward too.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.client.AuthoringForms;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.item.QuestItemReward;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;

class QuestRewardScreen extends QuestEditorScreen {
    private final JsonObject reward;
    private final JsonObject parameters;
    private final Consumer<JsonObject> apply;
    private final boolean item;
    private final boolean experience;
    private final WandFieldEditor fields;
    private String quantity;
    private String nbt;

    static WandScreen create(WandScreen parent, JsonObject reward, Consumer<JsonObject> apply) {
        // Random rewards are sent to their own screen; every other type uses this one.
        return QuestDefinition.typeId(QuestAuthorScreen.s(reward, "type")).equals("shels_quest_book:random")
                ? new QuestRandomRewardScreen(parent, reward, apply) : new QuestRewardScreen(parent, reward, apply);
    }

    /**
     * Item rewards read as the stack name plus " ×count" (count defaults to 1), and experience as
     * the label plus amount and L or P, e.g. amount 5 in levels gives " 5L". Any exception, such
     * as missing data, falls back to the plain type name.
     */
    static Component summary(JsonObject reward) {
        try {
            JsonObject parameters = reward.getAsJsonObject("data");
            String type = QuestDefinition.typeId(QuestAuthorScreen.s(reward, "type"));
            if (type.equals("shels_quest_book:item"))
                return QuestItemReward.stack(parameters, 1).m_41786_().m_6881_()
                        .m_130946_(" ×" + (parameters.has("count") ? parameters.get("count").getAsInt() : 1));
            if (type.equals("shels_quest_book:experience"))
                return QuestAuthorScreen.q("type.experience").m_6881_()
                        .m_130946_(" " + QuestAuthorScreen.s(parameters, "amount") + (QuestAuthorScreen.s(parameters, "unit").equals("levels") ? "L" : "P"));
        } catch (RuntimeException ignored) {
        }
        return QuestArrayScreen.typeName("reward", QuestAuthorScreen.s(reward, "type"));
    }
    private String error = "";
    private MultiLineEditBox nbtInput;

    QuestRewardScreen(WandScreen parent, JsonObject source, Consumer<JsonObject> apply) {
        super(parent, QuestAuthorScreen.q("edit_reward")); reward = source.deepCopy(); this.apply = apply;
        // The normalized type is written back so the saved reward carries that form.
        String type = QuestDefinition.typeId(QuestAuthorScreen.s(reward, "type")); reward.addProperty("type", type);
        if (!reward.has("data")) reward.add("data", new JsonObject());
        parameters = reward.getAsJsonObject("data"); item = type.equals("shels_quest_book:item");
        experience = type.equals("shels_quest_book:experience");
        // The box starts from count for items and amount otherwise, or "1" when the key is absent.
        quantity = parameters.has(item ? "count" : "amount") ? QuestAuthorScreen.s(parameters, item ? "count" : "amount") : "1";
        nbt = QuestAuthorScreen.s(parameters, "nbt");
        JsonObject schemas = questAuthor().book.rewardSchemas;
        // fields stays null for item and experience rewards; panelHeight and build reach it only
        // in the other branch.
        fields = item || experience ? null : new WandFieldEditor(this,
                parameters, AuthoringSchemas.seed(type, schemas), () -> {})
                .form(AuthoringForms.Kind.REWARD, type, schemas);
    }

    @Override protected int panelWidth() { return item ? 440 : experience ? 360 : 480; }
    /**
     * Schema rewards grow 34 per field from 148 within 224..370: four fields give 284.
     */
    @Override protected int panelHeight() { return item ? 292 : experience ? 194 : Math.min(370, Math.max(224, fields.size() * 34 + 148)); }
    @Override protected void build() {
        if (item) {
            // The button shows the chosen item's name, or the choose prompt while the preview
            // stack is empty.
            describe(button(itemStack().m_41619_() ? QuestAuthorScreen.q("choose_item") : itemStack().m_41786_(),
                    left + 12, top + 62, right - left - 128, this::chooseItem), QuestAuthorScreen.q("help.choose_reward_item"));
            input(right - 104, top + 62, 92, 24, quantity, "", value -> quantity = value);
            describe(button(QuestAuthorScreen.q("copy_inventory"), right - 160, top + 108, 148, () ->
                    f_96541_.m_91152_(new QuestInventoryScreen(this, stack -> {
                        // Old nbt and forge_caps entries are removed before merging the copied
                        // keys, so values from the earlier item cannot survive when the copy lacks
                        // them.
                        JsonObject copied = QuestItemReward.copyItem(stack); parameters.remove("nbt");
                        parameters.remove("forge_caps"); copied.entrySet().forEach(entry -> parameters.add(entry.getKey(), entry.getValue()));
                        // The NBT text is refreshed from what the copy stored, or empty if it
                        // stored none.
                        nbt = QuestAuthorScreen.s(parameters, "nbt");
                    }, QuestAuthorScreen.q("reward_inventory_hint"), QuestAuthorScreen.q("help.reward_copy_inventory")))),
                    QuestAuthorScreen.q("help.reward_copy_inventory"));
            nbtInput = widget(new WandMultiline(f_96547_, left + 12, top + 170, right - left - 24, 52, Component.m_237119_(), QuestAuthorScreen.q("optional_nbt")));
            // The box allows up to 8192 characters and mirrors every edit into nbt.
            nbtInput.m_239313_(8192); nbtInput.m_240159_(nbt); nbtInput.m_239273_(value -> nbt = value);
        } else if (experience) {
            int width = (right - left - 36) / 2; input(left + 12, top + 65, width, 24, quantity, "", value -> quantity = value);
            // The picker writes unit straight into parameters; the label uses unit(), which treats
            // a missing unit as points.
            button(QuestAuthorScreen.q("value." + unit()), left + 24 + width, top + 65, width, () -> f_96541_.m_91152_(
                    new AuthorSelectScreen(this, QuestAuthorScreen.q("field.unit").getString(), List.of("points", "levels").stream().map(value ->
                            new AuthorSelectScreen.Entry(value, QuestAuthorScreen.q("value." + value), Component.m_237119_())).toList(),
                            value -> parameters.addProperty("unit", value))));
        } else fields.build(left + 13, top + 72, right - left - 26, bottom - top - 140);
        describe(primaryButton("apply", footerActionEnd() - 112, footerButtonY(), 112, this::save), QuestAuthorScreen.q("help.reward_apply"));
        footerBackButton();
    }

    private String unit() { return parameters.has("unit") ? QuestAuthorScreen.s(parameters, "unit") : "points"; }

    private ItemStack itemStack() {
        // The preview uses a copy carrying the current unsaved NBT text, so drawing never writes
        // to parameters; any parse or lookup failure yields the empty stack.
        try { JsonObject preview = parameters.deepCopy(); if (nbt.isBlank()) preview.remove("nbt"); else preview.addProperty("nbt", nbt); return QuestItemReward.stack(preview, 1); }
        catch (RuntimeException exception) { return ItemStack.f_41583_; }
    }

    private void chooseItem() {
        // Offers every registered item except minecraft:air, keyed by its registry name.
        f_96541_.m_91152_(new AuthorSelectScreen(this, QuestAuthorScreen.q("choose_item").getString(), ForgeRegistries.ITEMS.getEntries().stream()
                .filter(entry -> !entry.getKey().m_135782_().toString().equals("minecraft:air"))
                .map(entry -> new AuthorSelectScreen.Entry(entry.getKey().m_135782_().toString(), entry.getValue().m_41466_(), Component.m_237113_(entry.getKey().m_135782_().toString()))).toList(), value -> {
            // Picking a different item drops its NBT and forge_caps and clears the text; picking
            // the same item keeps them.
            if (!value.equals(QuestAuthorScreen.s(parameters, "item"))) { parameters.remove("nbt"); parameters.remove("forge_caps"); nbt = ""; }
            parameters.addProperty("item", value);
        }));
    }

    private void save() {
        try {
            if (item || experience) {
                // Non-numeric text becomes an IllegalArgumentException carrying the localized
                // quantity or experience message.
                int quantity; try { quantity = Integer.parseInt(this.quantity.strip()); }
                catch (NumberFormatException exception) { throw new IllegalArgumentException(QuestAuthorScreen.q(item ? "quantity_invalid" : "experience_invalid").getString()); }
                // Items accept 1..100000 and experience any value from 1 up, so "0" always fails
                // and "100001" fails only for items.
                if (quantity < 1 || item && quantity > 100_000) throw new IllegalArgumentException(QuestAuthorScreen.q(item ? "quantity_invalid" : "experience_invalid").getString());
                parameters.addProperty(item ? "count" : "amount", quantity);
                if (item) {
                    // The stripped NBT text is parsed first, so malformed NBT throws before it is
                    // stored; blank text removes the key.
                    if (nbt.isBlank()) parameters.remove("nbt"); else { QuestItemReward.tag(nbt.strip()); parameters.addProperty("nbt", nbt.strip()); }
                }
            } else fields.validate();
            // Type-specific validation runs on the id, type and parameters for all three layouts.
            QuestRewardTypes.validate(new QuestDefinition.Reward(QuestAuthorScreen.s(reward, "id"), QuestAuthorScreen.s(reward, "type"), parameters));
            apply.accept(reward.deepCopy()); m_7379_();
        } catch (RuntimeException exception) { error = exception.getMessage() == null ? QuestAuthorScreen.q("failed").getString() : exception.getMessage(); }
    }

    @Override protected void content(GuiGraphics g) {
        if (item) {
            drawText(g, QuestAuthorScreen.q("field.item"), left + 12, top + 42, 0xA5ADB7, right - left - 128);
            drawText(g, QuestAuthorScreen.q("reward_quantity"), right - 104, top + 42, 0xA5ADB7, 92);
            // The preview stack is rebuilt each frame, so it follows NBT edits as they are typed.
            ItemStack stack = itemStack(); if (!stack.m_41619_()) g.m_280480_(stack, left + 16, top + 108);
            drawText(g, stack.m_41619_() ? QuestAuthorScreen.q("choose_item") : stack.m_41786_(), left + 44, top + 104, 0xECE9DF, right - left - 216);
            drawText(g, Component.m_237113_(QuestAuthorScreen.s(parameters, "item")),
                    left + 44, top + 123, 0xA5ADB7, right - left - 216);
            drawText(g, QuestAuthorScreen.q("optional_nbt"), left + 12, top + 150, 0xA5ADB7, right - left - 24);
        } else if (experience) {
            int width = (right - left - 36) / 2; drawText(g, QuestAuthorScreen.q("field.amount"), left + 12, top + 45, 0xA5ADB7, width);
            drawText(g, QuestAuthorScreen.q("field.unit"), left + 24 + width, top + 45, 0xA5ADB7, width);
        } else headingBar(g, QuestArrayScreen.typeName("reward", QuestAuthorScreen.s(reward, "type")), left + 12, top + 42, right - left - 24);
        // An error replaces the mode's help text and is drawn in the warning color.
        drawText(g, error.isEmpty() ? QuestAuthorScreen.q(item ? "help.reward_nbt" : experience ? "help.reward_amount" : "help.reward_custom")
                : Component.m_237113_(error), left + 12, bottom - 62, error.isEmpty() ? 0xA5ADB7 : 0xE7C98B, right - left - 24);
    }

    /**
     * nbtInput exists only in the item layout, hence the null check.
     */
    @Override public void m_86600_() { super.m_86600_(); if (nbtInput != null) nbtInput.m_239213_(); }
}
