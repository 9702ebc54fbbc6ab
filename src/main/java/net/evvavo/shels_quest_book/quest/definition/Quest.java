/*
 * Contract for objects that expose their QuestDefinition.
 */
package net.evvavo.shels_quest_book.quest.definition;

public interface Quest {
    QuestDefinition definition();
}
