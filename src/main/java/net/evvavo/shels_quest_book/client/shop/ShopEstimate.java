/*
 * Runs ShopQuotePlanner checks on the client against a LocalPlayer's inventory and experience as
 * they are at call time. target wraps the player in a ShopTradePlan.Target whose getters read live
 * fields and whose setters throw. Each public method builds a fresh target and passes it straight
 * to the planner method of the same name. A null player gives a null target, which the planner
 * receives as is.
 */
package net.evvavo.shels_quest_book.client.shop;

import java.util.List;
import java.util.OptionalLong;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.evvavo.shels_quest_book.shop.runtime.ShopQuotePlanner;
import net.evvavo.shels_quest_book.shop.runtime.ShopView;
import net.evvavo.shels_quest_book.shop.trade.ShopExperience;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure;
import net.evvavo.shels_quest_book.shop.trade.ShopTradePlan;

public class ShopEstimate {

    private ShopEstimate() {
    }

    /**
     * The getters read player fields on every call. The setters throw
     * UnsupportedOperationException, so any planner path that tries to write results back fails
     * instead of changing the player.
     */
    private static ShopTradePlan.Target target(LocalPlayer player) {
        if (player == null) {
            return null;
        }
        return new ShopTradePlan.Target() {
            @Override
            public List<ItemStack> inventory() {
                // The field's list is returned directly, not copied.
                return player.m_150109_().f_35974_;
            }

            @Override
            public ShopExperience experience() {
                return new ShopExperience(player.f_36078_, player.f_36080_, player.f_36079_);
            }

            @Override
            public void inventory(List<ItemStack> value) {
                throw new UnsupportedOperationException("只读估价");
            }

            @Override
            public void experience(ShopExperience value) {
                throw new UnsupportedOperationException("只读估价");
            }
        };
    }

    /**
     * Returns the planner's verdict for quantity units of product; the outputs flag is passed
     * through unchanged.
     */
    public static ShopTradeFailure.Reason preview(LocalPlayer player,
                                                  ShopView.Product product,
                                                  int quantity,
                                                  boolean outputs) {
        return ShopQuotePlanner.preview(target(player), product, quantity, outputs);
    }

    /**
     * The result comes from the planner using the player's current inventory and experience.
     */
    public static int maximum(LocalPlayer player, ShopView.Product product) {
        return ShopQuotePlanner.maximum(target(player), product);
    }

    public static OptionalLong owned(LocalPlayer player, ShopView.Value value) {
        return ShopQuotePlanner.owned(target(player), value);
    }

    /**
     * Lists what the player lacks for quantity units, as computed by the planner from the same
     * live target.
     */
    public static List<ShopQuotePlanner.Shortage> shortages(LocalPlayer player,
                                                            ShopView.Product product,
                                                            int quantity) {
        return ShopQuotePlanner.shortages(target(player), product, quantity);
    }
}
