/*
 * Tests whether a player has arrived at a quest target: the dimensions must match, and the player
 * must be within RADIUS of the target point or, when bounds are given, of the nearest point of the
 * box.
 */
package net.evvavo.shels_quest_book.quest.tracking;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public class QuestArrival {
    public static final double RADIUS = 8.0D;

    private QuestArrival() {
    }

    public static boolean reached(
            String playerDimension,
            String targetDimension,
            Vec3 player,
            Vec3 target,
            BoundingBox bounds) {
        if (!playerDimension.equals(targetDimension)) {
            return false;
        }

        if (bounds == null) {
            // Compares against RADIUS squared, which is 64, so no square root is needed.
            return player.m_82557_(target) <= RADIUS * RADIUS;
        }

        // 取包围盒上离玩家最近的点
        double x = Math.max(bounds.m_162395_(), Math.min(bounds.m_162399_() + 1.0, player.f_82479_));
        double y = Math.max(bounds.m_162396_(), Math.min(bounds.m_162400_() + 1.0, player.f_82480_));
        double z = Math.max(bounds.m_162398_(), Math.min(bounds.m_162401_() + 1.0, player.f_82481_));
        return player.m_82557_(new Vec3(x, y, z)) <= RADIUS * RADIUS;
    }
}
