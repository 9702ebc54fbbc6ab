/*
 * Passes when the player's current level has exactly the configured dimension id. The id is parsed
 * once in the constructor. It is compared as a ResourceLocation and written back under
 * "dimension".
 */
package net.evvavo.shels_quest_book.condition.world;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class DimensionCondition extends Condition {
    public static final String TYPE = "shels_quest_book:dimension";
    private final ResourceLocation id;

    /**
     * A malformed id throws here, at build time.
     */
    public DimensionCondition(String dimension) { this.id = ResourceLocation.parse(dimension); }
    public String id() { return id.toString(); }

    @Override public String type() { return TYPE; }
    /**
     * Compares ResourceLocation objects with equals. "overworld" parses to minecraft:overworld, so
     * it matches the same level as the full id.
     */
    @Override public boolean test(ConditionContext context) { return context.player() != null && context.player().m_284548_().m_46472_().m_135782_().equals(id); }
    /**
     * Writes the parsed form, so a namespace-less id is saved with its minecraft namespace.
     */
    @Override protected JsonObject writeParameters() { JsonObject json = new JsonObject(); json.addProperty("dimension", id.toString()); return json; }

    public static DimensionCondition fromJson(ConditionConfig config) {
        config.fields("dimension");
        return new DimensionCondition(config.text("dimension"));
    }

    @Override public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringContent.text("dimension", "minecraft:overworld", AuthoringParameter.Editor.DIMENSION));
    }
}
