/*
 * Builds pick lists of statistic types, and of the targets within a type, from the Forge stat-type
 * registry, and opens AuthorSelectScreen over them. types lists each registered type sorted by id.
 * entries lists a type's registry values sorted, titled by item, block or entity name or by a stat
 * translation, followed by the registry's tags as '#' ids. contains and first derive membership
 * and a default target from entries. targets opens the picker for the type stored in a quest's
 * data, falling back to minecraft:custom.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** Client-only statistic catalogue for the authoring screen. */
class AuthorStatisticPicker {
    private AuthorStatisticPicker() {
    }

    static Component typeName(String typeId) {
        // For example, "minecraft:mined" looks up
        // quest.shels_quest_book.author.stat_type.minecraft.mined, and this mod's own translation
        // wins when one exists.
        String key = "quest.shels_quest_book.author.stat_type." + typeId.replace(':', '.');
        if (net.minecraft.client.resources.language.I18n.m_118936_(key)) return Component.m_237115_(key);
        // An id that does not parse, or an unregistered type, shows the raw text.
        ResourceLocation id = ResourceLocation.m_135820_(typeId);
        StatType<?> type = id == null ? null : ForgeRegistries.STAT_TYPES.getValue(id);
        if (type == null) {
            return Component.m_237113_(typeId);
        }
        Component name = type.m_12905_();
        // A name that still reads as an untranslated stat_type key is replaced by the raw id.
        return name.getString().startsWith("stat_type.") ? Component.m_237113_(typeId) : name;
    }

    static void types(WandScreen parent, Consumer<String> select) {
        // Entries are sorted by id string, and each shows its readable name with the id as detail.
        List<AuthorSelectScreen.Entry> values = ForgeRegistries.STAT_TYPES.getEntries().stream()
                .sorted(Comparator.comparing(value -> value.getKey().m_135782_().toString()))
                .map(value -> new AuthorSelectScreen.Entry(value.getKey().m_135782_().toString(),
                        typeName(value.getKey().m_135782_().toString()),
                        Component.m_237113_(value.getKey().m_135782_().toString())))
                .toList();
        Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(parent, QuestAuthorScreen.q("field.stat_type").getString(), values, select));
    }

    static List<AuthorSelectScreen.Entry> entries(String typeId) {
        // An unknown type yields an empty list, so contains returns false and first returns "".
        ResourceLocation id = ResourceLocation.m_135820_(typeId);
        StatType<?> type = id == null ? null : ForgeRegistries.STAT_TYPES.getValue(id);
        if (type == null) {
            return List.of();
        }
        java.util.ArrayList<AuthorSelectScreen.Entry> values = new java.util.ArrayList<>();
        // Values come out in ResourceLocation order, and each is titled by the kind of object it
        // is.
        type.m_12893_().m_6566_().stream().sorted().map(location -> {
            Object registered = type.m_12893_().m_7745_(location);
            Component name = registered instanceof Item item ? item.m_41466_()
                    : registered instanceof Block block ? block.m_49954_()
                    : registered instanceof EntityType<?> entity ? entity.m_20676_() : statisticName(location);
            // The detail is left empty when the title already equals the id, as with the
            // untranslated fallback, so the id does not appear twice.
            return new AuthorSelectScreen.Entry(location.toString(), name,
                    name.getString().equals(location.toString()) ? Component.m_237119_() : Component.m_237113_(location.toString()));
        }).forEach(values::add);
        // Tags are appended after the sorted values as '#' entries.
        type.m_12893_().m_203613_().forEach(tag -> {
            var suggestion = AuthorTargetSuggestions.tag(tag.f_203868_().toString());
            values.add(new AuthorSelectScreen.Entry(suggestion.value(), suggestion.title(), suggestion.detail()));
        });
        return List.copyOf(values);
    }

    private static Component statisticName(ResourceLocation id) {
        // For example, minecraft:jump maps to stat.minecraft.jump, and slashes in the path become
        // dots.
        String key = "stat." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        return net.minecraft.client.resources.language.I18n.m_118936_(key)
                ? Component.m_237115_(key) : Component.m_237113_(id.toString());
    }

    /** Whether a target is among the entries of the given statistic type. */
    static boolean contains(String typeId, String targetId) {
        // Rebuilds the whole entry list on each call.
        return entries(typeId).stream().anyMatch(entry -> entry.id().equals(targetId));
    }

    /** Default target for a type: minecraft:jump when present, otherwise the first entry. */
    static String first(String typeId) {
        List<AuthorSelectScreen.Entry> values = entries(typeId);
        // For minecraft:custom with a jump entry this returns "minecraft:jump". For any other type
        // it returns the first sorted id, or "" when there are none.
        return values.stream().filter(entry -> entry.id().equals("minecraft:jump")).findFirst()
                .or(() -> values.stream().findFirst()).map(AuthorSelectScreen.Entry::id).orElse("");
    }

    static void targets(WandScreen parent, JsonObject data, Consumer<String> select) {
        // A data object without stat_type is treated as minecraft:custom.
        String type = data.has("stat_type") ? data.get("stat_type").getAsString() : "minecraft:custom";
        Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(parent, typeName(type).getString(), entries(type), select));
    }
}
