/*
 * Builds the display components for a quest's note, its submission hint and its objective lines.
 * Both objective variants go through objectiveName. It picks the objective's own label key, or for
 * default labels composes text from the objective type and target. The Font variant also truncates
 * that text with an ellipsis so the whole line, optional wrapper included, fits a pixel width.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import com.google.gson.JsonObject;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.tracking.QuestTrackingTargets;

public class QuestText {

    private QuestText() {
    }

    /** The quest's fixed active_note text; the status is not used. */
    public static Component note(QuestDefinition quest, QuestProgress.Status status) {
        return quest.text("active_note");
    }

    public static Component submission(QuestDefinition quest, QuestProgress.Status status) {
        QuestLocation location = QuestTrackingTargets.submission(quest, status);
        // No submission target gives empty text. An entity target uses the entity key, and every
        // other location type uses the location key.
        if (location == null) return Component.m_237119_();
        return Component.m_237110_(
                "quest.shels_quest_book.submission."
                        + (location.type().equals("entity") ? "entity" : "location"),
                QuestLocation.labelText(location.label()));
    }

    public static Component objective(QuestDefinition.Objective objective) {
        Component text = objectiveName(objective);
        return objective.optional() ? Component.m_237110_("quest.shels_quest_book.objective.optional", text) : text;
    }

    public static Component objective(QuestDefinition.Objective objective, Font font, int availableWidth) {
        Component text = objectiveName(objective);
        // Reserves the width of the optional wrapper, measured with an empty argument: with 100
        // available and a 30-wide wrapper, the name gets 70.
        int textWidth = availableWidth - (objective.optional()
                ? font.m_92852_(Component.m_237110_("quest.shels_quest_book.objective.optional", Component.m_237119_())) : 0);
        if (font.m_92852_(text) > textWidth) {
            // The ellipsis is dropped when even it does not fit; a negative budget truncates the
            // name to nothing.
            String ellipsis = textWidth >= font.m_92895_("…") ? "…" : "";
            // getString flattens the translated name, including any NBT wrapper, into plain
            // literal text before it is cut.
            text = Component.m_237113_(font.m_92834_(text.getString(), Math.max(0, textWidth - font.m_92895_(ellipsis))) + ellipsis);
        }
        return objective.optional() ? Component.m_237110_("quest.shels_quest_book.objective.optional", text) : text;
    }

    private static Component objectiveName(QuestDefinition.Objective objective) {
        Component text = Component.m_237115_(objective.label());
        // Visit-area defaults show the x, y, z coordinates from the objective data instead of a
        // registry name.
        if (objective.usesDefaultLabel() && objective.type().equals("shels_quest_book:visit_area")) {
            JsonObject data = objective.data();
            text = Component.m_237110_("quest.shels_quest_book.objective.visit_area",
                    Component.m_237113_(QuestLocation.coordinates(
                            data.get("x").getAsDouble(), data.get("y").getAsDouble(), data.get("z").getAsDouble())));
        } else if (objective.usesDefaultLabel()) {
            // A leading # marks a tag. It is stripped for the registry lookup, and the tag is
            // later shown literally with the #.
            ResourceLocation id = ResourceLocation.parse(objective.target().replaceFirst("^#", ""));
            // Item, entity and block types look the id up in their registry and use its
            // description key. An unknown id falls back to the raw target string as the key.
            String name = switch (objective.type()) {
                case "shels_quest_book:collect_item", "shels_quest_book:submit_item", "shels_quest_book:craft_item" ->
                        Optional.ofNullable(ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null)
                                .map(Item::m_5524_).orElse(objective.target());
                case "shels_quest_book:kill" -> Optional.ofNullable(
                        ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null)
                        .map(EntityType::m_20675_).orElse(objective.target());
                case "shels_quest_book:break_block" -> Optional.ofNullable(
                        ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null)
                        .map(Block::m_7705_).orElse(objective.target());
                // Any other type with a default label has no way to build text and throws.
                default -> throw new IllegalArgumentException("特殊目标缺少说明标签：" + objective.type());
            };
            // The translation key is the type without its namespace: shels_quest_book:kill gives
            // objective.kill.
            String key = objective.type().substring("shels_quest_book:".length());
            text = Component.m_237110_("quest.shels_quest_book.objective." + key,
                    objective.target().startsWith("#") ? Component.m_237113_(objective.target()) : Component.m_237115_(name));
        }
        // The NBT wrapper sits inside the optional wrapper that objective adds around this result.
        return objective.data().has("check_nbt") && objective.data().get("check_nbt").getAsBoolean()
                ? Component.m_237110_("quest.shels_quest_book.nbt_required", text) : text;
    }
}
