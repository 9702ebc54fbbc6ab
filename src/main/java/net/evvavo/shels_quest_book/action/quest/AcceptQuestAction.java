/*
 * Accepts one or more named quests in order through QuestManager.accept and stops at the first one
 * the manager refuses. JSON input may give a single quest or a list under quests, but output
 * always uses the quests array. A config read with one quest therefore writes back as a one-item
 * list.
 */
package net.evvavo.shels_quest_book.action.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

public class AcceptQuestAction extends DialogueAction {

    public static final String TYPE = "shels_quest_book:accept_quest";
    private final List<String> quests;

    @Override
    public String type() {
        return TYPE;
    }

    public AcceptQuestAction(String... quests) {
        this(List.of(quests));
    }

    public AcceptQuestAction(List<String> quests) {
        this.quests = List.copyOf(quests);
        // This is the same 1 to 64 limit that fromJson applies to the list form. A varargs call
        // with no ids fails here.
        if (quests.isEmpty() || quests.size() > 64) {
            throw new IllegalArgumentException("接取任务列表需要 1–64 项");
        }
        this.quests.forEach(Condition::requireId);
    }

    public List<String> quests() {
        return quests;
    }

    public static AcceptQuestAction fromJson(ActionConfig config) {
        config.fields("quest", "quests");
        JsonObject data = config.data();
        // Exactly one of the two keys must be present. Both or neither make the two has() results
        // equal, and the method throws.
        if (data.has("quest") == data.has("quests")) {
            throw new IllegalArgumentException("需要 quest 或 quests");
        }
        return new AcceptQuestAction(data.has("quest")
                ? List.of(config.text("quest"))
                : config.texts("quests", 1, 64));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        JsonArray ids = new JsonArray();
        quests.forEach(ids::add);
        data.add("quests", ids);
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        // Quests are accepted one at a time, and a refusal returns failed at once without undoing
        // earlier ones. For example, with [a, b, c] and b refused, a remains accepted and c is
        // never tried.
        for (String quest : quests) {
            if (!QuestManager.accept(context.player(), quest)) return ActionResult.failed();
        }
        return ActionResult.stay();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // The editor exposes only the single quest field, one of the two forms fromJson accepts.
        return List.of(AuthoringContent.text("quest", "", AuthoringParameter.Editor.QUEST));
    }
}
