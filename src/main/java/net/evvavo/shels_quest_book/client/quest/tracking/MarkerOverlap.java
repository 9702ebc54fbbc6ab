/*
 * Groups markers whose boxes touch and decides how each group is shown. arrange builds a touch
 * graph over all pairs and floods it into connected groups. It picks one leader per group and
 * stores the touching pairs and leaders for the next call, so links and leaders persist through
 * small movements. A group with more than one member and any edge marker collapses into a single
 * aggregate placement under its leader. Other groups yield one placement per member, with only the
 * leader focused. reset, or a change in width or height, clears that memory.
 */
package net.evvavo.shels_quest_book.client.quest.tracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/** Groups overlapping markers, picks a leader per group and merges groups containing edge markers. */
public class MarkerOverlap {

    private static final double SWITCH_MARGIN = 8;
    private static final double SPLIT_DISTANCE = 2;
    private static final double REUNION_DISTANCE = 8;

    public record Item(String id, double x, double y,
                       double left, double top, double right, double bottom,
                       boolean edge) {
    }

    public record Placement(String id, List<String> members, boolean aggregate, boolean focused) {
    }

    /**
     * Pair orders its ids so a pair is equal whichever item comes first.
     */
    private record Pair(String first, String second) {
        static Pair of(String firstId, String secondId) {
            return firstId.compareTo(secondId) <= 0
                    ? new Pair(firstId, secondId) : new Pair(secondId, firstId);
        }
    }

    private Set<Pair> touching = Set.of();
    private Set<String> leaders = Set.of();
    private int lastWidth;
    private int lastHeight;

    public List<Placement> arrange(List<Item> items, int width, int height) {
        if (width != lastWidth || height != lastHeight) {
            reset();
            lastWidth = width;
            lastHeight = height;
        }

        var neighbors = new HashMap<String, Set<String>>();
        var byId = new LinkedHashMap<String, Item>();
        for (var item : items) {
            byId.put(item.id(), item);
            neighbors.put(item.id(), new HashSet<>());
        }
        var nextTouching = new HashSet<Pair>();
        for (int a = 0; a < items.size(); a++) {
            for (int b = a + 1; b < items.size(); b++) {
                Item first = items.get(a);
                Item second = items.get(b);
                Pair pair = Pair.of(first.id(), second.id());
                // Pairs that touched on the last call stay linked up to an 8-pixel gap, new pairs
                // only up to 2, so a group does not split and rejoin as markers jitter.
                double extra = touching.contains(pair) ? REUNION_DISTANCE : SPLIT_DISTANCE;
                if (first.left() <= second.right() + extra && second.left() <= first.right() + extra
                        && first.top() <= second.bottom() + extra && second.top() <= first.bottom() + extra) {
                    nextTouching.add(pair);
                    neighbors.get(first.id()).add(second.id());
                    neighbors.get(second.id()).add(first.id());
                }
            }
        }

        var visited = new HashSet<String>();
        var result = new ArrayList<Placement>();
        var nextLeaders = new HashSet<String>();
        for (Item seed : items) {
            if (!visited.add(seed.id())) continue;
            var group = new ArrayList<String>();
            group.add(seed.id());
            // group grows while it is scanned, which gives a breadth-first flood of the component;
            // visited keeps each id in only one group.
            for (int index = 0; index < group.size(); index++) {
                for (String next : neighbors.get(group.get(index))) {
                    if (visited.add(next)) group.add(next);
                }
            }
            // Sorting makes the smallest id the default leader and keeps the order of members
            // stable.
            group.sort(String::compareTo);

            String leader = group.get(0);
            boolean restrained = group.stream().anyMatch(id -> byId.get(id).edge());
            // Edge groups keep the first member that led on the last call, or else the smallest
            // id; distance to the center is not used.
            if (restrained) {
                for (String id : group) {
                    if (leaders.contains(id)) {
                        leader = id;
                        break;
                    }
                }
            } else {
                // Otherwise the member nearest the screen center wins, but a previous leader
                // within 8 of that distance keeps the role: with a best distance of 40 and the old
                // leader at 46, the old one stays.
                for (String id : group) {
                    if (distance(byId.get(id), width, height)
                            < distance(byId.get(leader), width, height)) leader = id;
                }
                for (String id : group) {
                    if (leaders.contains(id) && distance(byId.get(id), width, height)
                            <= distance(byId.get(leader), width, height) + SWITCH_MARGIN) {
                        leader = id;
                        break;
                    }
                }
            }

            nextLeaders.add(leader);
            if (restrained && group.size() > 1) {
                result.add(new Placement(leader, List.copyOf(group), true, true));
            } else {
                for (String id : group) {
                    result.add(new Placement(id, List.of(id), false, id.equals(leader)));
                }
            }
        }

        touching = nextTouching;
        leaders = nextLeaders;
        return List.copyOf(result);
    }

    private static double distance(Item item, int width, int height) {
        return Math.hypot(item.x() - width / 2.0, item.y() - height / 2.0);
    }

    public void reset() {
        touching = Set.of();
        leaders = Set.of();
    }
}
