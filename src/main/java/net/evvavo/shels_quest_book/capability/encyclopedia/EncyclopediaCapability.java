/*
 * Declares the encyclopedia capability's key and handle, and a provider that holds one
 * EncyclopediaProgress for the player it is attached to. Lookups through getCapability return a
 * lazy view over that one progress object. Saving and loading delegate to its save and load
 * methods. After invalidate, the next lookup wraps the same object again, so progress held in
 * memory survives the view being dropped.
 */
package net.evvavo.shels_quest_book.capability.encyclopedia;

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
import net.evvavo.shels_quest_book.encyclopedia.progress.EncyclopediaProgress;

/**
 * Per-player encyclopedia progress, attached to players under ID.
 */
public class EncyclopediaCapability {
    /**
     * The provider is attached under this key, and its saved tag is stored under it; a new key
     * would not find existing saves.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("shels_quest_book", "encyclopedia");

    /**
     * Forge fills this handle once the capability is registered; getCapability matches it by
     * reference, not by name.
     */
    public static final Capability<EncyclopediaProgress> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final EncyclopediaProgress data = new EncyclopediaProgress();
        /**
         * Reassigned in getCapability whenever the previous view was invalidated; data itself
         * stays the same object.
         */
        private LazyOptional<EncyclopediaProgress> optional = LazyOptional.of(() -> data);

        @Override
        public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
            // The direction argument plays no part; any other capability yields an empty optional.
            if (capability != CAPABILITY) return LazyOptional.empty();
            // A revived entity gets a fresh optional over the same data, as QuestCapability does.
            if (!optional.isPresent()) {
                optional = LazyOptional.of(() -> data);
            }
            return optional.cast();
        }

        @Override
        public CompoundTag serializeNBT() {
            // The tag format is whatever EncyclopediaProgress.save writes; the provider adds no
            // wrapping.
            return data.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            // load fills the existing progress object rather than replacing it, so views handed
            // out earlier see the loaded entries.
            data.load(tag);
        }

        /**
         * Called through the listener registered when the capability is attached.
         */
        public void invalidate() {
            // Leaves data intact, so serializeNBT still works and a new view can be made over the
            // same progress.
            optional.invalidate();
        }
    }
}
