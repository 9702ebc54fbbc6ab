/*
 * Edits one quest category of a pack on a screen with three pages (settings, translations,
 * export), trading JSON messages with the owning DialogueAuthorScreen. Requests go out through
 * book.send with a "category_" type, and replies come back into receive, which replaces the
 * entries list, the CategoryProject, id and revision. The settings page builds widgets only for
 * the visible rows of a scrollable form and edits the project's definition JSON in place, marking
 * the screen dirty. Meanwhile content draws book and HUD previews from that same definition.
 * Writes turn the order text into an integer, validate, and send a deep copy of the project
 * source; the inner FormViewport shares the first field with the screen, so scrolling and row
 * building agree on the top row.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryIcons;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.content.pack.GlobalPacks;
import net.evvavo.shels_quest_book.quest.authoring.CategoryProject;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

/**
 * id and revision go into the requests that name the loaded category. project is null until a
 * reply carrying a project arrives, and again after a delete reply, so build and previews check it
 * before touching the definition.
 */
class CategoryAuthorScreen extends QuestEditorScreen {
    /**
     * One unit serves for building rows, painting the striped backdrop and converting scroll
     * positions, so all three stay aligned.
     */
    private static final int ROW_HEIGHT = 30;
    /**
     * The order here is the on-screen row order. Each key also doubles as a translation-key suffix
     * for its label, and the four colour keys double as keys inside the definition's colors
     * object.
     */
    private static final List<String> ROWS = List.of("name", "primary", "order", "icon_mode",
            "icon_value", "background", "hud_background", "ornament", "border");
    private final DialogueAuthorScreen book;
    private final String pack;
    /**
     * order is kept as raw text while typing and only converted to an integer when written or
     * copied, so partial input such as "-" can sit in the field without failing.
     */
    String id = "", revision = "", page = "settings", locale = "zh_cn", order = "0";
    /**
     * Replaced whenever a reply carries entries; the category selector button is disabled while
     * this list is empty.
     */
    private List<JsonObject> entries = List.of();
    CategoryProject project;
    /**
     * Both export flags are sent with every write, not just exports; the export start button is
     * disabled when both are false.
     */
    private boolean dirty, exportData = true, exportResources = true;
    /**
     * Index of the top visible form row, shared with FormViewport; it is reset to 0 whenever a new
     * project is loaded or the category is deleted.
     */
    private int first;
    private final FormViewport form = new FormViewport();

    /**
     * The initial data is treated as a "category_list" reply, so only the entries, project and
     * revision branches of receive can apply and no notice is raised from the constructor.
     */
    CategoryAuthorScreen(DialogueAuthorScreen book, JsonObject data) {
        super(book, c("title"));
        this.book = book;
        pack = DialogueAuthorScreen.string(data, "pack");
        receive("category_list", data);
    }

    /**
     * Builds translatable text under the category editor prefix, e.g. c("saved") yields the key
     * "quest.shels_quest_book.category_editor.saved".
     */
    static Component c(String key, Object... arguments) {
        return Component.m_237110_("quest.shels_quest_book.category_editor." + key, arguments);
    }

    @Override protected CategoryAuthorScreen categoryAuthor() { return this; }
    @Override protected boolean isPopup() { return false; }
    @Override protected boolean showsTitle() { return false; }
    @Override protected boolean showsQuickExit() { return true; }
    @Override protected int quickExitY() { return top + 12; }
    @Override protected int panelWidth() { return 700; }
    @Override protected int panelHeight() { return 429; }
    @Override protected int footerTop() { return bottom - 43; }
    /**
     * The form takes everything but 300 pixels; with right - left at 700 the form is 400 wide, the
     * preview starts at left + 424 and is 264 wide.
     */
    private int formWidth() { return right - left - 300; }
    private int previewX() { return left + 24 + formWidth(); }
    private int previewWidth() { return right - previewX() - 12; }
    boolean hasUnsavedChanges() { return dirty; }
    private JsonObject definition() { return project.definition(); }
    private String text(String key) { return DialogueAuthorScreen.string(definition(), key); }
    void change() { dirty = true; }
    /**
     * A null detail falls back to the generic invalid text, which lets callers pass
     * exception.getMessage() without checking it.
     */
    private void notice(Component title, String detail) {
        f_96541_.m_91152_(new AuthorNoticeScreen(this, title.getString(), detail == null
                ? c("invalid").getString() : detail));
    }

