/*
 * Offers a searchable list of condition types: always and never plus the context's registered
 * types, deduplicated and sorted. Typing in the search box reruns update, which keeps ids whose
 * id, display name or help text contains the query, ignoring case. Choosing a row passes a seeded
 * JSON element for that id to the select callback. local is also used by ShopValuesScreen.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;

/** Searchable all-types picker. */
class WandConditionPickerScreen extends AuthorEditorScreen {
    private final Consumer<JsonElement> select;
    private final List<String> ids;
    private String query = "";
    private WandList list;

    WandConditionPickerScreen(final WandScreen parent, final Consumer<JsonElement> select) {
        super(parent, label("choose_condition"));
        this.select = select;
        final ArrayList<String> ids = new ArrayList<>();
        ids.add("shels_quest_book:always");
        ids.add("shels_quest_book:never");
        ids.addAll(context().conditionTypes());
        // distinct drops registered duplicates of always and never. The order is always, never,
        // all, any, not, then the rest alphabetically by full id.
        this.ids = ids.stream().distinct()
                .sorted(Comparator.comparingInt(WandConditionPickerScreen::sortOrder).thenComparing(id -> id)).toList();
    }
    private static int sortOrder(final String id) { return switch (local(id)) {
        case "always" -> 0; case "never" -> 1; case "all" -> 2; case "any" -> 3; case "not" -> 4; default -> 5;
    }; }
    static String local(final String id) {
        // Strips only this mod's namespace: shels_quest_book:all becomes all, while ids in other
        // namespaces stay whole.
        return id.startsWith("shels_quest_book:") ? id.substring("shels_quest_book:".length()) : id;
    }
    static Component name(final String id) {
        final String local = local(id);
        if (WandConditionScreen.TYPES.contains(local)) return label("condition_" + local);
        // Other types look up a key built from the id with ':' and '/' turned into dots, so a:b/c
        // gives dialogue.a.b.c.condition_name. Without a translation, the raw id is shown.
        final String key = "dialogue." + id.replace(':', '.').replace('/', '.') + ".condition_name";
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(id);
    }
    static Component help(final String id) {
        final String local = local(id);
        if (WandConditionScreen.TYPES.contains(local)) return label("condition_help_" + local);
        final String key = "dialogue." + id.replace(':', '.').replace('/', '.') + ".condition_description";
        // Without a translation, the extension help label is used, with the id filled in.
        return I18n.m_118936_(key) ? Component.m_237115_(key) : label("condition_help_extension", id);
    }
    static JsonElement seed(final String id, final JsonObject schemas) {
        final String type = local(id);
        // always and never are seeded as plain JSON booleans rather than objects.
        if (type.equals("always") || type.equals("never")) return new JsonPrimitive(type.equals("always"));
        return AuthoringSchemas.initial(id, schemas);
    }
    @Override protected int panelWidth() { return author() != null || questAuthor() != null ? 440 : 520; }
    @Override protected int panelHeight() { return 370; }
    @Override protected void build() {
        final EditBox search = input(left + 12, top + 40, right - left - 24, this.query, "search_conditions",
                value -> { this.query = value; update(); });
        this.list = list(left + 12, top + 68, right - left - 24, bottom - top - 138,
                label("choose_condition"), true).framed();
        update(); m_264313_(search); footerBackButton();
    }
    private void update() {
        // Guards against running before build has assigned list.
        if (this.list == null) return;
        final String needle = this.query.toLowerCase(Locale.ROOT);
        // Each keystroke rebuilds name and help for every id, and the scroll resets to 0.
        this.list.rows(this.ids.stream().filter(id -> (id + " " + name(id).getString() + " "
                + help(id).getString()).toLowerCase(Locale.ROOT).contains(needle)).map(id -> new WandList.Row(
                name(id), Component.m_237113_(id), false, () -> {
                    this.select.accept(seed(id, context().conditionSchemas()));
                }, help(id), null)).toList(), 0.0);
    }
    @Override protected void content(final GuiGraphics g) {
        // The count shows all picker ids, not the filtered rows.
        g.m_280614_(this.f_96547_, label("registered_conditions", this.ids.size()), this.left + 12,
                this.bottom - 56, 0xA5ADB7, false);
    }
}
