/*
 * Lets an item stack, described by the item, nbt, forge_caps and match fields, serve as a price or
 * a product. icon builds a count-1 template through QuestItemReward.stack, and validate, name and
 * prepare reuse it. For a payment, prepare takes the amount from the plan's inventory; for an
 * output, it gives that amount. match decides whether taking compares exactly and where the
 * payment sorts.
 */
package net.evvavo.shels_quest_book.shop.value;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.item.QuestItemReward;
import net.evvavo.shels_quest_book.shop.definition.ShopJson;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.runtime.ShopQuote;
import net.evvavo.shels_quest_book.shop.trade.ShopTradePlan;

public class ItemShopValueType extends ShopValueType {

    public enum Match { ITEM, EXACT }

    /**
     * 读取物品匹配方式，默认精确匹配。
     */
    public Match match(ShopValue value) {
        // A value with no match field counts as EXACT.
        return ShopJson.enumeration(value.data(), "match", Match.EXACT);
    }

    /** 按物品注册名记账，不区分附加数据。 */
    @Override
    public String spendingKey(ShopValue value) {
        // Only namespace and path go into the key, so the same item with different nbt or match
        // settings shares one spending total; a missing item field is parsed from an empty string.
        ResourceLocation id = ResourceLocation.parse(ShopJson.text(value.data(), "item", ""));
        return value.type() + "/" + id.m_135827_() + "/" + id.m_135815_();
    }

    @Override
    public ShopQuote clientQuote(ServerPlayer player, ShopValue value) {
        return ShopQuote.item(match(value) == Match.EXACT);
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringParameter.parameter("item", "minecraft:emerald").requiredValue()
                        .editor(AuthoringParameter.Editor.ITEM)
                        .label("shop.shels_quest_book.editor.field.item"),
                AuthoringParameter.parameter("nbt", "").label("shop.shels_quest_book.editor.field.nbt"),
                AuthoringParameter.parameter("match", Match.EXACT.name().toLowerCase(java.util.Locale.ROOT))
                        .label("shop.shels_quest_book.editor.field.match")
                        .tooltip("shop.shels_quest_book.editor.match_hint")
                        .choices(new AuthoringParameter.Choice(Match.ITEM.name().toLowerCase(java.util.Locale.ROOT),
                                        "shop.shels_quest_book.match.item"),
                                new AuthoringParameter.Choice(Match.EXACT.name().toLowerCase(java.util.Locale.ROOT),
                                        "shop.shels_quest_book.match.exact")));
    }

    @Override
    public void validate(ShopValue value) {
        JsonObject data = value.data();
        ResourceLocation id = ResourceLocation.m_135820_(ShopJson.text(data, "item", ""));
        // Rejects an id that failed to parse, one the item registry does not contain, and air.
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)
                || id.toString().equals("minecraft:air")) {
            throw new IllegalArgumentException("商品物品不存在");
        }
        // Non-empty nbt and forge_caps strings are parsed through QuestItemReward.tag, so the tag
        // text is handled at validation time rather than first during a trade.
        if (data.has("nbt") && !ShopJson.text(data, "nbt", "").isEmpty()) {
            QuestItemReward.tag(data.get("nbt").getAsString());
        }
        if (data.has("forge_caps") && !ShopJson.text(data, "forge_caps", "").isEmpty()) {
            QuestItemReward.tag(data.get("forge_caps").getAsString());
        }
        // 确认物品模板能实际构造出来。
        match(value);
        if (icon(value).m_41619_()) throw new IllegalArgumentException("无法读取商品物品");
    }

    @Override
    public ItemStack icon(ShopValue value) {
        JsonObject data = value.data();
        // 空字符串视为未填写，移除后再构造物品。
        if (data.has("nbt") && data.get("nbt").getAsString().isEmpty()) data.remove("nbt");
        if (data.has("forge_caps") && data.get("forge_caps").getAsString().isEmpty()) {
            data.remove("forge_caps");
        }
        return QuestItemReward.stack(data, 1);
    }

    @Override
    public Component name(ShopValue value) {
        // The template is built again on each call to get its name.
        return icon(value).m_41786_();
    }

    @Override
    public int paymentPriority(ShopValue value) {
        // 精确匹配的支付排在宽松匹配之前。
        return match(value) == Match.EXACT ? 0 : 1;
    }

    @Override
    public void prepare(ShopTradePlan plan, ShopValue value, long amount, boolean payment) {
        // The template always has count 1 and the amount travels separately, so a price of 64
        // takes or gives 64 items; only taking uses the exact flag.
        ItemStack template = icon(value);
        if (payment) {
            plan.inventory().take(template, amount, match(value) == Match.EXACT);
        } else {
            plan.inventory().give(template, amount);
        }
    }
}
