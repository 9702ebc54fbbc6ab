/*
 * Checks whether the context's player carries at least a given number of matching items,
 * optionally requiring matching NBT. The constructor wraps the parameters into a collect_item
 * quest objective and hands it to a QuestItemMatcher. Item matching is therefore shared with quest
 * objectives, and test only sums stack sizes. fromJson, writeParameters and editorParameters use
 * the item, count, check_nbt and nbt keys.
 */
package net.evvavo.shels_quest_book.condition.player;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.item.QuestItemMatcher;

public class HasItemCondition extends Condition {
    public static final String TYPE = "shels_quest_book:has_item";

    private final String item;
    private final String nbt;
    private final int count;
    private final boolean checkNbt;
    /**
     * Built once from the constructor arguments; test relies on it for item identity and NBT, and
     * uses count only for the total.
     */
    private final QuestItemMatcher matcher;

    public HasItemCondition(String id, int count) {
        this(id, count, false, "");
    }

    public HasItemCondition(ItemLike item, int count) {
        this(RegistryTargets.item(item), count);
    }

    public HasItemCondition(String id, int count, boolean checkNbt, String nbt) {
        requireId(id);
        // count is bounded to 1..100000 and nbt must be non-null, even when checkNbt is false and
        // the string is ignored.
        if (count < 1 || count > 100000 || nbt == null) throw new IllegalArgumentException("持有物条件参数无效");
        this.item = id;
        this.count = count;
        this.checkNbt = checkNbt;
        this.nbt = nbt;
        // nbt goes into the matcher options only when checkNbt is set, mirroring what
        // writeParameters emits.
        var options = new JsonObject();
        options.addProperty("check_nbt", checkNbt);
        if (checkNbt) options.addProperty("nbt", nbt);
        this.matcher = new QuestItemMatcher(new QuestDefinition.Objective(
                "condition:item", id, count, "", "collect_item", options));
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        if (context.player() == null) return false;
        // A long total means adding many stacks of up to 100000 items cannot overflow before the
        // comparison.
        long total = 0L;
        Inventory inventory = context.player().m_150109_();
        // Every slot index from 0 up to m_6643_() is scanned, and the sizes of matching stacks are
        // added. For example, stacks of 40 and 30 meet a count of 64.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (matcher.matches(stack)) total += stack.m_41613_();
        }
        return total >= count;
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        json.addProperty("item", item);
        json.addProperty("count", count);
        json.addProperty("check_nbt", checkNbt);
        if (checkNbt) json.addProperty("nbt", nbt);
        return json;
    }

    public static HasItemCondition fromJson(ConditionConfig config) {
        config.fields("item", "count", "check_nbt", "nbt");
        boolean checkNbt = config.bool("check_nbt", false);
        // nbt is read only when the key is present; an absent key becomes "", which the next check
        // rejects if check_nbt is true.
        String nbt = config.data().has("nbt") ? config.text("nbt") : "";
        if (checkNbt && nbt.isEmpty()) throw new IllegalArgumentException("启用 NBT 检测必须提供 SNBT");
        // count defaults to 1 with bounds 1 and 100000, the same limits the constructor enforces.
        return new HasItemCondition(
                config.text("item"), config.integer("count", 1, 1, 100000), checkNbt, nbt);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("item", "minecraft:emerald", AuthoringParameter.Editor.ITEM)
                        .label("dialogue.shels_quest_book.author.field.item"),
                AuthoringParameter.parameter("count", 1),
                AuthoringParameter.parameter("check_nbt", false),
                AuthoringParameter.parameter("nbt", "{}"));
    }
}
