/*
 * Acts as a second mod built on the API. construct hooks listeners onto the mod bus for the
 * registration events and onto the Forge bus for quest and dialogue events. What the listeners see
 * goes into two static lists that the tests read. The listeners and lists last for the whole JVM,
 * so MOD_EVENTS grows over every start and tests clear EVENTS themselves.
 */
package net.evvavo.shels_quest_book.api;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import net.evvavo.shels_quest_book.action.quest.SetFlagAction;
import net.evvavo.shels_quest_book.api.event.ConditionRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.DialogueActionRegistrationEvent;
import net.evvavo.shels_quest_book.api.event.DialogueEvent;
import net.evvavo.shels_quest_book.api.event.QuestEvent;
import net.evvavo.shels_quest_book.api.event.QuestRegistrationEvent;
import net.evvavo.shels_quest_book.condition.player.SneakingCondition;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.objective.builtin.DialogueObjectiveType;

/**
 * Another mod loaded with this one: what its constructor does, run before the launcher loads the
 * mods (GameTest constructs it ahead of the first start in the JVM). Its registrations last for
 * the JVM, so they use the t4api namespace and register no dialogue id.
 */
public final class AnotherMod {
    /** The mod-bus events it saw, in the order they were posted. */
    public static final List<Class<?>> MOD_EVENTS = new ArrayList<>();
    /** The quest and dialogue events it saw, as "Name id". */
    static final List<String> EVENTS = new ArrayList<>();

    private AnotherMod() {
    }

    /**
     * Each call returns a new anonymous SneakingCondition that differs from its base only in
     * reporting t4api:sneaky as its type.
     */
    private static SneakingCondition sneaky() {
        return new SneakingCondition() {
            @Override public String type() { return "t4api:sneaky"; }
        };
    }

    /**
     * Same pattern for an action: a SetFlagAction on the flag t4api:marked that reports t4api:mark
     * as its type.
     */
    private static SetFlagAction mark() {
        return new SetFlagAction("t4api:marked") {
            @Override public String type() { return "t4api:mark"; }
        };
    }

    public static void construct(IEventBus modBus) {
        // A HIGHEST-priority listener on the base Event type records every mod-bus event class in
        // the order the events are posted, ahead of the NORMAL listeners below for the same event.
        modBus.addListener(EventPriority.HIGHEST, false, Event.class, event -> MOD_EVENTS.add(event.getClass()));
        // Both the instance and the factory produce new sneaky conditions; the factory ignores its
        // config.
        modBus.addListener(EventPriority.NORMAL, false, ConditionRegistrationEvent.class,
                event -> event.registerConditionType("t4api:sneaky", sneaky(), config -> sneaky()));
        modBus.addListener(EventPriority.NORMAL, false, DialogueActionRegistrationEvent.class,
                event -> event.registerActionType("t4api:mark", mark(), config -> mark()));
        modBus.addListener(EventPriority.NORMAL, false, QuestRegistrationEvent.class, event -> {
            // Reuses DialogueObjectiveType under the new id, so ApiTest can advance t4api:pray
            // objectives against the target t4api:shrine.
            event.registerObjectiveType("t4api:pray", new DialogueObjectiveType());
            // Registered as a supplier parsed from JSON. Objective z asks for three zombie kills,
            // and a 5-point experience reward follows; ApiTest completes it with
            // setObjectiveProgress.
            event.registerQuest(() -> QuestDefinition.fromJson("t4api:errand", JsonParser.parseString(
                    "{\"text_prefix\": \"quest.t4api.errand\", \"objectives\": [{\"id\": \"z\", \"type\": \"kill\","
                    + " \"target\": \"minecraft:zombie\", \"count\": 3}],"
                    + " \"rewards\": [{\"id\": \"xp\", \"type\": \"experience\", \"data\": {\"amount\": 5}}]}").getAsJsonObject()));
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, QuestEvent.class,
                event -> EVENTS.add(event.getClass().getSimpleName() + " " + event.quest().id()));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DialogueEvent.class,
                event -> EVENTS.add((event.getClass().getSimpleName() + " " + event.dialogueId()).replace(" null", "").strip()));
        // It vetoes the choices of one dialogue.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DialogueEvent.Choosing.class,
                event -> event.setCanceled("t4:guarded".equals(event.dialogueId())));
    }
}
