/*
 * Lists the shop project's categories and lets the author add, retitle, delete and reorder them.
 * Each change edits the project's categories array in place and reports it through
 * shopAuthor().changed(). Before leaving the screen or rebuilding, the list position is saved into
 * scroll so build can restore it. Each row captures its index at build time, and m_232761_ is
 * called after every structural change so those indexes match the array.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.shop.definition.ShopJson;

class ShopCategoriesScreen extends QuestEditorScreen {
    private final JsonArray groups;
    private double scroll;
    private WandList list;

    ShopCategoriesScreen(ShopAuthorScreen parent) {
        super(parent, ShopAuthorScreen.s("categories"));
        groups = parent.project.categories();
    }

    @Override
    protected int panelWidth() {
        return 520;
    }

    @Override
    protected int panelHeight() {
        return 370;
    }

    @Override
    protected void build() {
        describe(icon("add_parameter", GuiIcons.ADD, right - 36, top + 42, this::add),
                ShopAuthorScreen.s("new_category")).f_93623_ = groups.size() < 64;
        list = list(left + 12, top + 72, right - left - 24,
                bottom - top - 126, f_96539_, false).framed();
        List<WandList.Row> rows = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            int index = i;
            JsonObject group = groups.get(i).getAsJsonObject();
            String id = ShopAuthorScreen.text(group, "id");
            rows.add(new WandList.Row(
                    shopAuthor().translated(ShopAuthorScreen.text(group, "title")),
                    Component.m_237113_(id), false, () -> {
                        scroll = list.scroll();
                        f_96541_.m_91152_(new AuthorTextScreen(this,
                                ShopAuthorScreen.s("category_title").getString(),
                                ShopAuthorScreen.text(group, "title"), next -> {
                                    group.addProperty("title", next);
                                    shopAuthor().changed();
                                }));
                    }, Component.m_237119_(), () -> f_96541_.m_91152_(new AuthorConfirmScreen(this,
                                    ShopAuthorScreen.s("delete_category").getString(),
                                    ShopAuthorScreen.s("delete_category_hint").getString(), () -> {
                                        scroll = list.scroll();
                                        // Deleting a category also removes "category" from every
                                        // product whose category equals the deleted id.
                                        groups.remove(index);
                                        shopAuthor().project.products().forEach(value -> {
                                            JsonObject product = value.getAsJsonObject();
                                            if (ShopAuthorScreen.text(product, "category").equals(id))
                                                product.remove("category");
                                        });
                                        shopAuthor().changed();
                                        m_232761_();
                                    })),
                    i == 0 ? null : () -> move(index, -1),
                    i == groups.size() - 1
                    ? null : () -> move(index, 1)));
        }
        list.rows(rows, scroll);
        footerBackButton();
    }

    /**
     * Swaps the entry at index with its neighbour at index + delta, then saves and rebuilds as the
     * other edits do.
     */
    private void move(int index, int delta) {
        scroll = list.scroll();
        JsonElement before = groups.get(index);
        groups.set(index, groups.get(index + delta));
        groups.set(index + delta, before);
        shopAuthor().changed();
        m_232761_();
    }

    private void add() {
        f_96541_.m_91152_(new AuthorFormScreen(this, ShopAuthorScreen.s("new_category").getString(),
                List.of(new AuthorFormScreen.Field(ShopAuthorScreen.s("category_id").getString(), "")), "",
                values -> {
                    // The entered id is stripped and passed through ShopJson.localId. A duplicate
                    // raises IllegalArgumentException carrying the duplicate_id text.
                    String id = ShopJson.localId(values.get(0).strip());
                    if (groups.asList().stream().anyMatch(value -> ShopAuthorScreen.text(value.getAsJsonObject(), "id")
                            .equals(id))) throw new IllegalArgumentException(ShopAuthorScreen.s("duplicate_id").getString());
                    JsonObject group = new JsonObject();
                    group.addProperty("id", id);
                    // The title key is derived from the shop id; shop "mymod:general/tools" with
                    // id "ores" gives "shop.mymod.general.tools.category.ores".
                    group.addProperty("title", "shop." + shopAuthor().id
                            .replace(':', '.').replace('/', '.') + ".category." + id);
                    groups.add(group);
                    shopAuthor().changed();
                    // After the category is added, the title editor opens at once on the generated
                    // key.
                    f_96541_.m_91152_(new AuthorTextScreen(this,
                            ShopAuthorScreen.s("category_title").getString(), ShopAuthorScreen.text(group, "title"),
                            next -> group.addProperty("title", next)));
                }));
    }
}
