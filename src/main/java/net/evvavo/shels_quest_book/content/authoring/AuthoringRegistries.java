/*
 * Builds a JSON snapshot of the identifiers that authoring forms can offer. Three registry lookups
 * each become a sorted array of entry ids plus '#'-prefixed tag ids. Encyclopedia pages become
 * objects holding an id and a title.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.TreeSet;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.evvavo.shels_quest_book.encyclopedia.registry.EncyclopediaRegistry;

/**
 * Server-provided registry identifiers for authoring forms.
 */
public class AuthoringRegistries {
    private AuthoringRegistries() {}

    public static JsonObject snapshot(RegistryAccess access) {
        JsonObject data = new JsonObject();
        data.add("structure", entries(access, Registries.f_256944_));
        data.add("biome", entries(access, Registries.f_256952_));
        data.add("poi", entries(access, Registries.f_256805_));
        JsonArray pages = new JsonArray();
        EncyclopediaRegistry.entries().forEach(entry -> {
            JsonObject page = new JsonObject();
            page.addProperty("id", entry.id().toString());
            page.add("title", entry.titleJson());
            pages.add(page);
        });
        data.add("encyclopedia", pages);
        return data;
    }

    /**
     * Ids are gathered in a TreeSet, so duplicates collapse and the output is sorted
     * lexicographically. A registry absent from the access yields an empty array rather than an
     * error.
     */
    private static <T> JsonArray entries(RegistryAccess access, ResourceKey<Registry<T>> key) {
        TreeSet<String> ids = new TreeSet<>();
        access.m_6632_(key).ifPresent(registry -> {
            registry.m_6566_().forEach(id -> ids.add(id.toString()));
            registry.m_203613_().forEach(tag -> ids.add("#" + tag.f_203868_()));
        });
        JsonArray values = new JsonArray();
        // Output is capped at 16,384 ids, and because the set is sorted, truncation drops the
        // alphabetically last ones.
        ids.stream().limit(16_384).forEach(values::add);
        return values;
    }
}
