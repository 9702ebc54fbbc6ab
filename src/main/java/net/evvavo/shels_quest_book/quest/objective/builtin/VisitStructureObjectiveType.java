/*
 * Defines an objective met when the player is in the dimension named by data.dimension and some
 * structure holder yielded by RegistryTargets.holders for the target passes the
 * m_220524_(...).m_73603_() test at the player's position. The check runs single with dimension
 * and requires that dimension to parse. Each failing step returns null, and success returns 1.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class VisitStructureObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:visit_structure";

    public VisitStructureObjectiveType() {
        super(objective -> {
            single(objective, "dimension");
            // The parsed value is discarded. The call matters only because ResourceLocation.parse
            // throws on a malformed id, which rejects the objective.
            ResourceLocation.parse(string(objective, "dimension", "minecraft:overworld"));
        }, (player, objective) -> {
            // The comparison is by string, with minecraft:overworld as fallback, the same value
            // the check and the editor default use, so all three must stay aligned.
            if (!player.m_284548_().m_46472_().m_135782_().toString()
                    .equals(string(objective, "dimension", "minecraft:overworld"))) {
                return null;
            }
            Registry<Structure> registry = player.m_284548_().m_9598_()
                    .m_6632_(Registries.f_256944_)
                    .orElse(null);
            if (registry == null) {
                return null;
            }
            // anyMatch stops at the first holder that passes and gives false on an empty stream,
            // so a target with no holders yields null.
            return RegistryTargets.holders(registry, objective.target())
                    .anyMatch(holder -> player.m_284548_().m_215010_()
                            .m_220524_(player.m_20183_(), holder.m_203334_())
                            .m_73603_())
                    ? 1
                    : null;
        });
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringParameter.parameter("data.dimension", "minecraft:overworld").editor(AuthoringParameter.Editor.DIMENSION),
                AuthoringContent.text("target", "minecraft:village_plains", AuthoringParameter.Editor.STRUCTURE)
                        .suggestions("shels_quest_book:structure_targets")
                        .tooltip("quest.shels_quest_book.author.help.tag_target"),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "探索指定结构").requiredValue().editor(AuthoringParameter.Editor.TRANSLATION));
    }
}
