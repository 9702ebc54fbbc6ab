/*
 * Static helpers that send language lookups, change notices, key removal and key generation to
 * whichever author is active. The order checked is encyclopedia, shop, category, then quest, and
 * when the quest author is absent the dialogue author is used. `build` assembles the translation
 * panel: a locale picker, generate, clean and export buttons, an add-key button, and a list of the
 * locale's entries. Each row opens `AuthorTextScreen.translation`. Every dictionary edit made here
 * is followed by `changed(screen)`, and bulk edits and deletions also call `screen.refresh()`.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

class AuthorTranslations {

    private AuthorTranslations() {
    }

    /**
     * Returns the project source whose "languages" object holds one dictionary per locale code.
     */
    private static JsonObject source(WandScreen screen) {
        return screen.encyclopediaAuthor() != null
                ? screen.encyclopediaAuthor().project.source()
                : screen.shopAuthor() != null ? screen.shopAuthor().project.source()
                : screen.categoryAuthor() != null ? screen.categoryAuthor().project.source()
                : screen.questAuthor() == null
                        ? screen.author().project.source() : screen.questAuthor().project.source();
    }

    static JsonObject language(WandScreen screen, String locale) {
        return screen.encyclopediaAuthor() != null
                ? screen.encyclopediaAuthor().project.language(locale)
                : screen.shopAuthor() != null ? screen.shopAuthor().project.language(locale)
                : screen.categoryAuthor() != null ? screen.categoryAuthor().project.language(locale)
                : screen.questAuthor() == null
                        ? screen.author().project.language(locale)
                        : screen.questAuthor().project.language(locale);
    }

    static String locale(WandScreen screen) {
        return screen.encyclopediaAuthor() != null ? screen.encyclopediaAuthor().locale
                : screen.shopAuthor() != null
                ? screen.shopAuthor().locale : screen.categoryAuthor() != null ? screen.categoryAuthor().locale
                : screen.questAuthor() != null
                        ? screen.questAuthor().locale : screen.author().locale;
    }

    /**
     * The category author is notified through `change()` rather than `changed()`.
     */
    static void changed(WandScreen screen) {
        if (screen.encyclopediaAuthor() != null) {
            screen.encyclopediaAuthor().changed();
        } else if (screen.shopAuthor() != null) {
            screen.shopAuthor().changed();
        } else if (screen.categoryAuthor() != null) {
            screen.categoryAuthor().change();
        } else if (screen.questAuthor() == null) {
            screen.author().changed();
        } else {
            screen.questAuthor().changed();
        }
    }

    static void removeUnusedKey(WandScreen screen, String key) {
        if (screen.encyclopediaAuthor() != null) {
            screen.encyclopediaAuthor().project.removeUnusedKey(key);
        } else if (screen.shopAuthor() != null) {
            screen.shopAuthor().project.removeUnusedKey(key);
        } else if (screen.categoryAuthor() != null) {
            screen.categoryAuthor().project.removeUnusedKey(key);
        } else if (screen.questAuthor() == null) {
            screen.author().project.removeUnusedKey(key);
        } else {
            screen.questAuthor().project.removeUnusedKey(key);
        }
    }

    /**
     * Produces labels like "code.json · name", falling back to the bare code when the game does
     * not know the locale.
     */
    static Component languageLabel(String code) {
        LanguageInfo language = Minecraft.m_91087_().m_91102_().m_118976_(code);
        return Component.m_237113_(code + ".json · ").m_7220_(
                language == null ? Component.m_237113_(code) : language.m_264517_());
    }

    static WandList build(WandScreen screen, int x, int y, int width, int height,
            String locale, Consumer<String> selectLocale, Runnable export) {
        // Three 12-pixel gaps separate four buttons. Example: width 436 gives available 400,
        // language 136, generate 104 and clean 76. Export takes the remainder, 436 - 352 = 84.
        int available = width - 12 * 3;
        int languageWidth = available * 34 / 100;
        int generateWidth = available * 26 / 100;
        int cleanWidth = available * 19 / 100;
        int cursor = x;
        screen.button(languageLabel(locale).m_6881_().m_130946_(" ▾"), cursor,
                y, languageWidth, () -> {
                    // The `TreeSet` merges the game's locales with the project's languages, sorted
                    // and without duplicates.
                    TreeSet<String> codes = new TreeSet<>(Minecraft.m_91087_().m_91102_().m_264450_()
                            .keySet());
                    JsonObject languages = source(screen).getAsJsonObject("languages");
                    codes.addAll(languages.keySet());
                    // Only codes matching the pattern, such as "en_us", are offered.
                    Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(screen,
                            QuestAuthorScreen.q("language").getString(),
                            codes.stream().filter(item -> item.matches("[a-z]{2,3}_[a-z0-9_]{2,16}"))
                                    .map(item -> new AuthorSelectScreen.Entry(item,
                                            languageLabel(item), Component.m_237119_())).toList(),
                            item -> {
                                // A locale the project lacks is seeded with a deep copy of the
                                // current locale's dictionary, so the new locale starts with the
                                // same keys and texts.
                                if (!languages.has(item)) {
                                    languages.add(item, language(screen, locale).deepCopy());
                                    changed(screen);
                                }
                                selectLocale.accept(item);
                            }));
                });
        cursor += languageWidth + 12;
        // Category and dialogue generation also pass the author id. The other kinds pass only the
        // locale.
        screen.describe(screen.button(QuestAuthorScreen.q("generate_keys"), cursor, y, generateWidth, () -> {
                    if (screen.encyclopediaAuthor() != null) {
                        screen.encyclopediaAuthor().project.generateKeys(locale);
                    } else if (screen.shopAuthor() != null) {
                        screen.shopAuthor().project.generateKeys(locale);
                    } else if (screen.categoryAuthor() != null) {
                        screen.categoryAuthor().project.generateKeys(screen.categoryAuthor().id, locale);
                    } else if (screen.questAuthor() == null) {
                        screen.author().project.generateKeys(screen.author().id, locale);
                    } else {
                        screen.questAuthor().project.generateKeys(locale);
                    }
                    changed(screen);
                    screen.refresh();
                }), QuestAuthorScreen.q("help.generate_keys"));
        cursor += generateWidth + 12;
        screen.describe(screen.button(QuestAuthorScreen.q("clean_keys"), cursor, y, cleanWidth, () -> {
                    // The number of removed keys is shown in the notice afterwards.
                    int removed = screen.encyclopediaAuthor() != null
                            ? screen.encyclopediaAuthor().project.cleanUnusedKeys()
                            : screen.shopAuthor() != null
                            ? screen.shopAuthor().project.cleanUnusedKeys()
                            : screen.categoryAuthor() != null
                                    ? screen.categoryAuthor().project.cleanUnusedKeys()
                            : screen.questAuthor() == null
                                    ? screen.author().project.cleanUnusedKeys() : screen.questAuthor().project.cleanUnusedKeys();
                    changed(screen);
                    screen.refresh();
                    Minecraft.m_91087_().m_91152_(new AuthorNoticeScreen(screen,
                            QuestAuthorScreen.q("clean_keys").getString(),
                            QuestAuthorScreen.q("cleaned_keys", removed).getString()));
                }), QuestAuthorScreen.q("help.clean_keys"));
        cursor += cleanWidth + 12;
        screen.describe(screen.button(
                QuestAuthorScreen.q("export_languages"), cursor, y,
                x + width - cursor, export), DialogueAuthorScreen.authorText(
                "help.export_languages"));
        // In category mode there is no add button and no delete action, and the list starts 36
        // pixels down instead of 74.
        boolean fixedCategory = screen.categoryAuthor() != null;
        if (!fixedCategory) {
            screen.describe(screen.icon("add_parameter", GuiIcons.ADD, x + width - 24, y + 44, () -> {
                        Minecraft.m_91087_().m_91152_(new AuthorFormScreen(screen,
                                QuestAuthorScreen.q("add_translation").getString(),
                                List.of(new AuthorFormScreen.Field("Key", "")), "",
                                values -> {
                                    // Rejects blank keys, keys over 512 characters, and keys
                                    // already in this locale. An accepted key is added with empty
                                    // text.
                                    String key = values.get(0).strip();
                                    JsonObject dictionary = language(screen, locale);
                                    if (key.isBlank() || key.length() > 512
                                            || dictionary.has(key)) {
                                        throw new IllegalArgumentException(
                                                QuestAuthorScreen.q("invalid_key").getString());
                                    }
                                    dictionary.addProperty(key, "");
                                    changed(screen);
                                }));
                    }), QuestAuthorScreen.q("add_translation"));
        }
        int listOffset = fixedCategory ? 36 : 74;
        WandList list = screen.list(x, y + listOffset, width, height - listOffset,
                        QuestAuthorScreen.q("translations"), false).framed();
        // Rows are built from the dictionary's entries at the time `build` runs. A refresh is
        // needed for later changes to show.
        list.rows(language(screen, locale).entrySet().stream().map(entry -> new WandList.Row(
                Component.m_237113_(entry.getKey()),
                Component.m_237113_(entry.getValue().getAsString()), false,
                () -> Minecraft.m_91087_().m_91152_(AuthorTextScreen.translation(screen, entry.getKey())),
                Component.m_237113_(entry.getKey() + "\n" + entry.getValue().getAsString()),
                fixedCategory ? null : () -> Minecraft.m_91087_().m_91152_(new AuthorConfirmScreen(
                        screen, QuestAuthorScreen.q("delete_translation").getString(),
                        QuestAuthorScreen.q("help.delete_translation").getString(),
                        () -> {
                            // Removes the key from the locale this panel was built for. Other
                            // locales keep their entry.
                            language(screen, locale).remove(entry.getKey());
                            changed(screen);
                            screen.refresh();
                        })))).toList(), 0.0);
        return list;
    }
}
