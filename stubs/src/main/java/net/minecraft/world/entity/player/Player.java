// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * A player: account, inventory (whose selected slot and off-hand slot are the hands), experience,
 * food, and the open menu (the inventory menu when nothing else is open).
 */
public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    /** Experience level, total points and progress toward the next level (0 to below 1). */
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    public boolean m_5833_() {
        // Always false here; the game's players are spectators in spectator mode.
        return false;
    }

    // Hands are inventory slots

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    /** Host side: puts a stack in a hand. */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
        inventory.m_6596_();
    }

    // Messages: what the player would see is printed, one line each ("[chat] text", "[actionbar] text")

    public void m_5661_(Component message, boolean actionBar) {
        show((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public void m_213846_(Component message) {
        show("[chat] " + message.getString());
    }

    /** Host side: prints a line that this player's client shows. */
    protected void show(String line) {
        System.out.println(line);
    }

    /** Drops a stack on the ground in front of the player (printed; the stand-in has no item entities). */
    public void m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return;
        System.out.println("[drop] " + profile.getName() + " dropped " + stack);
    }

    // Experience

    /** Points from one level to the next, at the given level. */
    public static int xpNeededForLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    public void m_6749_(int levels) {
        f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0F;
            f_36079_ = 0;
        }
    }

    /**
     * Adds points (fewer when negative): the total moves by them, never below zero, and the points
     * within the current level carry over into the levels above or back into those below.
     */
    public void m_6756_(int points) {
        f_36079_ = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) f_36079_ + points));
        float within = f_36080_ * xpNeededForLevel(f_36078_) + points;
        while (within >= xpNeededForLevel(f_36078_)) {
            within -= xpNeededForLevel(f_36078_);
            f_36078_++;
        }
        while (within < 0 && f_36078_ > 0) {
            f_36078_--;
            within += xpNeededForLevel(f_36078_);
        }
        f_36080_ = Math.max(0.0F, within) / xpNeededForLevel(f_36078_);
    }

    /** The player's own score (shown on the death screen); nothing adds to it here. */
    public int m_36344_() {
        // The game's score grows with each experience-point gain; here it stays 0.
        return 0;
    }

    // Interaction and menus

    /**
     * Interacts with an entity: PlayerInteractEvent.EntityInteract is posted first, and a cancelled
     * event answers with its result; otherwise the entity's own interaction runs.
     */
    public InteractionResult m_36157_(Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult() != null ? event.getCancellationResult() : InteractionResult.PASS;
        }
        // The game also tries the held item's interaction with a living entity when the entity's
        // own does not consume the action; this stub does not.
        return entity.interact(this, hand);
    }

    /** Host side: opens a menu, closing any other first (PlayerContainerEvent.Open is posted). */
    public void openMenu(AbstractContainerMenu menu) {
        if (f_36096_ != f_36095_) closeContainer();
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this));
    }

    /** Closes the open menu, going back to the inventory menu (PlayerContainerEvent.Close is posted). */
    public void closeContainer() {
        AbstractContainerMenu closing = f_36096_;
        closing.removed(this);
        f_36096_ = f_36095_;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this));
    }

    // Saved data

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) continue;
            CompoundTag entry = stack.m_41739_(new CompoundTag());
            // Slots are saved as 0-40 here; the game writes armour as 100-103 and the off hand as
            // 150.
            entry.m_128344_("Slot", (byte) slot);
            items.add(entry);
        }
        tag.m_128365_("Inventory", items);
        tag.m_128344_("SelectedItemSlot", (byte) inventory.selected);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128356_("XpLevel", f_36078_);
        tag.m_128356_("XpTotal", f_36079_);
        tag.m_128356_("foodLevel", foodData.m_38702_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        for (int slot = 0; slot < inventory.m_6643_(); slot++) inventory.setItem(slot, ItemStack.f_41583_);
        for (Tag element : tag.m_128437_("Inventory", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            int slot = (int) entry.m_128454_("Slot") & 255;
            // An armour slot 100-103 or off-hand slot 150, as the game saves them, is 41 or more
            // and is skipped here.
            if (slot < inventory.m_6643_()) inventory.setItem(slot, ItemStack.m_41712_(entry));
        }
        inventory.selected = (int) Math.max(0, Math.min(Inventory.HOTBAR_SIZE - 1, tag.m_128454_("SelectedItemSlot")));
        f_36080_ = tag.m_128457_("XpP");
        f_36078_ = (int) tag.m_128454_("XpLevel");
        f_36079_ = (int) tag.m_128454_("XpTotal");
        if (tag.m_128441_("foodLevel")) foodData.setFoodLevel((int) tag.m_128454_("foodLevel"));
    }
}
