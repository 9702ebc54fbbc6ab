/*
 * Declares the currency capability's key and handle, and a provider that owns one CurrencyData for
 * the object it is attached to. Forge asks the provider through getCapability, which hands out a
 * lazy view over that single data object. Saving and loading pass straight to the data's own NBT
 * methods. invalidate ends the current view but keeps the data, so a later lookup can build a new
 * view over the same values.
 */
package net.evvavo.shels_quest_book.capability.currency;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Per-player currency balance, attached to players under CURRENCY.
 */
public class CurrencyCapability {
    /**
     * Key the provider is attached under; Forge stores the provider's saved tag under this key, so
     * changing it orphans existing saves.
     */
    public static final ResourceLocation CURRENCY = ResourceLocation.fromNamespaceAndPath("shels_quest_book", "currency");

    /**
     * Filled in by Forge once the capability is registered; getCapability compares against it by
     * identity.
     */
    public static final Capability<CurrencyData> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final CurrencyData data = new CurrencyData();
        /**
         * Not final because getCapability replaces it after invalidation; the data behind it is
         * never replaced.
         */
        private LazyOptional<CurrencyData> optional = LazyOptional.of(() -> data);

        @Override
        public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
            // Every other capability gets an empty optional, and the side is never consulted.
            if (capability != CAPABILITY) return LazyOptional.empty();
            // A revived entity gets a fresh optional over the same data, as QuestCapability does.
            if (!optional.isPresent()) {
                optional = LazyOptional.of(() -> data);
            }
            // cast only retypes the optional; the identity check above guarantees T is
            // CurrencyData.
            return optional.cast();
        }

        @Override
        public CompoundTag serializeNBT() {
            return data.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            // Loads into the existing data object, so views already handed out see the loaded
            // values.
            data.deserializeNBT(tag);
        }

        /**
         * Called through the listener registered when the capability is attached.
         */
        public void invalidate() {
            // Only the view is invalidated; data keeps its values for serializeNBT and for the
            // optional made on the next lookup.
            optional.invalidate();
        }
    }
}
