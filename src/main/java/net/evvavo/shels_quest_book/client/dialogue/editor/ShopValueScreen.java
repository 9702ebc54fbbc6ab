/*
 * Edits one payment or reward entry, an object with type, amount and a data object, on a deep
 * copy. The amount is held as raw text, while a WandFieldEditor built from the type's schema edits
 * the shared data object. Item types also get a button that fills data from an inventory stack.
 * Apply validates the fields, fills required parameters with their defaults, checks the amount
 * range and the item data, then passes a copy to the callback. Any RuntimeException is shown as
 * the error instead.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.api.client.AuthoringForms;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.quest.item.QuestItemReward;

/** Editor for one payment or reward value. */
class ShopValueScreen extends QuestEditorScreen {
    private final JsonObject value;
    private final JsonObject data;
    private final Consumer<JsonObject> apply;
    private final WandFieldEditor fields;
    private final boolean item;
    private String amount;
    private String error = "";

    ShopValueScreen(final WandScreen parent, final JsonObject source, final Consumer<JsonObject> apply) {
        // The three-argument form treats the value as a payment.
        this(parent, source, apply, true);
    }

    ShopValueScreen(final WandScreen parent, final JsonObject source, final Consumer<JsonObject> apply,
            final boolean payment) {
        super(parent, ShopAuthorScreen.s("edit_value"));
        this.value = source.deepCopy();
        this.apply = apply;
        // Ensures a data object exists, so this.data and the field editor both work on the
        // instance stored inside value.
        if (!this.value.has("data")) this.value.add("data", new JsonObject());
        this.data = this.value.getAsJsonObject("data");
        // Amount is kept as text, defaulting to "1", so invalid input survives until apply checks
        // it.
        this.amount = this.value.has("amount") ? this.value.get("amount").getAsString() : "1";
        final String type = ShopValuesScreen.valueType(this.value);
        // Writes the resolved type back, so an entry with no type is saved with the type valueType
        // chose.
        this.value.addProperty("type", type);
        this.item = type.equals("shels_quest_book:item");
        // Only item values edited as rewards pass "match" in the set argument; payments and other
        // types pass an empty set.
        this.fields = new WandFieldEditor(this, this.data, AuthoringSchemas.seed(type, shopAuthor().valueSchemas),
                () -> {}, this.item && !payment ? Set.of("match") : Set.of())
                .form(AuthoringForms.Kind.SHOP_VALUE, type, shopAuthor().valueSchemas);
    }

    @Override protected int panelWidth() { return 520; }
    /**
     * Height is 160 plus 34 per field, clamped to 240..400: 3 fields give 262, and 8 fields give
     * 432, capped at 400.
     */
    @Override protected int panelHeight() { return Math.max(240, Math.min(400, 160 + this.fields.size() * 34)); }

    @Override protected void build() {
        final int span = this.right - this.left - 24;
        // The amount box is narrower for items, leaving room for the copy-inventory button placed
        // at right-160.
        input(this.left + 108, this.top + 44, this.item ? span - 256 : span - 96, this.amount, "",
                next -> this.amount = next);
        if (this.item) describe(button(QuestAuthorScreen.q("copy_inventory"), this.right - 160, this.top + 44, 148, () -> {
            this.fields.validate();
            this.f_96541_.m_91152_(new QuestInventoryScreen(this, stack -> {
                // nbt and forge_caps are removed first because copyItem's entries are only added
                // over the existing data, so a stack without them would otherwise keep the old
                // values.
                this.data.remove("nbt");
                this.data.remove("forge_caps");
                QuestItemReward.copyItem(stack).entrySet().forEach(entry -> this.data.add(entry.getKey(), entry.getValue()));
            }, ShopAuthorScreen.s("inventory_hint"), ShopAuthorScreen.s("inventory_hint")));
        }), ShopAuthorScreen.s("inventory_hint"));
        this.fields.build(this.left + 12, this.top + 82, span, this.footerTop() - this.top - 106);
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 100, footerButtonY(), 100, () -> {
            try {
                this.fields.validate();
                // Parsed as a long so amounts above int range reach the range check below;
                // 3000000000 parses but is rejected. Blank or non-numeric text throws
                // NumberFormatException, shown as the error.
                final long number = Long.parseLong(this.amount.strip());
                for (final AuthoringParameter parameter : AuthoringSchemas.parameters(ShopAuthorScreen.text(this.value, "type"),
                        shopAuthor().valueSchemas)) {
                    // Any required parameter whose path reads as JSON null is filled with its
                    // schema default before saving.
                    if (parameter.required() && AuthoringSchemas.get(this.data, parameter.path()).isJsonNull()) {
                        AuthoringSchemas.put(this.data, parameter.path(), parameter.defaultValue());
                    }
                }
                if (number < 1L || number > Integer.MAX_VALUE)
                    throw new IllegalArgumentException(ShopAuthorScreen.s("amount_invalid").getString());
                this.value.addProperty("amount", number);
                if (this.item) {
                    if (this.data.has("nbt")) {
                        // A blank nbt string is dropped; otherwise tag() is called on it, and if
                        // it throws, the catch below shows the message.
                        if (this.data.get("nbt").getAsString().isBlank()) this.data.remove("nbt");
                        else QuestItemReward.tag(this.data.get("nbt").getAsString());
                    }
                    // The built stack is discarded, so this call matters only if it throws, which
                    // turns into the error text.
                    QuestItemReward.stack(this.data, 1);
                }
                // A copy is passed, so later edits on this screen cannot alter the value the
                // caller stored.
                this.apply.accept(this.value.deepCopy());
                m_7379_();
            } catch (final RuntimeException exception) { this.error = exception.getMessage(); }
        });
    }

    @Override protected void content(final GuiGraphics g) {
        drawText(g, ShopAuthorScreen.s("amount"), this.left + 12, this.top + 51, 0xA5ADB7, 88);
        if (!this.error.isBlank()) drawText(g, Component.m_237113_(this.error), this.left + 12, footerTop() - 18, 0xE7C98B,
                this.right - this.left - 24);
    }
}
