/*
 * Tracks encyclopedia progress as three sets of entry id strings: explicitly unlocked, explicitly
 * locked and viewed. An explicit unlock always counts. A lock hides an initially unlocked entry,
 * and both unlock and lock clear the viewed mark. save writes the sets as sorted NBT string lists,
 * and load replaces the current state with them.
 */
package net.evvavo.shels_quest_book.encyclopedia.progress;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

/** 百科条目的解锁、锁定与已读进度。 */
public class EncyclopediaProgress {

        private final Set<String> unlocked = new HashSet<>();
        private final Set<String> locked = new HashSet<>();
        private final Set<String> viewed = new HashSet<>();

        /**
         * An initially unlocked entry counts until lock puts its id in locked. Any other entry
         * counts only once its id is in unlocked.
         */
        public boolean unlocked(EncyclopediaEntry entry) {
                return unlocked.contains(entry.id().toString()) ||
                        entry.initiallyUnlocked() && !locked.contains(entry.id().toString());
        }

        public boolean unlock(EncyclopediaEntry entry) {
                if (unlocked(entry)) return false;
                locked.remove(entry.id().toString());
                unlocked.add(entry.id().toString());
                // Clearing the viewed mark makes a newly unlocked entry show as unread again.
                viewed.remove(entry.id().toString());
                return true;
        }

        public boolean lock(EncyclopediaEntry entry) {
                if (!unlocked(entry)) return false;
                unlocked.remove(entry.id().toString());
                locked.add(entry.id().toString());
                viewed.remove(entry.id().toString());
                return true;
        }

        public boolean unread(EncyclopediaEntry entry) {
                // Entries that start unlocked never count as unread.
                return !entry.initiallyUnlocked() && unlocked(entry) && !viewed.contains(entry.id().toString());
        }

        public boolean markViewed(EncyclopediaEntry entry) {
                // Returns true only on the first view of an unlocked entry; views of a locked
                // entry are not recorded.
                return unlocked(entry) && viewed.add(entry.id().toString());
        }

        public void reset() { unlocked.clear(); locked.clear(); viewed.clear(); }

        public CompoundTag save() {
                CompoundTag data = new CompoundTag();
                data.m_128365_("unlocked", write(unlocked));
                data.m_128365_("locked", write(locked));
                data.m_128365_("viewed", write(viewed));
                return data;
        }

        public void load(CompoundTag data) {
                // Clearing first stops old ids from merging with the loaded ones. Removing
                // unlocked ids from locked keeps the two sets disjoint.
                reset();
                read(data, "unlocked", unlocked);
                read(data, "locked", locked);
                read(data, "viewed", viewed);
                locked.removeAll(unlocked);
        }

        private static ListTag write(Set<String> values) {
                ListTag list = new ListTag();
                values.stream().sorted().forEach(value -> list.add(StringTag.m_129297_(value)));
                return list;
        }

        private static void read(CompoundTag data, String key, Set<String> target) {
                // 8 为字符串标签类型
                ListTag list = data.m_128437_(key, 8);
                // At most 65536 elements are read per list. Ids longer than 256 characters, or for
                // which m_135820_ returns null, are skipped.
                for (int i = 0; i < Math.min(65536, list.size()); i++) {
                        String id = list.m_128778_(i);
                        if (id.length() <= 256 && ResourceLocation.m_135820_(id) != null) target.add(id);
                }
        }
}
