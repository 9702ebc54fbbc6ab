/*
 * Finds the nearest point of interest whose type matches the location's target by scanning chunks
 * in square rings around the origin's chunk, eight chunks per call to step. Each matching record
 * that lies within searchRadius and passes the level check replaces found if it is closer than the
 * best so far. The search ends when the type registry is missing, when no type matches the target,
 * or when a new ring cannot beat the best match or lies beyond the radius.
 */
package net.evvavo.shels_quest_book.quest.tracking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.ChunkPos;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;

class PoiSearch implements LocationSearch {
    private final ServerLevel level;
    private final QuestLocation location;
    private final BlockPos origin;

    private int ring;
    private int edge;
    private boolean finished;
    private net.minecraft.world.phys.Vec3 found;
    /**
     * Squared distance of the best match; MAX_VALUE means nothing has been found yet.
     */
    private double nearest = Double.MAX_VALUE;

    PoiSearch(ServerLevel level, QuestLocation location, BlockPos origin) {
        this.level = level;
        this.location = location;
        this.origin = origin;

        // Marks the search finished up front when the registry is missing or the target resolves
        // to no holders.
        finished = level.m_9598_().m_6632_(Registries.f_256805_)
                .map(registry -> RegistryTargets.holders(registry, location.target()).findAny().isEmpty())
                .orElse(true);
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
        Registry<PoiType> poiTypes = level.m_9598_().m_6632_(Registries.f_256805_).orElse(null);
        if (poiTypes == null) {
            finished = true;
            return;
        }

        for (int chunks = 0; chunks < 8 && !finished; chunks++) {
            // 按区块沿正方形环向外螺旋扫描
            int dx = 0;
            int dz = 0;
            if (ring > 0) {
                int side = edge / (ring * 2);
                int index = edge % (ring * 2);
                switch (side) {
                    case 0 -> { dx = -ring + index; dz = -ring; }
                    case 1 -> { dx = ring; dz = -ring + index; }
                    case 2 -> { dx = ring - index; dz = ring; }
                    default -> { dx = -ring; dz = ring - index; }
                }
            }

            // The shift by 4 turns block coordinates into chunk coordinates, so an origin x of 37
            // lands in chunk 2.
            ChunkPos chunk = new ChunkPos((origin.m_123341_() >> 4) + dx, (origin.m_123343_() >> 4) + dz);
            level.m_8904_()
                    .m_27117_(
                            holder -> RegistryTargets.matches(poiTypes, location.target(), holder),
                            chunk,
                            PoiManager.Occupancy.ANY)
                    .forEach(record -> {
                        BlockPos position = record.m_27257_();
                        double distance = position.m_123331_(origin);
                        // The distance is squared, so the radius is squared as well, widened to
                        // long before the multiply so large radii don't overflow int.
                        if (distance <= (long) location.searchRadius() * location.searchRadius()
                                && distance < nearest && level.m_6857_().m_61937_(position)) {
                            nearest = distance;
                            found = net.minecraft.world.phys.Vec3.m_82512_(position);
                        }
                    });

            if (++edge >= (ring == 0 ? 1 : ring * 8)) {
                ring++;
                edge = 0;
                // 新一环的最近可能距离已超过当前最佳结果或搜索半径时停止
                long minimumDistance = Math.max(0, ring - 1) * 16L;
                if (minimumDistance * minimumDistance > nearest || minimumDistance > location.searchRadius()) {
                    finished = true;
                }
            }
        }
    }
}
