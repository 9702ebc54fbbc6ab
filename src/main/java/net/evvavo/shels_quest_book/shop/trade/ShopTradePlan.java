/*
 * Stages a trade against a Target by working on staged inventory, experience and balance values,
 * then writing them all at once in commit. The constructor snapshots the target, and the plan's
 * methods change only the staged values. commit first checks that the target still matches the
 * snapshot and every balance still reads its first value, then writes inventory, experience and
 * balances in that order. If a write throws, it restores what it can and marks the plan invalid,
 * so a plan can commit at most once.
 */
package net.evvavo.shels_quest_book.shop.trade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.evvavo.shels_quest_book.ShelsQuestBook;

public class ShopTradePlan {

    private final Target target;
    private final List<ItemStack> original;
    private final ShopTradeInventory inventory;
    private final ShopExperience originalExperience;
    private ShopExperience experience;
    /**
     * LinkedHashMap keeps balances in first-use order, which commit writes in and undoes in
     * reverse.
     */
    private final Map<String, Balance> balances = new LinkedHashMap<>();
    /**
     * Either flag makes commit throw CHANGED.
     */
    private boolean committed, invalid;

    public ShopTradePlan(Target target) {
        this.target = target;
        this.original = target.inventory().stream().map(ItemStack::m_41777_).toList();
        this.inventory = new ShopTradeInventory(original);
        this.originalExperience = target.experience();
        this.experience = originalExperience;
    }

    /**
     * Adapts a ServerPlayer: f_35974_ is the slot list, and f_36078_, f_36080_ and f_36079_ supply
     * level, progress and total.
     */
    public static ShopTradePlan forPlayer(ServerPlayer player) {
        return new ShopTradePlan(new Target() {
            @Override
            public ServerPlayer player() {
                return player;
            }

            @Override
            public List<ItemStack> inventory() {
                return player.m_150109_().f_35974_.stream().map(ItemStack::m_41777_).toList();
            }

            @Override
            public void inventory(List<ItemStack> values) {
                // Writes only as many slots as given, by index, then calls m_6596_ on the
                // inventory.
                for (int i = 0; i < values.size(); i++) {
                    player.m_150109_().f_35974_.set(i, values.get(i).m_41777_());
                }
                player.m_150109_().m_6596_();
            }

            @Override
            public ShopExperience experience() {
                return new ShopExperience(player.f_36078_, player.f_36080_, player.f_36079_);
            }

            @Override
            public void experience(ShopExperience value) {
                player.f_36078_ = value.level();
                player.f_36080_ = value.progress();
                player.f_36079_ = value.total();
            }

            @Override
            public void sync() {
                player.f_36095_.m_38946_();
                player.f_36096_.m_38946_();
                // The packet takes progress, total and level in that order.
                player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                        player.f_36080_, player.f_36079_, player.f_36078_));
            }
        });
    }

    /**
     * Runs one undo step and logs any RuntimeException instead of throwing, so a failing step does
     * not stop the later ones.
     */
    private static void restore(Runnable restoration) {
        try {
            restoration.run();
        } catch (RuntimeException exception) {
            ShelsQuestBook.LOGGER.error("商店交易恢复失败，请检查自定义交换类型的可逆写入约定", exception);
        }
    }

    public ServerPlayer player() {
        return target.player();
    }

    /**
     * Called by the planner on any preparation failure so a partly staged plan cannot be
     * committed.
     */
    public void invalidate() {
        invalid = true;
    }

    public ShopTradeInventory inventory() {
        return inventory;
    }

    public void experience(long delta, boolean levels) {
        experience = experience.change(delta, levels);
    }

    /**
     * The first call for a key reads the balance once and stores its reader, writer and maximum;
     * later calls reuse them and must pass the same maximum. For example, with value 50 and
     * maximum 100, a delta of -70 fails with BALANCE and +60 fails with OVERFLOW.
     */
    public void balance(String key, LongSupplier read, LongConsumer write, long maximum, long delta) {
        if (key == null || key.isBlank() || maximum < 0) throw new ShopTradeFailure(ShopTradeFailure.Reason.INVALID);
        var balance = balances.get(key);
        if (balance == null) {
            balance = new Balance();
            balance.before = balance.value = read.getAsLong();
            balance.read = read;
            balance.write = write;
            balance.maximum = maximum;
            // A starting value outside [0, maximum] fails before the key is stored.
            if (balance.before < 0 || balance.before > maximum) {
                throw new ShopTradeFailure(ShopTradeFailure.Reason.BALANCE);
            }
            balances.put(key, balance);
        } else if (balance.maximum != maximum) throw new ShopTradeFailure(ShopTradeFailure.Reason.INVALID);
        long result;
        try {
            result = Math.addExact(balance.value, delta);
        } catch (ArithmeticException exception) {
            throw new ShopTradeFailure(ShopTradeFailure.Reason.OVERFLOW);
        }
        if (result < 0) throw new ShopTradeFailure(ShopTradeFailure.Reason.BALANCE);
        if (result > maximum) throw new ShopTradeFailure(ShopTradeFailure.Reason.OVERFLOW);
        balance.value = result;
    }

    public void commit() {
        if (committed || invalid) throw new ShopTradeFailure(ShopTradeFailure.Reason.CHANGED);
        var current = target.inventory();
        // Any change to slot count, slot contents or experience since the snapshot rejects the
        // commit as CHANGED.
        if (current.size() != original.size() || !target.experience().equals(originalExperience)) {
            throw new ShopTradeFailure(ShopTradeFailure.Reason.CHANGED);
        }
        for (int i = 0; i < current.size(); i++) {
            if (!ItemStack.m_41728_(current.get(i), original.get(i))) {
                throw new ShopTradeFailure(ShopTradeFailure.Reason.CHANGED);
            }
        }
        for (var balance : balances.values()) {
            if (balance.read.getAsLong() != balance.before) throw new ShopTradeFailure(ShopTradeFailure.Reason.CHANGED);
        }
        var writtenBalances = new ArrayList<Balance>();
        try {
            target.inventory(inventory.snapshot());
            target.experience(experience);
            for (var balance : balances.values()) {
                // The balance is recorded before its write so a write that throws is still undone.
                writtenBalances.add(balance);
                balance.write.accept(balance.value);
            }
            committed = true;
        } catch (RuntimeException exception) {
            invalid = true;
            // Undoes balance writes newest first, then inventory and experience, and reports ERROR
            // with the cause.
            for (int index = writtenBalances.size() - 1; index >= 0; index--) {
                var balance = writtenBalances.get(index);
                restore(() -> balance.write.accept(balance.before));
            }
            restore(() -> target.inventory(original));
            restore(() -> target.experience(originalExperience));
            throw new ShopTradeFailure(ShopTradeFailure.Reason.ERROR, exception);
        }
    }

    public void sync() {
        target.sync();
    }

    /**
     * Where a plan reads and writes state; player and sync are optional and default to null and
     * doing nothing.
     */
    public interface Target {
        List<ItemStack> inventory();

        void inventory(List<ItemStack> slots);

        ShopExperience experience();

        void experience(ShopExperience value);

        default ServerPlayer player() {
            return null;
        }

        default void sync() {
        }
    }

    private static class Balance {
        long before, value, maximum;
        LongSupplier read;
        LongConsumer write;
    }
}
