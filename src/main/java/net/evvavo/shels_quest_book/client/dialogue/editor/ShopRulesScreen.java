/*
 * Edits one rule list of a shop JSON object: either skin themes, stored under "themes" together
 * with the default "skin", or discounts, stored under "discounts". The rules are edited as a deep
 * copy and written back to the owner only when apply is pressed, so leaving through the back
 * button drops the edits. Each row opens RuleScreen, which edits its own copy of one rule and, on
 * apply, inserts it into or replaces it in this screen's list. Before switching screens the list
 * scroll is saved so build can restore it.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.shop.definition.ShopJson;

class ShopRulesScreen extends QuestEditorScreen {
    private final boolean skins;
    private final String key;
    private final JsonArray rules;
    private final JsonObject owner;
    private String defaultSkin;
    private double scroll;
    private WandList list;

    ShopRulesScreen(ShopAuthorScreen parent, JsonObject owner, boolean skins) {
        super(parent, ShopAuthorScreen.s(skins ? "skins" : "discounts"));
        this.owner = owner;
        this.skins = skins;
        this.key = skins ? "themes" : "discounts";
        // Deep copy, so adding, deleting, reordering and editing rules stay local until apply.
        this.rules = DialogueAuthorScreen.array(owner, key).deepCopy();
        this.defaultSkin = ShopAuthorScreen.text(owner, "skin");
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
        int addY = top + 42;
        if (skins) {
            // Only skin mode has a default-skin button, which shifts the add icon and the list
            // down by 36 pixels.
            button(ShopAuthorScreen.s("default_skin", skinName(defaultSkin)), left + 12, addY, right - left - 24,
                    () -> skinPicker(this, defaultSkin, true, value -> defaultSkin = value));
            addY += 36;
        }
        describe(icon("add_parameter", GuiIcons.ADD, right - 36, addY,
                () -> edit(-1, new JsonObject())),
                ShopAuthorScreen.s(skins ? "add_theme" : "add_discount")).f_93623_ = rules.size() < 32;
        int listTop = addY + 30;
        list = list(left + 12, listTop, right - left - 24,
                footerButtonY() - listTop - 14, f_96539_, false).framed();
        List<WandList.Row> rows = new ArrayList<>();
        for (int index = 0; index < rules.size(); index++) {
            final int itemIndex = index;
            JsonObject rule = rules.get(index).getAsJsonObject();
            Component title = skins ? skinName(ShopAuthorScreen.text(rule, "skin"))
                    : Component.m_237113_("−" + rule.get("percent").getAsInt() + "%");
            // A rule without "condition" is treated as an always-true condition for the summary
            // and the help text.
            JsonElement condition = rule.has("condition") ? rule.get("condition")
                    : new JsonPrimitive(true);
            rows.add(new WandList.Row(title, WandConditionScreen.summary(condition),
                    false, () -> edit(itemIndex, rule), WandConditionScreen.help(condition),
                    () -> {
                        scroll = list.scroll();
                        // Deletion changes the working copy at once, with no confirmation.
                        rules.remove(itemIndex);
                        m_232761_();
                    }, skins && index > 0 ? () -> move(itemIndex, -1) : null,
                    skins && index + 1 < rules.size() ? () -> move(itemIndex, 1) : null));
        }
        list.rows(rows, scroll);
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 100, footerButtonY(), 100, () -> {
            // An empty list removes the key from the owner instead of writing an empty array; a
            // blank default skin likewise removes "skin".
            if (rules.isEmpty()) owner.remove(key);
            else owner.add(key, rules.deepCopy());
            if (skins) {
                if (defaultSkin.isBlank()) owner.remove("skin");
                else owner.addProperty("skin", defaultSkin);
            }
            shopAuthor().changed();
            m_7379_();
        });
    }

    private void move(int index, int delta) {
        scroll = list.scroll();
        JsonElement before = rules.get(index);
        rules.set(index, rules.get(index + delta));
        rules.set(index + delta, before);
        m_232761_();
    }

    private void edit(int index, JsonObject rule) {
        scroll = list.scroll();
        f_96541_.m_91152_(new RuleScreen(index, rule));
    }

    /**
     * A blank value names the default skin. If m_135820_ yields null for the string, the raw text
     * is shown; otherwise the registered skin's name is used.
     */
    private static Component skinName(String value) {
        return value.isBlank() ? UiSkins.name(UiSkins.Kind.SHOP, null)
                : ResourceLocation.m_135820_(value) == null ? Component.m_237113_(value)
                        : UiSkins.name(UiSkins.Kind.SHOP, ResourceLocation.parse(value));
    }

    /**
     * Offers an optional default entry with id "", every registered shop skin, and "*" for typing
     * an id by hand. Any choice other than "*" goes straight to accept.
     */
    private void skinPicker(WandScreen parent, String current, boolean allowDefault,
            Consumer<String> accept) {
        List<AuthorSelectScreen.Entry> entries = new ArrayList<>();
        if (allowDefault) entries.add(new AuthorSelectScreen.Entry("", skinName(""), Component.m_237119_()));
        for (ResourceLocation id : UiSkins.ids(UiSkins.Kind.SHOP))
            entries.add(new AuthorSelectScreen.Entry(id.toString(), UiSkins.name(UiSkins.Kind.SHOP, id),
                            Component.m_237113_(id.toString())));
        entries.add(new AuthorSelectScreen.Entry("*", ShopAuthorScreen.s("skin_manual"), Component.m_237119_()));
        f_96541_.m_91152_(new AuthorSelectScreen(parent, ShopAuthorScreen.s("skins").getString(), entries, id -> {
                    if (!id.equals("*")) {
                        accept.accept(id);
                        return;
                    }
                    f_96541_.m_91152_(new AuthorFormScreen(parent, ShopAuthorScreen.s("skin_manual").getString(),
                        List.of(new AuthorFormScreen.Field(ShopAuthorScreen.s("skin_id").getString(), current)), "",
                        values -> {
                            String value = values.get(0).strip();
                            // With allowDefault, empty input passes through unchanged as the
                            // default. Any other input must parse as a resource location, pass
                            // ShopJson.localId on its path and not be "." or "..". It is then
                            // stored in its parsed string form.
                            if (!allowDefault || !value.isEmpty()) {
                                ResourceLocation skin = ResourceLocation.parse(value);
                                ShopJson.localId(skin.m_135815_());
                                if (skin.m_135815_().equals(".") || skin.m_135815_().equals(".."))
                                    throw new IllegalArgumentException(ShopAuthorScreen.s("invalid").getString());
                                value = skin.toString();
                            }
                            accept.accept(value);
                        }));
                }));
    }

    /**
     * Edits one rule. An index of -1 appends a new rule to the parent's list; any other index
     * replaces the rule at that position.
     */
    private class RuleScreen extends QuestEditorScreen {
        private final int index;
        private JsonObject rule;
        private String value;
        private String error = "";

        RuleScreen(int index, JsonObject rule) {
            super(ShopRulesScreen.this, ShopRulesScreen.this.f_96539_);
            this.index = index;
            // Works on a copy, so leaving without apply leaves the parent's rule untouched.
            this.rule = rule.deepCopy();
            value = skins ? ShopAuthorScreen.text(rule, "skin")
                    : rule.has("percent") ? rule.get("percent").getAsString() : "10";
        }

        @Override
        protected int panelWidth() {
            return 386;
        }

        @Override
        protected int panelHeight() {
            return 180;
        }

        @Override
        protected void build() {
            if (skins) {
                button(skinName(value), left + 14, top + 44, right - left - 28,
                        () -> skinPicker(this, value, false, id -> value = id));
            } else {
                input(left + 146, top + 44, right - left - 160, controlHeight(),
                        value, "", next -> value = next);
            }
            JsonElement current = rule.has("condition") ? rule.get("condition")
                    : new JsonPrimitive(true);
            button(WandConditionScreen.summary(current), left + 146, top + 77, right - left - 160,
                    () -> f_96541_.m_91152_(new WandConditionScreen(this, current, next ->
                    rule.add("condition", next), 0)));
            footerBackButton();
            primaryButton("apply", footerActionEnd() - 84, footerButtonY(), 84, () -> {
                try {
                    if (skins) {
                        if (value.isBlank()) throw new IllegalArgumentException();
                        rule.addProperty("skin", value);
                    } else {
                        // Non-numeric input throws NumberFormatException, a subclass of
                        // IllegalArgumentException, so it reaches the same error path as an
                        // out-of-range percent. Valid discounts run from 1 to 99.
                        int percent = Integer.parseInt(value.strip());
                        if (percent < 1
                                || percent > 99)
                            throw new IllegalArgumentException();
                        rule.addProperty("percent", percent);
                    }
                    if (index < 0) {
                        ShopRulesScreen.this.rules.add(rule);
                        // A scroll of Double.MAX_VALUE asks the rebuilt parent list for its end,
                        // where the appended rule appears.
                        ShopRulesScreen.this.scroll = Double.MAX_VALUE;
                    } else ShopRulesScreen.this.rules.set(index, rule);
                    m_7379_();
                } catch (IllegalArgumentException invalid) {
                    // On invalid input the screen stays open and content draws this message below
                    // the controls.
                    error = ShopAuthorScreen.s(skins ? "invalid" : "discount_range").getString();
                }
            });
        }

        @Override
        protected void content(GuiGraphics g) {
            if (!skins) {
                // Labels start at left + 14 and are limited to 125 pixels, so they stay clear of
                // the controls that begin at left + 146.
                drawText(g, ShopAuthorScreen.s("discount_percent"), left + 14, top + 50, 0xA5ADB7, 125);
            }
            drawText(g, label("conditions"), left + 14, top + 83, 0xA5ADB7, 125);
            if (!error.isEmpty()) {
                drawText(g, Component.m_237113_(error), left + 14, top + 112, 0xE7C98B,
                        right - left - 28);
            }
        }
    }
}
