/*
 * Passes when the biome at the player's current position matches one configured biome id. The id
 * is parsed once in the constructor. test turns it into a registry key and checks it against the
 * biome holder at the player's block position. The JSON form holds only the "biome" key.
 */
package net.evvavo.shels_quest_book.condition.world;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class BiomeCondition extends Condition {
    public static final String TYPE = "shels_quest_book:biome";
    private final ResourceLocation id;

    /**
     * ResourceLocation.parse throws on a malformed id, so a bad biome string fails when the
     * condition is built, not on each test.
     */
    public BiomeCondition(String biome) { this.id = ResourceLocation.parse(biome); }
    /**
     * Returns the parsed form, so an id given without a namespace comes back as minecraft:<path>.
     */
    public String id() { return id.toString(); }

    @Override public String type() { return TYPE; }

    @Override public boolean test(ConditionContext context) {
        // Builds a key in Registries.f_256952_ from the stored id. It then asks m_203565_ of the
        // holder that m_204166_ returns for the player's m_20183_ position. A null player
        // short-circuits to false.
        return context.player() != null && context.player().m_284548_().m_204166_(context.player().m_20183_()).m_203565_(ResourceKey.m_135785_(Registries.f_256952_, id));
    }

    @Override protected JsonObject writeParameters() {
        JsonObject json = new JsonObject();
        // This is the key fromJson reads back.
        json.addProperty("biome", id.toString());
        return json;
    }

    public static BiomeCondition fromJson(ConditionConfig config) {
        config.fields("biome");
        return new BiomeCondition(config.text("biome"));
    }

    @Override public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringContent.text("biome", "minecraft:plains", AuthoringParameter.Editor.BIOME));
    }
}
