/*
 * Keeps non-player entities that speak in dialogues standing still and facing a listener. Each
 * entity UUID maps to one Hold that stores the x and z where the entity was first acquired and the
 * sessions listening to it. acquire creates the Hold, and for mobs it also stops conflicting goals
 * and installs a blocking goal. release removes the Hold and its goal when the last session
 * leaves. tick re-pins every held entity to its anchor and turns it toward its first listener.
 * canStart and unavailable reject speakers that are dead, removed, in another level, too far or in
 * combat. relocated moves the anchor after an intended teleport.
 */
package net.evvavo.shels_quest_book.dialogue.runtime;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.evvavo.shels_quest_book.api.event.DialogueEvent;

class DialogueActors {

    /**
     * Anchor coordinates plus listeners keyed by session. Insertion order makes the first entry
     * the earliest session still listening, and goal is set only for mobs.
     */
    private static class Hold {
        final Entity entity;
        double x;
        double z;
        final Map<UUID, ServerPlayer> listeners = new LinkedHashMap<>();
        Goal goal;

        Hold(Entity entity) {
            this.entity = entity;
            x = entity.m_20185_();
            z = entity.m_20189_();
        }
    }

    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    /**
     * While the blocking goal runs it claims these flags, so lower-priority goals that need any of
     * them cannot run alongside it.
     */
    private static final EnumSet<Goal.Flag> FLAGS = EnumSet.of(
            Goal.Flag.MOVE,
            Goal.Flag.LOOK,
            Goal.Flag.JUMP);

    private DialogueActors() {}

    static boolean canStart(ServerPlayer player, Entity speaker) {
        // A dialogue without a speaker entity needs no checks.
        if (speaker == null) return true;
        if (inCombat(speaker)) {
            // Combat is checked first so the player gets its message; unavailable then rejects the
            // other cases without one.
            player.m_5661_(Component.m_237115_("dialogue.shels_quest_book.entity_in_combat"), true);
            return false;
        }
        return unavailable(player, speaker) == null;
    }

    private static boolean inCombat(Entity entity) {
        // In combat when a mob has a target, or when a living entity's brain holds the memory type
        // checked here.
        return entity instanceof Mob mob && mob.m_5448_() != null
                || entity instanceof LivingEntity living
                && living.m_6274_().m_21874_(MemoryModuleType.f_26372_);
    }

    static void acquire(Entity entity, UUID session, ServerPlayer player) {
        // Players are never frozen.
        if (entity == null || entity instanceof Player) return;
        var hold = HOLDS.get(entity.m_20148_());
        if (hold == null) {
            hold = new Hold(entity);
            HOLDS.put(entity.m_20148_(), hold);
            if (entity instanceof Mob mob) {
                // The goal keeps a reference to this Hold so it stops once a release or a later
                // acquire replaces it in HOLDS.
                var bound = hold;
                // High-priority goal that keeps the mob still while anyone is listening
                hold.goal = new Goal() {
                    {
                        m_7021_(FLAGS);
                    }

                    @Override
                    public boolean m_8036_() {
                        return HOLDS.get(entity.m_20148_()) == bound && !bound.listeners.isEmpty();
                    }

                    @Override
                    public boolean m_8045_() {
                        return m_8036_();
                    }

                    @Override
                    public boolean m_6767_() {
                        return false;
                    }

                    @Override
                    public boolean m_183429_() {
                        return true;
                    }

                    @Override
                    public void m_8037_() {
                        // Re-pins the mob whenever the goal selector ticks this goal, in addition
                        // to the pinning done by tick.
                        freeze(bound);
                    }
                };
                // Iterates over a copy while stopping active goals that use any of the flags, so
                // the blocking goal can take over at once.
                for (WrappedGoal goal : List.copyOf(mob.f_21345_.m_148105_())) {
                    if (goal.m_7620_() && goal.m_7684_().stream().anyMatch(FLAGS::contains)) {
                        goal.m_8041_();
                    }
                }
                mob.f_21345_.m_25352_(-1, hold.goal);
            }
        }
        // The same session acquiring again replaces its player rather than adding a second entry.
        hold.listeners.put(session, player);
        freeze(hold);
    }

