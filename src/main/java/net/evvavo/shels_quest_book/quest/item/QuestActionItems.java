/*
 * Records, on a player's arrow or firework projectile, the launcher stack that fired it under a
 * persistent-data key, and later recovers the weapon behind a damage source. The one-argument
 * captureProjectile picks the launcher from the owner's hands, and forDamage reads the saved entry
 * back. A projectile must therefore be captured before it deals damage for its weapon to be found.
 */
package net.evvavo.shels_quest_book.quest.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

public class QuestActionItems {

    /**
     * Key shared by capture and lookup; once it is present, the one-argument captureProjectile
     * leaves the projectile alone.
     */
    private static final String WEAPON = "shels_quest_book:action_item";

    private QuestActionItems() {
    }

    public static void captureProjectile(Projectile projectile) {
        // Only projectiles whose m_19749_ result is a ServerPlayer and that carry no entry yet go
        // on, so a second call keeps the first recorded weapon.
        if (!(projectile.m_19749_() instanceof ServerPlayer owner)
                || projectile.getPersistentData().m_128441_(WEAPON)) return;
        if (!(projectile instanceof AbstractArrow || projectile instanceof FireworkRocketEntity)) return;

        // Prefer the item being used; otherwise pick the only hand holding a matching launcher.
        ItemStack weapon = ItemStack.f_41583_;
        if (matchesProjectile(projectile, owner.m_21211_())) {
            weapon = owner.m_21211_();
        } else {
            ItemStack mainHand = owner.m_21205_();
            ItemStack offHand = owner.m_21206_();
            // A launcher is taken from a hand only when it is the sole match; with a bow in each
            // hand, or no fitting launcher, weapon stays ItemStack.f_41583_.
            if (matchesProjectile(projectile, mainHand) && !matchesProjectile(projectile, offHand)) {
                weapon = mainHand;
            } else if (matchesProjectile(projectile, offHand) && !matchesProjectile(projectile, mainHand)) {
                weapon = offHand;
            }
        }
        // Runs even when no weapon was found, so the projectile is still marked and is not
        // examined again.
        captureProjectile(projectile, weapon);
    }

    /**
     * Writes unconditionally and replaces any earlier entry, unlike the one-argument overload,
     * which skips projectiles already carrying one.
     */
    public static void captureProjectile(Projectile projectile, ItemStack weapon) {
        projectile.getPersistentData().m_128365_(WEAPON, weapon.m_41777_().m_41739_(new CompoundTag()));
    }

    /**
     * Pairs projectile kinds with launchers: ThrownTrident needs a TridentItem, a firework needs a
     * CrossbowItem, and any other AbstractArrow needs a bow or a crossbow.
     */
    private static boolean matchesProjectile(Projectile projectile, ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (projectile instanceof ThrownTrident) return stack.m_41720_() instanceof TridentItem;
        if (projectile instanceof FireworkRocketEntity) return stack.m_41720_() instanceof CrossbowItem;
        return projectile instanceof AbstractArrow
                && (stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem);
    }

    /**
     * Returns ItemStack.f_41583_ unless the source's m_7639_ is this owner; then it covers direct
     * damage of type f_268464_ and captured projectiles the owner launched.
     */
    public static ItemStack forDamage(ServerPlayer owner, DamageSource source) {
        if (source.m_7639_() != owner) return ItemStack.f_41583_;
        if (source.m_7640_() == owner && source.m_276093_(DamageTypes.f_268464_)) {
            return owner.m_21205_().m_41777_();
        }
        if (source.m_7640_() instanceof Projectile projectile
                && projectile.m_19749_() == owner
                && projectile.getPersistentData().m_128441_(WEAPON)) {
            // Rebuilds the stack from the tag captureProjectile saved, which may be the saved form
            // of an empty stack when no launcher was chosen.
            return ItemStack.m_41712_(projectile.getPersistentData().m_128469_(WEAPON));
        }
        return ItemStack.f_41583_;
    }
}
