/*
 * Registers named suggestion providers with AuthoringForms so form target fields can offer ids
 * with readable titles. The encyclopedia, shop and shop-product providers read the registryTargets
 * JSON of the book behind the current WandScreen and return nothing without one. The shop
 * providers also draw on the shop being edited. Item, block, entity, biome, structure, poi and
 * statistic kinds go through entries, which builds from Forge registries, the world's data-driven
 * registries or the statistic picker, and sorts by value. Payment keys combine three built-in ids
 * with one per registered item except air.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.client.AuthoringForms;

/** Client-side suggestion providers for authoring form target fields. */
public class AuthorTargetSuggestions {
    private AuthorTargetSuggestions() {
    }

    public static void register() {
        AuthoringForms.registerSuggestions("shels_quest_book:encyclopedia_targets", context -> {
            Screen current = Minecraft.m_91087_().f_91080_;
            // Suggestions exist only while a WandScreen is the current screen.
            if (!(current instanceof WandScreen wand)) return List.of();
            // Prefers the quest author's book over the dialogue author.
            DialogueAuthorScreen book = wand.questAuthor() == null ? wand.author() : wand.questAuthor().book;
            if (book == null || !book.registryTargets.has("encyclopedia")) return List.of();
            return book.registryTargets.getAsJsonArray("encyclopedia").asList().stream().map(element -> {
                JsonObject entry = element.getAsJsonObject();
                String id = entry.get("id").getAsString();
                JsonElement title = entry.get("title");
                Component name = title.isJsonObject()
                        ? Component.Serializer.m_130691_(title) : Component.m_237115_(title.getAsString());
                return new AuthoringForms.Suggestion(id, name, Component.m_237113_(id));
            }).toList();
        });
        // Registers one provider per kind, for example shels_quest_book:biome_targets. The form
        // values are passed on so the statistic kind can read its stat type.
        for (String kind : List.of("item", "block", "entity", "biome", "structure", "poi", "statistic")) {
            AuthoringForms.registerSuggestions("shels_quest_book:" + kind + "_targets",
                    context -> entries(kind, context.values()));
        }
        AuthoringForms.registerSuggestions("shels_quest_book:shop_targets", context -> {
            Screen current = Minecraft.m_91087_().f_91080_;
            if (!(current instanceof WandScreen wand)) return List.of();
            // Here the dialogue author is preferred, and the quest author's book is the fallback.
            DialogueAuthorScreen book = wand.author() != null ? wand.author()
                    : wand.questAuthor() == null ? null : wand.questAuthor().book;
            List<AuthoringForms.Suggestion> values = new java.util.ArrayList<>();
            ShopAuthorScreen editable = wand.shopAuthor();
            // The shop being edited is listed first, titled from its live definition.
            if (editable != null && editable.project != null) {
                values.add(new AuthoringForms.Suggestion(editable.id,
                        editable.translated(ShopAuthorScreen.text(editable.project.definition(), "title")),
                        Component.m_237113_(editable.id)));
            }
            if (book != null && book.registryTargets.has("shops")) {
                for (JsonElement element : book.registryTargets.getAsJsonArray("shops")) {
                    JsonObject shop = element.getAsJsonObject();
                    String id = shop.get("id").getAsString();
                    // Skips the listed copy of the edited shop so it does not appear twice.
                    if (editable == null || !editable.id.equals(id)) {
                        values.add(new AuthoringForms.Suggestion(id, Component.m_237115_(shop.get("title").getAsString()),
                                Component.m_237113_(id)));
                    }
                }
            }
            return values;
        });
        AuthoringForms.registerSuggestions("shels_quest_book:shop_product_targets", context -> {
            Screen current = Minecraft.m_91087_().f_91080_;
            if (!(current instanceof WandScreen wand)) return List.of();
            JsonObject values = context.values();
            // The shop id is read from "shop" when that field exists, otherwise from "target".
            String shopId = DialogueAuthorScreen.string(values, values.has("shop") ? "shop" : "target");
            ShopAuthorScreen editable = wand.shopAuthor();
            // When the form points at the shop being edited, its current products are offered
            // instead of the book's listed ones.
            if (editable != null && editable.project != null && editable.id.equals(shopId)) {
                return editable.project.products().asList().stream().map(element -> {
                    JsonObject product = element.getAsJsonObject();
                    String id = ShopAuthorScreen.text(product, "id");
                    return new AuthoringForms.Suggestion(id, editable.productTitle(product), Component.m_237113_(id));
                }).toList();
            }
            DialogueAuthorScreen book = wand.author() != null ? wand.author()
                    : wand.questAuthor() == null ? null : wand.questAuthor().book;
            // shop_products maps each shop id to an array of product id strings, and each id
            // doubles as its title with an empty detail.
            JsonObject products = book == null ? null : book.registryTargets.getAsJsonObject("shop_products");
            if (products == null || !products.has(shopId)) return List.of();
            return products.getAsJsonArray(shopId).asList().stream().map(element -> {
                String id = element.getAsString();
                return new AuthoringForms.Suggestion(id, Component.m_237113_(id), Component.m_237119_());
            }).toList();
        });
        AuthoringForms.registerSuggestions("shels_quest_book:shop_payment_keys", context -> {
            java.util.ArrayList<AuthoringForms.Suggestion> values = new java.util.ArrayList<>();
            for (String builtin : List.of("currency", "experience/points", "experience/levels")) {
                String id = "shels_quest_book:" + builtin;
                // For example, "experience/points" becomes shop.shels_quest_book.value.points, and
                // "currency" becomes shop.shels_quest_book.currency.generic.
                String name = builtin.equals("currency") ? "currency.generic" : "value." + builtin.substring("experience/".length());
                values.add(new AuthoringForms.Suggestion(id, Component.m_237115_("shop.shels_quest_book." + name),
                        Component.m_237113_(id)));
            }
            ForgeRegistries.ITEMS.getEntries().forEach(entry -> {
                ResourceLocation item = entry.getKey().m_135782_();
                // Air is left out of the payment keys.
                if (item.equals(ResourceLocation.parse("minecraft:air"))) return;
                // For example, minecraft:diamond becomes shels_quest_book:item/minecraft/diamond,
                // with the plain item id as detail.
                String id = "shels_quest_book:item/" + item.m_135827_() + "/" + item.m_135815_();
                values.add(new AuthoringForms.Suggestion(id, entry.getValue().m_41466_(), Component.m_237113_(item.toString())));
            });
            return values;
        });
    }

