/*
 * Defines a player-like NPC whose configurable state lives in two places: skin, slim, roam and
 * collision are synched entity data, while the rest is read and written through inherited entity
 * methods and attributes. NpcSettings is the single exchange format: settings() snapshots the
 * current state into one, apply() writes one back, and save and load store it as a JSON string
 * alongside an optional NpcHome. The home is captured when the entity enters a level without one,
 * and returnHome() moves the entity back there.
 */
package net.evvavo.shels_quest_book.content.entity;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.evvavo.shels_quest_book.ShelsQuestBook;

import org.jetbrains.annotations.NotNull;

public class DialogueNpc extends PathfinderMob {
    /**
     * Synched data keys for the four settings that have no inherited storage; their defaults are
     * set in m_8097_.
     */
    private static final EntityDataAccessor<String> SKIN = SynchedEntityData.m_135353_(DialogueNpc.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> SLIM = SynchedEntityData.m_135353_(DialogueNpc.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ROAM = SynchedEntityData.m_135353_(DialogueNpc.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> COLLISION = SynchedEntityData.m_135353_(DialogueNpc.class, EntityDataSerializers.f_135035_);

    private NpcHome home;

    public DialogueNpc(EntityType<? extends DialogueNpc> type, Level level) {
        super(type, level);
        m_21530_();
        m_20331_(true);
        m_20340_(true);
    }

    /**
     * The first attribute is the one apply() sets from maxHealth, so 20.0 here matches
     * NpcSettings.DEFAULT.
     */
    public static AttributeSupplier.Builder attributes() {
        return m_21552_().m_22268_(Attributes.f_22276_, 20.0).m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22277_, 16.0);
    }

    @Override
    protected void m_8097_() {
        // These defaults match NpcSettings.DEFAULT: default skin, slim off, roaming off, collision
        // on.
        super.m_8097_();
        f_19804_.m_135372_(SKIN, NpcSettings.DEFAULT_SKIN);
        f_19804_.m_135372_(SLIM, false);
        f_19804_.m_135372_(ROAM, false);
        f_19804_.m_135372_(COLLISION, true);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Both overridden checks also require roams(), so turning roaming off stops a stroll that
        // is already running, not only new ones; lower numbers take priority in the goal selector.
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override public boolean m_8036_() {
                return DialogueNpc.this.roams() && super.m_8036_();
            }
            @Override public boolean m_8045_() {
                return DialogueNpc.this.roams() && super.m_8045_();
            }
        });
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    public String skin() { return f_19804_.m_135370_(SKIN); }
    public boolean slim() { return f_19804_.m_135370_(SLIM); }
    public boolean roams() { return f_19804_.m_135370_(ROAM); }
    public boolean collision() { return f_19804_.m_135370_(COLLISION); }
    public NpcHome home() { return home; }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Home is only filled when none is set, so a home already restored from saved data is not
        // replaced by the current position.
        if (!m_9236_().f_46443_ && home == null)
            home = new NpcHome(m_9236_().m_46472_(), m_20185_(), m_20186_(), m_20189_(), m_146908_());
    }

    public boolean returnHome() {
        // Returns false without moving when the entity is not in a server level, when either
        // entity-state check fails, or when no home is recorded.
        if (!(m_9236_() instanceof ServerLevel current) || !m_6084_() || m_213877_() || home == null) return false;
        ServerLevel destination = current.m_7654_().m_129880_(home.dimension());
        // A missing dimension or a y outside the destination's range (lower bound inclusive, upper
        // exclusive) is rejected; the entity's state is only reset after these checks pass.
        if (destination == null || home.y() < destination.m_141937_() || home.y() >= destination.m_151558_()) return false;
        m_21573_().m_26573_();
        m_8127_();
        m_20153_();
        m_6710_(null);
        m_20256_(Vec3.f_82478_);
        f_19789_ = 0.0F;
        // The boolean from this final call is the method's result.
        return m_264318_(destination, home.x(), home.y(), home.z(), Set.of(), home.yaw(), 0.0F);
    }

    public NpcSettings settings() {
        // A nameless entity yields an empty name. ai and gravity are stored negated from the
        // inherited flags and apply() negates them back, so a settings() then apply() round trip
        // leaves them unchanged.
        return new NpcSettings(m_8077_() ? m_7770_().getString() : "", skin(), slim(),
                m_20147_(), !m_21525_(), roams(), !m_20068_(), collision(), m_20067_(),
                m_20151_(), m_146886_(), m_21133_(Attributes.f_22276_));
    }

    public void apply(NpcSettings settings) {
        // A blank name clears the custom name instead of setting an empty one.
        m_6593_(settings.name().isBlank() ? null : Component.m_237113_(settings.name()));
        f_19804_.m_135381_(SKIN, settings.skin());
        f_19804_.m_135381_(SLIM, settings.slim());
        f_19804_.m_135381_(ROAM, settings.roam());
        f_19804_.m_135381_(COLLISION, settings.collision());
        m_20331_(settings.invulnerable());
        m_21557_(!settings.ai());
        m_20242_(!settings.gravity());
        m_20225_(settings.silent());
        m_20340_(settings.showName());
        m_146915_(settings.glowing());
        m_21051_(Attributes.f_22276_).m_22100_(settings.maxHealth());
        // The base value is set first so the clamp uses the new maximum; e.g. health 20 with
        // maxHealth 10 drops to 10, while raising the maximum leaves current health as it was.
        m_21153_(Math.min(m_21223_(), m_21233_()));
        if (!settings.roam()) m_21573_().m_26573_();
        m_21530_();
    }

    @Override
    public void m_8107_() {
        // With roaming off, navigation is stopped and horizontal velocity zeroed before super
        // runs, keeping only the vertical part; e.g. (0.3, -0.08, 0.1) becomes (0, -0.08, 0).
        if (!roams()) {
            m_21573_().m_26573_();
            Vec3 velocity = m_20184_();
            m_20334_(0.0, velocity.f_82480_, 0.0);
        }
        super.m_8107_();
    }

    @Override
    public boolean m_6094_() {
        // This check passes only when collision and roaming are both on, on top of the inherited
        // result.
        return collision() && roams() && super.m_6094_();
    }

    @Override
    public boolean m_5829_() {
        return collision() && m_6084_();
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected @NotNull InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // All settings go into one JSON string under SqbNpc; the home is written only when one
        // exists.
        tag.m_128359_("SqbNpc", settings().json().toString());
        if (home != null) tag.m_128365_("SqbNpcHome", home.save());
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Clearing home first means a tag without a valid home never keeps an earlier one.
        home = null;
        // Type 10 is an NBT compound. A malformed home is logged and left null rather than
        // aborting the load.
        if (tag.m_128425_("SqbNpcHome", 10))
            try {
                home = NpcHome.load(tag.m_128469_("SqbNpcHome"));
            } catch (RuntimeException invalid) {
                ShelsQuestBook.LOGGER.warn("Invalid NPC home for {}", m_20148_());
            }
        // Without an SqbNpc entry the current state is kept; an entry that fails parsing or
        // validation falls back to NpcSettings.DEFAULT so the entity still loads.
        if (tag.m_128441_("SqbNpc"))
            try {
                apply(NpcSettings.parse(tag.m_128461_("SqbNpc")));
            } catch (RuntimeException invalid) {
                ShelsQuestBook.LOGGER.warn("Invalid dialogue NPC settings for {}", m_20148_(), invalid);
                apply(NpcSettings.DEFAULT);
            }
        m_21530_();
    }
}