    static void release(Entity entity, UUID session) {
        if (entity == null) return;
        var hold = HOLDS.get(entity.m_20148_());
        if (hold == null) return;
        hold.listeners.remove(session);
        // Other sessions are still listening, so the entity stays held.
        if (!hold.listeners.isEmpty()) return;
        HOLDS.remove(entity.m_20148_());
        if (entity instanceof Mob mob && hold.goal != null) {
            mob.f_21345_.m_25363_(hold.goal);
        }
    }

    static DialogueEvent.EndReason unavailable(ServerPlayer player, Entity entity) {
        if (entity == null) return null;
        // Unavailable when dead or removed, in a different level from the player, or when the
        // distance call returns more than 64.
        if (!entity.m_6084_() || entity.m_213877_() || entity.m_9236_() != player.m_9236_()
                || entity.m_20280_(player) > 64) {
            return DialogueEvent.EndReason.SPEAKER_UNAVAILABLE;
        }
        // Returns null when the speaker can still be used.
        return inCombat(entity) ? DialogueEvent.EndReason.COMBAT : null;
    }

    static void tick() {
        // Iterates over a snapshot of the holds instead of the live map.
        for (var hold : List.copyOf(HOLDS.values())) {
            freeze(hold);
            // freeze runs its own checks; this one only guards look, which needs at least one
            // listener.
            if (hold.entity.m_6084_() && !hold.entity.m_213877_()
                    && !hold.listeners.isEmpty()) {
                look(hold);
            }
        }
    }

    static void clear() {
        // Goals are taken off every held mob before the map is emptied, so no goal selector keeps
        // a blocking goal.
        for (var hold : List.copyOf(HOLDS.values())) {
            if (hold.entity instanceof Mob mob && hold.goal != null) {
                mob.f_21345_.m_25363_(hold.goal);
            }
        }
        HOLDS.clear();
    }

    private static void freeze(Hold hold) {
        var entity = hold.entity;
        // Dead or removed entities and holds without listeners are left alone.
        if (!entity.m_6084_() || entity.m_213877_()
                || hold.listeners.isEmpty()) return;
        Vec3 movement = entity.m_20184_();
        // Horizontal motion is zeroed but the middle component is kept, and the position is reset
        // to the anchor x and z at the current height.
        entity.m_20334_(0, movement.f_82480_, 0);
        entity.m_6034_(hold.x, entity.m_20186_(), hold.z);
        // Living entities also get two input fields zeroed and a flag cleared.
        if (entity instanceof LivingEntity living) {
            living.f_20900_ = 0;
            living.f_20902_ = 0;
            living.m_6862_(false);
        }
        if (entity instanceof Mob mob) {
            // Navigation is stopped and the move control is aimed at the anchor with a last
            // argument of 0, so the AI does not walk away on the next tick.
            mob.m_21573_().m_26573_();
            mob.m_21566_().m_6849_(hold.x, entity.m_20186_(), hold.z, 0);
        }
    }

    private static void look(Hold hold) {
        var entity = hold.entity;
        var player = hold.listeners.values().iterator().next();
        if (entity instanceof Mob mob) {
            // Mobs turn through their own look control.
            mob.m_21563_().m_24960_(player, mob.m_21529_(), mob.m_8132_());
            mob.m_21563_().m_8128_();
            return;
        }
        // Other entities turn manually from the eye-to-eye vector. With the player straight along
        // +z, atan2(1, 0) is 90 degrees, giving a yaw of 0. A player above gives a negative pitch.
        var eyes = player.m_146892_().m_82546_(entity.m_146892_());
        float yaw = (float) (Mth.m_14136_(eyes.f_82481_, eyes.f_82479_) * 180 / Math.PI) - 90;
        float pitch = (float) (-Mth.m_14136_(eyes.f_82480_, eyes.m_165924_()) * 180 / Math.PI);
        // Each call moves yaw and pitch toward their targets with a step argument of 10, so the
        // turn spreads over several ticks.
        entity.m_146922_(Mth.m_14148_(entity.m_146908_(), yaw, 10));
        entity.m_146926_(Mth.m_14148_(entity.m_146909_(), pitch, 10));
        // The head is aligned with the new body yaw.
        entity.m_5616_(entity.m_146908_());
    }

    /**
     * Moves the anchor to the entity's current spot so freeze stops snapping it back; entities
     * that are not held are ignored.
     */
    static void relocated(Entity entity) {
        var hold = HOLDS.get(entity.m_20148_());
        if (hold != null) {
            hold.x = entity.m_20185_();
            hold.z = entity.m_20189_();
        }
    }
}
