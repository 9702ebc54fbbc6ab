/*
 * Checks whether the item a condition is evaluated against matches a configured item id,
 * optionally with an SNBT filter. Every constructor funnels into the (String, boolean, String)
 * one, which validates its input and builds one QuestItemMatcher; test reuses that matcher on each
 * call. writeParameters and fromJson use the same item, check_nbt and nbt keys, so a written
 * condition reads back to the same setup.
 */
package net.evvavo.shels_quest_book.condition.player;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.item.QuestItemMatcher;

public class UsingItemCondition extends Condition {

    public static final String TYPE = "shels_quest_book:using_item";
    private final String item;
    private final String nbt;
    private final boolean checkNbt;
    private final QuestItemMatcher matcher;

    public UsingItemCondition(String value) {
        this(value, false, "");
    }

    public UsingItemCondition(ItemLike item) {
        this(RegistryTargets.item(item));
    }

    public UsingItemCondition(Supplier<? extends ItemLike> item) {
        this(item.get());
    }

    public UsingItemCondition(ItemLike item, boolean checkNbt, String nbt) {
        this(RegistryTargets.item(item), checkNbt, nbt);
    }

    public UsingItemCondition(Supplier<? extends ItemLike> item, boolean checkNbt, String nbt) {
        this(item.get(), checkNbt, nbt);
    }

    public UsingItemCondition(String item, boolean checkNbt, String nbt) {
        requireId(item);
        // && binds tighter than ||, so a null nbt is always rejected, while a blank one is
        // rejected only when checkNbt is true; ("minecraft:iron_sword", false, "") is accepted.
        if (nbt == null || checkNbt && nbt.isBlank()) {
            throw new IllegalArgumentException("启用使用物品 NBT 检测必须提供 SNBT");
        }
        this.item = item;
        this.checkNbt = checkNbt;
        this.nbt = nbt;
        JsonObject matcherData = new JsonObject();
        matcherData.addProperty("check_nbt", checkNbt);
        // The nbt text reaches the matcher only when checking is on, so with checkNbt false any
        // stored nbt has no effect on matching.
        if (checkNbt) {
            matcherData.addProperty("nbt", nbt);
        }
        this.matcher = new QuestItemMatcher(item, matcherData);
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        ItemStack actionItem = context.actionItem();
        // An item supplied by the context takes precedence; the player's items are consulted only
        // when the context gives none.
        if (actionItem != null) {
            return matcher.matches(actionItem);
        }
        ServerPlayer player = context.player();
        // With no player the condition fails; otherwise it matches player.m_21211_() when
        // player.m_6117_() is true and player.m_21205_() when it is false.
        return player != null && matcher.matches(player.m_6117_() ? player.m_21211_() : player.m_21205_());
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("item", item);
        parameters.addProperty("check_nbt", checkNbt);
        if (checkNbt) {
            parameters.addProperty("nbt", nbt);
        }
        return parameters;
    }

    public static UsingItemCondition fromJson(ConditionConfig config) {
        config.fields("item", "check_nbt", "nbt");
        // A missing nbt key becomes an empty string, which the constructor accepts only while
        // check_nbt is false, its default here.
        return new UsingItemCondition(config.text("item"), config.bool("check_nbt", false), config.data().has("nbt") ? config.text("nbt") : "");
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
            AuthoringContent.text("item", "minecraft:iron_sword", AuthoringParameter.Editor.ITEM)
                .label("dialogue.shels_quest_book.author.field.item"), AuthoringParameter.parameter("check_nbt", false),
            AuthoringParameter.parameter("nbt", "{}")
        );
    }
}
