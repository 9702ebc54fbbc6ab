/*
 * Builds the list editor for one JSON array field of a quest draft (stages, prerequisites,
 * objectives, rewards or actions), selected by the kind string. rows turns each array element into
 * a list row, and its edit, delete and move callbacks change the shared JsonArray in place and
 * then call author.changed(). add, copyInventory and choosePrerequisite open picker or editor
 * screens, and they append to the array only when those screens return a value. Every path that
 * writes to the array ends with changed(), and delete and move also run the rebuild callback so
 * row indexes stay current.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.quest.authoring.QuestProject;
import net.evvavo.shels_quest_book.quest.definition.QuestObjectiveRule;
import net.evvavo.shels_quest_book.quest.item.QuestItemReward;

/** 阶段和有序目标/条件/奖励/动作复用同一组列表工具。 */
class QuestArrayScreen extends QuestEditorScreen {
    /**
     * The draft object that holds the edited array. It is read through QuestAuthorScreen.array on
     * each use, so the list and title always show its current contents.
     */
    private final JsonObject owner;
    /**
     * field names the array property on owner. kind chooses the labels, editors and seeds; the
     * values used are "stage", "prerequisite", "objective", "reward" and "action".
     */
    private final String field, kind;

    QuestArrayScreen(WandScreen parent, JsonObject owner, String field, String kind) {
        // The title passed to super uses the array size at construction time. m_96636_ below
        // recomputes it, so the heading follows later additions and deletions.
        super(parent, QuestAuthorScreen.q(field, QuestAuthorScreen.array(owner, field).size()));
        this.owner = owner;
        this.field = field;
        this.kind = kind;
    }

    @Override
    protected int panelWidth() {
        return 560;
    }

    @Override
    protected int panelHeight() {
        return 370;
    }

    @Override
    protected void build() {
        // The add button sits in the top-right corner, and its tooltip key is built from kind, for
        // example "add_reward".
        var add = describe(icon("add_parameter", GuiIcons.ADD, right - 36, top + 44, () -> add(this, owner, field, kind)), QuestAuthorScreen.q("add_" + kind));
        // Only objective lists get the completion-rule selector, which is placed to the left of
        // the add button.
        if (kind.equals("objective")) ruleButton(this, owner, add);
        // The list fills the panel between the heading row and the footer, with a 12-pixel inset
        // on each side.
        var list = list(left + 12, top + 78, right - left - 24, bottom - top - 138, f_96539_, false).framed();
        // m_232761_ is passed as the rebuild callback, so deleting or reordering a row rebuilds
        // this screen's widgets with fresh indexes.
        list.rows(rows(this, owner, field, kind, () -> m_232761_()), 0);
        footerBackButton();
    }

    @Override
    public Component m_96636_() {
        return QuestAuthorScreen.q(field, QuestAuthorScreen.array(owner, field).size());
    }

    @Override
    protected void content(GuiGraphics g) {
        headingBar(g, m_96636_(), left + 12, top + 42, right - left - 24);
    }