    private void confirm(Component title, Component detail, Runnable action) {
        f_96541_.m_91152_(new AuthorConfirmScreen(this, title.getString(), detail.getString(), action));
    }

    /**
     * Runs the action at once when nothing changed; otherwise the action only runs if the
     * unsaved-changes confirmation is accepted.
     */
    private void leave(Runnable action) { if (dirty) confirm(c("unsaved_title"), c("unsaved"), action); else action.run(); }
    /**
     * Ignored entirely while the book reports busy, so the screen cannot be left with a request
     * still outstanding.
     */
    @Override public void m_7379_() { if (!book.busy()) leave(() -> f_96541_.m_91152_(parent)); }

    /**
     * Base payload for every request; callers add fields such as revision, or override id as load
     * does.
     */
    private JsonObject selection() {
        JsonObject data = new JsonObject();
        data.addProperty("pack", pack);
        data.addProperty("id", id);
        return data;
    }

    /**
     * The chosen id replaces the current one only in the payload; the screen's id and project
     * change when the reply arrives.
     */
    private void load(String select) {
        JsonObject data = selection();
        data.addProperty("id", select);
        book.send("category_load", data);
    }

    /**
     * Each list entry shows display_name as literal text when it isn't blank, otherwise the name
     * field as a translation key, with the category id as the second line.
     */
    private void chooseCategory() {
        leave(() -> f_96541_.m_91152_(new AuthorSelectScreen(this, c("select").getString(),
                entries.stream().map(entry -> {
            String entryId = DialogueAuthorScreen.string(entry, "id");
            String key = DialogueAuthorScreen.string(entry, "name");
            String name = DialogueAuthorScreen.string(entry, "display_name");
            return new AuthorSelectScreen.Entry(entryId,
                    name.isBlank() ? Component.m_237115_(key) : Component.m_237113_(name),
                    Component.m_237113_(entryId));
        }).toList(), this::load)));
    }

    /**
     * The two form values map by position: the first becomes "name" (the new id) and the second
     * "title" in the category_new request.
     */
    private void create() { leave(() -> f_96541_.m_91152_(new AuthorFormScreen(this, c("new").getString(),
            List.of(new AuthorFormScreen.Field(c("new_id").getString(), ""),
                    new AuthorFormScreen.Field(c("translation").getString(), "")),
            c("new_hint").getString(), values -> {
        JsonObject data = selection();
        data.addProperty("name", values.get(0));
        data.addProperty("title", values.get(1));
        book.send("category_new", data);
    }))); }

    /**
     * The order text is stripped and must be a whole number: " 3.0 " becomes 3, while "3.5" throws
     * ArithmeticException and "abc" NumberFormatException, and both end in a notice instead of a
     * send. The order is written into the definition before validate runs, so it is stored even if
     * validation then fails.
     */
    private void write(String action) {
        try {
            definition().addProperty("order", new BigDecimal(order.strip()).intValueExact());
            project.validate(id);
            JsonObject data = selection();
            data.addProperty("revision", revision);
            // deepCopy detaches the payload, so edits made to the live project after sending
            // cannot change what was sent.
            data.add("project", project.source().deepCopy());
            data.addProperty("data", exportData);
            data.addProperty("resources", exportResources);
            book.send("category_" + action, data);
        } catch (RuntimeException exception) {
            notice(c("invalid"), exception.getMessage() == null ? c("invalid").getString() : exception.getMessage());
        }
    }

