/*
 * Defines shop events that carry the server player and the shop definition. Purchased adds the
 * product, quantity, a discount value and the per-unit prices. Its fields are final and the price
 * list is held as an unmodifiable copy, so listeners see the values as they were when the event
 * was built.
 */
package net.evvavo.shels_quest_book.api.event;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.evvavo.shels_quest_book.shop.definition.ShopDefinition;
import net.evvavo.shels_quest_book.shop.definition.ShopProduct;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;

/**
 * Shop lifecycle events.
 */
public abstract class ShopEvent extends Event {
    private final ServerPlayer player;
    private final ShopDefinition shop;

    protected ShopEvent(ServerPlayer player, ShopDefinition shop) {
        this.player = player;
        this.shop = shop;
    }

    public ServerPlayer player() {
        return player;
    }

    public ShopDefinition shop() {
        return shop;
    }

    public static class Purchased extends ShopEvent {
        private final ShopProduct product;
        private final int quantity;
        private final int discount;
        private final List<ShopValue> unitPrices;

        public Purchased(ServerPlayer player, ShopDefinition shop, ShopProduct product, int quantity) {
            // Shorthand for a purchase with discount 0 whose unit prices are the product's listed
            // costs. product must not be null, since costs() is called on it.
            this(player, shop, product, quantity, 0, product.costs());
        }

        public Purchased(ServerPlayer player, ShopDefinition shop, ShopProduct product,
                         int quantity, int discount, List<ShopValue> unitPrices) {
            super(player, shop);
            this.product = product;
            this.quantity = quantity;
            this.discount = discount;
            // List.copyOf returns an unmodifiable list, so changes to the caller's list are not
            // seen and listeners can't modify it. A null list or null element throws
            // NullPointerException.
            this.unitPrices = List.copyOf(unitPrices);
        }

        public ShopProduct product() {
            return product;
        }

        public int quantity() {
            return quantity;
        }

        /**
         * Stored as given, with no unit or range checked here.
         */
        public int discount() {
            return discount;
        }

        /** Per-unit prices of this purchase. */
        public List<ShopValue> unitPrices() {
            return unitPrices;
        }
    }
}