    /** Suggestion for a tag id, shown with a leading '#'. */
    static AuthoringForms.Suggestion tag(String id) {
        // Value, title and detail all read the same, for example "#minecraft:logs".
        return new AuthoringForms.Suggestion("#" + id, Component.m_237113_("#" + id), Component.m_237113_("#" + id));
    }

    private static <T> List<AuthoringForms.Suggestion> forge(net.minecraftforge.registries.IForgeRegistry<T> registry,
                                                             java.util.function.Function<T, Component> title) {
        java.util.ArrayList<AuthoringForms.Suggestion> values = new java.util.ArrayList<>();
        registry.getEntries().forEach(entry -> values.add(new AuthoringForms.Suggestion(entry.getKey().m_135782_().toString(),
                title.apply(entry.getValue()), Component.m_237113_(entry.getKey().m_135782_().toString()))));
        // tags() is checked for null before tag names are added.
        if (registry.tags() != null) {
            registry.tags().getTagNames().forEach(tag -> values.add(tag(tag.f_203868_().toString())));
        }
        return values;
    }

    private static <T> List<AuthoringForms.Suggestion> dynamic(net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<T>> key,
                                                               java.util.function.Function<ResourceLocation, Component> title) {
        Minecraft instance = Minecraft.m_91087_();
        // These registries come from the client level, so with no world loaded nothing is offered.
        if (instance.f_91073_ == null) return List.of();
        net.minecraft.core.Registry<T> registry = instance.f_91073_.m_9598_().m_6632_(key).orElse(null);
        java.util.ArrayList<AuthoringForms.Suggestion> values = new java.util.ArrayList<>();
        if (registry != null) {
            registry.m_6566_().forEach(location -> values.add(new AuthoringForms.Suggestion(location.toString(),
                    title.apply(location), Component.m_237113_(location.toString()))));
            registry.m_203613_().forEach(tag -> values.add(tag(tag.f_203868_().toString())));
        }
        // Targets listed by the open book replace the registry contents.
        if (instance.f_91080_ instanceof WandScreen wand) {
            DialogueAuthorScreen book = wand.questAuthor() == null ? wand.author() : wand.questAuthor().book;
            // Any key other than the structure and biome registries reads the "poi" section.
            String section = key.equals(net.minecraft.core.registries.Registries.f_256944_) ? "structure"
                    : key.equals(net.minecraft.core.registries.Registries.f_256952_) ? "biome" : "poi";
            if (book != null && book.registryTargets.has(section)) {
                values.clear();
                for (JsonElement element : book.registryTargets.getAsJsonArray(section)) {
                    String id = element.getAsString();
                    // A listed id starting with '#' is stripped and passed to tag, which adds the
                    // '#' back.
                    values.add(id.startsWith("#") ? tag(id.substring(1))
                            : new AuthoringForms.Suggestion(id, title.apply(ResourceLocation.parse(id)), Component.m_237113_(id)));
                }
            }
        }
        return values;
    }

    static List<String> ids(String kind) {
        // Passes an empty object, so the statistic kind falls back to minecraft:custom.
        return entries(kind, new JsonObject()).stream().map(AuthoringForms.Suggestion::value).toList();
    }

    static List<AuthoringForms.Suggestion> entries(String kind, JsonObject values) {
        List<AuthoringForms.Suggestion> result = switch (kind) {
            case "item" -> forge(ForgeRegistries.ITEMS, Item::m_41466_);
            case "block" -> forge(ForgeRegistries.BLOCKS, Block::m_49954_);
            case "entity" -> forge(ForgeRegistries.ENTITY_TYPES, EntityType::m_20676_);
            // For example, minecraft:plains is titled with the key biome.minecraft.plains.
            case "biome" -> dynamic(net.minecraft.core.registries.Registries.f_256952_, id ->
                    Component.m_237115_("biome." + id.toString().replace(':', '.')));
            case "structure" -> dynamic(net.minecraft.core.registries.Registries.f_256944_, id -> Component.m_237113_(id.toString()));
            case "poi" -> dynamic(net.minecraft.core.registries.Registries.f_256805_, id -> Component.m_237113_(id.toString()));
            case "statistic" -> AuthorStatisticPicker.entries(statisticType(values)).stream()
                    .map(entry -> new AuthoringForms.Suggestion(entry.id(), entry.name(), entry.detail())).toList();
            default -> List.of();
        };
        // Sorting by value puts tags first, since '#' orders before the lowercase letters and
        // digits of namespaces.
        return result.stream().sorted(Comparator.comparing(AuthoringForms.Suggestion::value)).toList();
    }

    /** Statistic type from the form's data object, defaulting to minecraft:custom. */
    private static String statisticType(JsonObject values) {
        // stat_type is used only when data is an object and the field is a JSON string. Anything
        // else falls back to minecraft:custom.
        if (values.has("data") && values.get("data").isJsonObject()) {
            JsonElement value = values.getAsJsonObject("data").get("stat_type");
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                return value.getAsString();
            }
        }
        return "minecraft:custom";
    }
}
