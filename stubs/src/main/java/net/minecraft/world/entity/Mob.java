// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A living entity driven by goals. The goal selector runs each tick unless the mob has no AI;
 * navigation and movement controls only record what they are asked.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation();
    private final LookControl lookControl = new LookControl(this);
    private final MoveControl moveControl = new MoveControl();
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_8099_();
    }

    /** The base attributes of a mob: maximum health and follow range. */
    public static AttributeSupplier.Builder m_21552_() {
        // Only maximum health and follow range in this stub, unlike Minecraft, which also adds
        // attack knockback and the living attributes such as movement speed, armor and knockback
        // resistance.
        return new AttributeSupplier.Builder().add(Attributes.f_22276_).m_22268_(Attributes.f_22277_, 16.0);
    }

    /** Adds this mob's goals; called once from the constructor. */
    protected void m_8099_() {
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public MoveControl m_21566_() {
        return moveControl;
    }

    /** How far the head may turn sideways, in degrees. */
    public int m_21529_() {
        return 75;
    }

    /** How far the head may tilt, in degrees. */
    public int m_8132_() {
        return 40;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_21525_() {
        return noAi;
    }

    public boolean m_6094_() {
        return true;
    }

    public boolean m_5829_() {
        return false;
    }

    /** Whether the mob despawns when no player is near. */
    public boolean m_6785_(double distanceToNearestPlayer) {
        // Reads the persistence flag in this stub, unlike Minecraft, where this returns true and
        // persistence is checked separately before despawning.
        return !persistenceRequired;
    }

    @Override
    public void tick() {
        super.tick();
        if (m_6084_() && !noAi) {
            f_21345_.tick();
            lookControl.m_8128_();
        }
    }

    /** A player's interaction reaches mobInteract. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("PersistenceRequired", (byte) (persistenceRequired ? 1 : 0));
        tag.m_128344_("NoAI", (byte) (noAi ? 1 : 0));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128454_("PersistenceRequired") != 0;
        noAi = tag.m_128454_("NoAI") != 0;
    }
}