    /**
     * Branches key on which fields are present as well as on the type, so one reply can update
     * entries, project and revision together.
     */
    void receive(String type, JsonObject data) {
        if (data.has("entries")) {
            ArrayList<JsonObject> values = new ArrayList<>();
            data.getAsJsonArray("entries").forEach(value -> values.add(value.getAsJsonObject()));
            entries = List.copyOf(values);
        }
        if (data.has("project")) {
            project = new CategoryProject(data.getAsJsonObject("project"));
            id = DialogueAuthorScreen.string(data, "id");
            // Refills the order field from the loaded definition, defaulting to "0" when it has no
            // order.
            order = definition().has("order") ? text("order") : "0";
            dirty = false;
            first = 0;
        }
        if (data.has("revision")) revision = DialogueAuthorScreen.string(data, "revision");
        // A delete reply drops the project, so build falls back to only the category buttons and a
        // back button.
        if (type.equals("category_delete")) { project = null; id = ""; dirty = false; first = 0; }
        if (type.equals("category_save") || type.equals("category_apply")) {
            dirty = false;
            // The title is "saved" for saves and "apply_title" for applies; the detail text is
            // "saved" or "applied" respectively.
            notice(c(type.equals("category_save") ? "saved" : "apply_title"),
                    c(type.equals("category_save") ? "saved" : "applied").getString());
        }
        // Exported archives are written under the packs' .exports folder, which is then opened
        if (type.equals("category_export") || type.equals("category_languages")) try {
            String name = DialogueAuthorScreen.string(data, "filename");
            // The pattern admits only letters, digits, underscore and hyphen before ".zip", so the
            // name cannot contain separators and the file lands directly inside the exports
            // folder.
            if (!name.matches("[a-zA-Z0-9_-]+\\.zip")) throw new IllegalArgumentException("Invalid export filename");
            byte[] bytes = Base64.getDecoder().decode(DialogueAuthorScreen.string(data, "archive"));
            // The size check runs on the decoded bytes, before anything touches the disk.
            if (bytes.length > 700_000) throw new IllegalArgumentException("Export too large");
            Path exports = GlobalPacks.root().resolve(".exports").toAbsolutePath().normalize();
            Files.createDirectories(exports);
            // The current-millisecond prefix keeps repeated exports with the same name from
            // overwriting each other.
            Path target = exports.resolve(System.currentTimeMillis() + "-" + name);
            Files.write(target, bytes);
            AuthorExportFiles.openDirectory(target);
            f_96541_.m_91152_(new AuthorNoticeScreen(this, QuestAuthorScreen.q("export_complete").getString(), target.toString()));
        } catch (Exception exception) {
            notice(c("invalid"), exception.getMessage() == null ? c("invalid").getString() : exception.getMessage());
        }
        // Guarded because receive also runs from the constructor; every reply ends with this call
        // so the widgets reflect the new state.
        if (f_96541_ != null) m_232761_();
    }

    /**
     * The three tabs sit 148 pixels apart (140 wide plus an 8 pixel gap). Each one sets page and
     * then calls m_232761_ so the page content is rebuilt.
     */
    @Override
    protected void build() {
        tabButton(c("settings"), left + 12, top + 12, 140, 26, page.equals("settings"), () -> {
            page = "settings"; m_232761_();
        });
        tabButton(QuestAuthorScreen.q("translations"), left + 160, top + 12, 140, 26, page.equals("translations"), () -> {
            page = "translations"; m_232761_();
        });
        tabButton(c("export"), left + 308, top + 12, 140, 26, page.equals("export"), () -> {
            page = "export"; m_232761_();
        });
        if (page.equals("settings")) {
            int width = formWidth();
            // The selector is 62 pixels narrower than the form to leave room for the add and
            // delete icons at width - 42 and width - 16.
            button(project == null ? c("select") : Component.m_237113_(id), left + 12, top + 54,
                    width - 62, this::chooseCategory).f_93623_ = !entries.isEmpty();
            describe(icon("add_parameter", GuiIcons.ADD, left + width - 42, top + 56, this::create), c("new"));
            // Delete asks for confirmation first and sends the current revision; the icon is
            // disabled while no project is loaded.
            describe(icon("delete", GuiIcons.DELETE, left + width - 16, top + 56, () -> confirm(c("delete"),
                    c("delete_hint"), () -> {
                JsonObject data = selection();
                data.addProperty("revision", revision);
                book.send("category_delete", data);
            })), c("delete_hint")).f_93623_ = project != null;
        }
        // Footer buttons are placed leftward from edge with 12 pixel gaps: apply spans edge - 116
        // to edge, save ends at edge - 128, back ends at edge - 240.
        int edge = right - framePadding();
        if (project != null) {
            // Only one page builds its body per pass; the translations page edits locale through
            // the setter and sends its own "languages" write.
            if (page.equals("settings")) buildForm(); else if (page.equals("translations")) AuthorTranslations.build(
                    this, left + 12, top + 54, right - left - 24, footerTop() - top - 64,
                    locale, code -> locale = code, () -> write("languages")); else buildExport();
            button(Component.m_237115_("gui.back"), edge - 332, footerButtonY(), 92, this::m_7379_);
            button(DialogueAuthorScreen.authorText("save"), edge - 232, footerButtonY(), 104, () -> write("save"));
            describe(actionButton(label("author_apply"), edge - 116, footerButtonY(), 116, controlHeight(), true,
                    () -> confirm(c("apply_title"), c("apply_hint"), () -> write("apply"))), c("apply_hint"));
        } else footerBackButton();
    }

