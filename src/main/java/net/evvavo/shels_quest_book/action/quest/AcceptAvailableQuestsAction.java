/*
 * Passes a fixed list of 1 to 64 quest ids to QuestManager.acceptAvailable, and can name a quest
 * to track after the current quest completes. The list is copied and checked on construction. The
 * optional follow-up id is stored as an empty string when absent, written to JSON only when
 * non-empty, and read back as an empty string when missing, so a round trip keeps its value.
 * Execution reports stay whatever the manager does.
 */
package net.evvavo.shels_quest_book.action.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

/**
 * 接取当前可接取的任务。
 */
public class AcceptAvailableQuestsAction extends DialogueAction {
    public static final String TYPE = "shels_quest_book:accept_available_quests";
    private final List<String> quests;
    private final String trackAfterCompletion;

    @Override
    public String type() { return TYPE; }

    public AcceptAvailableQuestsAction(String... quests) {
        this(List.of(quests));
    }

    public AcceptAvailableQuestsAction(List<String> quests) {
        this(quests, "");
    }

    public AcceptAvailableQuestsAction(List<String> quests, String trackAfterCompletion) {
        // The copy is taken before the checks. List.copyOf already rejects a null list or null
        // ids. The size check then runs on the caller's list, which has the same size as the copy.
        this.quests = List.copyOf(quests);
        this.trackAfterCompletion = trackAfterCompletion;
        if (quests.isEmpty() || quests.size() > 64) {
            throw new IllegalArgumentException("接取任务列表需要 1–64 项");
        }
        // Each id is checked on the copy. The empty string means no follow-up, so only a non-empty
        // follow-up id is validated.
        this.quests.forEach(Condition::requireId);
        if (!trackAfterCompletion.isEmpty()) Condition.requireId(trackAfterCompletion);
    }

    public List<String> quests() { return quests; }
    public String trackAfterCompletion() { return trackAfterCompletion; }

    public static AcceptAvailableQuestsAction fromJson(ActionConfig config) {
        config.fields("quests", "track_after_completion");
        // Read raw rather than through a text helper so that its absence is allowed. If present,
        // it must be a JSON string, so a number, an array or an explicit JSON null is rejected.
        JsonElement followup = config.data().get("track_after_completion");
        if (followup != null && (!followup.isJsonPrimitive()
                || !followup.getAsJsonPrimitive().isString())) {
            throw new IllegalArgumentException("track_after_completion 必须为任务 ID 字符串");
        }
        return new AcceptAvailableQuestsAction(config.texts("quests", 1, 64),
                followup == null ? "" : followup.getAsString());
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        JsonArray ids = new JsonArray();
        quests.forEach(ids::add);
        data.add("quests", ids);
        if (!trackAfterCompletion.isEmpty()) data.addProperty("track_after_completion", trackAfterCompletion);
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        // The current quest id is passed only for the quest-level on_complete event. With event
        // on_complete and an empty stage id, context.questId() is passed. For a stage completion
        // or any other event, an empty string is passed instead.
        boolean completing = context.event().equals("on_complete")
                && context.stageId().isEmpty();
        QuestManager.acceptAvailable(context.player(), quests,
                completing ? context.questId() : "", trackAfterCompletion);
        return ActionResult.stay();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // quests is required and starts as an empty array. The follow-up field uses the quest
        // picker and defaults to empty.
        return List.of(
                AuthoringParameter.parameter("quests", new JsonArray()).requiredValue(),
                AuthoringContent.text("track_after_completion", "", AuthoringParameter.Editor.QUEST)
                        .label("authoring.shels_quest_book.track_after_completion")
                        .tooltip("authoring.shels_quest_book.track_after_completion.tooltip")
        );
    }
}
