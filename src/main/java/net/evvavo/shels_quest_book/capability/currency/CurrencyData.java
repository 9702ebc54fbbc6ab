/*
 * Holds a player's currency balance and stores it as a single long under the "currency" key.
 */
package net.evvavo.shels_quest_book.capability.currency;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.INBTSerializable;

public class CurrencyData implements INBTSerializable<CompoundTag> {
    private long currency;

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("currency", this.currency);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        setCurrency(nbt.m_128454_("currency"));
    }

    public long getCurrency() {
        return this.currency;
    }

    /**
     * Negative values are clamped, so setCurrency(-5) stores 0. Deserialization goes through this
     * method too, so a loaded negative value also becomes 0.
     */
    public void setCurrency(long value) {
        this.currency = Math.max(value, 0L);
    }
}
