/*
 * Resolves skin textures, colors and style for the quest screens, and skin textures for the shop
 * screens, from loaded resources. reload scans textures/skin/quest and textures/skin/shop for
 * per-skin folders. It layers each quest skin's colors.json and style.json over the default skin's
 * files and the built-in defaults. It also builds a table redirecting default-skin paths to
 * matching PNGs under textures/gui folders. Lookups go through currentQuest, which prefers a skin
 * set temporarily by previewQuest and otherwise uses the one named in the client config, cached
 * until that string changes. All state is static and replaced on each reload.
 */
package net.evvavo.shels_quest_book.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestHudColors;
import net.evvavo.shels_quest_book.config.client.ClientConfig;

public class UiSkins {

    public enum Kind {
        QUEST("quest"), SHOP("shop");
        /**
         * Folder name of this kind under textures/skin/, also used as part of its translation key.
         */
        private final String path;
        Kind(String path) {
            this.path = path;
        }
    }

    private static final String ROOT = "textures/skin/";

    private static final String QUEST_DEFAULT =
            ROOT + "quest/default/";

    private static final String SHOP_DEFAULT =
            ROOT + "shop/default/";

    /**
     * Id of the built-in skin. Its colors.json and style.json supply the fallback for every other
     * skin, and ids hides it.
     */
    private static final ResourceLocation DEFAULT =
            ResourceLocation.fromNamespaceAndPath("shels_quest_book", "default");

    private record QuestSkin(
            Map<String, ResourceLocation> textures, QuestBookColors book,
            QuestHudColors hud, QuestSkinStyle style) {}

    /**
     * Used when no skin is selected or found. Its texture map is empty, so texture falls through
     * to the requested path.
     */
    private static QuestSkin defaultQuest = new QuestSkin(Map.of(), QuestBookColors.DEFAULT,
            QuestHudColors.DEFAULT, QuestSkinStyle.DEFAULT);
    private static Map<ResourceLocation, QuestSkin> quests = Map.of();
    private static Map<ResourceLocation, Map<String, ResourceLocation>> shops = Map.of();
    /**
     * Maps a default-skin texture location to the matching PNG found under a textures/gui folder.
     */
    private static Map<ResourceLocation, ResourceLocation> legacy = Map.of();
    /**
     * Config string that selectedQuest was resolved from; null forces re-resolution on the next
     * lookup.
     */
    private static String selectedId;
    private static QuestSkin selectedQuest, previewQuest;

    private UiSkins() {
    }

    public static void reload(ResourceManager manager) {
        var questTextures = load(manager, Kind.QUEST);
        // Built-in defaults are overridden by the default skin's files first, and each skin below
        // is layered over that result, so a skin only needs the keys it changes.
        Map<String, Integer> resourceDefaults = readColors(manager, DEFAULT);
        QuestBookColors fallbackBook = QuestBookColors.DEFAULT.with(resourceDefaults);
        QuestHudColors fallbackHud = QuestHudColors.DEFAULT.with(resourceDefaults);
        QuestSkinStyle fallbackStyle = QuestSkinStyle.DEFAULT.with(
                readQuestJson(manager, DEFAULT, "style.json"));
        defaultQuest = new QuestSkin(Map.of(), fallbackBook, fallbackHud, fallbackStyle);
        HashMap<ResourceLocation, QuestSkin> loadedQuests = new HashMap<>();
        questTextures.forEach((id, textures) -> {
            Map<String, Integer> colors = readColors(manager, id);
            loadedQuests.put(id, new QuestSkin(textures, fallbackBook.with(colors),
                    fallbackHud.with(colors),
                    fallbackStyle.with(readQuestJson(manager, id, "style.json"))));
        });
        quests = Map.copyOf(loadedQuests);
        shops = load(manager, Kind.SHOP);
        HashMap<ResourceLocation, ResourceLocation> oldPaths = new HashMap<>();
        registerLegacy(manager, oldPaths, "textures/gui/quest_book/quest",
                QUEST_DEFAULT + "quest");
        registerLegacy(manager, oldPaths, "textures/gui/quest_book/rewards",
                QUEST_DEFAULT + "rewards");
        registerLegacy(manager, oldPaths, "textures/gui/player/quest",
                QUEST_DEFAULT + "quest");
        registerLegacy(manager, oldPaths, "textures/gui/player/settings",
                QUEST_DEFAULT + "settings");
        registerLegacy(manager, oldPaths, "textures/gui/player/rewards",
                QUEST_DEFAULT + "reward_pool");
        registerLegacy(manager, oldPaths, "textures/gui/player/hud",
                QUEST_DEFAULT + "hud");
        registerLegacy(manager, oldPaths, "textures/gui/player/shop",
                SHOP_DEFAULT.substring(0, SHOP_DEFAULT.length() - 1));
        legacy = oldPaths;
        // Cleared because selectedQuest may still point at a skin from the previous load.
        selectedId = null;
    }

