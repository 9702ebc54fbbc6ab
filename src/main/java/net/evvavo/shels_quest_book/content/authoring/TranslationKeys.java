/*
 * Builds and checks the keys and text stored in language JSON objects. prefix() derives a dotted
 * key prefix from a kind and a namespaced ID; generate() and put() write entries into the caller's
 * language object, mutating it; validateArguments() checks that %s and %d placeholders fit the
 * argument count.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/** Generation and validation rules for translation keys and translatable text. */
public class TranslationKeys {
    /**
     * Matches %s or %d, optionally with a 1-based position such as %2$s captured in group 1.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?[sd]");

    private TranslationKeys() {}

    /** Builds the namespaced prefix from a stable resource identity. */
    public static String prefix(String kind, String id) {
        var location = ResourceLocation.m_135820_(id);
        // An explicit ':' is required even when m_135820_ returns a location.
        if (location == null || !id.contains(":")) {
            throw new IllegalArgumentException("\u9700\u8981 namespace:path \u683c\u5f0f\u7684\u6807\u8bc6");
        }
        // Slashes in the m_135815_ part become dots, so the result is entirely dot-separated.
        return kind + "." + location.m_135827_() + "."
                + location.m_135815_().replace('/', '.');
    }

    /** Generates a short collision-free random key under the supplied prefix. */
    public static String generate(String prefix, String original, JsonObject language) {
        String key;
        do {
            // Uses 12 hex characters of a random UUID and retries until the key is absent, then
            // stores the original text under it.
            key = prefix + ".t_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        } while (language.has(key));
        language.addProperty(key, original);
        return key;
    }

    /** Inserts or reuses one validated language mapping. */
    public static void put(JsonObject language, String key, String text, boolean overwrite) {
        if (key.isBlank() || key.length() > 512) {
            throw new IllegalArgumentException("\u7ffb\u8bd1\u952e\u5fc5\u987b\u4e3a 1\u2013512 \u5b57\u7b26");
        }
        // Without overwrite, an existing key is reused only when it already holds the same text;
        // different text throws.
        if (!overwrite && language.has(key)
                && !language.get(key).getAsString().equals(text)) {
            throw new IllegalArgumentException("\u7ffb\u8bd1\u952e\u51b2\u7a81\uff1a" + key);
        }
        language.addProperty(key, text);
    }

    /** Rejects placeholders that refer to arguments beyond the supplied count. */
    public static void validateArguments(String text, int count) {
        var matcher = PLACEHOLDER.matcher(text);
        int sequential = 0;
        while (matcher.find()) {
            int preceding = 0;
            // Counts the '%' characters right before the match; an odd count means the match's own
            // % is escaped, as in "%%s", while "%%%s" is a literal % followed by a real %s.
            for (int i = matcher.start() - 1; i >= 0 && text.charAt(i) == '%'; i--) preceding++;
            if (preceding % 2 != 0) continue;
            // Unnumbered placeholders take the next sequential position and numbered ones don't
            // advance it, e.g. "%s %1$s %s" with count 1 fails on the second %s at position 2.
            int index = matcher.group(1) == null ? ++sequential : Integer.parseInt(matcher.group(1));
            if (index < 1 || index > count) {
                throw new IllegalArgumentException("\u6587\u672c\u5360\u4f4d\u7b26\u7f3a\u5c11\u53c2\u6570\uff1a" + matcher.group());
            }
        }
    }
}