    /**
     * The icon_value row only exists when an icon is set, so default mode shows 8 rows instead of
     * 9.
     */
    private List<String> rows() {
        return iconMode().equals("default") ? ROWS.stream()
                .filter(row -> !row.equals("icon_value")).toList() : ROWS;
    }

    private void buildForm() {
        // Form height is the space between top + 86 and 10 pixels above the footer.
        int height = footerTop() - top - 96;
        form.m_252865_(left + 12);
        form.m_253211_(top + 86);
        form.m_93674_(formWidth());
        form.setHeight(height);
        List<String> rows = rows();
        // Clamps first so the last page is full: with height 150 (5 whole rows) and 9 rows, first
        // stays within 0..4; when all rows fit, first is forced to 0.
        first = Math.max(0, Math.min(first, Math.max(0, rows.size() - Math.max(1, height / ROW_HEIGHT))));
        widget(form);
        // Builds one row beyond the whole rows that fit, so a partly visible last row still gets
        // its widget before clipping.
        for (int row = first; row < Math.min(rows.size(), first + height / ROW_HEIGHT + 1); row++) {
            // Records where this row's widgets begin in the widget list, so only they are clipped
            // below.
            int start = m_6702_().size();
            // Controls start 113 pixels in, past the 100-pixel label column drawn by FormViewport,
            // and stop 12 pixels short of its right edge.
            int x = form.m_252754_() + 113;
            int y = form.m_252907_() + (row - first) * ROW_HEIGHT + 3;
            int width = form.m_5711_() - 125;
            String key = rows.get(row);
            switch (key) {
                case "name" -> describe(button(previewName(), x, y, width, () -> f_96541_.m_91152_(
                        new AuthorTextScreen(this, c("name").getString(), text("name"), value -> {
                    definition().addProperty("name", value); change();
                }))), c("translation_hint"));
                case "primary" -> describe(button(Component.m_237115_(primary().textKey()), x, y, width,
                        () -> f_96541_.m_91152_(new AuthorSelectScreen(this, c("primary").getString(),
                        List.of(QuestPrimaryCategory.values()).stream().map(value -> new AuthorSelectScreen.Entry(
                                value.id(), Component.m_237115_(value.textKey()), Component.m_237119_())).toList(), value -> {
                            definition().addProperty("primary_category", value);
                            change();
                        }))), c("primary_hint"));
                case "order" -> input(x, y, width, order, "", value -> {
                    order = value; change();
                });
                // Choosing a mode discards the old icon; non-default modes get a placeholder item
                // or texture value that the icon_value row then edits.
                case "icon_mode" -> button(c("icon_" + iconMode()), x, y, width, () -> f_96541_.m_91152_(
                        new AuthorSelectScreen(this, c("icon_mode").getString(), java.util.List.of(
                                "default", "item", "texture").stream().map(value -> new AuthorSelectScreen.Entry(
                                value, c("icon_" + value), Component.m_237119_())).toList(), value -> {
                            definition().remove("icon");
                            if (!value.equals("default")) {
                                JsonObject icon = new JsonObject();
                                icon.addProperty(value, value.equals("item") ? "minecraft:book" : "example:textures/gui/category.png");
                                definition().add("icon", icon);
                            } change();
                        })));
                case "icon_value" -> {
                    String mode = iconMode();
                    if (!mode.equals("default")) {
                        JsonElement icon = definition().get("icon");
                        // A plain string icon is shown as-is; any edit writes an object {mode:
                        // value}, so the definition moves to the object form after the first
                        // change.
                        String value = icon.isJsonPrimitive() ? icon.getAsString()
                                : DialogueAuthorScreen.string(icon.getAsJsonObject(), mode);
                        describe(input(x, y, width - (mode.equals("item") ? 48 : 0), value, "", next -> {
                            JsonObject object = new JsonObject(); object.addProperty(mode, next);
                            definition().add("icon", object); change();
                        }), c("icon_hint"));
                        // In item mode the text field is narrowed by 48 pixels to fit a 44-pixel
                        // chooser listing every registered item except minecraft:air.
                        if (mode.equals("item")) button("choose", x + width - 44, y, 44, () -> f_96541_
                                .m_91152_(new AuthorSelectScreen(this, c("icon_item").getString(),
                                ForgeRegistries.ITEMS.getEntries().stream().filter(item -> !item.getKey()
                                        .m_135782_().toString().equals("minecraft:air")).map(item -> new AuthorSelectScreen.Entry(
                                        item.getKey().m_135782_().toString(), item.getValue().m_41466_(),
                                        Component.m_237113_(item.getKey().m_135782_().toString()))).toList(), next -> {
                            JsonObject object = new JsonObject(); object.addProperty("item", next);
                            definition().add("icon", object); change();
                        })));
                    }
                }
                default -> {
                    // All remaining keys are colour rows: a swatch in the colour itself followed
                    // by "#RRGGBB", e.g. 0x75628F shows "#75628F"; the picker stores the result in
                    // the same "#%06X" form.
                    int colour = color(key);
                    describe(button(Component.m_237113_("\u25a0  ").m_130938_(style -> style.m_178520_(colour))
                            .m_7220_(Component.m_237113_("#" + String.format("%06X", colour))
                                    .m_130938_(style -> style.m_178520_(0xECE9DF))), x, y, width,
                            () -> f_96541_.m_91152_(new CategoryColorScreen(this, c(key), color(key),
                                    value -> { colors().addProperty(key, String.format("#%06X", value)); change(); }))), c("color_hint"));
                }
            }
            // Clips the row's widgets to the form rectangle minus the 7-pixel scrollbar strip, so
            // partly scrolled rows never draw over it.
            for (var widgetEntry : List.copyOf(m_6702_().subList(start, m_6702_().size()))) {
                if (widgetEntry instanceof AbstractWidget widget) clipWidget(widget, form.m_252754_(),
                        form.m_252907_(), form.m_5711_() - 7, form.m_93694_());
            }
        }
    }