    private static void registerLegacy(ResourceManager manager,
            Map<ResourceLocation, ResourceLocation> paths, String oldDirectory,
            String newDirectory) {
        // Each PNG belonging to shels_quest_book under oldDirectory is keyed by newDirectory plus
        // the text after oldDirectory, with the found file as the value. For example,
        // textures/gui/quest_book/quest/x.png is keyed as textures/skin/quest/default/quest/x.png.
        manager.m_214159_(oldDirectory,
                        file -> file.m_135815_().endsWith(".png")
                                && file.m_135827_().equals("shels_quest_book"))
                .keySet().forEach(file -> paths.put(
                        file.m_247449_(newDirectory
                                + file.m_135815_().substring(oldDirectory.length())),
                        file));
    }

    private static Map<ResourceLocation, Map<String, ResourceLocation>> load(
            ResourceManager manager, Kind kind) {
        String directory = ROOT + kind.path;
        HashMap<ResourceLocation, Map<String, ResourceLocation>> skins = new HashMap<>();
        manager.m_214159_(directory, file -> file.m_135815_().endsWith(".png")).keySet()
                .forEach(file -> {
                    // Strips the directory and its slash; the first remaining segment is the skin
                    // id and the rest is the texture key. For example,
                    // textures/skin/quest/dark/hud/bar.png gives id dark in the file's namespace
                    // and key hud/bar.png. Files lying directly in the directory, or with an
                    // invalid folder name, are skipped.
                    String relative = file.m_135815_().substring(directory.length() + 1);
                    int split = relative.indexOf('/');
                    if (split <= 0 || !relative.substring(0, split).matches("[a-z0-9_.-]{1,128}")) return;
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                            file.m_135827_(), relative.substring(0, split));
                    skins.computeIfAbsent(id, ignored -> new HashMap<>())
                            .put(relative.substring(split + 1), file);
                });
        return skins;
    }

    private static Map<String, Integer> readColors(ResourceManager manager,
            ResourceLocation id) {
        HashMap<String, Integer> colors = new HashMap<>();
        readQuestJson(manager, id, "colors.json").entrySet().forEach(entry -> {
            JsonElement value = entry.getValue();
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return;
            String color = value.getAsString();
            String key = entry.getKey();
            // Only #RRGGBB strings are accepted, except that encyclopedia.category_edge also takes
            // #AARRGGBB and gets full alpha added to six-digit values. For example, #FF8000
            // becomes 0xFFFF8000 for that key and 0xFF8000 for others. Non-string or malformed
            // values are ignored.
            if (color.matches("#[0-9a-fA-F]{6}")) {
                int rgb = Integer.parseInt(color.substring(1), 16);
                colors.put(key, key.equals("encyclopedia.category_edge")
                        ? 0xFF000000 | rgb : rgb);
            }
            else if (key.equals("encyclopedia.category_edge")
                    && color.matches("#[0-9a-fA-F]{8}")) {
                colors.put(key, Integer.parseUnsignedInt(color.substring(1), 16));
            }
        });
        return colors;
    }

    private static JsonObject readQuestJson(ResourceManager manager,
            ResourceLocation id, String file) {
        ResourceLocation path = id.m_247449_(ROOT + "quest/"
                + id.m_135815_() + "/" + file);
        Optional<Resource> resource = manager.m_213713_(path);
        if (resource.isPresent()) {
            try (BufferedReader reader = resource.get().m_215508_()) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException | IllegalStateException | JsonParseException error) {
                ShelsQuestBook.LOGGER.warn("无法读取主题配置 {}", path, error);
            }
        }
        return new JsonObject();
    }

    public static List<ResourceLocation> ids(Kind kind) {
        Map<ResourceLocation, ?> loaded = kind == Kind.QUEST ? quests : shops;
        // Sorted, and without the built-in default, which name shows for a null id.
        return loaded.keySet().stream()
                .filter(id -> !id.equals(DEFAULT)).sorted().toList();
    }

    public static Component name(Kind kind, ResourceLocation id) {
        // A null id means the built-in default; otherwise the key is built from the id's two parts
        // and the kind's path, with the full id string passed as well.
        if (id == null) return Component.m_237115_("skin.shels_quest_book.default");
        return Component.m_264568_("skin." + id.m_135827_()
                + "." + kind.path + "." + id.m_135815_(), id.toString());
    }

    public static void previewQuest(ResourceLocation id, Runnable render) {
        // Saves the prior preview so nested calls restore correctly, and the finally block
        // restores it even if render throws.
        QuestSkin previous = previewQuest;
        previewQuest = questSkin(id);
        try {
            render.run();
        } finally {
            previewQuest = previous;
        }
    }

    public static boolean isQuestSkin(ResourceLocation id) {
        QuestSkin skin = quests.get(id);
        // Identity comparison: true only for a loaded id whose skin is the one in effect now,
        // including a preview.
        return skin != null && skin == currentQuest();
    }

    public static QuestBookColors questBookColors() {
        return currentQuest().book();
    }

    public static QuestHudColors questHudColors() {
        return currentQuest().hud();
    }

    public static QuestSkinStyle questStyle() {
        return currentQuest().style();
    }

    static ResourceLocation optionalQuestTexture(String relativePath) {
        ResourceLocation texture = currentQuest().textures().get(relativePath);
        // Falls back to the default skin's own folder when it was loaded; otherwise the result is
        // null.
        return texture != null ? texture : quests.getOrDefault(
                DEFAULT, defaultQuest).textures().get(relativePath);
    }

    private static QuestSkin currentQuest() {
        return previewQuest == null ? configuredQuest() : previewQuest;
    }

    private static QuestSkin questSkin(ResourceLocation id) {
        // Unknown ids fall back to the default skin without any warning.
        return id == null || DEFAULT.equals(id)
                ? defaultQuest : quests.getOrDefault(id, defaultQuest);
    }

    static ResourceLocation texture(ResourceLocation original) {
        // Only this mod's textures are rewritten. A path under the default quest skin is looked up
        // by its remainder, so textures/skin/quest/default/hud/bar.png is looked up as
        // hud/bar.png; otherwise the legacy table may redirect it.
        if (!original.m_135827_().equals("shels_quest_book")) return original;
        String path = original.m_135815_();
        if (path.startsWith(QUEST_DEFAULT)) {
            ResourceLocation selected = currentQuest().textures()
                    .get(path.substring(QUEST_DEFAULT.length()));
            if (selected != null) return selected;
        }
        return legacy.getOrDefault(original, original);
    }

    private static QuestSkin configuredQuest() {
        // Returns the default while no skins are loaded or the config is not yet available; an
        // empty config string also selects the default.
        if (quests.isEmpty() || !ClientConfig.SPEC.isLoaded()) return defaultQuest;
        String configured = ClientConfig.QUEST_SKIN.get();
        if (!configured.equals(selectedId)) {
            selectedId = configured;
            ResourceLocation id = configured.isEmpty()
                    ? null : ResourceLocation.m_135820_(configured);
            selectedQuest = questSkin(id);
        }
        return selectedQuest;
    }

    public static GuiMaterial shopMaterial(
            ResourceLocation skin, GuiMaterial original) {
        if (skin == null || DEFAULT.equals(skin)) return original;
        Map<String, ResourceLocation> files = shops.get(skin);
        if (files == null) return original;
        // Expects the original texture to lie under SHOP_DEFAULT. Its remainder selects the skin's
        // replacement, which keeps the original size.
        String key = original.texture().m_135815_().substring(SHOP_DEFAULT.length());
        ResourceLocation texture = files.get(key);
        return texture == null ? original
                : new GuiMaterial(texture, original.width(), original.height());
    }
}
