// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/**
 * An entity: type, level, UUID, position, rotation, velocity, name and flags, synced data,
 * Forge's persistent data and capabilities (gathered on first use through CapabilityProvider).
 * Nothing moves on its own here; AI and physics are the game's work.
 */
public abstract class Entity extends CapabilityProvider<Entity> {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    /** Previous yaw and pitch (for interpolation). */
    public float f_19859_;
    public float f_19860_;
    /** Fall distance. */
    public float f_19789_;
    /** Ticks this entity has lived. */
    public int f_19797_;
    protected final SynchedEntityData f_19804_;
    private final RandomSource random = RandomSource.create();
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean removed;
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean glowing;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    /** Defines this entity's synced data; subclasses call super first. */
    protected void m_8097_() {
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    /** Host side (loading, or the launcher making a known player). */
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource m_217043_() {
        return random;
    }

    // Position, rotation and movement

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** The position at a partial tick; nothing interpolates here, so the current position. */
    public Vec3 m_20318_(float partialTick) {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yaw) {
        this.yRot = yaw;
    }

    public void m_146926_(float pitch) {
        this.xRot = pitch;
    }

    /** Head yaw; only living entities have a head of their own. */
    public void m_5616_(float yaw) {
    }

    public float m_20206_() {
        return type.height();
    }

    /** Eye height is 85% of the height. */
    public Vec3 m_146892_() {
        // Minecraft takes each entity's own eye height instead, which many types set otherwise; a
        // standing player's is 1.62.
        return new Vec3(x, y + m_20206_() * 0.85F, z);
    }

    public AABB m_20191_() {
        double half = type.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    /** Unit vector of the facing direction from yaw and pitch (degrees). */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 movement) {
        this.deltaMovement = movement;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    /** Stops riding; nothing rides anything in the stand-in, so there is nothing to do. */
    public void m_8127_() {
    }

    /** Drops the passengers; there are none in the stand-in. */
    public void m_20153_() {
    }

    /**
     * Moves the entity to the given level and position, facing yaw/pitch. The relative set is not
     * used: every coordinate given is absolute here.
     */
    public boolean m_264318_(ServerLevel destination, double x, double y, double z, Set<RelativeMovement> relative,
                             float yaw, float pitch) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
        // Here the same object goes to the other level; for a change of level, Minecraft's Entity
        // removes this entity and adds a new copy made from it.
        if (destination != level) {
            if (level instanceof ServerLevel current) current.removeEntity(this);
            level = destination;
            destination.addFreshEntity(this);
        }
        return true;
    }

    /** Host side: puts the entity in another level (a change of dimension by the launcher). */
    public void setLevel(Level level) {
        this.level = level;
    }

    // Life

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    /** Removes the entity for good. */
    public void m_146870_() {
        removed = true;
        invalidateCaps();
    }

    /** One tick of life; the game's movement and AI are not run here. */
    public void tick() {
        f_19797_++;
    }

    // Names and flags

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component m_5446_() {
        // Only the plain name here; Minecraft's display name adds team formatting, a hover event
        // and the UUID as insertion.
        return m_7755_();
    }

    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean m_20067_() {
        return silent;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public boolean m_146886_() {
        return glowing;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** Host side: the launcher's sneak toggle. */
    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** Only players carry permission levels. */
    public boolean m_20310_(int level) {
        return false;
    }

    // Interaction

    /** Interaction at a point of this entity (relative to its position); nothing happens by default. */
    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A plain interaction with this entity; nothing happens by default. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // Saved data

    /** Forge's per-entity data, kept in the save under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    protected void m_7380_(CompoundTag tag) {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    /** Host side: writes the whole entity (as a save or a chunk unload would). */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.m_128362_("UUID", uuid);
        // Pos is a compound of x, y and z here, with Yaw and Pitch apart; Minecraft writes Pos and
        // Rotation as lists and also saves Motion, OnGround and more.
        CompoundTag pos = new CompoundTag();
        pos.m_128347_("x", x);
        pos.m_128347_("y", y);
        pos.m_128347_("z", z);
        tag.m_128365_("Pos", pos);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        flag(tag, "CustomNameVisible", customNameVisible);
        flag(tag, "Invulnerable", invulnerable);
        flag(tag, "NoGravity", noGravity);
        flag(tag, "Silent", silent);
        flag(tag, "Glowing", glowing);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        return tag;
    }

    /** Host side: reads what saveWithoutId wrote. */
    public void load(CompoundTag tag) {
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        CompoundTag pos = tag.m_128469_("Pos");
        m_6034_(pos.m_128459_("x"), pos.m_128459_("y"), pos.m_128459_("z"));
        yRot = tag.m_128457_("Yaw");
        xRot = tag.m_128457_("Pitch");
        f_19789_ = tag.m_128457_("FallDistance");
        customName = tag.m_128441_("CustomName") ? Component.Serializer.m_130701_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128454_("CustomNameVisible") != 0;
        invulnerable = tag.m_128454_("Invulnerable") != 0;
        noGravity = tag.m_128454_("NoGravity") != 0;
        silent = tag.m_128454_("Silent") != 0;
        glowing = tag.m_128454_("Glowing") != 0;
        persistentData = tag.m_128441_("ForgeData") ? tag.m_128469_("ForgeData").m_6426_() : null;
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }

    private static void flag(CompoundTag tag, String key, boolean value) {
        tag.m_128344_(key, (byte) (value ? 1 : 0));
    }

    /** Forge hook: the entity was added to its level. */
    public void onAddedToWorld() {
    }

    /** Forge hook: the entity left its level. */
    public void onRemovedFromWorld() {
    }

    @Override
    public String toString() {
        // Minecraft's toString shows the numeric entity id and the level instead of the UUID, with
        // coordinates to two places.
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + uuid + ", " + x + ", " + y + ", " + z + "]";
    }
}
