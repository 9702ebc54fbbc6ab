/*
 * Edits one piece of authored text, either as a translation key with its source text or as raw
 * text alone, and writes the result into the active project's language dictionary. The constructor
 * checks whether the incoming value is a known key and fills `key` and `original` from it. `build`
 * binds the key field, the multi-line box and an optional argument editor to those fields, and the
 * apply button commits them. The project, locale and key prefix come from the first non-null
 * author among encyclopedia, shop, category and quest, with the dialogue author as the fallback.
 * On apply, a replaced key goes to `removeUnusedKey`, and any `RuntimeException` is shown in the
 * footer.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.content.authoring.TranslationKeys;

class AuthorTextScreen extends AuthorEditorScreen {
    /**
     * Receives the final reference: the stripped key, or the raw source text when no key is set.
     * It is not called when `questApply` is set.
     */
    private final Consumer<String> apply;
    /**
     * Set only by `quest()`. When non-null it replaces `apply` and receives the key and the source
     * text separately.
     */
    private BiConsumer<String, String> questApply;
    /**
     * The key held when the screen opened. Apply compares the new key against it to decide whether
     * the old one may be removed as unused.
     */
    private final String previousKey;
    /**
     * Object whose "arguments" array is edited. Null means there is no parameter panel, and the
     * panel height is 306 instead of 418.
     */
    private final JsonObject parametersOwner;
    /**
     * Working copy of the arguments. `parametersOwner` receives it only on a successful apply, so
     * leaving the screen early leaves the owner untouched.
     */
    private final JsonObject parameterDraft = new JsonObject();
    /**
     * Default arguments copied from the dialogue author for plain dialogue text, otherwise empty.
     * Its size is the argument count checked when the draft has no arguments of its own.
     */
    private final JsonArray inherited;
    private final AuthorParameterEditor parameterEditor = new AuthorParameterEditor();
    /**
     * An empty `key` means raw text. An empty `error` means no failure to show.
     */
    private String key, original, error = "";
    /**
     * `dictionaryOnly` locks the key field and hides the key buttons. `allowEmptyReference` lets
     * both key and text stay empty, so that "" is passed on.
     */
    private boolean overwrite, dictionaryOnly, allowEmptyReference;
    private MultiLineEditBox text;

    AuthorTextScreen(WandScreen parent, String title, String value, Consumer<String> apply) {
        this(parent, title, value, null, apply);
    }

    AuthorTextScreen allowEmptyReference(boolean value) {
        allowEmptyReference = value;
        return this;
    }

    /**
     * Opens an existing dictionary entry with the key locked and `overwrite` on. The callback
     * ignores its input, so only the dictionary changes.
     */
    static AuthorTextScreen translation(WandScreen parent, String key) {
        AuthorTextScreen screen = new AuthorTextScreen(parent, "编辑翻译原文", key, ignored -> {});
        screen.dictionaryOnly = true;
        screen.overwrite = true;
        return screen;
    }

    /**
     * The supplied key and text override whatever the constructor derived from the dictionary.
     * Results go to `questApply`.
     */
    static AuthorTextScreen quest(WandScreen parent, Component title, String key, String original,
            BiConsumer<String, String> apply) {
        AuthorTextScreen screen = new AuthorTextScreen(parent, title.getString(), key, ignored -> {});
        screen.key = key;
        screen.original = original;
        screen.questApply = apply;
        return screen;
    }

    /**
     * Lookup order is the project dictionary for the current locale, then the game's loaded
     * translations, and finally the value itself as raw text.
     */
    static String rendered(WandScreen screen, String value) {
        JsonObject language = AuthorTranslations.language(screen, AuthorTranslations.locale(screen));
        return language.has(value) ? language.get(value).getAsString()
                : I18n.m_118936_(value) ? I18n.m_118938_(value) : value;
    }

    private JsonObject language() {
        return AuthorTranslations.language(this, AuthorTranslations.locale(this));
    }

    private void changed() {
        AuthorTranslations.changed(this);
    }

    /**
     * Example: if "a.b" is in the project language, `key` becomes "a.b" and `original` becomes its
     * text. A value found nowhere becomes raw text in dialogue screens. In encyclopedia, shop or
     * category screens the value is always kept as a key, and an unknown key starts with empty
     * text.
     */
    AuthorTextScreen(WandScreen parent, String title, String value, JsonObject parametersOwner, Consumer<String> apply) {
        super(parent, Component.m_237113_(title));
        this.apply = apply;
        this.parametersOwner = parametersOwner;
        // Defaults are inherited only when no other author is active, the owner has no "type", and
        // the owner is not the project definition.
        this.inherited = encyclopediaAuthor() == null && shopAuthor() == null && categoryAuthor() == null
                && questAuthor() == null
                && (parametersOwner == null || !parametersOwner.has("type"))
                && parametersOwner != author().project.definition()
                        ? author().defaultArguments().deepCopy()
                        : new JsonArray();
        // A deep copy keeps draft edits from reaching the owner before apply.
        if (parametersOwner != null && parametersOwner.has("arguments")) {
            parameterDraft.add("arguments", parametersOwner.get("arguments").deepCopy());
        }
        JsonObject language = language();
        boolean translated = encyclopediaAuthor() != null || shopAuthor() != null
                || categoryAuthor() != null || language.has(value) || I18n.m_118936_(value);
        this.key = translated ? value : "";
        this.previousKey = key;
        this.original = language.has(value) ? language.get(value).getAsString()
                : I18n.m_118936_(value) ? I18n.m_118938_(value) : encyclopediaAuthor() == null
                        && shopAuthor() == null && categoryAuthor() == null ? value : "";
    }

    /**
     * Supplies the first part of the generated key prefix. It uses the same author precedence as
     * `AuthorTranslations`.
     */
    private String textKind() {
        return encyclopediaAuthor() != null ? "encyclopedia"
                : shopAuthor() != null ? "shop"
                : categoryAuthor() != null ? "quest_category"
                : questAuthor() != null ? "quest"
                : "dialogue";
    }

    private String textId() {
        return encyclopediaAuthor() != null ? encyclopediaAuthor().id
                : shopAuthor() != null ? shopAuthor().id : categoryAuthor() != null ? categoryAuthor().id
                        : questAuthor() != null ? questAuthor().id : author().id;
    }

    @Override
    protected int panelWidth() {
        return 480;
    }

    @Override
    protected int panelHeight() {
        return parametersOwner == null ? 306 : 418;
    }

    private int noteY() {
        return footerTop() - 18;
    }

    private int parameterY() {
        return top + 212;
    }

    private int parameterHeight() {
        // The parameter area runs from `top + 212` down to 12 pixels above the note line.
        return noteY() - 12 - parameterY();
    }

    /**
     * Controls the use-defaults button and the narrower panel header. Unlike the constructor's
     * test, it ignores the encyclopedia, shop and category authors.
     */
    private boolean inheritsParameters() {
        return parametersOwner != null && questAuthor() == null && !parametersOwner.has("type")
                && parametersOwner != author().project.definition();
    }

    @Override
    protected void build() {
        // Raw text without a key is offered only for dialogue text outside dictionary mode. Every
        // other kind needs a key.
        boolean rawAllowed = encyclopediaAuthor() == null
                && shopAuthor() == null && questAuthor() == null && categoryAuthor() == null
                && !dictionaryOnly;
        // Leaves room for the buttons to the right: 94 is one 74-wide button plus gaps, and 176 is
        // two buttons.
        int keyFieldEnd = dictionaryOnly ? this.right - 12 : this.right - (rawAllowed ? 176 : 94);
        input(left + 12, top + 60, keyFieldEnd - left - 12, key, "", value -> key = value)
                .m_94186_(!dictionaryOnly);
        if (!dictionaryOnly) {
            button(Component.m_237113_("自动生成"), keyFieldEnd + 8, top + 60, 74,
                    () -> {
                        // Passes a copy of the dictionary to `generate`, not the live object.
                        key = TranslationKeys.generate(TranslationKeys.prefix(textKind(), textId()), original, language().deepCopy());
                        m_232761_();
                    });
        }
        if (rawAllowed) {
            button(Component.m_237113_("转为原文"), this.right - 86, top + 60, 74, () -> {
                // Clearing the key switches to raw-text mode and keeps the typed text.
                key = "";
                m_232761_();
            });
        }
        if (!dictionaryOnly) {
            describe(button(Component.m_237113_(
                            overwrite ? "覆盖已有原文：开" : "覆盖已有原文：关"), this.right - 166,
                            top + 92, 154, () -> {
                                overwrite = !overwrite;
                                m_232761_();
                            }), DialogueAuthorScreen.authorText("help.overwrite"));
        }
        // The text box ends 18 pixels above the note line, or 22 pixels above the parameter panel.
        int textBottom = parametersOwner == null ? noteY() - 18 : parameterY() - 22;
        text = m_142416_(new WandMultiline(f_96547_, left + 12, top + 122,
                        this.right - left - 24,
                        textBottom - top - 122,
                        Component.m_237119_(), Component.m_237113_("原文")));
        text.m_239313_(8192);
        text.m_240159_(original);
        // Keeps `original` in step with every edit, so apply reads the current text.
        text.m_239273_(value -> original = value);
        if (parametersOwner != null) {
            parameterEditor.build(this, parameterDraft, inherited, left + 12, parameterY(),
                    this.right - left - 24, parameterHeight(), () -> error = "");
            if (inheritsParameters()) {
                describe(button(DialogueAuthorScreen.authorText(
                        "use_default_arguments"), this.right - 156, parameterY(), 108, () -> {
                    // With no draft arguments, validation falls back to the inherited count, and
                    // apply removes "arguments" from the owner.
                    parameterDraft.remove("arguments");
                    m_232761_();
                }), DialogueAuthorScreen.authorText("help.use_default_arguments"));
            }
        }
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 92, footerButtonY(), 92, () -> {
            try {
                // Non-dialogue text needs a key, so a blank key is generated. The exception is
                // when empty references are allowed and the text is also blank, which lets both
                // stay empty.
                if ((encyclopediaAuthor() != null || shopAuthor() != null || questAuthor() != null
                        || categoryAuthor() != null)
                        && key.isBlank() && (!allowEmptyReference || !original.isBlank())) {
                    key = TranslationKeys.generate(TranslationKeys.prefix(
                            textKind(), textId()), original, language().deepCopy());
                }
                if (parametersOwner != null) {
                    // Validation runs before any write, so a failure here leaves the dictionary,
                    // the callbacks and the owner unchanged.
                    TranslationKeys.validateArguments(original, parameterDraft.has("arguments")
                            ? parameterDraft.getAsJsonArray("arguments").size()
                            : inherited.size());
                }
                if (!key.isBlank()) {
                    // The key is stripped before storing. `overwrite` is passed through to `put`.
                    TranslationKeys.put(language(), key.strip(), original, overwrite);
                }
                // Example: key "  a.b " gives "a.b", while a blank key gives the raw text itself.
                String reference = key.isBlank() ? original : key.strip();
                // Whitespace-only text such as "   " is reduced to "".
                if (allowEmptyReference && reference.isBlank()) {
                    reference = "";
                }
                if (questApply != null) {
                    // The quest callback gets the stripped key even when it is blank.
                    questApply.accept(key.strip(), original);
                } else {
                    apply.accept(reference);
                }
                if (parametersOwner != null) {
                    if (parameterDraft.has("arguments")) {
                        parametersOwner.add("arguments", parameterDraft.get("arguments").deepCopy());
                    } else {
                        parametersOwner.remove("arguments");
                    }
                }
                // Skipped in dictionary mode, where the key cannot change. `previousKey` is ""
                // when the text started as raw.
                if (!dictionaryOnly && !previousKey.equals(key.strip())) {
                    AuthorTranslations.removeUnusedKey(this, previousKey);
                }
                changed();
                m_7379_();
            } catch (RuntimeException exception) {
                error = exception.getMessage();
            }
        });
    }

    @Override
    protected void content(GuiGraphics graphics) {
        // The label explains what an empty key means in each mode.
        drawText(graphics, Component.m_237113_(dictionaryOnly ? "翻译键"
                        : allowEmptyReference ? "翻译键 · 键与原文均留空时使用商品名称"
                        : encyclopediaAuthor() == null && shopAuthor() == null
                                && questAuthor() == null && categoryAuthor() == null
                                ? "翻译键 · 留空使用原文" : "翻译键 · 留空时自动生成"),
                left + 12, top + 42, 0xA5ADB7, this.right - left - 24);
        drawText(graphics, Component.m_237113_("原文"), left + 12, top + 99,
                0xECE9DF, this.right - left - 190);
        if (parametersOwner != null) {
            area(graphics, "", left + 12, parameterY(), this.right - left - 24, parameterHeight());
            drawText(graphics, Component.m_237113_("文本参数 · 按占位符顺序"), left + 20,
                    parameterY() + 6, 0xECE9DF, right - left - (inheritsParameters() ? 196 : 62));
        }
        // The parameter editor's callback clears `error`, which brings the hint back.
        String hint = error.isEmpty() ? "修改键后，未再引用的旧键会自动清理。" : error;
        drawText(graphics, Component.m_237113_(hint), left + 12, noteY(),
                error.isEmpty() ? 0xA5ADB7 : 0xE7C98B, this.right - left - 24);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // `text` is null until `build` has run.
        if (text != null) {
            text.m_239213_();
        }
    }
}