    private void buildExport() {
        // Three equal columns with 12-pixel gutters: with right - left at 700 each is 217 wide,
        // and the third column takes whatever remains up to the right margin.
        int x = left + 12, y = top + 54, width = (right - left - 48) / 3;
        int height = Math.min(236, footerTop() - y - 10);
        AuthorProjectTools.group(this, c("export_content"), c("data_description"), null, x, y, width, height);
        describe(button(c("export_data", c(exportData ? "included" : "excluded")), x + 12, y + 88, width - 24,
                () -> { exportData = !exportData; m_232761_(); }), c("export_data_hint"));
        // Disabled when both flags are off, since the export would then include nothing.
        actionButton(c("export_start"), x + 12, y + 130, width - 24, controlHeight(), true, () -> write("export"))
                .f_93623_ = exportData || exportResources;
        x += width + 12;
        AuthorProjectTools.group(this, QuestAuthorScreen.q("translations"), c("resources_description"),
                null, x, y, width, height);
        describe(button(c("export_resources", c(exportResources ? "included" : "excluded")), x + 12, y + 88,
                width - 24, () -> { exportResources = !exportResources; m_232761_(); }), c("export_resources_hint"));
        button(QuestAuthorScreen.q("export_languages"), x + 12, y + 130, width - 24, () -> write("languages"));
        x += width + 12;
        AuthorProjectTools.group(this, QuestAuthorScreen.q("tools_group.copy"), c("source_hint"),
                null, x, y, right - x - 12, height);
        // Copies the validated category JSON, not the project source; like write, it first stores
        // the parsed order.
        button(c("copy_json"), x + 12, y + 88, right - x - 36, () -> {
            try { definition().addProperty("order", new BigDecimal(order.strip()).intValueExact());
                f_96541_.f_91068_.m_90911_(project.validate(id).toJson().toString());
                notice(QuestAuthorScreen.q("copied"), c("copied").getString()); }
            catch (RuntimeException exception) { notice(c("invalid"), exception.getMessage()); }
        });
        // Copies the whole project source after validating it, so only projects that pass
        // validation reach the clipboard.
        button(QuestAuthorScreen.q("copy_project"), x + 12, y + 130, right - x - 36, () -> {
            try { definition().addProperty("order", new BigDecimal(order.strip()).intValueExact());
                project.validate(id); f_96541_.f_91068_.m_90911_(project.source().toString());
                notice(QuestAuthorScreen.q("copied"), QuestAuthorScreen.q("copied_detail").getString()); }
            catch (RuntimeException exception) { notice(c("invalid"), exception.getMessage()); }
        });
    }

