/*
 * Defines a quest objective driven by a player statistic. The first constructor lambda rejects an
 * objective whose stat_type is not in the Forge stat-type registry, or whose non-tag target that
 * type does not accept. The second lambda passes the player, the resolved type and the raw target
 * to the inherited statistic helper. editorParameters lists the fields an editor offers, with
 * data.stat_type and data.include_history under the data prefix.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.StatType;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class StatisticObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:statistic";

    public StatisticObjectiveType() {
        super(objective -> {
            fields(objective, "stat_type", "include_history");
            // Both lambdas parse stat_type with the same minecraft:custom fallback, so changing
            // one means changing the other, or the type checked here could differ from the one
            // read for the result. ResourceLocation.parse throws on a malformed id, which also
            // rejects the objective.
            ResourceLocation typeId = ResourceLocation.parse(string(objective, "stat_type", "minecraft:custom"));
            // containsKey runs before getValue, so the type used below is known to be registered,
            // and each error message names the id that failed.
            if (!ForgeRegistries.STAT_TYPES.containsKey(typeId)) {
                throw new IllegalArgumentException("未知统计类型：" + typeId);
            }
            StatType<?> type = ForgeRegistries.STAT_TYPES.getValue(typeId);
            // Tag targets ("#...") are not checked against the stat type's registry
            if (!objective.target().startsWith("#") && !type.m_12893_().m_7804_(id(objective))) {
                throw new IllegalArgumentException("未知统计目标：" + objective.target());
            }
        }, (player, objective) -> statistic(
                player,
                ForgeRegistries.STAT_TYPES.getValue(ResourceLocation.parse(string(objective, "stat_type", "minecraft:custom"))),
                objective.target()));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringParameter.parameter("data.stat_type", "minecraft:custom")
                        .editor(AuthoringParameter.Editor.STATISTIC_TYPE),
                AuthoringContent.text("target", "minecraft:jump", AuthoringParameter.Editor.STATISTIC_TARGET)
                        .suggestions("shels_quest_book:statistic_targets")
                        .tooltip("quest.shels_quest_book.author.help.tag_target")
                        .label("quest.shels_quest_book.author.field.stat_target"),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("data.include_history", true)
                        .editor(AuthoringParameter.Editor.BOOLEAN)
                        .label("quest.shels_quest_book.author.field.include_history")
                        .tooltip("quest.shels_quest_book.author.help.include_history"),
                AuthoringParameter.parameter("label", "累计统计数值").requiredValue().editor(AuthoringParameter.Editor.TRANSLATION));
    }
}
