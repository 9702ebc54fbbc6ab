/*
 * Static helpers for objective JSON. They read the optional flag, decide which objective types can
 * take an item copied from the inventory, copy that item into an objective's target and data, and
 * create a new objective from the authoring schema with a guaranteed data object.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

class QuestObjectiveFields {
    private QuestObjectiveFields() {
    }

    static boolean optional(JsonObject objective) {
        var element = objective.get("optional");
        // Only a JSON boolean true counts. A missing flag, a string "true" or the number 1 all
        // read as not optional.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                && element.getAsBoolean();
    }

    static boolean supportsInventoryCopy(String type) {
        // The type id is normalized by QuestDefinition.typeId before it is matched, and exactly
        // three item objective types qualify.
        return switch (QuestDefinition.typeId(type)) {
            case "shels_quest_book:collect_item", "shels_quest_book:submit_item",
                    "shels_quest_book:craft_item" -> true;
            default -> false;
        };
    }

    static void copyInventoryItem(JsonObject objective, ItemStack stack) {
        // An empty stack leaves the objective unchanged.
        if (stack.m_41619_()) {
            return;
        }
        var itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry id is skipped, so no target is written.
        if (itemId == null) {
            return;
        }
        objective.addProperty("target", itemId.toString());
        // An existing data object is reused, which keeps its other parameters. check_nbt is true
        // only when the stack has a tag, and nbt falls back to "{}" otherwise.
        var parameters = objective.has("data") ? objective.getAsJsonObject("data") : new JsonObject();
        parameters.addProperty("check_nbt", stack.m_41782_());
        parameters.addProperty("nbt", stack.m_41782_() ? stack.m_41783_().toString() : "{}");
        objective.add("data", parameters);
    }

    static JsonObject create(String type, String id, JsonObject schemas) {
        var objective = AuthoringSchemas.initial(type, schemas);
        objective.addProperty("id", id);
        // Guarantees a data object even when the schema's initial value has none, which later
        // edits rely on.
        if (!objective.has("data")) {
            objective.add("data", new JsonObject());
        }
        return objective;
    }
}
