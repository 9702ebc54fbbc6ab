/*
 * Builds and drives a scrolling list of editable rows for one JSON object or array that an
 * authoring screen edits in place. collect() rebuilds the Field list each time, either from a
 * declared parameter schema (form mode, addressed by dotted paths) or from the raw keys of the
 * data plus any appended sections. build() places the viewport and the controls for the visible
 * rows through the screen, choosing a toggle, nested-editor button, number input, choice or picker
 * button, or text input per row. Writes go through put(), which updates the owning JSON and runs
 * the change callback, except number inputs, which stay as pending text in numbers until
 * validate() parses and commits them. The inner viewport draws the row stripes and labels and owns
 * scrolling: it changes first and asks the screen to refresh, which calls build() again.
 * declared(), form() and append() return this so they can be chained before the first build.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.api.client.AuthoringForms;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;

class WandFieldEditor {
    private final WandScreen screen;
    /**
     * The JSON edited in place; form mode and effectiveValues() require it to be an object, add()
     * only acts when it is an array.
     */
    private final JsonElement data;
    /**
     * Template consulted for placeholder values of absent keys and for new array elements in
     * add().
     */
    private final JsonElement defaults;
    /**
     * Keys left out of the list; in form mode an entry also hides every path below it.
     */
    private final Set<String> hidden;
    private final Runnable changed;
    /**
     * Keys flagged as required on their rows; starts from the rules derived from the defaults and
     * is replaced wholesale by declared().
     */
    private Set<String> required;
    /**
     * When true, keys that exist only in the defaults are listed too, with a null value until
     * written.
     */
    private boolean showAvailable;
    /**
     * Non-null switches collect(), put() and effectiveValues() into declared-parameter mode, where
     * field ids are dotted paths.
     */
    private AuthoringForms.Kind formKind;
    private String formType;

    /**
     * One row: id is unique across the whole list (section prefix plus key in raw mode, dotted
     * path in form mode), key is the last segment or the array index, owner is the container the
     * key lives in, and parameter is null for raw rows.
     */
    private record Field(String id, String key, JsonElement value, JsonElement owner, JsonElement defaults,
                         boolean required, AuthoringParameter parameter) {
    }

    /**
     * An extra block of data listed after the main one, with its own defaults, hidden keys and
     * required keys.
     */
    private record Section(JsonElement data, JsonElement defaults, Set<String> hidden, Set<String> required) {
    }

    private List<AuthoringParameter> declaredParameters = List.of();
    private final List<Section> sections = new ArrayList<>();
    /**
     * Pending number text per field id; kept across rebuilds so typed digits survive a refresh,
     * and written to the data only by validate().
     */
    private final Map<String, String> numbers = new LinkedHashMap<>();
    private final List<Field> fields = new ArrayList<>();
    private final FieldViewport viewport = new FieldViewport();
    /**
     * Index of the top visible row; build() and move() clamp it, and add() sets it to the maximum
     * so the next build clamps it to the last page.
     */
    private int first;
    private int visibleRows;

    /**
     * Row pitch is the control height plus 10 px of padding, but never under 30; a 24 px control
     * gives 34, a 16 px control gives 30.
     */
    private int rowHeight() {
        return Math.max(30, screen.controlHeight() + 10);
    }

    /**
     * Condition screens hide their "type" key, since the condition type is chosen elsewhere on
     * that screen.
     */
    WandFieldEditor(WandScreen screen, JsonElement data, JsonElement defaults, Runnable changed) {
        this(screen, data, defaults, changed, screen instanceof WandConditionScreen ? Set.of("type") : Set.of());
    }

    WandFieldEditor(WandScreen screen, JsonElement data, JsonElement defaults, Runnable changed,
                    Set<String> hidden) {
        this.screen = screen;
        this.data = data;
        this.defaults = defaults;
        this.changed = changed;
        // The hidden set is copied so later changes by the caller do not alter what is listed.
        this.hidden = Set.copyOf(hidden);
        this.required = WandFieldRules.required(defaults);
    }

    /**
     * Switches to an explicit required set and turns on listing of keys that exist only in the
     * defaults.
     */
    WandFieldEditor declared(Set<String> required) {
        this.required = Set.copyOf(required);
        this.showAvailable = true;
        return this;
    }

    /**
     * Enters form mode; the normalised type id is kept for the goto check in
     * chooseDeclaredPicker(), and the parameter list drives collect().
     */
    WandFieldEditor form(AuthoringForms.Kind kind, String type, JsonObject schemas) {
        this.formKind = kind;
        this.formType = AuthoringSchemas.typeId(type);
        this.declaredParameters = AuthoringSchemas.parameters(type, schemas);
        return this;
    }

    /**
     * Sections are only listed in raw mode, because collect() returns before reaching them when a
     * form is set.
     */
    WandFieldEditor append(JsonElement data, JsonElement defaults, Set<String> required, Set<String> hidden) {
        this.sections.add(new Section(data, defaults, hidden, required));
        return this;
    }

    /**
     * Recollects first, so the count reflects the data as it is now, including keys added by
     * pickers.
     */
    int size() {
        collect();
        return fields.size();
    }

    private void collect() {
        // Declared forms list their parameters by dotted path; otherwise the raw data and appended sections are listed.
        if (formKind != null) {
            // Form mode: one row per declared parameter, in declaration order.
            fields.clear();
            for (AuthoringParameter parameter : declaredParameters) {
                String path = parameter.path();
                // The key is the segment after the last dot; with no dot lastIndexOf gives -1, so
                // "data.item" yields "item" and "count" stays "count".
                String key = path.substring(path.lastIndexOf('.') + 1);
                // A hidden entry matches the path itself or anything under it: "data" hides
                // "data.count" but not "database".
                if (hidden.stream().anyMatch(item -> path.equals(item) || path.startsWith(item + '.'))) {
                    continue;
                }
                JsonElement parent = path.contains(".")
                        ? AuthoringSchemas.get(data.getAsJsonObject(), path.substring(0, path.lastIndexOf('.')))
                        : data;
                // A missing or non-object parent is replaced by a fresh empty object so row code
                // that inspects owner still has an object; form writes go through the path in
                // put(), not through this owner.
                JsonElement owner = parent.isJsonObject() ? parent : new JsonObject();
                // Wrapping the parameter default under its own key lets defaultFor(field) find it
                // exactly as it does for raw rows.
                JsonObject declaredDefaults = new JsonObject();
                declaredDefaults.add(key, parameter.defaultValue());
                fields.add(new Field(path, key, AuthoringSchemas.get(data.getAsJsonObject(), path), owner,
                        declaredDefaults, parameter.required(), parameter));
            }
            return;
        }
        fields.clear();
        // The main data gets prefix "0/" and appended sections "1/", "2/" and so on, so the same
        // key in two sections keeps two distinct ids in numbers.
        collect(new Section(data, defaults, hidden, required), "0/");
        for (int i = 0; i < sections.size(); i++) {
            collect(sections.get(i), (i + 1) + "/");
        }
    }

    private void collect(Section section, String prefix) {
        JsonElement owner = section.data();
        if (owner.isJsonObject()) {
            // The set merges keys from the defaults and the data without duplicates; the rows are
            // then sorted alphabetically.
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            if (showAvailable && section.defaults() != null && section.defaults().isJsonObject()) {
                keys.addAll(section.defaults().getAsJsonObject().keySet());
            }
            keys.addAll(owner.getAsJsonObject().keySet());
            for (String key : keys.stream().sorted().toList()) {
                // Raw mode only hides exact keys at this level, with no path matching.
                if (!section.hidden().contains(key)) {
                    fields.add(new Field(prefix + key, key,
                            owner.getAsJsonObject().has(key) ? owner.getAsJsonObject().get(key) : JsonNull.INSTANCE,
                            owner, section.defaults(), section.required().contains(key), null));
                }
            }
        } else {
            // Any non-object data is read as an array: each element becomes a row keyed by its
            // index and is never marked required.
            for (int i = 0; i < owner.getAsJsonArray().size(); i++) {
                fields.add(new Field(prefix + i, Integer.toString(i), owner.getAsJsonArray().get(i), owner,
                        section.defaults(), false, null));
            }
        }
    }

    void build(int x, int y, int width, int height) {
        collect();
        // At least one row is always shown; e.g. 12 fields in 100 px with 30 px rows give 3 rows
        // and first is clamped to at most 9.
        visibleRows = Math.max(1, height / rowHeight());
        first = Math.max(0, Math.min(first, Math.max(0, fields.size() - visibleRows)));
        viewport.m_252865_(x);
        viewport.m_253211_(y);
        viewport.m_93674_(width);
        viewport.setHeight(height);
        // The viewport is registered before the row controls it frames.
        screen.widget(viewport);
        // One extra partly visible row is built when the height is not a multiple of the row
        // pitch: 100 px / 30 px builds 4 rows, and clipWidget() trims the last.
        for (int i = first; i < Math.min(fields.size(), first + visibleRows + (height % rowHeight() == 0 ? 0 : 1)); i++) {
            // The child count before this row lets the clipping loop touch only the widgets this
            // row adds.
            int widgetStart = screen.m_6702_().size();
            var field = fields.get(i);
            String key = field.key();
            // A null field with a default displays the default, while the stored value stays null
            // until something is written.
            JsonElement value = field.value().isJsonNull() && defaultFor(field) != null ? defaultFor(field) : field.value();
            JsonElement owner = field.owner();
            int rowY = y + (i - first) * rowHeight() + 5;
            // Array rows carry a delete icon, so their controls stop 33 px from the right edge
            // instead of 10.
            boolean removable = owner.isJsonArray();
            int controlX = x + 108;
            int end = x + width - (removable ? 33 : 10);
            int controlWidth = end - controlX;
            // Non-primitives, BOOLEAN editors, and booleans not forced to TEXT get a button;
            // everything else is a number or text control.
            if (!value.isJsonPrimitive() || editor(field) == AuthoringParameter.Editor.BOOLEAN
                    || (value.getAsJsonPrimitive().isBoolean() && editor(field) != AuthoringParameter.Editor.TEXT)) {
                if (!value.isJsonPrimitive()) {
                    // Nested values show their kind and item count; a null with no default asks
                    // for a value type.
                    String description = value.isJsonObject() ? "配置对象 · " + value.getAsJsonObject().size() + " 项"
                            : value.isJsonArray() ? "配置列表 · " + value.getAsJsonArray().size() + " 项" : "选择参数类型";
                    screen.button(Component.m_237113_(description), controlX, rowY, controlWidth, () -> {
                        Minecraft mc = Minecraft.m_91087_();
                        // When a default is being shown for a null field, the default is
                        // deep-copied and stored first, so the nested editor mutates the stored
                        // copy and never the shared defaults.
                        JsonElement nested = field.value().isJsonNull() && !value.isJsonNull()
                                ? value.deepCopy() : value;
                        if (field.value().isJsonNull() && !value.isJsonNull()) {
                            put(field, nested);
                        }
                        // A null without any default first asks which kind of value to create,
                        // then stores it and rebuilds.
                        if (value.isJsonNull()) {
                            chooseValue(next -> {
                                put(field, next);
                                screen.refresh();
                            });
                        } else if (key.equals("messages") && owner.isJsonObject() && (screen.author() != null
                                || screen.questAuthor() != null)) {
                            mc.m_91152_(new AuthorMessagesScreen(screen, owner.getAsJsonObject()));
                        } else if (key.equals("arguments") && nested.isJsonArray() && (screen.author() != null
                                || screen.questAuthor() != null)) {
                            mc.m_91152_(new AuthorArgumentsScreen(screen, nested.getAsJsonArray(), next -> put(field, next)));
                        } else if (key.equals("quests") && nested.isJsonArray()) {
                            mc.m_91152_(new AuthorIdListScreen(screen, name(key), nested.getAsJsonArray()));
                        } else if (screen.questAuthor() != null && key.equals("location")
                                && value.isJsonObject()) {
                            mc.m_91152_(new QuestLocationScreen(screen, value.getAsJsonObject(), next -> {
                                if (next == null) owner.getAsJsonObject().remove(key);
                                else put(field, next);
                                changed.run();
                            }));
                        } else {
                            // Any other nested value opens a recursive field screen, with the
                            // matching default passed down as its template.
                            mc.m_91152_(new WandFieldsScreen(screen, name(key), nested, defaultFor(field),
                                    next -> put(field, next), false));
                        }
                    });
                } else {
                    JsonPrimitive primitive = value.getAsJsonPrimitive();
                    // The toggle writes the inverse of the value captured at build time, then
                    // refresh() rebuilds the row with the new label.
                    screen.button(WandScreen.label(primitive.getAsBoolean() ? "expect_yes" : "expect_no"), controlX, rowY, controlWidth, () -> {
                        put(field, new JsonPrimitive(!primitive.getAsBoolean()));
                        // The captured value was false, so check_nbt is being switched on; an
                        // empty "{}" nbt string is added if the owner has none.
                        if (key.equals("check_nbt") && !primitive.getAsBoolean()
                                && owner.isJsonObject() && !owner.getAsJsonObject().has("nbt")) {
                            owner.getAsJsonObject().addProperty("nbt", "{}");
                        }
                        screen.refresh();
                    });
                }
            } else if (editor(field) == AuthoringParameter.Editor.NUMBER
                    || (value.getAsJsonPrimitive().isNumber() && editor(field) != AuthoringParameter.Editor.TEXT)) {
                // Numbers only update the pending text map; the shown text prefers pending text so
                // an unparsed edit survives a rebuild.
                screen.input(controlX, rowY, controlWidth, screen.controlHeight(), numbers.getOrDefault(field.id(), value.getAsString()), "", next -> numbers.put(field.id(), next));
            } else {
                // Declared CHOICE parameters show the chosen label and open the choice list on
                // click.
                if (field.parameter() != null && field.parameter().editor() == AuthoringParameter.Editor.CHOICE
                        && value.getAsJsonPrimitive().isString()) {
                    screen.button(choiceName(field.parameter(), value.getAsString()), controlX, rowY, controlWidth,
                            () -> chooseDeclared(field));
                } else if (editor(field) == AuthoringParameter.Editor.AUTO && enumeration(key, owner)) {
                    screen.button(Component.m_237113_(displayEnum(key, value.getAsString())), controlX, rowY, controlWidth, () -> chooseEnum(field));
                } else {
                    // A picker or translate button takes the last 44 px of the control area, so
                    // the input is 48 px narrower to leave a 4 px gap.
                    boolean pick = hasPicker(field);
                    // Translation is offered for TRANSLATION editors, or for AUTO rows with common
                    // text keys when an author or quest author screen is present.
                    boolean translate = editor(field) == AuthoringParameter.Editor.TRANSLATION
                            || (editor(field) == AuthoringParameter.Editor.AUTO && (screen.questAuthor() != null || screen.author() != null)
                            && List.of("label", "title", "description", "text", "speaker").contains(key));
                    // Statistic types are picked, never typed, so the row is a button with a
                    // drop-down arrow.
                    if (editor(field) == AuthoringParameter.Editor.STATISTIC_TYPE
                            || (editor(field) == AuthoringParameter.Editor.AUTO && key.equals("stat_type"))) {
                        screen.button(AuthorStatisticPicker.typeName(value.getAsString()).m_6881_().m_130946_(" ▾"), controlX, rowY, controlWidth, () -> choose(field));
                    } else {
                        // Text edits are written straight into the data as string primitives,
                        // unlike number edits.
                        screen.input(controlX, rowY, controlWidth - (pick || translate ? 48 : 0), screen.controlHeight(), value.getAsString(), "", next -> put(field, new JsonPrimitive(next)));
                    }
                    // The choose button is skipped for statistic types because the whole row is
                    // already a picker button.
                    if (pick && editor(field) != AuthoringParameter.Editor.STATISTIC_TYPE
                            && (editor(field) != AuthoringParameter.Editor.AUTO || !key.equals("stat_type")))
                        screen.button("choose", end - 44, rowY, 44, () -> choose(field));
                    else if (translate) {
                        // The text editor receives the owner only when it is a hud_dialogue
                        // object; otherwise it gets null.
                        screen.button(QuestAuthorScreen.q("translate"), end - 44, rowY, 44, () -> Minecraft.m_91087_().m_91152_(new AuthorTextScreen(screen, name(key), value.getAsString(), owner.isJsonObject() && DialogueAuthorScreen.string(owner.getAsJsonObject(), "type").equals("shels_quest_book:hud_dialogue") ? owner.getAsJsonObject() : null, next -> put(field, new JsonPrimitive(next)))));
                    }
                }
            }
            // Tooltips attach to every widget whose top edge is this row's y and whose left edge
            // lies within the control area, which excludes the delete icon.
            if (field.parameter() != null && !field.parameter().tooltipKey().isBlank()) {
                for (GuiEventListener child : screen.m_6702_()) {
                    if (child instanceof AbstractWidget widget && widget.m_252907_() == rowY
                            && widget.m_252754_() >= controlX && widget.m_252754_() < end) {
                        screen.describe(widget, Component.m_237115_(field.parameter().tooltipKey()));
                    }
                }
            }
            if (removable) {
                screen.icon("delete", GuiIcons.DELETE, x + width - 29, rowY + (screen.controlHeight() - 20) / 2, () -> {
                    if (owner.isJsonArray()) {
                        // The row key of an array row is its index, so it is parsed back to an int
                        // here.
                        int removed = Integer.parseInt(key);
                        owner.getAsJsonArray().remove(removed);
                        // Re-index pending number edits of later elements in the same list.
                        String prefix = field.id().substring(0, field.id().lastIndexOf('/') + 1);
                        var shifted = new LinkedHashMap<String, String>();
                        // Example in section "0/": deleting index 1 keeps "0/0", drops "0/1" and
                        // moves "0/2" to "0/1"; ids from other sections are copied unchanged.
                        numbers.forEach((id, text) -> {
                            if (!id.startsWith(prefix)) shifted.put(id, text);
                            else {
                                int at = Integer.parseInt(id.substring(prefix.length()));
                                if (at != removed) shifted.put(prefix + (at > removed ? at - 1 : at), text);
                            }
                        });
                        numbers.clear();
                        numbers.putAll(shifted);
                    }
                    changed.run();
                    screen.refresh();
                });
            }
            // A copy of this row's slice of the children is iterated; clipping excludes the 7 px
            // scrollbar column at the right.
            for (GuiEventListener child : List.copyOf(screen.m_6702_().subList(widgetStart, screen.m_6702_().size()))) {
                if (child instanceof AbstractWidget widget) {
                    screen.clipWidget(widget, x, y, width - 7, height);
                }
            }
        }
    }

    /**
     * All pending numbers are parsed before any is written, so one bad entry throws
     * IllegalArgumentException, with its message shown as-is, and leaves both the data and the
     * pending map untouched.
     */
    void validate() {
        collect();
        var parsed = new LinkedHashMap<String, BigDecimal>();
        numbers.forEach((key, value) -> {
            try {
                // Surrounding spaces are stripped, so " 2.50 " parses to 2.50 and keeps its scale.
                parsed.put(key, new BigDecimal(value.strip()));
            } catch (NumberFormatException ignored) {
                throw new IllegalArgumentException("请输入有效数字");
            }
        });
        // Only ids that still match a current row are written; leftovers are dropped by the clear
        // below.
        fields.forEach(field -> {
            if (parsed.containsKey(field.id())) put(field, new JsonPrimitive(parsed.get(field.id())));
        });
        numbers.clear();
    }

    private String name(String key) {
        // For statistic objectives the target field gets its own label.
        if (key.equals("target") && data.isJsonObject()
                && WandConditionPickerScreen.local(DialogueAuthorScreen.string(data.getAsJsonObject(), "type")).equals("statistic")) {
            return QuestAuthorScreen.q("field.stat_target").getString();
        }
        String translated = "quest.shels_quest_book.author.field." + key;
        // Author screens use a translation key when one exists; anything else falls back to the
        // config screen's field names.
        return (screen.questAuthor() != null || screen.author() != null)
                && I18n.m_118936_(translated)
                ? Component.m_237115_(translated).getString() : AuthorConfigScreen.fieldName(key);
    }

    private String name(Field field) {
        // A declared label key wins over the key-based name.
        return field.parameter() != null && !field.parameter().labelKey().isBlank()
                ? Component.m_237115_(field.parameter().labelKey()).getString()
                : name(field.key());
    }

    private AuthoringParameter.Editor editor(Field field) {
        // Raw rows are always treated as AUTO, so their control is chosen from the value and key
        // alone.
        return field.parameter() == null ? AuthoringParameter.Editor.AUTO : field.parameter().editor();
    }

    private Component choiceName(AuthoringParameter parameter, String value) {
        // The label of the matching choice is used; a blank label or an unmatched value falls back
        // to the raw value.
        return parameter.choices().stream().filter(choice -> choice.value().equals(value)).findFirst()
                .map(choice -> choice.labelKey().isBlank() ? Component.m_237113_(value)
                : Component.m_237115_(choice.labelKey())).orElse(Component.m_237113_(value));
    }

    private void chooseDeclared(Field field) {
        // Each entry shows the choice label with the raw value as detail; the selection is stored
        // as a string.
        Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(screen, name(field),
                field.parameter().choices().stream().map(choice -> new AuthorSelectScreen.Entry(choice.value(),
                        choiceName(field.parameter(), choice.value()),
                        Component.m_237113_(choice.value()))).toList(),
                next -> put(field, new JsonPrimitive(next))));
    }

    private JsonElement defaultFor(Field field) {
        return defaultFor(field.key(), field.defaults());
    }

    /**
     * Object defaults are looked up by key; array defaults return their first element for any key,
     * so every row of a list shares one template; anything else yields null.
     */
    private JsonElement defaultFor(String key, JsonElement defaults) {
        if (defaults != null && defaults.isJsonObject() && defaults.getAsJsonObject().has(key))
            return defaults.getAsJsonObject().get(key);
        if (defaults != null && defaults.isJsonArray() && !defaults.getAsJsonArray().isEmpty())
            return defaults.getAsJsonArray().get(0);
        return null;
    }

    private void put(Field field, JsonElement value) {
        if (formKind != null) {
            // Form mode writes by the field's dotted path into the root data, not into the owner
            // captured by collect().
            AuthoringSchemas.put(data.getAsJsonObject(), field.id(), value);
        } else if (field.owner().isJsonObject()) {
            field.owner().getAsJsonObject().add(field.key(), value);
        } else {
            // Array rows overwrite the element at their index.
            field.owner().getAsJsonArray().set(Integer.parseInt(field.key()), value);
        }
        // Every write runs the change callback once.
        changed.run();
    }

    void add() {
        // Only lists can grow; object data returns without change.
        if (!data.isJsonArray()) return;
        // The key is irrelevant for array defaults, which return their first element; with no
        // template the first existing element is copied instead.
        JsonElement template = defaultFor("", defaults);
        if (template == null && !data.getAsJsonArray().isEmpty()) template = data.getAsJsonArray().get(0);
        if (template != null) {
            // A deep copy keeps the new element from sharing nested objects with its template.
            data.getAsJsonArray().add(template.deepCopy());
            changed.run();
            // Setting first to the maximum makes build() clamp it to the last page, so the new
            // element is in view.
            first = Integer.MAX_VALUE;
            screen.refresh();
            return;
        }
        // An empty list without defaults asks for a value type first.
        chooseValue(next -> {
            data.getAsJsonArray().add(next);
            changed.run();
            first = Integer.MAX_VALUE;
            screen.refresh();
        });
    }

    private void chooseValue(Consumer<JsonElement> select) {
        Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(screen, "选择参数类型",
                List.of(new AuthorSelectScreen.Entry("text", Component.m_237113_("文本"), Component.m_237119_()),
                        new AuthorSelectScreen.Entry("number", Component.m_237113_("数字"), Component.m_237119_()),
                        new AuthorSelectScreen.Entry("boolean", Component.m_237113_("开关"), Component.m_237119_()),
                        new AuthorSelectScreen.Entry("object", Component.m_237113_("参数对象"), Component.m_237119_()),
                        new AuthorSelectScreen.Entry("array", Component.m_237113_("参数列表"), Component.m_237119_())),
                type -> select.accept(switch (type) {
                    case "number" -> new JsonPrimitive(0);
                    case "boolean" -> new JsonPrimitive(true);
                    case "object" -> new JsonObject();
                    case "array" -> new JsonArray();
                    default -> new JsonPrimitive("");
                })));
    }

    private boolean enumeration(String key, JsonElement data) {
        // Fixed value lists apply to the unit key under quest authoring and to weather and game
        // mode keys of the matching types.
        if (!data.isJsonObject()) return false;
        if (screen.questAuthor() != null && key.equals("unit")) return true;
        String type = WandConditionPickerScreen.local(DialogueAuthorScreen.string(data.getAsJsonObject(), "type"));
        return type.equals("weather") && key.equals("weather") || type.equals("game_mode") && key.equals("mode");
    }

    private String displayEnum(String key, String value) {
        // The key is not used; unknown values are shown as they are.
        return switch (value) {
            case "points" -> "经验点数";
            case "levels" -> "经验等级";
            case "clear" -> "晴天";
            case "rain" -> "雨天";
            case "thunder" -> "雷暴";
            case "survival" -> "生存模式";
            case "creative" -> "创造模式";
            case "adventure" -> "冒险模式";
            case "spectator" -> "旁观模式";
            default -> value;
        };
    }

    private void chooseEnum(Field field) {
        String key = field.key();
        // Keys other than unit and weather get the game mode list, which matches the three keys
        // enumeration() accepts.
        List<String> values = key.equals("unit") ? List.of("points", "levels")
                : key.equals("weather") ? List.of("clear", "rain", "thunder")
                : List.of("survival", "creative", "adventure", "spectator");
        Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(screen, name(key),
                values.stream().map(value -> new AuthorSelectScreen.Entry(value, Component.m_237113_(displayEnum(key, value)), Component.m_237113_(value))).toList(),
                next -> put(field, new JsonPrimitive(next))));
    }

    private boolean hasPicker(Field field) {
        var editor = editor(field);
        String key = field.key();
        JsonElement owner = field.owner();
        // Declared suggestion providers always get a picker.
        if (field.parameter() != null && !field.parameter().suggestions().isBlank()) return true;
        // Relies on enum order: ITEM and every editor declared after it are picker kinds.
        if (editor.ordinal() >= AuthoringParameter.Editor.ITEM.ordinal()) return true;
        // Raw object rows get pickers for well-known reference keys, and for target when an author
        // screen exists.
        return field.parameter() == null && owner.isJsonObject() && (List.of("quest", "flag", "dialogue", "stage", "node", "message", "status", "item", "dimension", "biome", "advancement", "stat_type").contains(key)
                || key.equals("target") && (screen.questAuthor() != null || screen.author() != null));
    }

    private JsonObject effectiveValues() {
        // Works on a deep copy, so filling defaults and pending numbers for suggestion providers
        // never touches the edited data.
        JsonObject result = data.getAsJsonObject().deepCopy();
        if (formKind != null) {
            for (AuthoringParameter parameter : declaredParameters) {
                // Unset declared paths are filled with their defaults, so providers see the
                // effective form.
                if (AuthoringSchemas.get(result, parameter.path()).isJsonNull()) {
                    AuthoringSchemas.put(result, parameter.path(), parameter.defaultValue());
                }
            }
        }
        // Pending numbers overlay the copy by field id; text that does not parse is skipped here
        // rather than rejected.
        numbers.forEach((path, value) -> {
            try {
                AuthoringSchemas.put(result, path, new JsonPrimitive(new BigDecimal(value.strip())));
            } catch (NumberFormatException ignored) {
            }
        });
        return result;
    }

    private void choose(Field field) {
        String key = field.key();
        JsonObject object = field.owner().getAsJsonObject();
        // Changing a parent reference clears the values that depended on it.
        Consumer<String> accept = next -> {
            // When a reference changes, the values scoped to it are cleared: a new quest drops
            // stage, a new dialogue drops node and message, a new node drops message.
            if (!DialogueAuthorScreen.string(object, key).equals(next)) {
                if (key.equals("quest")) object.remove("stage");
                if (key.equals("dialogue")) {
                    object.remove("node");
                    object.remove("message");
                }
                if (key.equals("node")) object.remove("message");
            }
            put(field, new JsonPrimitive(next));
        };
        var mc = Minecraft.m_91087_();
        // Suggestion providers take priority; a missing provider, a null result or a thrown
        // RuntimeException leads to an empty list, with a warning logged for the exception.
        if (field.parameter() != null && !field.parameter().suggestions().isBlank()) {
            var provider = AuthoringForms.suggestions(field.parameter().suggestions());
            List<AuthoringForms.Suggestion> choices = List.of();
            if (provider != null) {
                try {
                    var supplied = provider.entries(new AuthoringForms.SuggestionContext(effectiveValues(), field.id()));
                    if (supplied != null) choices = supplied.stream().filter(Objects::nonNull).toList();
                } catch (RuntimeException error) {
                    ShelsQuestBook.LOGGER.warn("无法加载编辑参数 {} 的候选列表 {}", field.id(), field.parameter().suggestions(), error);
                }
            }
            mc.m_91152_(new AuthorSelectScreen(screen, name(field), choices.stream()
                    .map(entry -> new AuthorSelectScreen.Entry(entry.value(), entry.title(), entry.detail())).toList(), accept));
            return;
        }
        // Declared non-AUTO editors are handled by their own dispatcher.
        if (!(editor(field) == AuthoringParameter.Editor.AUTO)) {
            chooseDeclaredPicker(field, accept);
            return;
        }
        // For target, the picker depends on the objective or action type stored beside it.
        if (key.equals("target")) {
            String type = WandConditionPickerScreen.local(DialogueAuthorScreen.string(object, "type"));
            if (type.equals("goto") && screen.author() != null) {
                screen.author().selectNodes(screen, accept);
                return;
            }
            if (type.equals("statistic")) {
                // Statistic targets are filtered by the "data" sub-object when present, or by an
                // empty object.
                AuthorStatisticPicker.targets(screen, object.has("data")
                        ? object.getAsJsonObject("data") : new JsonObject(), accept);
                return;
            }
            if (List.of("collect_item", "submit_item", "craft_item").contains(type)) {
                mc.m_91152_(new AuthorSelectScreen(screen, name(key),
                        ForgeRegistries.ITEMS.getEntries().stream().map(entry -> new AuthorSelectScreen.Entry(
                                entry.getKey().m_135782_().toString(), entry.getValue().m_41466_(),
                                Component.m_237113_(entry.getKey().m_135782_().toString()))).toList(), accept));
                return;
            }
            if (List.of("break_block", "place_block").contains(type)) {
                mc.m_91152_(new AuthorSelectScreen(screen, name(key),
                        ForgeRegistries.BLOCKS.getEntries().stream().map(entry -> new AuthorSelectScreen.Entry(
                                entry.getKey().m_135782_().toString(), entry.getValue().m_49954_(),
                                Component.m_237113_(entry.getKey().m_135782_().toString()))).toList(), accept));
                return;
            }
            if (type.equals("kill")) {
                mc.m_91152_(new AuthorSelectScreen(screen, name(key),
                        ForgeRegistries.ENTITY_TYPES.getEntries().stream().map(entry -> new AuthorSelectScreen.Entry(
                                entry.getKey().m_135782_().toString(), entry.getValue().m_20676_(),
                                Component.m_237113_(entry.getKey().m_135782_().toString()))).toList(), accept));
                return;
            }
            if (type.equals("dialogue")) {
                mc.m_91152_(WandPickerScreen.dialogues(screen, accept));
                return;
            }
            // Maps the objective type to a registry kind; visit_area shares the dimension list.
            String registry = switch (type) {
                case "advancement" -> "advancement";
                case "visit_dimension", "visit_area" -> "dimension";
                case "visit_biome" -> "biome";
                default -> "";
            };
            if (registry.equals("advancement")) {
                chooseAdvancement(accept);
                return;
            }
            var ids = new ArrayList<String>();
            // Id lists are only gathered while mc.f_91073_ is set; otherwise an empty list is
            // shown.
            if (mc.f_91073_ != null) {
                if (registry.equals("dimension") && mc.m_91403_() != null) {
                    mc.m_91403_().m_105151_().forEach(id -> ids.add(id.m_135782_().toString()));
                } else if (registry.equals("biome")) AuthorTargetSuggestions.ids("biome").forEach(ids::add);
                else if (type.equals("visit_structure")) AuthorTargetSuggestions.ids("structure").forEach(ids::add);
            }
            // Biome ids become translation keys by replacing ':' with '.', e.g. "minecraft:plains"
            // to "biome.minecraft.plains".
            mc.m_91152_(new AuthorSelectScreen(screen, name(key), ids.stream().sorted()
                    .map(id -> new AuthorSelectScreen.Entry(id, registry.equals("biome")
                            ? Component.m_237115_("biome." + id.replace(':', '.'))
                            : Component.m_237113_(id),
                            Component.m_237119_())).toList(), accept));
            return;
        }
        switch (key) {
            // After a new statistic type is stored on a statistic objective, a target that does
            // not belong to it is reset to that type's first target.
            case "stat_type" -> AuthorStatisticPicker.types(screen, next -> {
                accept.accept(next);
                if (data.isJsonObject() && WandConditionPickerScreen.local(DialogueAuthorScreen.string(data.getAsJsonObject(), "type")).equals("statistic")) {
                    var objective = data.getAsJsonObject();
                    if (!AuthorStatisticPicker.contains(next, DialogueAuthorScreen.string(objective, "target"))) {
                        objective.addProperty("target", AuthorStatisticPicker.first(next));
                    }
                }
            });
            case "quest" -> mc.m_91152_(WandPickerScreen.quests(screen, accept));
            case "flag" -> mc.m_91152_(WandPickerScreen.flags(screen, DialogueAuthorScreen.string(object, key), accept));
            case "dialogue" -> mc.m_91152_(WandPickerScreen.dialogues(screen, accept));
            case "stage" -> mc.m_91152_(WandPickerScreen.stages(screen, DialogueAuthorScreen.string(object, "quest"), accept));
            case "node" -> mc.m_91152_(WandPickerScreen.nodes(screen, DialogueAuthorScreen.string(object, "dialogue"), accept));
            case "message" -> mc.m_91152_(WandPickerScreen.messages(screen, DialogueAuthorScreen.string(object, "dialogue"), DialogueAuthorScreen.string(object, "node"), accept));
            case "status" -> mc.m_91152_(WandPickerScreen.states(screen, accept));
            case "item" -> mc.m_91152_(new AuthorSelectScreen(screen, "选择物品", ForgeRegistries.ITEMS.getEntries().stream().map(entry -> new AuthorSelectScreen.Entry(entry.getKey().m_135782_().toString(), entry.getValue().m_41466_(), Component.m_237113_(entry.getKey().m_135782_().toString()))).toList(), accept));
            case "advancement" -> chooseAdvancement(accept);
            default -> {
                var ids = new ArrayList<String>();
                if (mc.f_91073_ != null) {
                    if (key.equals("dimension") && mc.m_91403_() != null) {
                        mc.m_91403_().m_105151_().forEach(id -> ids.add(id.m_135782_().toString()));
                    } else if (key.equals("biome")) AuthorTargetSuggestions.ids("biome").forEach(ids::add);
                }
                // Only biomes get the "biome." prefix; other ids are passed as translation keys
                // with ':' replaced by '.'.
                mc.m_91152_(new AuthorSelectScreen(screen, name(key), ids.stream().sorted().map(id -> new AuthorSelectScreen.Entry(id, Component.m_237115_((key.equals("biome") ? "biome." : "") + id.replace(':', '.')), Component.m_237113_(id))).toList(), accept));
            }
        }
    }

    private void chooseDeclaredPicker(Field field, Consumer<String> accept) {
        var mc = Minecraft.m_91087_();
        // Declared pickers read sibling values from the owner, which in form mode may be the empty
        // placeholder built in collect().
        JsonObject object = field.owner().getAsJsonObject();
        switch (editor(field)) {
            case QUEST -> mc.m_91152_(WandPickerScreen.quests(screen, accept));
            case FLAG -> mc.m_91152_(WandPickerScreen.flags(screen, DialogueAuthorScreen.string(object, field.key()), accept));
            case DIALOGUE -> mc.m_91152_(WandPickerScreen.dialogues(screen, accept));
            case STAGE -> mc.m_91152_(WandPickerScreen.stages(screen, DialogueAuthorScreen.string(object, "quest"), accept));
            case NODE -> {
                // Goto actions pick nodes through the author screen when one exists; otherwise the
                // node list of the sibling dialogue is used.
                if (formKind == AuthoringForms.Kind.ACTION
                        && formType.equals("shels_quest_book:goto")
                        && screen.author() != null) screen.author().selectNodes(screen, accept);
                else mc.m_91152_(WandPickerScreen.nodes(screen, DialogueAuthorScreen.string(object, "dialogue"), accept));
            }
            case MESSAGE -> mc.m_91152_(WandPickerScreen.messages(screen, DialogueAuthorScreen.string(object, "dialogue"), DialogueAuthorScreen.string(object, "node"), accept));
            case STATISTIC_TYPE -> AuthorStatisticPicker.types(screen, next -> {
                accept.accept(next);
                // The statistic type picker always checks the root data's target, whatever the
                // field path.
                JsonObject root = data.getAsJsonObject();
                if (!AuthorStatisticPicker.contains(next, DialogueAuthorScreen.string(root, "target"))) {
                    root.addProperty("target", AuthorStatisticPicker.first(next));
                }
            });
            case STATISTIC_TARGET -> AuthorStatisticPicker.targets(screen,
                    data.getAsJsonObject().has("data") ? data.getAsJsonObject().getAsJsonObject("data") : new JsonObject(), accept);
            case ADVANCEMENT -> chooseAdvancement(accept);
            default -> {
                var entries = new ArrayList<AuthorSelectScreen.Entry>();
                switch (editor(field)) {
                    case ITEM -> ForgeRegistries.ITEMS.getEntries().forEach(entry ->
                            entries.add(new AuthorSelectScreen.Entry(entry.getKey().m_135782_().toString(),
                                    entry.getValue().m_41466_(), Component.m_237113_(entry.getKey().m_135782_().toString()))));
                    case BLOCK -> ForgeRegistries.BLOCKS.getEntries().forEach(entry ->
                            entries.add(new AuthorSelectScreen.Entry(entry.getKey().m_135782_().toString(),
                                    entry.getValue().m_49954_(), Component.m_237113_(entry.getKey().m_135782_().toString()))));
                    case ENTITY -> ForgeRegistries.ENTITY_TYPES.getEntries().forEach(entry ->
                            entries.add(new AuthorSelectScreen.Entry(entry.getKey().m_135782_().toString(),
                                    entry.getValue().m_20676_(), Component.m_237113_(entry.getKey().m_135782_().toString()))));
                    default -> {
                        // A TreeSet gathers tag, dimension, biome and structure ids sorted and
                        // without duplicates.
                        var ids = new TreeSet<String>();
                        if (editor(field) == AuthoringParameter.Editor.ITEM_TAG && ForgeRegistries.ITEMS.tags() != null) {
                            ForgeRegistries.ITEMS.tags().getTagNames().forEach(tag -> ids.add(tag.f_203868_().toString()));
                        }
                        if (editor(field) == AuthoringParameter.Editor.DIMENSION && mc.m_91403_() != null) {
                            mc.m_91403_().m_105151_().forEach(id -> ids.add(id.m_135782_().toString()));
                        }
                        if (mc.f_91073_ != null && editor(field) == AuthoringParameter.Editor.BIOME) AuthorTargetSuggestions.ids("biome").forEach(ids::add);
                        if (mc.f_91073_ != null && editor(field) == AuthoringParameter.Editor.STRUCTURE) AuthorTargetSuggestions.ids("structure").forEach(ids::add);
                        ids.forEach(id -> entries.add(new AuthorSelectScreen.Entry(id, editor(field) == AuthoringParameter.Editor.BIOME
                                ? Component.m_237115_("biome." + id.replace(':', '.')) : Component.m_237113_(id), Component.m_237113_(id))));
                    }
                }
                // Registry entries are also sorted by id before the list opens.
                entries.sort(Comparator.comparing(AuthorSelectScreen.Entry::id));
                mc.m_91152_(new AuthorSelectScreen(screen, name(field), entries, accept));
            }
        }
    }

    private void chooseAdvancement(Consumer<String> accept) {
        var mc = Minecraft.m_91087_();
        var entries = new ArrayList<AuthorSelectScreen.Entry>();
        // Advancements are only listed when mc.m_91403_() is non-null, sorted by id.
        if (mc.m_91403_() != null) mc.m_91403_().m_105145_().m_104396_().m_139344_().stream()
                .sorted(Comparator.comparing(entry -> entry.m_138327_().toString()))
                .forEach(entry -> {
                    String id = entry.m_138327_().toString();
                    var display = entry.m_138320_();
                    Component title = display == null ? Component.m_237113_(id) : display.m_14977_();
                    // The id is shown as detail only when it differs from the title, so entries
                    // without display info do not repeat it.
                    entries.add(new AuthorSelectScreen.Entry(id, title,
                            title.getString().equals(id) ? Component.m_237119_() : Component.m_237113_(id)));
                });
        mc.m_91152_(new AuthorSelectScreen(screen, name("advancement"), entries, accept));
    }

    /**
     * Draws the list background, row stripes and labels, and turns wheel and scrollbar input into
     * changes of first followed by a full rebuild of the row controls.
     */
    private class FieldViewport extends AbstractWidget implements PointerCapture {
        private final ScrollPanel panel = new ScrollPanel(false);

        FieldViewport() {
            super(0, 0, 1, 1, Component.m_237113_("参数列表"));
        }

        private int max() {
            // Highest valid value of first; zero when all rows fit.
            return Math.max(0, fields.size() - visibleRows);
        }

        private void layoutPanel() {
            // The scroll range is max() rows in pixels: with max 9 and 30 px rows the content is
            // 270 px taller than the viewport.
            panel.layout(new UiRect(m_252754_(), m_252907_(), f_93618_ - 7, f_93619_),
                    f_93619_ + (double) max() * rowHeight());
            // The panel offset is reset from first each time, so first stays the only scroll
            // state.
            panel.reset((double) first * rowHeight());
            panel.scrollbar().layout(new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7, f_93619_),
                    new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7, f_93619_), 18);
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float dt) {
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, WandScreen.AREA_BODY);
            layoutPanel();
            try (var ignored = panel.content(g, 0)) {
                for (int i = first; i < Math.min(fields.size(), first + visibleRows
                        + (f_93619_ % rowHeight() == 0 ? 0 : 1)); i++) {
                    int y = m_252907_() + (i - first) * rowHeight();
                    g.m_280509_(m_252754_(), y, m_252754_() + f_93618_ - 7, y + rowHeight(),
                            i % 2 == 0 ? WandScreen.ROW_BODY : WandScreen.ROW_ALTERNATE);
                    g.m_280509_(m_252754_(), y + rowHeight() - 1, m_252754_() + f_93618_ - 7,
                            y + rowHeight(), WandScreen.ROW_BORDER);
                    String key = fields.get(i).key();
                    // Array rows are labelled by one-based position, index 0 showing as item 1.
                    screen.drawText(g, Component.m_237113_(fields.get(i).owner().isJsonArray()
                            ? "第 " + (Integer.parseInt(key) + 1) + " 项" : name(fields.get(i))),
                            m_252754_() + 7, y + (rowHeight()
                                    - (int) Math.ceil(Minecraft.m_91087_().f_91062_.f_92710_ * screen.bodyTextScale())) / 2,
                            0xA5ADB7, 96);
                }
            }
            // An empty list shows a notice instead of rows.
            if (fields.isEmpty()) {
                g.m_280056_(Minecraft.m_91087_().f_91062_, "此类型没有额外参数",
                        m_252754_() + 8, m_252907_() + 10, 0xA5ADB7, false);
            }
            panel.scrollbar().render(g, ScrollbarSkins.EDITOR, mx, my, true);
        }

        private void move(int next) {
            // Clamped to 0..max(); refresh only runs when the top row actually changes.
            next = Math.max(0, Math.min(max(), next));
            if (next != first) {
                first = next;
                screen.refresh();
            }
        }

        private void drag(double y) {
            panel.scrollbar().dragTo(y);
            // Pixel offset to row: a value of 75 with 30 px rows rounds 2.5 up to row 3.
            move((int) Math.round(panel.value() / rowHeight()));
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            // Presses count only in the right 7 px scrollbar column and only when the list can
            // scroll.
            if (button == 0 && m_5953_(x, y) && !(x < m_252754_() + f_93618_ - 7)
                    && max() != 0) {
                layoutPanel();
                panel.scrollbar().press(x, y, button);
                drag(y);
                return true;
            }
            return false;
        }

        @Override
        public boolean m_7979_(double x, double y, int button, double dx, double dy) {
            // Drags are followed only while the scrollbar owns the drag.
            if (panel.scrollbar().dragging() && button == 0) {
                drag(y);
                return true;
            }
            return false;
        }

        @Override
        public boolean m_6348_(double x, double y, int button) {
            return button == 0 && panel.scrollbar().release();
        }

        @Override
        public boolean capturingPointer() {
            return panel.scrollbar().dragging();
        }

        @Override
        public boolean m_6050_(double x, double y, double delta) {
            if (!m_5953_(x, y)) return false;
            // Each wheel step moves one row opposite to the sign of delta, so a positive delta
            // moves toward the top.
            move(first - (int) Math.signum(delta));
            return true;
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            // Narration reads the widget's fixed list title.
            output.m_169146_(NarratedElementType.TITLE, m_6035_());
        }
    }
}
