/*
 * Reward type that gives a player items described by an item ID, a count and optional tag strings.
 * validate checks that the item is registered and not air, that count is 1 to 100,000 when
 * present, and that the nbt and forge_caps strings pass through QuestItemReward.tag. grant builds
 * stacks from the data through QuestItemReward.stack and hands out the count in stack-sized
 * portions.
 */
package net.evvavo.shels_quest_book.quest.reward.builtin;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.item.QuestItemReward;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;
import net.evvavo.shels_quest_book.quest.reward.QuestRewardType;

public class ItemRewardType extends QuestRewardType {
    public static final String TYPE = "shels_quest_book:item";

    /**
     * @return 返回奖励类型在各类编辑器中展示和校验的参数声明
     */
    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("item", "minecraft:emerald", AuthoringParameter.Editor.ITEM),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("nbt", "").tooltip("quest.shels_quest_book.author.help.reward_nbt")
        );
    }

    @Override
    public void validate(QuestDefinition.Reward reward) {
        JsonObject data = reward.data();
        // A missing item field leaves id null, which the next check reports as a missing item.
        ResourceLocation id = data.has("item") ? ResourceLocation.m_135820_(data.get("item").getAsString()) : null;
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id) || id.toString().equals("minecraft:air")) {
            throw new IllegalArgumentException("奖励物品不存在");
        }
        if (data.has("count")) {
            positive(data, "count", 100_000);
        }
        if (data.has("nbt")) {
            // The parsed result is not used; only running the parse during validation matters
            // here.
            QuestItemReward.tag(data.get("nbt").getAsString());
        }
        if (data.has("forge_caps")) {
            QuestItemReward.tag(data.get("forge_caps").getAsString());
        }
    }

    @Override
    public void grant(QuestRewardTypes.Context context) {
        JsonObject data = context.reward().data();
        int remaining = data.has("count") ? data.get("count").getAsInt() : 1;
        // Each pass builds a fresh stack, sets its size to the smaller of m_41741_ and the count
        // left, then subtracts what the stack holds; with m_41741_ returning 64, a count of 100
        // gives stacks of 64 and 36.
        while (remaining > 0) {
            ItemStack stack = QuestItemReward.stack(data, 1);
            stack.m_41764_(Math.min(stack.m_41741_(), remaining));
            remaining -= stack.m_41613_();
            // When the first call returns false, the stack is passed to the second player call
            // instead of being discarded by this method.
            if (!context.player().m_150109_().m_36054_(stack)) {
                context.player().m_36176_(stack, false);
            }
        }
    }

    @Override
    public List<QuestDefinition.Reward> multiply(QuestDefinition.Reward reward, int times) {
        // Fallback 1 matches the default count in grant, so a reward without count multiplies to a
        // count equal to times.
        return multiplyQuantity(reward, times, "count", 1);
    }
}