    /**
     * Creates one row per array element. The lambdas capture index, which is only valid until the
     * array changes, and for that reason delete and move always call rebuild.
     */
    static List<WandList.Row> rows(WandScreen screen, JsonObject owner, String field, String kind, Runnable rebuild) {
        JsonArray items = QuestAuthorScreen.array(owner, field);
        var rows = new ArrayList<WandList.Row>();
        QuestAuthorScreen author = screen.questAuthor();
        for (int i = 0; i < items.size(); i++) {
            int index = i;
            var item = items.get(i);
            // Object elements take their "id" property. Plain string elements, such as
            // prerequisite quest ids, use the string itself as the id.
            String id = item.isJsonObject() ? QuestAuthorScreen.s(item.getAsJsonObject(), "id") : item.getAsString();
            // The display name is the stage title, the localized action name, or the localized
            // type name. A non-object element falls back to its id.
            String name = item.isJsonObject()
                    ? (kind.equals("stage") ? QuestAuthorScreen.s(item.getAsJsonObject(), "title")
                    : kind.equals("action") ? AuthorActionsScreen.name(QuestAuthorScreen.s(item.getAsJsonObject(), "type")).getString()
                    : typeName(kind, QuestAuthorScreen.s(item.getAsJsonObject(), "type")).getString())
                    : id;
            // A stage title may be a language key. If the project language for the author's locale
            // has that key, its translation is shown instead.
            if (kind.equals("stage")) {
                JsonObject lang = author.project.language(author.locale);
                if (lang.has(name)) name = lang.get(name).getAsString();
            }
            // Item rewards are labelled by stack name and amount. For example, data with count 3
            // shows "<item name> ×3", and a missing count shows ×1.
            if (kind.equals("reward") && item.isJsonObject()
                    && List.of("item", "shels_quest_book:item").contains(QuestAuthorScreen.s(item.getAsJsonObject(), "type"))) {
                try {
                    JsonObject data = item.getAsJsonObject().getAsJsonObject("data");
                    // If the data is missing or does not parse into a stack, the RuntimeException
                    // is swallowed and the type-based name computed above is kept.
                    int count = data.has("count") ? data.get("count").getAsInt() : 1;
                    name = QuestItemReward.stack(data, 1).m_41786_().getString() + " ×" + count;
                } catch (RuntimeException ignored) {
                }
            }
            // Each kind opens its own editor. Stages are edited in place inside QuestStageScreen.
            // The other kinds return a replacement value that is written back at the captured
            // index.
            Runnable edit = () -> {
                if (kind.equals("prerequisite")) choosePrerequisite(screen, next -> {
                    items.set(index, new JsonPrimitive(next));
                    author.changed();
                });
                else if (kind.equals("stage"))
                    Minecraft.m_91087_().m_91152_(new QuestStageScreen(screen, item.getAsJsonObject()));
                else if (kind.equals("reward"))
                    Minecraft.m_91087_().m_91152_(QuestRewardScreen.create(screen, item.getAsJsonObject(), next -> {
                        items.set(index, next);
                        author.changed();
                    }));
                else if (kind.equals("action"))
                    Minecraft.m_91087_().m_91152_(new AuthorConfigScreen(screen, item.getAsJsonObject(), false, next -> {
                        items.set(index, next);
                        author.changed();
                    }));
                else Minecraft.m_91087_().m_91152_(new QuestRecordScreen(screen, kind, item.getAsJsonObject(), next -> {
                    items.set(index, next);
                    author.changed();
                }));
            };
            // Rows are numbered from 1, so the element at index 0 shows as "1. name".
            Component title = Component.m_237113_((i + 1) + ". " + name);
            // Optional objectives have their numbered title wrapped in a translated marker.
            if (kind.equals("objective") && QuestObjectiveFields.optional(item.getAsJsonObject()))
                title = Component.m_237110_("quest.shels_quest_book.objective.optional", title);
            // The row's tooltip is the raw JSON of the element. The delete lambda removes the
            // element at the captured index and then rebuilds the list.
            rows.add(new WandList.Row(title, Component.m_237113_(id), false, edit, Component.m_237113_(item.toString()), () -> {
                items.remove(index);
                author.changed();
                rebuild.run();
            }, i == 0 ? null : () -> move(items, index, -1, author, rebuild), i == items.size() - 1 ? null : () -> move(items, index, 1, author, rebuild), edit));
        }
        // Returns an unmodifiable copy so callers cannot add or remove rows.
        return List.copyOf(rows);
    }

    /**
     * Swaps the element with its neighbour at index + delta. The rows only offer -1 on rows after
     * the first and +1 on rows before the last, so the neighbour is always in range. Example:
     * index 2 with delta -1 swaps elements 1 and 2.
     */
    private static void move(JsonArray items, int index, int delta, QuestAuthorScreen author, Runnable rebuild) {
        var value = items.get(index);
        items.set(index, items.get(index + delta));
        items.set(index + delta, value);
        author.changed();
        rebuild.run();
    }

    /**
     * The type is reduced to its local part with WandConditionPickerScreen.local to build the
     * translation key. If that key fails the I18n check, the raw type string is shown.
     */
    static Component typeName(String kind, String type) {
        String local = WandConditionPickerScreen.local(type);
        String key = "quest.shels_quest_book.author.type." + local;
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(type);
    }