    /**
     * Creates an empty colors object when missing, so even reading a colour adds "colors" to the
     * definition.
     */
    private JsonObject colors() {
        if (!definition().has("colors")) definition().add("colors", new JsonObject());
        return definition().getAsJsonObject("colors");
    }

    /**
     * The stored text loses its "#" and is parsed as hex, e.g. "#1A2B3C" gives 0x1A2B3C; anything
     * unparsable falls back to the per-key default, with border and unknown keys sharing 0xB9A3D2.
     */
    private int color(String key) {
        int fallback = switch (key) {
            case "background" -> 0x75628F;
            case "hud_background" -> 0x58466F;
            case "ornament" -> 0xEADFF6;
            default -> 0xB9A3D2;
        };
        try { return Integer.parseInt(DialogueAuthorScreen.string(colors(), key).replace("#", ""), 16); }
        catch (RuntimeException exception) { return fallback; }
    }

    /**
     * An unparsable or missing primary category reads as OTHER instead of failing the form or
     * preview.
     */
    private QuestPrimaryCategory primary() {
        try { return QuestPrimaryCategory.parse(text("primary_category")); }
        catch (RuntimeException exception) { return QuestPrimaryCategory.OTHER; }
    }

    /**
     * A texture key wins over an item key when both are present; a non-blank plain string is
     * treated as an item id.
     */
    private String iconMode() {
        if (!definition().has("icon") || definition().get("icon").isJsonNull()) return "default";
        JsonElement icon = definition().get("icon");
        if (icon.isJsonPrimitive()) return icon.getAsString().isBlank() ? "default" : "item";
        return icon.getAsJsonObject().has("texture") ? "texture"
                : icon.getAsJsonObject().has("item") ? "item" : "default";
    }

    /**
     * When the definition doesn't parse as a category, the preview is built from the name (or
     * "preview") and the fallback-aware colour and primary readers, so it keeps drawing while
     * fields are mid-edit.
     */
    private QuestCategory preview() {
        try { return QuestCategory.fromJson(ResourceLocation.parse(id), definition()); }
        catch (RuntimeException exception) { return new QuestCategory(ResourceLocation.parse(id),
                text("name").isBlank() ? "preview" : text("name"), 0, null,
                color("background"), color("hud_background"), color("ornament"), color("border"), primary()); }
    }

    /**
     * Shows the translation for the current locale when the project has one for the name key,
     * otherwise the key itself as translatable text.
     */
    private Component previewName() {
        JsonObject translations = project.language(locale);
        String key = text("name");
        return translations.has(key) ? Component.m_237113_(translations.get(key).getAsString()) : Component.m_237115_(key);
    }

    @Override
    protected void content(GuiGraphics g) {
        // One-pixel divider under the tab row.
        g.m_280509_(left + 12, top + 44, right - 12, top + 45, 0xFF465563);
        if (!page.equals("settings")) return;
        previews(g);
    }

