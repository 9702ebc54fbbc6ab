/*
 * Passes while the player stands inside one QuestArea. The check hands the string id of the
 * player's current level, together with the player's x, y and z, to QuestArea.contains. The area
 * itself handles JSON output. fromJson builds a condition from five fields.
 */
package net.evvavo.shels_quest_book.condition.world;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.quest.definition.QuestArea;

/** 玩家是否位于指定任务区域内的世界条件。 */
public class AreaCondition extends Condition {
    public static final String TYPE = "shels_quest_book:area";

    private final QuestArea area;

    /**
     * A null area is rejected here, so test and writeParameters can use the field without checks.
     */
    public AreaCondition(QuestArea area) { this.area = Objects.requireNonNull(area); }
    public AreaCondition(String dimension, double x, double y, double z, double radius) {
        this(new QuestArea(dimension, x, y, z, radius));
    }
    public QuestArea area() { return area; }

    @Override public String type() { return TYPE; }

    @Override
    public boolean test(ConditionContext context) {
        // A missing player makes the && fail before any player method runs. The dimension is
        // compared as a string, built from the m_135782_ id of the player's level.
        return context.player() != null && area.contains(context.player().m_284548_().m_46472_().m_135782_().toString(), context.player().m_20185_(), context.player().m_20186_(), context.player().m_20189_());
    }

    /**
     * fromJson reads dimension, x, y, z and radius, so a round trip depends on QuestArea.toJson
     * writing those same keys.
     */
    @Override protected JsonObject writeParameters() { return area.toJson(); }

    public static AreaCondition fromJson(ConditionConfig config) {
        config.fields("dimension", "x", "y", "z", "radius");
        return new AreaCondition(config.text("dimension"), config.number("x"), config.number("y"), config.number("z"), config.number("radius"));
    }

    @Override public List<AuthoringParameter> editorParameters() {
        // The defaults are the overworld at 0, 64, 0 with radius 32. The radius also uses the
        // coordinate editor.
        return List.of(AuthoringContent.text("dimension", "minecraft:overworld", AuthoringParameter.Editor.DIMENSION),
                AuthoringContent.coordinate("x", 0), AuthoringContent.coordinate("y", 64),
                AuthoringContent.coordinate("z", 0), AuthoringContent.coordinate("radius", 32));
    }
}
