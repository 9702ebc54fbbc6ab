/*
 * Edits a random reward: how many rolls it makes, an optional icon item, and an ordered list of
 * weighted candidates. It works on a deep copy. The data and entries fields point into that copy,
 * so removing, moving or adding candidates and choosing an icon change the reward directly. Rows
 * are rebuilt from the entries after each change. A new candidate comes from a picker of reward
 * types or from an inventory item, and it is added only if its entry screen applies it. save()
 * parses rolls, validates the data as a random reward and hands apply a copy.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import static net.evvavo.shels_quest_book.client.dialogue.editor.QuestAuthorScreen.q;
import static net.evvavo.shels_quest_book.client.dialogue.editor.QuestAuthorScreen.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.quest.authoring.QuestProject;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.item.QuestItemReward;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;

class QuestRandomRewardScreen extends QuestEditorScreen {
    private final JsonObject reward;
    private final JsonObject data;
    private final JsonArray entries;
    private final Consumer<JsonObject> apply;
    private String rolls;
    private String error = "";
    private WandList candidates;

    QuestRandomRewardScreen(WandScreen parent, JsonObject source, Consumer<JsonObject> apply) {
        super(parent, q("type.random"));
        reward = source.deepCopy();
        this.apply = apply;
        // Creates data and entries when they are missing. Both fields alias objects inside the
        // reward, so changes made through them are part of what save() hands out.
        if (!reward.has("data")) {
            reward.add("data", new JsonObject());
        }
        data = reward.getAsJsonObject("data");
        if (!data.has("entries")) {
            data.add("entries", new JsonArray());
        }
        entries = data.getAsJsonArray("entries");
        // A reward with no rolls starts at "1".
        rolls = data.has("rolls") ? s(data, "rolls") : "1";
    }

    @Override
    protected int panelWidth() {
        return 560;
    }

    @Override
    protected int panelHeight() {
        return 420;
    }

    @Override
    protected void build() {
        describe(input(left + 110, top + 76, 80, rolls, "", value -> rolls = value),
                q("help.random_rolls"));
        describe(button(q("random_icon"), right - 196, top + 76, 184, this::chooseIcon),
                q("help.random_icon"));
        describe(button(q("copy_inventory"), right - 222, top + 114, 174, this::copyInventory),
                q("help.copy_inventory"));
        describe(icon("add_reward", GuiIcons.ADD, right - 36, top + 116, this::add), q("add_reward"));
        // The list starts below the toolbar, and its height leaves 220 pixels for the header and
        // footer.
        candidates = list(left + 12, top + 152, right - left - 24, bottom - top - 220,
                f_96539_, false).framed();
        rows();
        primaryButton("apply", footerActionEnd() - 112, footerButtonY(), 112, this::save);
        footerBackButton();
    }

    private void rows() {
        var rows = new java.util.ArrayList<WandList.Row>();
        for (var index = 0; index < entries.size(); index++) {
            // Each row's callbacks keep the position the entry had when the rows were built. Any
            // removal or move rebuilds the rows, which captures the positions again.
            var capturedIndex = index;
            var entry = entries.get(index).getAsJsonObject();
            Runnable edit = () -> f_96541_.m_91152_(new QuestRandomEntryScreen(this, entry,
                    value -> entries.set(capturedIndex, value)));
            rows.add(new WandList.Row(QuestRewardScreen.summary(entry.getAsJsonObject("reward")),
                    q("random_entry_summary",
                            entry.has("weight") ? s(entry, "weight") : "1",
                            entry.has("stock") && entry.get("stock").getAsInt() > 0
                                    ? s(entry, "stock") : q("random_unlimited").getString()),
                    false, edit, q("help.random_stock"),
                    () -> {
                        entries.remove(capturedIndex);
                        rows();
                    }, index == 0 ? null : () -> move(capturedIndex, -1),
                    index == entries.size() - 1 ? null : () -> move(capturedIndex, 1), edit));
        }
        candidates.emptyText(q("random_empty"));
        // Passes the current scroll position, so rebuilding the rows does not jump the list.
        candidates.rows(rows, candidates.scroll());
    }

    /**
     * Swaps two neighbouring entries. For example, move(2, -1) swaps entries 2 and 1, and a target
     * outside the list does nothing.
     */
    private void move(int index, int delta) {
        var target = index + delta;
        if (target < 0 || target >= entries.size()) {
            return;
        }
        var entry = entries.get(index);
        entries.set(index, entries.get(target));
        entries.set(target, entry);
        rows();
    }

    private boolean canAdd() {
        // Allows at most 64 candidates. At the limit it sets the list-limit error, and both ways
        // of adding stop.
        if (entries.size() < 64) {
            return true;
        }
        error = q("list_limit").getString();
        return false;
    }

    private void add() {
        if (!canAdd()) {
            return;
        }
        var author = questAuthor();
        // The random type is left out, so a candidate can never be another random reward.
        var types = author.book.rewardTypes.stream()
                .filter(type -> !type.equals("shels_quest_book:random"))
                .map(type -> new AuthorSelectScreen.Entry(type,
                        QuestArrayScreen.typeName("reward", type), Component.m_237113_(type)))
                .toList();
        f_96541_.m_91152_(new AuthorSelectScreen(this, q("add_reward").getString(), types, type -> editNew(
                QuestProject.reward(type, QuestProject.nextId(reward, "entry_"), author.book.rewardSchemas))));
    }

    private void copyInventory() {
        if (!canAdd()) {
            return;
        }
        f_96541_.m_91152_(new QuestInventoryScreen(this, stack -> {
            var child = QuestProject.reward("shels_quest_book:item",
                    QuestProject.nextId(reward, "entry_"), questAuthor().book.rewardSchemas);
            var copied = QuestItemReward.copyItem(stack);
            // The copied item is always given a count of 1, whatever the size of the stack.
            copied.addProperty("count", 1);
            child.add("data", copied);
            editNew(child);
        }));
    }

    private void editNew(JsonObject child) {
        // A new candidate starts with weight 1 and no stock. entries::add runs only when its
        // screen applies, so leaving that screen adds nothing.
        var entry = new JsonObject();
        entry.addProperty("weight", 1);
        entry.add("reward", child);
        f_96541_.m_91152_(new QuestRandomEntryScreen(this, entry, entries::add));
    }

    private void chooseIcon() {
        f_96541_.m_91152_(new AuthorSelectScreen(this, q("random_icon").getString(),
                ForgeRegistries.ITEMS.getEntries().stream()
                        .filter(entry -> !entry.getKey().m_135782_().toString().equals("minecraft:air"))
                        .map(entry -> new AuthorSelectScreen.Entry(
                                entry.getKey().m_135782_().toString(), entry.getValue().m_41466_(),
                                Component.m_237113_(entry.getKey().m_135782_().toString()))).toList(),
                id -> {
                    var icon = new JsonObject();
                    icon.addProperty("item", id);
                    // The chosen icon replaces any earlier one, and it is stored as an object
                    // holding the item id.
                    data.add("icon", icon);
                }));
    }

    private void save() {
        try {
            // If rolls is not an integer, nothing is written. If validation fails after this line,
            // the new rolls stay only in the working copy and apply is not called.
            data.addProperty("rolls", Integer.parseInt(rolls.strip()));
            QuestRewardTypes.validate(new QuestDefinition.Reward(s(reward, "id"),
                    "shels_quest_book:random", data));
            apply.accept(reward.deepCopy());
            m_7379_();
        } catch (NumberFormatException exception) {
            error = q("random_rolls_invalid").getString();
        } catch (RuntimeException exception) {
            error = exception.getMessage();
        }
    }

    @Override
    protected void content(GuiGraphics g) {
        headingBar(g, q("random_settings"), left + 12, top + 42, right - left - 24);
        drawText(g, q("field.rolls"), left + 12, top + 83, 0xece9df, 92);
        // With no icon set, a chest is shown.
        var itemId = data.has("icon") ? s(data.getAsJsonObject("icon"), "item") : "minecraft:chest";
        var icon = ResourceLocation.m_135820_(itemId);
        // Only an id that parses and is registered as an item draws an icon.
        if (icon != null && ForgeRegistries.ITEMS.containsKey(icon)) {
            g.m_280480_(new ItemStack(ForgeRegistries.ITEMS.getValue(icon)), right - 220, top + 80);
        }
        // Draws the toolbar band behind the candidate count and buttons, with a 2-pixel accent
        // strip on its left edge.
        g.m_280509_(left + 12, top + 110, right - 12, top + 142, 0xff354757);
        g.m_280509_(left + 12, top + 110, left + 14, top + 142, 0xffe7c98b);
        drawText(g, q("random_entries", entries.size()), left + 22, top + 121, 0xece9df,
                right - left - 254);
        if (!error.isBlank()) {
            drawText(g, Component.m_237113_(error), left + 12, bottom - 62, 0xe7c98b,
                    right - left - 24);
        }
    }
}
