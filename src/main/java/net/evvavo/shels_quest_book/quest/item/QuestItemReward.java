/*
 * Converts an item stack into a JSON reward description and back. copyItem keeps the saved id plus
 * the "tag" and "ForgeCaps" compounds as SNBT strings. stack rebuilds an item from those same
 * fields with a chosen count, so copyItem's output is valid input for stack.
 */
package net.evvavo.shels_quest_book.quest.item;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

public class QuestItemReward {

    private QuestItemReward() {
    }

    public static JsonObject copyItem(ItemStack original) {
        // Refuses empty stacks, so every copied reward names an item.
        if (original.m_41619_()) throw new IllegalArgumentException("不能复制空物品");
        CompoundTag saved = original.m_41777_().m_41739_(new CompoundTag());
        JsonObject data = new JsonObject();
        data.addProperty("item", saved.m_128461_("id"));
        if (saved.m_128441_("tag")) data.addProperty("nbt", saved.m_128469_("tag").toString());
        if (saved.m_128441_("ForgeCaps")) data.addProperty("forge_caps", saved.m_128469_("ForgeCaps").toString());
        return data;
    }

    public static ItemStack stack(JsonObject data, int count) {
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("id", data.get("item").getAsString());
        saved.m_128344_("Count", (byte) 1);
        // Optional fields are added only when present; stack fails with IllegalArgumentException
        // if a present string is malformed, and with a JSON error if "item" is missing.
        if (data.has("nbt")) saved.m_128365_("tag", tag(data.get("nbt").getAsString()));
        if (data.has("forge_caps")) saved.m_128365_("ForgeCaps", tag(data.get("forge_caps").getAsString()));
        ItemStack result = ItemStack.m_41712_(saved);
        result.m_41764_(count);
        return result;
    }

    /**
     * SNBT parsing shared by both directions; syntax errors are rethrown as
     * IllegalArgumentException.
     */
    public static CompoundTag tag(String value) {
        try {
            return TagParser.m_129359_(value);
        } catch (CommandSyntaxException invalid) {
            throw new IllegalArgumentException("奖励 NBT 无效", invalid);
        }
    }
}
