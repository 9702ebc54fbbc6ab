/*
 * Decides which keys of a schema's default object count as required fields in the parameter
 * editors. newConfig simply delegates to AuthoringSchemas.initial.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;

class WandFieldRules {
    private WandFieldRules() {}
    static JsonObject newConfig(String type, JsonObject schemas) { return AuthoringSchemas.initial(type, schemas); }
    /**
     * Every default key plus "type" is required. For types in the shels_quest_book namespace, some
     * keys become optional. Objects with both id and target also drop conditions, and for six
     * objective types they drop label too. For example,
     * {"type":"shels_quest_book:level","min":0,"max":5} yields just {"type"}. Null or non-object
     * input gives an empty set.
     */
    static Set<String> required(JsonElement defaults) {
        if (defaults == null || !defaults.isJsonObject()) return Set.of();
        JsonObject data = defaults.getAsJsonObject();
        HashSet<String> result = new HashSet<>(data.keySet()); result.add("type");
        if (!data.has("type")) return Set.copyOf(result);
        String type = DialogueAuthorScreen.string(data, "type");
        if (!type.startsWith("shels_quest_book:")) return Set.copyOf(result);
        switch (WandConditionPickerScreen.local(type)) { case "level", "health" -> { result.remove("min"); result.remove("max"); }
        case "has_item" -> { result.remove("count"); result.remove("check_nbt"); result.remove("nbt"); } case "using_item" -> { result.remove("check_nbt"); result.remove("nbt"); }
        case "hud_dialogue" -> { result.remove("arguments"); result.remove("queued"); } default -> {} }
        if (data.has("id") && data.has("target")) { result.remove("conditions");
            if (List.of("kill","collect_item","submit_item","craft_item","break_block","visit_area").contains(WandConditionPickerScreen.local(type))) result.remove("label"); }
        return Set.copyOf(result);
    }
}
