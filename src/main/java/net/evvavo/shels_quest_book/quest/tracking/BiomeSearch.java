/*
 * Searches outward from an origin for a sampled position whose biome matches the location's
 * target, doing a bounded amount of work on each call to step. Candidate columns lie on square
 * rings spaced 32 blocks apart, and each column tries every height in a precomputed list before
 * the search moves on. Progress is kept in ring, edge and height, so the caller keeps calling step
 * until finished and then reads found.
 */
package net.evvavo.shels_quest_book.quest.tracking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;

class BiomeSearch implements LocationSearch {
    private final ServerLevel level;
    private final QuestLocation location;
    private final BlockPos origin;
    private final List<Integer> heights = new ArrayList<>();

    private int ring;
    private int edge;
    private int height;
    private boolean finished;
    private net.minecraft.world.phys.Vec3 found;

    BiomeSearch(ServerLevel level, QuestLocation location, BlockPos origin) {
        this.level = level;
        this.location = location;
        this.origin = origin;

        // Clamps the origin's height into the level's range, then adds heights above and below it
        // at 64-block offsets, keeping only those in range; a start of 70 gives 70, 134, 6 and so
        // on.
        int start = Math.max(level.m_141937_(), Math.min(level.m_151558_() - 1, origin.m_123342_()));
        heights.add(start);
        for (int offset = 64; offset < level.m_141928_(); offset += 64) {
            if (start + offset < level.m_151558_()) {
                heights.add(start + offset);
            }

            if (start - offset >= level.m_141937_()) {
                heights.add(start - offset);
            }
        }

        Registry<Biome> biomes = level.m_9598_().m_6632_(Registries.f_256952_).orElse(null);
        // Finishes at once when the biome registry is absent or no holder in the level's stream
        // matches the target, so an unreachable target costs no scanning.
        finished = biomes == null || level.m_7726_().m_8481_().m_62218_().m_207840_().stream()
                .noneMatch(holder -> RegistryTargets.matches(biomes, location.target(), holder));
    }

    @Override
    public boolean finished() {
        return finished;
    }

    @Override
    public net.minecraft.world.phys.Vec3 found() {
        return found;
    }

    @Override
    public void step() {
        Registry<Biome> biomes = level.m_9598_().m_6632_(Registries.f_256952_).orElse(null);
        if (biomes == null) {
            finished = true;
            return;
        }

        // At most 128 candidates are checked per call, and the loop counter restarts on every call
        // while the position state carries over.
        for (int budget = 0; budget < 128 && !finished; budget++) {
            // 以 32 格为步长沿正方形环向外螺旋扫描，每个点依次检查所有高度
            int dx = 0;
            int dz = 0;
            if (ring > 0) {
                // Ring r has 8r positions, 2r on each side; for ring 1 and edge 3, side is 1 and
                // index is 1, giving dx 1 and dz 0.
                int side = edge / (ring * 2);
                int index = edge % (ring * 2);
                switch (side) {
                    case 0 -> { dx = -ring + index; dz = -ring; }
                    case 1 -> { dx = ring; dz = -ring + index; }
                    case 2 -> { dx = ring - index; dz = ring; }
                    default -> { dx = -ring; dz = ring - index; }
                }
            }

            BlockPos position = new BlockPos(
                    origin.m_123341_() + dx * 32,
                    heights.get(height),
                    origin.m_123343_() + dz * 32);
            // 群系按 4 格一格的噪声坐标取样
            if (level.m_6857_().m_61937_(position)
                    && RegistryTargets.matches(biomes, location.target(),
                            level.m_203675_(position.m_123341_() >> 2, position.m_123342_() >> 2,
                                    position.m_123343_() >> 2))) {
                found = net.minecraft.world.phys.Vec3.m_82512_(position);
                finished = true;
                return;
            }

            // Advances height first, then edge, then ring. Ring 0 has a single position. The
            // search ends once 32 times ring exceeds searchRadius; with a radius of 100 it stops
            // on reaching ring 4, which is 128.
            if (++height >= heights.size()) {
                height = 0;
                if (++edge >= (ring == 0 ? 1 : ring * 8)) {
                    ring++;
                    edge = 0;
                }

                if (ring * 32 > location.searchRadius()) {
                    finished = true;
                }
            }
        }
    }
}
