/*
 * Edits an optional quest location kept in a JSON draft, which is a deep copy of the source, so
 * changes stay on this screen until they are applied. With no draft the panel offers only a type
 * button. Choosing a type creates a draft with default dimension, coordinates, search radius and
 * label, and a later change of type resets the target and the radius. The callbacks that build()
 * registers write straight into the draft, and content() draws the field labels and either the
 * help line or the error line. save() copies only the fields the type uses into a fresh object,
 * checks it with QuestLocation.fromJson and only then hands it to apply, while the remove button
 * hands null to apply instead.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import static net.evvavo.shels_quest_book.client.dialogue.editor.QuestAuthorScreen.q;
import static net.evvavo.shels_quest_book.client.dialogue.editor.QuestAuthorScreen.s;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;

class QuestLocationScreen extends QuestEditorScreen {
    private JsonObject draft;
    private final Consumer<JsonObject> apply;
    private final Component help;
    /**
     * Holds the last save failure. When it is blank, the help text is shown in its place. Choosing
     * a type clears it.
     */
    private String error = "";

    QuestLocationScreen(WandScreen parent, JsonObject source, Consumer<JsonObject> apply) {
        this(parent, source, apply, q("edit_location"), q("help.tracking_scope"));
    }

    QuestLocationScreen(WandScreen parent, JsonObject source, Consumer<JsonObject> apply,
            Component title, Component help) {
        super(parent, title);
        this.apply = apply;
        this.help = help;
        // A null source means there is no location yet. The draft stays null until a type is
        // chosen, and every null-draft branch below depends on that.
        this.draft = source == null ? null : source.deepCopy();
    }

    @Override
    protected int panelWidth() {
        // The panel is 420 wide with no location and 480 wide once a draft exists.
        return draft == null ? 420 : 480;
    }

    @Override
    protected int panelHeight() {
        // The panel is 222 tall with no draft. It is 372 tall for an entity, to make room for the
        // entity-name row at top + 246, and 320 tall for the other types.
        return draft == null ? 222 : value("type").equals("entity") ? 372 : 320;
    }

    // Positions and entities are not searched within a radius.
    private boolean searchRadius() {
        // Returns false when there is no draft, so build() and content() can call it before a type
        // is chosen.
        return this.draft != null && !value("type").equals("position") && !value("type").equals("entity");
    }

    @Override
    protected void build() {
        // Makes two columns, with 12-pixel margins on both sides and a 12-pixel gap between them.
        // If right - left is 480, each column is (480 - 36) / 2 = 222.
        var columnWidth = (right - left - 36) / 2;
        // Without a draft the type button spans the whole panel. With a draft it takes the left
        // column, next to the dimension picker.
        button(q("location_type",
                q(draft == null ? "no_location" : "location_type." + value("type"))), left + 12,
                top + (draft == null ? 48 : 64), draft == null ? right - left - 24 : columnWidth,
                this::chooseType);
        if (draft != null) {
            button(Component.m_237113_(value("dimension") + " ▾"), left + 24 + columnWidth, top + 64, columnWidth,
                    () -> choose("dimension"));
            if (value("type").equals("position")) {
                // Splits the width into three coordinate fields separated by four 12-pixel gaps.
                // At a width of 480, each field is (480 - 48) / 3 = 144.
                var width = (right - left - 48) / 3;
                for (var index = 0; index < 3; index++) {
                    var axis = java.util.List.of("x", "y", "z").get(index);
                    // Each edit stores the typed text as a string. save() parses x, y and z as
                    // doubles later, so input that is not a number only fails when applying.
                    input(left + 12 + index * (width + 12), top + 131, width, 24, value(axis), "",
                            value -> draft.addProperty(axis, value));
                }
            } else {
                // The target field stops 120 pixels short of the right edge, which leaves space
                // for the 84-wide select button.
                input(left + 12, top + 131, right - left - 120, 24, value("target"), "",
                        value -> draft.addProperty("target", value));
                button(q("select_target"), right - 96, top + 131, 84, () -> choose("target"));
                if (searchRadius()) {
                    describe(input(right - 96, top + 194, 84, 24, value("search_radius"), "",
                            value -> draft.addProperty("search_radius", value)),
                            q("help.search_radius." + value("type")));
                }
            }
            if (value("type").equals("entity")) {
                describe(input(left + 12, top + 246, right - left - 24, 24, value("entity_name"), "",
                        value -> draft.addProperty("entity_name", value)), q("help.entity_name"));
            }
            // Leaves 112 pixels for the 104-wide clear button and its 8-pixel gap. It gives up a
            // further 96 when the radius field shares the row. At a width of 480 that is 248 with
            // the radius field and 344 without it.
            var labelWidth = right - left - (searchRadius() ? 120 : 24) - 112;
            var label = value("label");
            var dictionary = questAuthor().project.language(questAuthor().locale);
            // Uses the project's translation for the current locale when the label is a dictionary
            // key. A blank label shows the automatic-label text, and any other value is turned
            // into a component from the raw label.
            var labelText = dictionary.has(label) ? dictionary.get(label).getAsString()
                    : label.isBlank() ? q("automatic_label").getString() : Component.m_237115_(label).getString();
            describe(
                    button(Component.m_237113_(labelText), left + 12, top + 194, labelWidth,
                            () -> f_96541_.m_91152_(new AuthorTextScreen(this, q("field.label").getString(), value("label"),
                                    value -> draft.addProperty("label", value)))),
                    q("help.location_label"));
            describe(
                    button(q("clear_location_label"), left + 12 + labelWidth + 8, top + 194, 104,
                            () -> {
                                // Blanks the label rather than removing it, so value("label") and
                                // save() still write an empty label.
                                draft.addProperty("label", "");
                                refresh();
                            }),
                    q("help.clear_location_label"));
            button(q("remove_location"), left + 12, footerButtonY(), 144, () -> {
                // Null tells the owner to drop the location, and the draft is discarded.
                apply.accept(null);
                m_7379_();
            });
            primaryButton("apply", footerActionEnd() - 112, footerButtonY(), 112, this::save);
        }
        footerBackButton();
    }

    private String value(String key) {
        return s(draft, key);
    }

    private void chooseType() {
        f_96541_.m_91152_(new AuthorSelectScreen(this, q("field.type").getString(),
                java.util.List.of("position", "structure", "biome", "poi", "entity").stream()
                        .map(type -> new AuthorSelectScreen.Entry(type, q("location_type." + type),
                                q("help.location_type." + type))).toList(),
                type -> {
                    // Only the first choice creates the draft. The type itself is written below,
                    // so the defaults never include a type.
                    if (draft == null) {
                        draft = new JsonObject();
                        draft.addProperty("dimension", "minecraft:overworld");
                        draft.addProperty("x", 0);
                        draft.addProperty("y", 64);
                        draft.addProperty("z", 0);
                        draft.addProperty("search_radius", 8);
                        draft.addProperty("label", "");
                    }
                    // Reselecting the current type keeps the typed target and radius. A real
                    // change swaps in a default target and that type's default radius, and drops
                    // any entity name.
                    if (!type.equals(value("type"))) {
                        draft.addProperty("target", switch (type) {
                            case "structure" -> "minecraft:village_plains";
                            case "biome" -> "minecraft:plains";
                            case "poi" -> "minecraft:home";
                            case "entity" -> "minecraft:villager";
                            // A position has no target, so it gets an empty string.
                            default -> "";
                        });
                        draft.addProperty("search_radius", QuestLocation.defaultSearchRadius(type));
                        draft.remove("entity_name");
                    }
                    draft.addProperty("type", type);
                    error = "";
                    // Returns to this screen, where the widgets are laid out again for the new
                    // type.
                    f_96541_.m_91152_(this);
                }));
    }

    private void choose(String field) {
        var dimensions = new java.util.ArrayList<String>();
        // The dimension list comes from the client's connection. Without a connection the picker
        // opens empty.
        if (field.equals("dimension") && f_96541_.m_91403_() != null) {
            f_96541_.m_91403_().m_105151_().forEach(id -> dimensions.add(id.m_135782_().toString()));
        }
        var entries = field.equals("dimension")
                ? dimensions.stream().sorted().map(id -> new AuthorSelectScreen.Entry(id, Component.m_237113_(id),
                        Component.m_237119_())).toList()
                : AuthorTargetSuggestions.entries(value("type"), new JsonObject()).stream().map(entry -> new AuthorSelectScreen.Entry(entry.value(),
                        entry.title(), entry.detail())).toList();
        f_96541_.m_91152_(new AuthorSelectScreen(this, q("field." + field).getString(), entries,
                value -> draft.addProperty(field, value)));
    }

    /**
     * Builds a new object instead of reusing the draft, so fields left over from another type,
     * such as coordinates on a biome, are never saved.
     */
    private void save() {
        try {
            var data = new JsonObject();
            var type = value("type");
            data.addProperty("type", type);
            data.addProperty("dimension", value("dimension"));
            data.addProperty("label", value("label"));
            if (type.equals("position")) {
                for (var axis : java.util.List.of("x", "y", "z")) {
                    // The value is stripped before parsing, so " 12.5 " is accepted. Text like
                    // "abc" throws a NumberFormatException, which the catch below reports.
                    data.addProperty(axis, Double.parseDouble(value(axis).strip()));
                }
            } else {
                data.addProperty("target", value("target").strip());
                // The radius is written only for types that search within one, and it must parse
                // as an integer.
                if (searchRadius()) {
                    data.addProperty("search_radius",
                            Integer.parseInt(value("search_radius").strip()));
                }
                if (type.equals("entity")) {
                    data.addProperty("entity_name", value("entity_name").strip());
                }
            }
            // Used only as a check, and the result is discarded. If it throws, apply is never
            // called and the screen stays open with the message.
            QuestLocation.fromJson(data);
            apply.accept(data);
            m_7379_();
        } catch (RuntimeException exception) {
            // Exceptions without a message fall back to the generic invalid-location text.
            error = exception.getMessage() == null ? q("invalid_location").getString() : exception.getMessage();
        }
    }

    @Override
    protected void content(GuiGraphics g) {
        if (draft == null) {
            headingBar(g, q("no_location"), left + 12, top + 88, right - left - 24);
            drawText(g, q("help.no_location"), left + 12, top + 130, 0xa5adb7,
                    right - left - 24);
        } else {
            var columnWidth = (right - left - 36) / 2;
            drawText(g, q("field.type"), left + 12, top + 44, 0xa5adb7, columnWidth);
            drawText(g, q("field.dimension"), left + 24 + columnWidth, top + 44, 0xa5adb7, columnWidth);
            if (value("type").equals("position")) {
                var width = (right - left - 48) / 3;
                for (var index = 0; index < 3; index++) {
                    drawText(g, q("field." + java.util.List.of("x", "y", "z").get(index)),
                            left + 12 + index * (width + 12), top + 111, 0xa5adb7, width);
                }
            } else {
                // The label key comes from the type, so "biome" reads the "biome_target" text.
                drawText(g, q(value("type") + "_target"), left + 12, top + 111, 0xa5adb7,
                        right - left - 24);
            }
            drawText(g, q("field.label"), left + 12, top + 174, 0xa5adb7, right - left - 130);
            if (searchRadius()) {
                drawText(g, q("field.search_radius"), right - 96, top + 174, 0xa5adb7, 84);
            }
            if (value("type").equals("entity")) {
                drawText(g, q("entity_name"), left + 12, top + 226, 0xa5adb7, right - left - 24);
            }
            // An error replaces the help line at the same spot and is drawn in the warning colour.
            drawText(g, error.isBlank() ? help : Component.m_237113_(error), left + 12, bottom - 72,
                    error.isBlank() ? 0xa5adb7 : 0xe7c98b, right - left - 24);
        }
    }
}
