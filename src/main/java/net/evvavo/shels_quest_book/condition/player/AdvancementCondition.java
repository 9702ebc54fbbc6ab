/*
 * Checks whether the context's player has completed a given advancement. The id is parsed into a
 * ResourceLocation once at construction. test resolves it through the server reached from the
 * player, and asks the player's advancement progress about it. Configuration reads and writes the
 * id under the advancement key.
 */
package net.evvavo.shels_quest_book.condition.player;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class AdvancementCondition extends Condition {
    public static final String TYPE = "shels_quest_book:advancement";

    /**
     * Parsed once at construction, so a malformed id fails here; a bare path gets the default
     * minecraft namespace, which is why id() and the written JSON may differ from the input text.
     */
    private final ResourceLocation id;

    public AdvancementCondition(String id) {
        this.id = ResourceLocation.parse(id);
    }

    public String id() {
        return id.toString();
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // A context with no player always fails rather than throwing.
        if (context.player() == null) return false;
        var data = context.player().m_20194_().m_129889_();
        Advancement advancement = data.m_136041_(id);
        // An id with no matching advancement gives false before the player's progress is
        // consulted; otherwise the progress object's m_8193_ decides.
        return advancement != null && context.player().m_8960_().m_135996_(advancement).m_8193_();
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        json.addProperty("advancement", id.toString());
        return json;
    }

    public static AdvancementCondition fromJson(ConditionConfig config) {
        config.fields("advancement");
        return new AdvancementCondition(config.text("advancement"));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringContent.text(
                "advancement", "minecraft:story/mine_stone", AuthoringParameter.Editor.ADVANCEMENT));
    }
}
