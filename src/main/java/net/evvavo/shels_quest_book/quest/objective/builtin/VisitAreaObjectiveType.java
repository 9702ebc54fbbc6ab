/*
 * Defines an objective met by standing inside a sphere. The check requires finite numeric x, y, z
 * and radius in data, coordinates within ±30,000,000, a radius in (0, 30,000,000] and a count of
 * exactly 1. The second lambda returns 1 when the target matches and the player is inside the
 * sphere, and 0 otherwise.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;

public class VisitAreaObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:visit_area";

    public VisitAreaObjectiveType() {
        super(objective -> {
            exact(objective);
            JsonObject data = objective.data();
            for (String field : new String[]{"x", "y", "z", "radius"}) {
                // Presence is tested before getAsDouble, and Double.isFinite rejects NaN and
                // infinities. A value Gson cannot read as a number throws from getAsDouble instead
                // of reaching this message.
                if (!data.has(field) || !Double.isFinite(data.get(field).getAsDouble())) {
                    throw new IllegalArgumentException("区域目标缺少有效坐标或半径");
                }
                if (!field.equals("radius") && Math.abs(data.get(field).getAsDouble()) > 30_000_000D) {
                    throw new IllegalArgumentException("区域目标坐标必须在 ±3000 万内");
                }
            }
            // radius is read here only after the loop has shown it to be present and finite.
            if (data.get("radius").getAsDouble() <= 0D || data.get("radius").getAsDouble() > 30_000_000D
                    || objective.count() != 1) {
                throw new IllegalArgumentException("区域半径必须大于零，区域目标数量必须为一");
            }
        }, (player, objective) -> {
            JsonObject data = objective.data();
            // Example: with centre (0, 64, 0) and radius 16, a player at (10, 64, 0) is at squared
            // distance 100 ≤ 256, giving 1, while at (20, 64, 0) it is 400 > 256, giving 0. The
            // largest allowed radius, 3e7, squares to 9e14, well within double range.
            double radius = data.get("radius").getAsDouble();
            // Same dimension and within the sphere (compared as squared distance)
            return player.m_284548_().m_46472_().m_135782_().toString().equals(objective.target())
                    && player.m_20275_(data.get("x").getAsDouble(), data.get("y").getAsDouble(), data.get("z").getAsDouble()) <= radius * radius ? 1 : 0;
        });
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "minecraft:overworld", AuthoringParameter.Editor.DIMENSION),
                AuthoringContent.coordinate("data.x", 0),
                AuthoringContent.coordinate("data.y", 64),
                AuthoringContent.coordinate("data.z", 0),
                AuthoringContent.coordinate("data.radius", 16),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringParameter.parameter("label", "").editor(AuthoringParameter.Editor.TRANSLATION));
    }
}
