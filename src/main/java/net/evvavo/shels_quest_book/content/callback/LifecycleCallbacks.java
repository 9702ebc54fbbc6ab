/*
 * Holds named event callbacks, each a list of dialogue actions, checked on construction and kept
 * in an unmodifiable map in insertion order. fromJson() reads an object mapping event names to
 * action arrays, toJson() writes the same shape back, and with() returns a new instance with one
 * event replaced. All of them go through the constructor's checks, and owners call requireOnly()
 * to reject event names they don't handle.
 */
package net.evvavo.shels_quest_book.content.callback;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.dialogue.data.DialogueJson;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;

/** Immutable validated registry of content lifecycle callbacks. */
public record LifecycleCallbacks(Map<String, List<DialogueAction>> events) {
    public static final LifecycleCallbacks EMPTY = new LifecycleCallbacks(Map.of());

    public LifecycleCallbacks {
        var copy = new LinkedHashMap<String, List<DialogueAction>>();
        // At most 8 event names per instance.
        if (events.size() > 8) throw new IllegalArgumentException("\u56de\u8c03\u7c7b\u578b\u8fc7\u591a");
        events.forEach((name, actions) -> {
            // The list returned by Dialogue.validateActions is stored in place of the given one.
            var steps = Dialogue.validateActions(actions);
            // Lifecycle callbacks cannot use actions that terminate or switch a session.
            if (steps.stream().anyMatch(DialogueActionTypes::terminal)) throw new IllegalArgumentException("\u751f\u547d\u5468\u671f\u56de\u8c03\u4e0d\u80fd\u4f7f\u7528\u8df3\u8f6c\u3001\u8fd4\u56de\u3001\u5173\u95ed\u6216\u6253\u5f00\u4efb\u52a1\u4e66\u7b49\u4f1a\u8bdd\u6d41\u7a0b\u52a8\u4f5c");
            copy.put(name, steps);
        });
        // Reassigning the parameter in a compact constructor sets the field, so the record holds
        // the validated copy, not the caller's map.
        events = Collections.unmodifiableMap(copy);
    }

    public LifecycleCallbacks requireOnly(String... names) {
        // Passes when every stored event name is among names; allowed names need not be present.
        if (!List.of(names).containsAll(events.keySet())) {
            throw new IllegalArgumentException("\u4e0d\u652f\u6301\u7684\u751f\u547d\u5468\u671f\u56de\u8c03\uff1a" + events.keySet());
        }
        return this;
    }

    public List<DialogueAction> actions(String name) { return events.getOrDefault(name, List.of()); }

    public LifecycleCallbacks with(String name, DialogueAction... actions) {
        var copy = new LinkedHashMap<>(events);
        // Replaces any existing list for name; building a new instance re-runs validation on every
        // event.
        copy.put(name, List.of(actions));
        return new LifecycleCallbacks(copy);
    }

    public static LifecycleCallbacks fromJson(JsonElement json) {
        if (json == null || !json.isJsonObject()) throw new IllegalArgumentException("callbacks \u5fc5\u987b\u662f\u56de\u8c03\u540d\u5230\u52a8\u4f5c\u6570\u7ec4\u7684\u5bf9\u8c61");
        var events = new LinkedHashMap<String, List<DialogueAction>>();
        // Each value is parsed by DialogueJson.actions before the constructor's checks run, so
        // parse errors surface first.
        json.getAsJsonObject().entrySet().forEach(entry -> events.put(entry.getKey(), DialogueJson.actions(entry.getValue())));
        return new LifecycleCallbacks(events);
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        events.forEach((name, actions) -> {
            var array = new JsonArray();
            for (DialogueAction action : actions) array.add(action.json());
            json.add(name, array);
        });
        return json;
    }
}
