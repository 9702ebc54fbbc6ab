/*
 * Defines the capability holding a player's quest progress, plus a provider that owns one
 * QuestProgress per player. The provider hands the progress out through a LazyOptional and
 * persists it as a compound tag of string entries, one per key in the map that save produces.
 */
package net.evvavo.shels_quest_book.capability.quest;

import java.util.HashMap;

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
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public class QuestCapability {
    public static final ResourceLocation QUESTS = ResourceLocation.fromNamespaceAndPath("shels_quest_book", "quests");

    public static final Capability<QuestProgress> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final QuestProgress progress = new QuestProgress();
        private LazyOptional<QuestProgress> optional = LazyOptional.of(() -> progress);

        /**
         * Requests for any other capability get an empty optional. If the optional was
         * invalidated, a fresh one wrapping the same progress is built, so the data stays
         * reachable afterwards, as when a cloned player's original is revived.
         */
        @Override
        public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
            if (capability != CAPABILITY) return LazyOptional.empty();
            if (!optional.isPresent()) {
                optional = LazyOptional.of(() -> progress);
            }
            return optional.cast();
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            // Each key and string value from save() becomes one tag entry under that key.
            // deserializeNBT reads every key back as a string into the map passed to load.
            progress.save().forEach(tag::m_128359_);
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            var data = new HashMap<String, String>();
            for (String id : tag.m_128431_()) {
                data.put(id, tag.m_128461_(id));
            }
            progress.load(data);
        }

        public void invalidate() {
            optional.invalidate();
        }
    }
}
