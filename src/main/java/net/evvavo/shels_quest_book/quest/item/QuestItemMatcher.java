/*
 * Decides whether an item id plus NBT tag satisfies a quest objective's item target. The
 * constructor validates the objective data and parses any required NBT once, so matches only
 * compares. A target starting with "#" is resolved through RegistryTargets against the item
 * registry; any other target must equal the id exactly.
 */
package net.evvavo.shels_quest_book.quest.item;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;

public class QuestItemMatcher {

    private final String item;
    /**
     * Null means NBT is not checked; it is set only when check_nbt is true and nbt parses.
     */
    private final CompoundTag required;

    public QuestItemMatcher(QuestDefinition.Objective objective) {
        this(objective.target(), objective.data());
    }

    public QuestItemMatcher(String item, JsonObject data) {
        this.item = item;
        // check_nbt must be a JSON boolean when present; the string "true" is rejected, not
        // coerced.
        if (data.has("check_nbt")
                && (!data.get("check_nbt").isJsonPrimitive() || !data.getAsJsonPrimitive("check_nbt").isBoolean()))
            throw new IllegalArgumentException("check_nbt 必须是布尔值");
        // With NBT checking on, nbt must be an SNBT string, and parse errors become
        // IllegalArgumentException, so a bad definition always fails with one exception type.
        if (data.has("check_nbt") && data.get("check_nbt").getAsBoolean()) {
            if (!data.has("nbt") || !data.get("nbt").isJsonPrimitive()
                    || !data.getAsJsonPrimitive("nbt").isString())
                throw new IllegalArgumentException("启用 NBT 检测必须提供 nbt SNBT 字符串");
            try {
                required = TagParser.m_129359_(data.get("nbt").getAsString());
            } catch (CommandSyntaxException error) {
                throw new IllegalArgumentException("任务物品 NBT 无效", error);
            }
        } else {
            required = null;
        }
    }

    public boolean matches(String id, CompoundTag tag) {
        return (item.startsWith("#")
                ? RegistryTargets.matches(ForgeRegistries.ITEMS, item, id)
                : item.equals(id))
                && (required == null || NbtUtils.m_129235_(required, tag == null ? new CompoundTag() : tag, true));
    }

    public boolean matches(ItemStack stack) {
        // Empty stacks never match any target.
        if (stack.m_41619_()) return false;
        return matches(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString(), stack.m_41783_());
    }
}