    /**
     * Adds a drop-down button that shows and sets the objective completion rule stored on owner.
     */
    static void ruleButton(WandScreen screen, JsonObject owner, Button add) {
        QuestObjectiveRule current = null;
        // A rule that cannot be parsed leaves current as null. The button then shows the generic
        // "objective_rule" label and the count defaults to 1.
        try { current = QuestObjectiveRule.fromJson(owner); } catch (IllegalArgumentException ignored) {}
        // count is clamped to at least 1 and pre-fills the at_least form. For example, a stored
        // count of 0 shows 1.
        int count = current == null ? 1 : Math.max(1, current.count());
        Component currentName = current == null ? QuestAuthorScreen.q("objective_rule") : ruleName(current);
        Component label = currentName.m_6881_().m_130946_(" ▾");
        int height = add.m_93694_();
        // The text width is scaled to match the button text and rounded up. For example, a width
        // of 50 at scale 1.2 gives 60.
        int textWidth = (int) Math.ceil(Minecraft.m_91087_().f_91062_.m_92852_(label)
                * screen.buttonTextScale(height));
        // 14 pixels of padding are added and the minimum width is 64, so 60 becomes 74. The button
        // ends 4 pixels left of the add button, at the same y and height.
        int width = Math.max(64, textWidth + 14);
        Button rule = screen.actionButton(label, add.m_252754_() - width - 4, add.m_252907_(),
                width, height, false, () -> {
            // Offers three modes. "all" and "any" are written directly, while "at_least" first
            // asks for a number.
            var modes = List.of(
                    new AuthorSelectScreen.Entry("all", ruleName(QuestObjectiveRule.ALL), Component.m_237119_()),
                    new AuthorSelectScreen.Entry("any", ruleName(QuestObjectiveRule.ANY), Component.m_237119_()),
                    new AuthorSelectScreen.Entry("at_least", QuestAuthorScreen.q("objective_rule_count"), Component.m_237119_()));
            Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(screen, QuestAuthorScreen.q("objective_rule").getString(), modes, mode -> {
                if (mode.equals("at_least")) {
                    Minecraft.m_91087_().m_91152_(new AuthorFormScreen(screen, QuestAuthorScreen.q("objective_rule_count").getString(),
                            List.of(new AuthorFormScreen.Field(QuestAuthorScreen.q("objective_rule_number").getString(),
                                    Integer.toString(count))),
                            QuestAuthorScreen.q("help.objective_rule").getString(), values -> {
                        // The first form field is stripped before Integer.parseInt, so surrounding
                        // spaces are accepted. The new rule overwrites the one stored on owner.
                        QuestObjectiveRule next = QuestObjectiveRule.atLeast(Integer.parseInt(values.get(0).strip()));
                        next.write(owner);
                        screen.questAuthor().changed();
                    }));
                } else {
                    (mode.equals("all") ? QuestObjectiveRule.ALL : QuestObjectiveRule.ANY).write(owner);
                    screen.questAuthor().changed();
                }
            }));
        });
        screen.describe(rule, QuestAuthorScreen.q("help.objective_rule"));
    }

    /**
     * Label for a rule. AT_LEAST includes its count as an argument to the translation.
     */
    private static Component ruleName(QuestObjectiveRule rule) {
        return switch (rule.mode()) {
            case ALL -> QuestAuthorScreen.q("objective_rule_all");
            case ANY -> QuestAuthorScreen.q("objective_rule_any");
            case AT_LEAST -> QuestAuthorScreen.q("objective_rule_at_least", rule.count());
        };
    }

    /**
     * Starts adding one element of the given kind to owner's field. Lists are limited to 64
     * entries, and at that size a notice is shown instead.
     */
    static void add(WandScreen screen, JsonObject owner, String field, String kind) {
        QuestAuthorScreen author = screen.questAuthor();
        JsonArray items = QuestAuthorScreen.array(owner, field);
        if (items.size() >= 64) {
            author.notice(QuestAuthorScreen.q("failed"), QuestAuthorScreen.q("list_limit"));
            return;
        }
        // A prerequisite is appended only if no existing entry has the same string, so duplicates
        // are ignored.
        if (kind.equals("prerequisite")) {
            choosePrerequisite(screen, next -> {
                if (items.asList().stream().noneMatch(value -> value.getAsString().equals(next))) {
                    items.add(next);
                    author.changed();
                }
            });
            return;
        }
        // A new stage is added at once with default text and one kill objective, so it is never
        // empty, and then its editor opens.
        if (kind.equals("stage")) {
            JsonObject stage = new JsonObject();
            // nextId is given the whole project definition and the "stage_" prefix, so the
            // generated id is based on the entire definition and not only on this list.
            stage.addProperty("id", QuestProject.nextId(author.project.definition(), "stage_"));
            stage.addProperty("title", "新阶段");
            stage.addProperty("description", "");
            stage.addProperty("notify_on_advance", true);
            JsonArray goals = new JsonArray();
            goals.add(QuestProject.objective("shels_quest_book:kill", QuestProject.nextId(author.project.definition(), "goal_")));
            stage.add("objectives", goals);
            items.add(stage);
            author.changed();
            // refresh runs before switching screens, so the parent already counts the new stage
            // when the user returns.
            screen.refresh();
            Minecraft.m_91087_().m_91152_(new QuestStageScreen(screen, stage));
            return;
        }
        // The available types come from the book: objective types, reward types, or actions for
        // any other kind.
        var types = kind.equals("objective") ? author.book.objectiveTypes
                : kind.equals("reward") ? author.book.rewardTypes : author.book.actions;
        // For actions, types whose local part is in AuthorActionsScreen.FLOW are left out of the
        // picker.
        var entries = types.stream()
                .filter(type -> !kind.equals("action") || !AuthorActionsScreen.FLOW.contains(WandConditionPickerScreen.local(type)))
                .map(type -> new AuthorSelectScreen.Entry(type,
                        kind.equals("action") ? AuthorActionsScreen.name(type) : typeName(kind, type),
                        Component.m_237113_(type))).toList();
        Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(screen, QuestAuthorScreen.q("add_" + kind).getString(), entries, type -> {
            // Objectives get ids with the "goal_" prefix and rewards get "reward_". The action
            // seed from newConfig does not take this id.
            String id = QuestProject.nextId(author.project.definition(), kind.equals("objective") ? "goal_" : "reward_");
            JsonObject seed = kind.equals("objective")
                    ? QuestObjectiveFields.create(type, id, author.book.objectiveSchemas)
                    : kind.equals("reward") ? QuestProject.reward(type, id, author.book.rewardSchemas)
                    : WandFieldRules.newConfig(type, author.book.actionSchemas);
            // The seed is only appended when its editor applies it. Leaving the editor without
            // applying adds nothing.
            Consumer<JsonObject> apply = next -> {
                items.add(next);
                author.changed();
            };
            Minecraft.m_91087_().m_91152_(kind.equals("reward") ? QuestRewardScreen.create(screen, seed, apply)
                    : kind.equals("action") ? new AuthorConfigScreen(screen, seed, false, apply)
                    : new QuestRecordScreen(screen, kind, seed, apply));
        }));
    }

    /** 从当前玩家背包复制物品作副本，避免绑定或消耗真实库存。 */
    static void copyInventory(WandScreen screen, JsonObject owner, String field) {
        // Uses the same 64-entry limit as add before opening the inventory picker.
        QuestAuthorScreen author = screen.questAuthor();
        JsonArray items = QuestAuthorScreen.array(owner, field);
        if (items.size() >= 64) {
            author.notice(QuestAuthorScreen.q("failed"), QuestAuthorScreen.q("list_limit"));
            return;
        }
        // The chosen stack is already a one-item copy. Its data replaces the seed's "data", and
        // the reward is appended only when QuestRewardScreen applies it.
        Minecraft.m_91087_().m_91152_(new QuestInventoryScreen(screen, stack -> {
            JsonObject seed = QuestProject.reward("shels_quest_book:item",
                    QuestProject.nextId(author.project.definition(), "reward_"), author.book.rewardSchemas);
            seed.add("data", QuestItemReward.copyItem(stack));
            Minecraft.m_91087_().m_91152_(new QuestRewardScreen(screen, seed, next -> {
                items.add(next);
                author.changed();
            }));
        }));
    }

    /**
     * Lists every quest id except the one being edited, so a quest cannot be chosen as its own
     * prerequisite.
     */
    private static void choosePrerequisite(WandScreen screen, Consumer<String> select) {
        QuestAuthorScreen author = screen.questAuthor();
        Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(screen, QuestAuthorScreen.q("prerequisites").getString(),
                author.quests().stream().filter(id -> !id.equals(author.id))
                        .map(id -> new AuthorSelectScreen.Entry(id, Component.m_237113_(id), Component.m_237119_())).toList(), select));
    }
}
