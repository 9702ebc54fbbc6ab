package net.evvavo.shels_quest_book.api.authoring;

import java.util.List;

/** Content that exposes editable parameters to the author wand. */
public interface AuthoringContent {
    List<AuthoringParameter> editorParameters();

    /** Declares one required editable JSON parameter. */
    static AuthoringParameter text(String path, String value, AuthoringParameter.Editor editor) {
        // Marked required and given an editor. Label and tooltip stay empty.
        return AuthoringParameter.parameter(path, value).requiredValue().editor(editor);
    }

    /** Declares one required numeric JSON parameter. */
    static AuthoringParameter coordinate(String path, Number value) {
        // The editor stays AUTO.
        return AuthoringParameter.parameter(path, value).requiredValue();
    }

    static AuthoringParameter.Choice choice(String value, String key) {
        // For example, key "x" gives label key "dialogue.shels_quest_book.wand.x".
        return new AuthoringParameter.Choice(value, "dialogue.shels_quest_book.wand." + key);
    }

    static AuthoringParameter.Choice value(String value) {
        // The label key is built from the value itself, for example "easy" gives
        // "quest.shels_quest_book.author.value.easy".
        return new AuthoringParameter.Choice(value, "quest.shels_quest_book.author.value." + value);
    }
}
