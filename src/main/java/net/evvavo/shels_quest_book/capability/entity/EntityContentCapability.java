/*
 * Declares the entity-content capability's key and handle, and a provider holding one
 * EntityContentData for the mob it is attached to. getCapability hands out a lazy view over that
 * single data object and ignores the side. Saving and loading go to the data's save and load.
 * invalidate drops only the view; the next lookup builds a new one over the same data.
 */
package net.evvavo.shels_quest_book.capability.entity;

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
import net.evvavo.shels_quest_book.content.entity.data.EntityContentData;

/**
 * Per-mob dialogue content, attached to mobs under ENTITY_DATA.
 */
public class EntityContentCapability {
    /**
     * Attachment key; the mob's saved tag for this provider is stored under it, so existing saves
     * depend on it staying fixed.
     */
    public static final ResourceLocation ENTITY_DATA = ResourceLocation.fromNamespaceAndPath("shels_quest_book", "entity_content");

    /**
     * Set by Forge at registration; getCapability tests it by identity.
     */
    public static final Capability<EntityContentData> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final EntityContentData data = new EntityContentData();
        /**
         * Swapped for a new view in getCapability once invalidated; the wrapped data never
         * changes.
         */
        private LazyOptional<EntityContentData> optional = LazyOptional.of(() -> data);

        @Override
        public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
            // Requests for any other capability get an empty optional, whatever the side.
            if (capability != CAPABILITY) return LazyOptional.empty();
            // A revived entity gets a fresh optional over the same data, as QuestCapability does.
            if (!optional.isPresent()) {
                optional = LazyOptional.of(() -> data);
            }
            return optional.cast();
        }

        @Override
        public CompoundTag serializeNBT() {
            // Writes whatever EntityContentData.save produces, unwrapped.
            return data.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            // Loads into the same data object, so any view already given out sees the restored
            // content.
            data.load(tag);
        }

        /**
         * Called through the listener registered when the capability is attached.
         */
        public void invalidate() {
            // The data outlives this call, ready for serializeNBT and for the next view
            // getCapability creates.
            optional.invalidate();
        }
    }
}
