// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An entity with health, attributes (from the type's registered supplier), two hands and a brain.
 * Health at zero means dead.
 */
public abstract class LivingEntity extends Entity {
    /** Body yaw and its previous value. */
    public float f_20883_;
    public float f_20884_;
    /** Head yaw and its previous value. */
    public float f_20885_;
    public float f_20886_;
    /** Sideways and forward movement input. */
    public float f_20900_;
    public float f_20902_;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Brain<?> brain = new Brain<>();
    private float health;
    private LivingEntity lastHurtBy;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier != null) supplier.fill(attributes);
        attributes.computeIfAbsent(Attributes.f_22276_, AttributeInstance::new);
        health = m_21233_();
    }

    // Attributes and health

    /** The entity's instance of the attribute, or null when it has none. */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException(attribute.descriptionId() + " is not among the entity's attributes");
        return instance.getValue();
    }

    public float m_21223_() {
        return health;
    }

    /** Health, kept between 0 and the maximum. */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** Who gets the credit for killing this entity: the last living entity that hurt it, or null. */
    public LivingEntity m_21232_() {
        return lastHurtBy;
    }

    /** Host side: records who hurt this entity last (the launcher's attacks). */
    public void setLastHurtByMob(LivingEntity attacker) {
        // This stub keeps the attacker until it is replaced, unlike Minecraft, which forgets it
        // once that attacker dies or after 100 ticks.
        this.lastHurtBy = attacker;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    @Override
    public void m_5616_(float yaw) {
        f_20885_ = yaw;
    }

    public Brain<?> m_6274_() {
        return brain;
    }

    /** setJumping: jumping is movement, the game's work, so nothing is kept. */
    public void m_6862_(boolean jumping) {
    }

    /** One step of movement and AI; the game's work, so nothing here. */
    public void m_8107_() {
    }

    @Override
    public void tick() {
        super.tick();
        if (m_6084_()) m_8107_();
    }

    // Hands

    /** A mob's hands are empty here: its equipment comes from spawning, the game's work (players override). */
    public ItemStack m_21120_(InteractionHand hand) {
        // Always the empty stack in this stub, unlike Minecraft, where a mob's hands return
        // whatever is equipped in its main-hand or off-hand slot.
        return ItemStack.f_41583_;
    }

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    /** isUsingItem: holding use down (drawing a bow) is the client's input, which the stand-in never starts. */
    public boolean m_6117_() {
        return false;
    }

    /** The stack being used (drawn bow, raised shield): none, see m_6117_. */
    public ItemStack m_21211_() {
        return ItemStack.f_41583_;
    }

    // Saved data

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Health", health);
        CompoundTag bases = new CompoundTag();
        // Saved as one compound keyed by description id in this stub, unlike Minecraft, which
        // writes Attributes as a list of entries that name each attribute by registry id with its
        // base value and modifiers.
        attributes.values().forEach(instance -> bases.m_128347_(instance.attribute().descriptionId(), instance.getBaseValue()));
        tag.m_128365_("Attributes", bases);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        CompoundTag bases = tag.m_128469_("Attributes");
        attributes.values().forEach(instance -> {
            if (bases.m_128441_(instance.attribute().descriptionId()))
                instance.m_22100_(bases.m_128459_(instance.attribute().descriptionId()));
        });
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
    }
}
