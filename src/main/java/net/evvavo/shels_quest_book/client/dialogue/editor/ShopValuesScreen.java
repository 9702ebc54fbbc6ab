/*
 * Shows an ordered list of payment or reward values, working on a deep copy of the source array
 * and capped at 32 entries by the add button. Each row opens ShopValueScreen, whose callback
 * writes the edited object back at that row's index; an index of -1, used for newly added values,
 * appends instead. Remove, move up and move down change the array after saving the list's scroll
 * position, which is passed back when rows are set again. valueType is also used by
 * ShopValueScreen.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.quest.item.QuestItemReward;

/** Ordered list of payment or reward values. */
class ShopValuesScreen extends QuestEditorScreen {
    private final JsonArray values;
    private final Consumer<JsonArray> apply;
    /**
     * True when opened for "costs"; it is passed to each ShopValueScreen as its payment flag.
     */
    private final boolean payment;
    /**
     * Scroll position saved before each change and handed to list.rows on the next build.
     */
    private double scroll;
    private WandList list;

    ShopValuesScreen(final WandScreen parent, final String kind, final JsonArray source,
            final Consumer<JsonArray> apply) {
        super(parent, ShopAuthorScreen.s(kind));
        this.values = source.deepCopy();
        this.apply = apply;
        this.payment = kind.equals("costs");
    }

    @Override protected int panelWidth() { return 520; }
    @Override protected int panelHeight() { return 370; }

    static String valueType(final JsonObject value) {
        // A missing or blank type counts as "item", and the name is then passed through typeId.
        final String type = ShopAuthorScreen.text(value, "type");
        return AuthoringSchemas.typeId(type.isBlank() ? "item" : type);
    }

    static Component typeName(final String type) {
        final String local = WandConditionPickerScreen.local(type);
        // Built-in item, experience and currency types get translated names, whether bare or
        // namespaced with shels_quest_book; any other type shows its id as literal text.
        return List.of("item", "experience", "currency").contains(local)
                ? ShopAuthorScreen.s("type." + local) : Component.m_237113_(type);
    }

    static Component summary(final JsonObject value) {
        try {
            final String type = valueType(value);
            final JsonObject data = value.getAsJsonObject("data");
            // An experience value with amount 5 and unit "levels" renders as its type name plus "
            // ×5L", and any other unit gives "P"; an item shows its stack name instead. A missing
            // amount shows as 1.
            final Component name = type.equals("shels_quest_book:item")
                    ? QuestItemReward.stack(data, 1).m_41786_() : typeName(type);
            return name.m_6881_().m_130946_(" \u00d7" + (value.has("amount") ? value.get("amount").getAsLong() : 1L)
                    + (type.equals("shels_quest_book:experience")
                    ? (ShopAuthorScreen.text(data, "unit").equals("levels") ? "L" : "P") : ""));
        } catch (final RuntimeException exception) {
            // Entries that fail to summarise, such as one with a non-numeric amount, fall back to
            // their raw JSON text, so the list still renders.
            return Component.m_237113_(value.toString());
        }
    }

    @Override protected void build() {
        // The add button's f_93623_ flag is set only while fewer than 32 values exist.
        describe(icon("add_parameter", GuiIcons.ADD, this.right - 36, this.top + 42, this::add), ShopAuthorScreen.s("add_value"))
                .f_93623_ = this.values.size() < 32;
        this.list = list(this.left + 12, this.top + 72, this.right - this.left - 24,
                this.bottom - this.top - 134, this.f_96539_, false).framed();
        final ArrayList<WandList.Row> rows = new ArrayList<>();
        for (int i = 0; i < this.values.size(); i++) {
            final int index = i;
            final JsonObject value = this.values.get(i).getAsJsonObject();
            // Rows are numbered from 1. The first row has no move-up action and the last has no
            // move-down, so move never indexes past either end.
            rows.add(new WandList.Row(Component.m_237113_(i + 1 + ". ").m_7220_(summary(value)), typeName(
                    ShopAuthorScreen.text(value, "type")), false, () -> edit(index, value), Component.m_237119_(), () -> {
                this.scroll = this.list.scroll();
                // Removes by the index captured when the rows were built.
                this.values.remove(index);
                m_232761_();
            }, i == 0 ? null : () -> move(index, -1), i == this.values.size() - 1 ? null : () -> move(index, 1)));
        }
        this.list.rows(rows, this.scroll);
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 100, footerButtonY(), 100, () -> {
            this.apply.accept(this.values.deepCopy());
            m_7379_();
        });
    }

    /**
     * Swaps the element with its neighbour delta away; only rows where that neighbour exists offer
     * a delta of -1 or 1.
     */
    private void move(final int index, final int delta) {
        this.scroll = this.list.scroll();
        final JsonElement before = this.values.get(index);
        this.values.set(index, this.values.get(index + delta));
        this.values.set(index + delta, before);
        m_232761_();
    }

    private void edit(final int index, final JsonObject source) {
        this.scroll = this.list.scroll();
        this.f_96541_.m_91152_(new ShopValueScreen(this, source, next -> {
            // Index -1 marks a new value, which is appended at the end; otherwise the edit
            // replaces the original slot.
            if (index < 0) this.values.add(next);
            else this.values.set(index, next);
        }, this.payment));
    }

    private void add() {
        this.f_96541_.m_91152_(new AuthorSelectScreen(this, ShopAuthorScreen.s("choose_type").getString(),
                shopAuthor().valueTypes.stream().map(type -> new AuthorSelectScreen.Entry(type, typeName(type),
                        Component.m_237113_(type))).toList(), type -> {
            // Starts from the schema's initial data without its type key, because type lives on
            // the outer object. A new value joins the array only when its editor applies.
            final JsonObject data = AuthoringSchemas.initial(type, shopAuthor().valueSchemas);
            data.remove("type");
            final JsonObject value = new JsonObject();
            value.addProperty("type", type);
            value.addProperty("amount", 1);
            value.add("data", data);
            edit(-1, value);
        }));
    }
}
