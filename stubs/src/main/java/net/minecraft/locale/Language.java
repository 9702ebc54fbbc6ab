// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.util.FormattedCharSequence;

/**
 * English text by key, read from assets/<namespace>/lang/en_us.json of the client resource packs
 * given to reload (later packs win). A missing key shows the key.
 */
public final class Language {
    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language m_128107_() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                // Until reload runs, this stub's default has no entries, so every key shows as
                // itself; the game's default is read from its own bundled en_us.json.
                if (instance == null) instance = new Language(load(List.of()));
                current = instance;
            }
        }
        return current;
    }

    /** Rereads the client resource packs in order. */
    public static void reload(List<PackResources> resourcePacks) {
        instance = new Language(load(resourcePacks));
    }

    public String m_6834_(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    /** The text with its styles, one code point at a time in reading order. */
    public FormattedCharSequence m_5536_(FormattedText text) {
        return sink -> text.visit((style, piece) -> {
            for (int index = 0; index < piece.length(); ) {
                int codepoint = piece.codePointAt(index);
                if (!sink.accept(index, style, codepoint)) return java.util.Optional.of(Boolean.FALSE);
                index += Character.charCount(codepoint);
            }
            return java.util.Optional.empty();
        }, Style.f_131099_).isEmpty();
    }

    private static Map<String, String> load(List<PackResources> resourcePacks) {
        Map<String, String> entries = new HashMap<>();
        for (PackResources pack : resourcePacks) readPack(pack, entries);
        return entries;
    }

    /** Reads each namespace's lang/en_us.json from a client resource pack. */
    private static void readPack(PackResources pack, Map<String, String> entries) {
        for (String namespace : pack.m_5698_(PackType.CLIENT_RESOURCES)) {
            IoSupplier<InputStream> file = pack.m_214146_(PackType.CLIENT_RESOURCES,
                    ResourceLocation.fromNamespaceAndPath(namespace, "lang/en_us.json"));
            if (file == null) continue;
            try (InputStream input = file.get()) {
                read(input, entries);
            } catch (IOException | RuntimeException failure) {
                System.err.println("Couldn't read language file of pack " + pack.m_5542_() + ": " + failure);
            }
        }
    }

    private static void read(InputStream input, Map<String, String> entries) throws IOException {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        if (!json.isJsonObject()) return;
        JsonObject object = json.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Values are kept as written and non-string values are skipped; the game's loader
            // rewrites %d and %f style placeholders to %s and rejects a value that is not a
            // string.
            if (entry.getValue().isJsonPrimitive()) entries.put(entry.getKey(), entry.getValue().getAsString());
        }
    }
}