    /**
     * The preview column is split into two areas: with 300 pixels available, the book area gets
     * (300 - 10) / 2 = 145, a 10-pixel gap follows, and the HUD area gets the remaining 145.
     */
    private void previews(GuiGraphics g) {
        int x = previewX(), y = top + 54, w = previewWidth();
        int available = footerTop() - y - 10;
        int bookHeight = (available - 10) / 2;
        int hudY = y + bookHeight + 10;
        int hudHeight = available - bookHeight - 10;
        area(g, c("book_preview").getString(), x, y, w, bookHeight);
        area(g, c("hud_preview").getString(), x, hudY, w, hudHeight);
        if (project == null) return;
        QuestCategory category = preview();
        // Stored colours are 24-bit, so the opaque alpha byte is added before drawing.
        int ornament = 0xFF000000 | category.ornament();
        int border = 0xFF000000 | category.border();
        int px = x + 12;
        int py = y + 36;
        int pw = w - 24;
        g.m_280509_(px, py, px + pw, y + bookHeight - 10, 0xFFE7D5AD);
        g.m_280509_(px + 8, py + 8, px + pw - 8, py + 28, 0xFF000000 | category.background());
        g.m_280509_(px + 10, py + 10, px + 12, py + 26, ornament);
        g.m_280509_(px + 12, py + 8, px + pw - 8, py + 9, border);
        g.m_280509_(px + 12, py + 27, px + pw - 8, py + 28, border);
        QuestCategoryIcons.draw(g, category, px + 17, py + 13, ornament);
        g.m_280614_(f_96547_, shorten(previewName(), pw - 68), px + 31, py + 14, ornament, true);
        GuiIcons.COLLAPSE.draw(g, px + pw - 22, py + 14, ornament);
        g.m_280614_(f_96547_, c("sample_task"), px + 16, py + 42, 0x543D2A, false);
        g.m_280614_(f_96547_, c("sample_task_second"), px + 16, py + 62, 0x7A654B, false);
        px = x + 12;
        py = hudY + 38;
        int hw = w - 24;
        // The HUD shadow reaches at least 60 pixels down even in a short area.
        int hh = Math.max(60, hudHeight - 50);
        // HUD strip fades out towards the right
        for (int offset = 0; offset < hw; offset++) {
            // Opacity falls linearly across the strip: with hw 240, column 120 gets alpha 0.5,
            // i.e. 128 in the top byte.
            float alpha = 1.0F - offset / (float) hw;
            g.m_280509_(px + offset, py, px + offset + 1, py + 18, Math.round(255 * alpha) << 24 | category.hudBackground());
            g.m_280509_(px + offset, py, px + offset + 1, py + 1, Math.round(255 * alpha) << 24 | category.border());
            g.m_280509_(px + offset, py + 17, px + offset + 1, py + 18, Math.round(255 * alpha) << 24 | category.border());
            // Below the 18-pixel strip a black shadow fades the same way but starts at half
            // opacity (128).
            g.m_280509_(px + offset, py + 18, px + offset + 1, py + hh, Math.round(128 * alpha) << 24);
        }
        g.m_280509_(px + 2, py + 3, px + 3, py + 15, ornament);
        QuestCategoryIcons.draw(g, category, px + 8, py + 4, ornament);
        g.m_280614_(f_96547_, shorten(c("sample_task"), hw - 32), px + 22, py + 5, 0xFFFFFF, true);
        g.m_280614_(f_96547_, c("sample_goal"), px + 8, py + 29, 0xECE9DF, true);
        g.m_280614_(f_96547_, c("sample_goal_second"), px + 8, py + 46, 0xBEC9B4, true);
    }

    /**
     * Forwards the call to the book screen as well, so it keeps receiving it while this screen is
     * shown.
     */
    @Override
    public void m_86600_() { super.m_86600_(); book.m_86600_(); }

    /** Striped, scrollable backdrop behind the settings rows. */
    private class FormViewport extends AbstractWidget implements PointerCapture {
        private final ScrollPanel panel = new ScrollPanel(false);

