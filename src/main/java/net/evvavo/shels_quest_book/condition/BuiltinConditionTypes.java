/*
 * Registers every condition type that ships with the mod, each under a namespaced id, together
 * with a sample instance and a factory that builds the condition from its parsed JSON config.
 * ConditionTypes calls register() from its static initializer, so these calls run when that class
 * loads and before any lookup or parse. The order of the calls sets the registry's insertion
 * order, but ids() sorts its output anyway. Registering an id twice throws, so a second call to
 * register() would fail on its first entry.
 */
package net.evvavo.shels_quest_book.condition;

import net.evvavo.shels_quest_book.condition.dialogue.DialogueReadCondition;
import net.evvavo.shels_quest_book.condition.logic.AllCondition;
import net.evvavo.shels_quest_book.condition.logic.AlwaysCondition;
import net.evvavo.shels_quest_book.condition.logic.AnyCondition;
import net.evvavo.shels_quest_book.condition.logic.NeverCondition;
import net.evvavo.shels_quest_book.condition.logic.NotCondition;
import net.evvavo.shels_quest_book.condition.player.AdvancementCondition;
import net.evvavo.shels_quest_book.condition.player.GameModeCondition;
import net.evvavo.shels_quest_book.condition.player.HasItemCondition;
import net.evvavo.shels_quest_book.condition.player.HealthCondition;
import net.evvavo.shels_quest_book.condition.player.LevelCondition;
import net.evvavo.shels_quest_book.condition.player.SneakingCondition;
import net.evvavo.shels_quest_book.condition.player.UsingItemCondition;
import net.evvavo.shels_quest_book.condition.quest.AcceptedQuestCondition;
import net.evvavo.shels_quest_book.condition.quest.CanAcceptCondition;
import net.evvavo.shels_quest_book.condition.quest.CanConfirmCondition;
import net.evvavo.shels_quest_book.condition.quest.FlagCondition;
import net.evvavo.shels_quest_book.condition.quest.QuestStageCondition;
import net.evvavo.shels_quest_book.condition.quest.QuestStatusCondition;
import net.evvavo.shels_quest_book.condition.shop.ShopPurchaseCondition;
import net.evvavo.shels_quest_book.condition.world.AreaCondition;
import net.evvavo.shels_quest_book.condition.world.BiomeCondition;
import net.evvavo.shels_quest_book.condition.world.DimensionCondition;
import net.evvavo.shels_quest_book.condition.world.TimeCondition;
import net.evvavo.shels_quest_book.condition.world.WeatherCondition;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

/**
 * Package-private, so only code in this package, such as ConditionTypes, can trigger the
 * registration.
 */
class BuiltinConditionTypes {

    private BuiltinConditionTypes() {
    }

    /**
     * Each sample instance's type() must resolve to the same id it is registered under, or
     * ConditionTypes.register throws. The registry keeps only the factory. The sample's
     * constructor arguments, such as the example quest ids or the emerald count of 1, serve only
     * to produce the editor parameters sent to the authoring schemas. They never become parse
     * defaults.
     */
    static void register() {
        ConditionTypes.register("shels_quest_book:always", new AlwaysCondition(), AlwaysCondition::fromJson);
        ConditionTypes.register("shels_quest_book:never", new NeverCondition(), NeverCondition::fromJson);
        ConditionTypes.register("shels_quest_book:all", new AllCondition(), AllCondition::fromJson);
        ConditionTypes.register("shels_quest_book:any", new AnyCondition(), AnyCondition::fromJson);
        // NotCondition needs a child to be constructed, so the shared ALWAYS instance fills that
        // slot for the sample.
        ConditionTypes.register("shels_quest_book:not",
                new NotCondition(Condition.ALWAYS), NotCondition::fromJson);

        ConditionTypes.register("shels_quest_book:flag",
                new FlagCondition("example:flag"), FlagCondition::fromJson);
        ConditionTypes.register("shels_quest_book:quest_status",
                new QuestStatusCondition("example:quest", QuestProgress.Status.ACTIVE), QuestStatusCondition::fromJson);
        ConditionTypes.register("shels_quest_book:quest_stage",
                new QuestStageCondition("example:quest", "stage"), QuestStageCondition::fromJson);
        ConditionTypes.register("shels_quest_book:can_accept",
                new CanAcceptCondition("example:quest"), CanAcceptCondition::fromJson);
        ConditionTypes.register("shels_quest_book:can_confirm",
                new CanConfirmCondition("example:quest"), CanConfirmCondition::fromJson);
        ConditionTypes.register("shels_quest_book:accepted_quest",
                new AcceptedQuestCondition(true), AcceptedQuestCondition::fromJson);
        ConditionTypes.register("shels_quest_book:dialogue_read",
                new DialogueReadCondition("example:dialogue", "start"), DialogueReadCondition::fromJson);

        ConditionTypes.register("shels_quest_book:time",
                new TimeCondition(0, 12_000), TimeCondition::fromJson);
        ConditionTypes.register("shels_quest_book:weather",
                new WeatherCondition("clear"), WeatherCondition::fromJson);
        ConditionTypes.register("shels_quest_book:dimension",
                new DimensionCondition("minecraft:overworld"), DimensionCondition::fromJson);
        ConditionTypes.register("shels_quest_book:area",
                new AreaCondition("minecraft:overworld", 0, 64, 0, 32), AreaCondition::fromJson);
        ConditionTypes.register("shels_quest_book:biome",
                new BiomeCondition("minecraft:plains"), BiomeCondition::fromJson);

        ConditionTypes.register("shels_quest_book:level",
                new LevelCondition(0, Integer.MAX_VALUE), LevelCondition::fromJson);
        ConditionTypes.register("shels_quest_book:health",
                new HealthCondition(0, Double.MAX_VALUE), HealthCondition::fromJson);
        ConditionTypes.register("shels_quest_book:sneaking",
                new SneakingCondition(), SneakingCondition::fromJson);
        ConditionTypes.register("shels_quest_book:game_mode",
                new GameModeCondition("survival"), GameModeCondition::fromJson);
        ConditionTypes.register("shels_quest_book:has_item",
                new HasItemCondition("minecraft:emerald", 1), HasItemCondition::fromJson);
        ConditionTypes.register("shels_quest_book:using_item",
                new UsingItemCondition("minecraft:iron_sword"), UsingItemCondition::fromJson);
        ConditionTypes.register("shels_quest_book:advancement",
                new AdvancementCondition("minecraft:story/mine_stone"), AdvancementCondition::fromJson);
        // Two ids share ShopPurchaseCondition and are told apart by factory: purchased here and
        // spent below.
        ConditionTypes.register("shels_quest_book:shop_purchased",
                new ShopPurchaseCondition("example:shop", "", 1L), ShopPurchaseCondition::purchased);
        // The spent sample takes an extra currency id. Because register checks that type() matches
        // the id, each of the two constructors must report its own type.
        ConditionTypes.register("shels_quest_book:shop_spent",
                new ShopPurchaseCondition("example:shop", "", "shels_quest_book:currency", 1L), ShopPurchaseCondition::spent);
    }
}
