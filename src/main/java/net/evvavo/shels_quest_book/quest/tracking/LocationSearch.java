/*
 * Incremental search contract: call step until finished, then read found, which may stay null.
 */
package net.evvavo.shels_quest_book.quest.tracking;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

interface LocationSearch {
    void step();

    boolean finished();

    net.minecraft.world.phys.Vec3 found();

    default BoundingBox bounds() {
        return null;
    }
}
