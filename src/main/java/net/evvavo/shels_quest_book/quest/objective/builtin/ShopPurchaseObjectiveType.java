/*
 * Shop purchase objective: the target names a shop and the wanted product sits under the product
 * key of the data object.
 */
package net.evvavo.shels_quest_book.quest.objective.builtin;

import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;
import net.evvavo.shels_quest_book.shop.definition.ShopJson;

public class ShopPurchaseObjectiveType extends QuestObjectiveType {
    public static final String TYPE = "shels_quest_book:shop_purchase";

    public ShopPurchaseObjectiveType() {
        // Checks run in order, and the first failure is the one reported: a # target, then an
        // unknown data key, then a product that is not a string. product is called only so that
        // its failures reject the objective.
        super(objective -> {
            exact(objective);
            fields(objective, "product");
            product(objective);
        }, null);
    }

    public static String product(QuestDefinition.Objective objective) {
        // A missing product reads as an empty string before it goes through ShopJson.localId.
        return ShopJson.localId(string(objective, "product", ""));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringContent.text("id", "goal", AuthoringParameter.Editor.TEXT),
                AuthoringContent.text("target", "example:shop", AuthoringParameter.Editor.TEXT)
                        .label("shop.shels_quest_book.action.shop")
                        .suggestions("shels_quest_book:shop_targets"),
                AuthoringContent.text("data.product", "product", AuthoringParameter.Editor.TEXT)
                        .label("quest.shels_quest_book.author.field.shop_product")
                        .suggestions("shels_quest_book:shop_product_targets"),
                AuthoringParameter.parameter("count", 1).requiredValue(),
                AuthoringContent.text("label", "quest.example.purchase", AuthoringParameter.Editor.TRANSLATION));
    }
}