        FormViewport() { super(0, 0, 1, 1, CategoryAuthorScreen.c("parameters")); }
        /**
         * Same bound as the clamp in buildForm: the highest first index that still fills the
         * viewport.
         */
        private int max() { return Math.max(0, rows().size() - Math.max(1, f_93619_ / ROW_HEIGHT)); }
        private void layoutPanel() {
            // Content height is the view height plus max() rows, so the scroll range is exactly
            // max() * ROW_HEIGHT pixels and each row step equals one scroll unit.
            panel.layout(new UiRect(m_252754_(), m_252907_(), f_93618_ - 7, f_93619_), f_93619_ + max() * (double) ROW_HEIGHT);
            panel.reset(first * (double) ROW_HEIGHT);
            panel.scrollbar().layout(new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7, f_93619_),
                    new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7, f_93619_), ROW_HEIGHT * .6);
        }
        private void move(int target) {
            target = Math.max(0, Math.min(max(), target));
            if (first != target) { first = target; m_232761_(); }
        }
        /**
         * Converts the pixel scroll value back to a row by rounding, e.g. 75 / 30 = 2.5 rounds to
         * row 3; move then clamps it and rebuilds only when first actually changes.
         */
        private void drag(double y) { panel.scrollbar().dragTo(y); move((int) Math.round(panel.value() / ROW_HEIGHT)); }
        @Override
        protected void m_87963_(GuiGraphics g, int px, int py, float partial) {
            layoutPanel();
            try (ScrollPanel.Content content = panel.content(g, 0)) {
                List<String> rows = rows();
                // Paints the same row range that buildForm builds, alternating stripe colours by
                // absolute row index so stripes stay stable while scrolling.
                for (int row = first; row < Math.min(rows.size(), first + f_93619_ / ROW_HEIGHT + 1); row++) {
                    int y = m_252907_() + (row - first) * ROW_HEIGHT;
                    int bottom = Math.min(m_252907_() + f_93619_, y + ROW_HEIGHT);
                    g.m_280509_(m_252754_(), y, m_252754_() + f_93618_ - 7, bottom,
                            row % 2 == 0 ? ROW_BODY : ROW_ALTERNATE);
                    // A label is drawn only when its text fits above the viewport bottom, and it
                    // is capped at 100 pixels wide.
                    if (y + 21 < m_252907_() + f_93619_) drawText(g, c(rows.get(row)), m_252754_() + 7, y + 10, 0xA5ADB7, 100);
                }
            }
            panel.scrollbar().render(g, ScrollbarSkins.EDITOR, px, py, true);
        }
        /**
         * Only acts inside the widget bounds and moves first by one row against the sign of delta,
         * so a positive delta goes toward earlier rows.
         */
        @Override public boolean m_6050_(double x, double y, double delta) { if (!m_5953_(x, y)) return false; move(first - (int) Math.signum(delta)); return true; }
        @Override public boolean m_6375_(double x, double y, int button) {
            // Only a primary-button press in the 7-pixel scrollbar strip starts a drag, and only
            // when there is something to scroll; the panel is laid out first so the press uses
            // current geometry.
            if (button != 0 || !m_5953_(x, y)) return false; if (x >= m_252754_() + f_93618_ - 7 && max() != 0) {
                layoutPanel();
                panel.scrollbar().press(x, y, button);
                drag(y);
                return true;
            } return false;
        }
        /**
         * Continues the drag only while the scrollbar reports dragging, so moves that began
         * elsewhere are ignored.
         */
        @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
            if (!panel.scrollbar().dragging() || button != 0) return false;
            drag(y);
            return true;
        }
        @Override public boolean m_6348_(double x, double y, int button) {
            return button == 0 && panel.scrollbar().release();
        }

        /**
         * Captures the pointer for the duration of a scrollbar drag, so the drag keeps tracking
         * even when the pointer leaves the widget.
         */
        @Override public boolean capturingPointer() { return panel.scrollbar().dragging(); }

        @Override protected void m_168797_(NarrationElementOutput output) { output.m_169146_(NarratedElementType.TITLE, m_6035_()); }
    }
}
