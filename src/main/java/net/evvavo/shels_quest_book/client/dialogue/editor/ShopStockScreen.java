/*
 * Edits either a shop entry's stock limits or its refresh schedule, working on a private deep copy
 * of the source JSON. Every control writes straight into that copy, and build and content branch
 * on the same keys and defaults, so each control and its label share the rows at y+38, y+76 and
 * y+114. Apply builds a fresh object holding only the keys for the chosen mode, passes it through
 * ShopRefresh or ShopStock fromJson and json, and hands the result to the callback. A
 * RuntimeException from that step is kept as error text, drawn above the footer.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.shop.definition.ShopRefresh;
import net.evvavo.shels_quest_book.shop.definition.ShopStock;

/** Stock or refresh editor. */
class ShopStockScreen extends QuestEditorScreen {
    /**
     * Working copy that every control edits in place; edits reach the caller only through the
     * apply callback.
     */
    private final JsonObject data;
    /**
     * True edits the refresh schedule, keyed by enabled; false edits stock, keyed by unlimited. It
     * selects the title, the toggle key and the set of fields.
     */
    private final boolean refresh;
    private final Consumer<JsonObject> apply;
    /**
     * Message from the last failed apply; while it is blank, nothing is drawn.
     */
    private String error = "";

    ShopStockScreen(final WandScreen parent, final JsonObject source, final boolean refresh,
            final Consumer<JsonObject> apply) {
        super(parent, ShopAuthorScreen.s(refresh ? "refresh" : "stock"));
        this.data = source.deepCopy();
        this.refresh = refresh;
        this.apply = apply;
    }

    @Override protected int panelWidth() { return 440; }
    @Override protected int panelHeight() { return 320; }
    /**
     * Both readers fall back only when the key is absent; a stored element of the wrong shape
     * makes getAsBoolean or getAsString throw.
     */
    private boolean bool(final String key, final boolean fallback) { return this.data.has(key) ? this.data.get(key).getAsBoolean() : fallback; }
    private String string(final String key, final String fallback) { return this.data.has(key) ? this.data.get(key).getAsString() : fallback; }

    @Override protected void build() {
        final int x = this.left + 156;
        final int y = this.top + 48;
        final int w = this.right - x - 12;
        // The toggles default differently: refresh starts disabled (fallback false) and stock
        // starts unlimited (fallback true), which is why !this.refresh is the fallback.
        final String toggle = this.refresh ? "enabled" : "unlimited";
        button(ShopAuthorScreen.s(bool(toggle, !this.refresh)
                ? (this.refresh ? "enabled" : "unlimited")
                : (this.refresh ? "disabled" : "limited")), x, y, w, () -> {
            // Stores the negation of the effective value, so an absent key becomes explicit: stock
            // with no unlimited key reads true and is stored as false.
            this.data.addProperty(toggle, !bool(toggle, !this.refresh)); m_232761_(); });
        if (this.refresh && bool("enabled", false)) {
            choice("mode", List.of("interval", "daily"), "interval", x, y + 38, w);
            // Daily mode asks only for a time of day, stored exactly as typed; interval mode asks
            // for a clock and an interval in seconds instead.
            if (string("mode", "interval").equals("daily"))
                input(x, y + 76, w, string("daily_time", "00:00"), "", next -> this.data.addProperty("daily_time", next));
            else {
                choice("clock", List.of("real_time", "game_time"), "real_time", x, y + 76, w);
                number("interval_seconds", "3600", x, y + 114, w);
            }
        } else if (!this.refresh && !bool("unlimited", true)) {
            // Only limited stock shows the three counts, each stored through number().
            number("initial", "1", x, y + 38, w);
            number("capacity", "1", x, y + 76, w);
            number("restock_amount", "0", x, y + 114, w);
        }
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 100, footerButtonY(), 100, () -> {
            try {
                final JsonObject active = new JsonObject();
                // Only the keys of the active branch are copied, so values from a mode the user
                // switched away from are dropped; daily_time left over after returning to interval
                // is one example.
                if (this.refresh) {
                    active.addProperty("enabled", bool("enabled", false));
                    if (bool("enabled", false)) {
                        active.addProperty("mode", string("mode", "interval"));
                        if (string("mode", "interval").equals("daily")) copy(active, "daily_time");
                        else { copy(active, "clock"); copy(active, "interval_seconds"); }
                    }
                } else {
                    active.addProperty("unlimited", bool("unlimited", true));
                    if (!bool("unlimited", true)) for (final String key : List.of("initial", "capacity", "restock_amount")) copy(active, key);
                }
                // Any exception from the definition parse lands in the catch below and becomes the
                // shown error.
                this.apply.accept(this.refresh ? ShopRefresh.fromJson(active).json() : ShopStock.fromJson(active).json());
                m_7379_();
            } catch (final RuntimeException exception) { this.error = exception.getMessage(); }
        });
    }

    /**
     * Keys missing from the working copy are left out of the target rather than written as null.
     */
    private void copy(final JsonObject target, final String key) { if (this.data.has(key)) target.add(key, this.data.get(key).deepCopy()); }

    private void choice(final String key, final List<String> values, final String fallback, final int x, final int y, final int w) {
        // Opens an AuthorSelectScreen with this screen as parent, listing the fixed values; the
        // pick is written under the key. The button shows the current value, or the fallback.
        button(ShopAuthorScreen.s(string(key, fallback)), x, y, w, () -> this.f_96541_.m_91152_(new AuthorSelectScreen(
                this, ShopAuthorScreen.s(key).getString(), values.stream().map(value -> new AuthorSelectScreen.Entry(value,
                ShopAuthorScreen.s(value), Component.m_237119_())).toList(), next -> this.data.addProperty(key, next))));
    }

    private void number(final String key, final String fallback, final int x, final int y, final int w) {
        describe(input(x, y, w, string(key, fallback), "", next -> {
            // Text that parses as a BigDecimal after stripping is stored as a JSON number, so "
            // 3600 " becomes 3600; other text, such as "1h", is kept as a string instead of being
            // lost.
            try { this.data.addProperty(key, new BigDecimal(next.strip())); }
            catch (final NumberFormatException exception) { this.data.addProperty(key, next); }
        }), ShopAuthorScreen.s(key + "_hint"));
    }

    private void name(final GuiGraphics g, final String key, final int y) { drawText(g, ShopAuthorScreen.s(key), this.left + 12, y + 7, 0xA5ADB7, 132); }

    /**
     * Draws the row labels with the same branches and defaults as build, so each label sits beside
     * its control.
     */
    @Override protected void content(final GuiGraphics g) {
        final int y = this.top + 48;
        name(g, this.refresh ? "refresh_switch" : "stock_mode", y);
        if (this.refresh && bool("enabled", false)) {
            name(g, "mode", y + 38);
            if (string("mode", "interval").equals("daily")) name(g, "daily_time", y + 76);
            else { name(g, "clock", y + 76); name(g, "interval_seconds", y + 114); }
        } else if (!this.refresh && !bool("unlimited", true)) {
            name(g, "initial", y + 38); name(g, "capacity", y + 76); name(g, "restock_amount", y + 114);
        }
        if (!this.error.isBlank()) drawText(g, Component.m_237113_(this.error), this.left + 12, footerTop() - 18, 0xE7C98B, this.right - this.left - 24);
    }
}
