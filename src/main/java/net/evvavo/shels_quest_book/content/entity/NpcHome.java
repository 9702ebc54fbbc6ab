/*
 * Stores where a dialogue NPC returns to, as a dimension key, position and yaw, with NBT save and
 * load that check every field.
 */
package net.evvavo.shels_quest_book.content.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record NpcHome(ResourceKey<Level> dimension, double x, double y, double z, float yaw) {
    /**
     * Rejects a null dimension, non-finite values, |x| or |z| above 30,000,000 and |y| above
     * 20,000,000; e.g. x = 30000001 throws, so load() also fails on such data.
     */
    public NpcHome {
        if (dimension == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                || Math.abs(y) > 20_000_000.0) throw new IllegalArgumentException("Invalid NPC home");
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimension", dimension.m_135782_().toString());
        tag.m_128347_("x", x);
        tag.m_128347_("y", y);
        tag.m_128347_("z", z);
        tag.m_128350_("yaw", yaw);
        return tag;
    }

    public static NpcHome load(CompoundTag tag) {
        // NBT type ids: 8 = string, 99 = any numeric
        if (!tag.m_128425_("dimension", 8) || tag.m_128461_("dimension").isBlank())
            throw new IllegalArgumentException("Missing NPC home dimension");
        for (String key : new String[]{"x", "y", "z", "yaw"})
            if (!tag.m_128425_(key, 99))
                throw new IllegalArgumentException("Missing NPC home coordinate");
        // A dimension id that fails to parse gives null here and is rejected; the constructor then
        // rechecks the coordinates.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        if (id == null) throw new IllegalArgumentException("Invalid NPC home dimension");
        return new NpcHome(ResourceKey.m_135785_(Registries.f_256858_, id), tag.m_128459_("x"),
                tag.m_128459_("y"), tag.m_128459_("z"), tag.m_128457_("yaw"));
    }
}
