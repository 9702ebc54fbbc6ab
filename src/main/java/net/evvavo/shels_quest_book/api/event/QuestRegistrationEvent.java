/*
 * Mod-bus event that gathers every registration a content mod needs: quest categories, quests,
 * dialogues, objective and reward types, acceptance rules, action and condition types, text
 * parameters and notification icons. Each method passes its arguments unchanged to QuestApi,
 * DialogueApi, DialogueActionTypes or ConditionTypes, so validation and duplicate handling happen
 * in those classes. The event holds no state of its own.
 */
package net.evvavo.shels_quest_book.api.event;

import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;
import net.evvavo.shels_quest_book.dialogue.text.DialogueTextContext;
import net.evvavo.shels_quest_book.quest.definition.Quest;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;
import net.evvavo.shels_quest_book.quest.reward.QuestRewardType;

/**
 * Mod bus event for registering quests, dialogues and type handlers.
 */
public class QuestRegistrationEvent extends Event implements IModBusEvent {

    public void registerQuestCategory(QuestCategory category) {
        QuestApi.registerQuestCategory(category);
    }

    public void registerQuest(Quest quest) {
        QuestApi.register(quest);
    }

    /**
     * There are three registerDialogue overloads: a fixed template, a provider that builds the
     * Dialogue for each ServerPlayer, and the same with a display name. Each passes its arguments
     * straight to DialogueApi.register.
     */
    public void registerDialogue(String id, DialogueTemplate template) {
        DialogueApi.register(id, template);
    }

    public void registerDialogue(String id, Function<ServerPlayer, Dialogue> provider) {
        DialogueApi.register(id, provider);
    }

    public void registerDialogue(String id, String displayName, Function<ServerPlayer, Dialogue> provider) {
        DialogueApi.register(id, displayName, provider);
    }

    public void registerObjectiveType(String id, QuestObjectiveType type) {
        QuestApi.registerObjectiveType(id, type);
    }

    public void registerRewardType(String id, QuestRewardType type) {
        QuestApi.registerRewardType(id, type);
    }

    /**
     * The rule is a test over the player and the quest definition, and how its result affects
     * acceptance is decided inside QuestApi.
     */
    public void registerAcceptanceRule(String id, BiPredicate<ServerPlayer, QuestDefinition> rule) {
        QuestApi.registerAcceptanceRule(id, rule);
    }

    /**
     * Same call as DialogueActionRegistrationEvent.registerActionType, so both events feed one
     * action registry.
     */
    public void registerActionType(String id, DialogueAction editorDefinition,
                                   Function<ActionConfig, DialogueAction> factory) {
        DialogueActionTypes.register(id, editorDefinition, factory);
    }

    /**
     * Same call as ConditionRegistrationEvent.registerConditionType. The function is named parser
     * here but reaches the same place.
     */
    public void registerConditionType(String id, Condition editorDefinition,
                                      Function<ConditionConfig, Condition> parser) {
        ConditionTypes.register(id, editorDefinition, parser);
    }

    /**
     * Registers a text-parameter resolver.
     */
    public void registerParameter(String id, Function<DialogueTextContext, Component> resolver) {
        // The resolver returns the Component for the parameter with this ID, given a
        // DialogueTextContext.
        DialogueApi.registerParameter(id, resolver);
    }

    /**
     * Links an item ID to a namespace for notification icons, stored through QuestApi.
     */
    public void setNotificationIcon(String namespace, ResourceLocation item) {
        QuestApi.setNotificationIcon(namespace, item);
    }
}
