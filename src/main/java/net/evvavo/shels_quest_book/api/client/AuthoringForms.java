/*
 * Keeps a thread-safe, process-wide registry of suggestion providers that external editor forms
 * look up by namespaced ID. A provider gets a SuggestionContext and returns Suggestion entries.
 * SuggestionContext deep-copies its JSON when built and on every read. Suggestion passes its
 * components through m_6881_ in the same way. An ID that was never registered looks up to null.
 */
package net.evvavo.shels_quest_book.api.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * 外部编辑器表单扩展注册入口。
 */
public class AuthoringForms {

    /**
     * 外部表单扩展所属的 JSON 位置。
     */
    public enum Kind {
        CONDITION,
        OBJECTIVE,
        ACTION,
        REWARD,
        SHOP_VALUE
    }

    /**
     * 上下文敏感候选值提供器。
     */
    @FunctionalInterface
    public interface SuggestionProvider {
        List<Suggestion> entries(SuggestionContext context);
    }

    /**
     * 编辑器提供给候选值提供器的只读上下文。
     */
    public record SuggestionContext(JsonObject values, String path) {
        /**
         * The JSON is deep-copied before it is stored, so later edits to the caller's object don't
         * reach the context. A null values argument throws NullPointerException from deepCopy
         * before path is checked.
         */
        public SuggestionContext {
            values = values.deepCopy();
            path = Objects.requireNonNull(path);
        }

        /**
         * Each call returns a fresh deep copy, so a provider that edits the result can't change
         * what other readers see.
         */
        public JsonObject values() {
            return values.deepCopy();
        }
    }

    /**
     * 上下文敏感候选值。
     */
    public record Suggestion(String value, Component title, Component detail) {
        /**
         * All three parts are required, and a null one throws NullPointerException. title and
         * detail are stored after passing through m_6881_, and the accessors below repeat this on
         * each read.
         */
        public Suggestion {
            value = Objects.requireNonNull(value);
            title = Objects.requireNonNull(title).m_6881_();
            detail = Objects.requireNonNull(detail).m_6881_();
        }

        public Component title() {
            return title.m_6881_();
        }

        public Component detail() {
            return detail.m_6881_();
        }
    }

    /**
     * Keyed by the full provider ID, such as "mymod:items". putIfAbsent on the ConcurrentHashMap
     * makes the duplicate check atomic when several threads register at once.
     */
    private static final Map<String, SuggestionProvider> PROVIDERS = new ConcurrentHashMap<>();

    private AuthoringForms() {
    }

    /**
     * 注册上下文敏感候选值提供器。ID 须为带命名空间的小写 ID，且不可重复注册。
     */
    public static void registerSuggestions(String providerId, SuggestionProvider provider) {
        // The namespace allows lowercase letters, digits, '_', '.' and '-', and the path also
        // allows '/'. So "mymod:blocks/ores" passes, while "MyMod:x" (uppercase) and "items" (no
        // colon) throw.
        if (providerId == null || !providerId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid suggestion provider ID: " + providerId);
        }
        // putIfAbsent returns the provider already held for a taken ID, so the first registration
        // wins and the second throws. A null provider throws NullPointerException before the map
        // is touched.
        if (PROVIDERS.putIfAbsent(providerId, Objects.requireNonNull(provider)) != null) {
            throw new IllegalArgumentException("Suggestion provider already registered: " + providerId);
        }
    }

    /**
     * Returns null for an unknown ID, and a null ID throws NullPointerException because
     * ConcurrentHashMap rejects null keys.
     */
    public static SuggestionProvider suggestions(String providerId) {
        return PROVIDERS.get(providerId);
    }
}
