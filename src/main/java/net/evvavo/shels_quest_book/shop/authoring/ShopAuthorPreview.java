/*
 * Turns an unsaved shop project into the same encoded shop view a player would receive, so authors
 * can preview it before publishing. The project is validated into a definition, and products are
 * filtered by their visibility condition for the requesting player. Costs, outputs and titles are
 * resolved through the project's own language table for the chosen locale. Stock shows initial
 * values, never runtime stock. The view is written with ShopView.write and returned as Base64 in
 * the "view" property of a JSON object.
 */
package net.evvavo.shels_quest_book.shop.authoring;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.definition.ShopDiscount;
import net.evvavo.shels_quest_book.shop.definition.ShopProduct;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.registry.ShopValueTypes;
import net.evvavo.shels_quest_book.shop.runtime.ShopView;
import net.evvavo.shels_quest_book.shop.stock.ShopRefreshState;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure;
import net.evvavo.shels_quest_book.shop.trade.ShopTrading;
import net.evvavo.shels_quest_book.shop.value.ShopValueType;

/** Builds a serialized shop view preview from an unsaved project, using initial stock values. */
public class ShopAuthorPreview {
    private ShopAuthorPreview() {}

    /**
     * The preview reads the validated definition rather than the raw draft, so any rule that
     * validate enforces also applies to what is shown.
     */
    public static JsonObject create(ServerPlayer player, String id, ShopProject project, String locale) {
        ShopDefinition shop = project.validate(id);
        JsonObject language = project.language(locale);
        ConditionContext context = ConditionContext.forPlayer(player);
        List<ShopView.Product> products = new ArrayList<>();
        for (ShopProduct product : shop.products()) {
            if (!product.visible().test(context)) continue;
            int discount = product.discount(context);
            // Displayed costs are already discounted; the undiscounted amounts are passed
            // separately further down, and only when the discount is non-zero.
            List<ShopView.Value> costs = ShopDiscount.prices(product.costs(), discount)
                    .stream().map(value -> display(player, value, true, language))
                    .toList();
            List<ShopView.Value> outputs = product.outputs().stream()
                    .map(value -> display(player, value, false, language)).toList();
            // -1 marks unlimited stock; otherwise the configured initial stock is used, because an
            // unsaved project has no runtime stock to read.
            long stock = product.stock().unlimited() ? -1 : product.stock().initial();
            boolean unlocked = product.purchasable().test(context);
            // A blank title falls back to ShopProduct.defaultTitle built from the output names.
            Component title = product.title().isBlank()
                    ? ShopProduct.defaultTitle(outputs.stream().map(ShopView.Value::name).toList())
                    : text(product.title(), language);
            // The first output is the product's primary entry. The reason is checked in order:
            // stock 0 gives STOCK even when the product is also locked, then unlocked gives OK,
            // else CONDITION. Unlimited stock (-1) can never produce STOCK.
            products.add(new ShopView.Product(product.id(), title,
                    product.category(), outputs.get(0), outputs.size(), costs, costs.size(),
                    stock, product.stock().restockAmount(), unlocked,
                    stock == 0 ? ShopTradeFailure.Reason.STOCK
                            : unlocked ? ShopTradeFailure.Reason.OK
                            : ShopTradeFailure.Reason.CONDITION,
                    outputs, discount, discount == 0 ? List.of()
                    : product.costs().stream().map(value -> (int) value.amount()).toList()));
        }
        // A new ShopRefreshState carries no saved refresh history, so the countdown comes only
        // from the shop's refresh rule, ShopTrading.now and the system time zone.
        ShopView view = new ShopView(text(shop.title(), language),
                new ShopRefreshState().remainingMillis(shop.refresh(),
                ShopTrading.now(player, shop), ZoneId.systemDefault()),
                Component.m_237119_(), shop.categories().stream().map(category -> new ShopView.Category(category.id(), text(category.title(), language))).toList(),
                products, shop.skinFor(context));
        // The finally block releases the buffer both on success and when the size check throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ShopView.write(buffer, view);
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            // The limit applies to raw bytes; after Base64 a 650000-byte view becomes
            // ceil(650000/3)*4 = 866668 characters.
            if (bytes.length > 650000)
                throw new IllegalArgumentException("预览内容过大，请拆分商店");
            JsonObject result = new JsonObject();
            result.addProperty("view", Base64.getEncoder().encodeToString(bytes));
            return result;
        } finally {
            buffer.release();
        }
    }

    /**
     * A blank key gives Component.m_237119_(); a key present in the project language gives
     * m_237113_ with that text; otherwise m_237115_ with the key itself.
     */
    private static Component text(String key, JsonObject language) {
        return key.isBlank() ? Component.m_237119_() : language.has(key)
                ? Component.m_237113_(language.get(key).getAsString()) : Component.m_237115_(key);
    }

    /**
     * A type-supplied translatable name is replaced when the project language defines its key, so
     * unsaved translations appear in the preview. Hints are capped at 16.
     */
    private static ShopView.Value display(ServerPlayer player, ShopValue value, boolean payment,
                                          JsonObject language) {
        ShopValueType type = ShopValueTypes.get(value.type());
        Component name = type.name(value);
        if (name.m_214077_() instanceof TranslatableContents contents
                && language.has(contents.m_237508_()))
            name = text(contents.m_237508_(), language);
        return new ShopView.Value(name, type.icon(value), value.amount(),
                type.hints(value, payment).stream().limit(16).toList(), type.iconTexture(value),
                type.clientQuote(player, value));
    }
}
