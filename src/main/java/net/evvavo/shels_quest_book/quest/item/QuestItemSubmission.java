/*
 * Works out how far an inventory goes toward a quest's item-submission objectives and which slots
 * to take items from. Inventories are lists of Stack values indexed by slot number. allocate runs
 * a max flow from objectives to slots so one stack is never counted for two objectives at once.
 * evaluate applies the quest's rule on how many objectives must be met, using choose to search
 * subsets when only some are needed. consume plans against a snapshot and then takes from those
 * slot numbers, so the inventory must not change between the two steps.
 */
package net.evvavo.shels_quest_book.quest.item;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.runtime.QuestObjectiveConditions;

public class QuestItemSubmission {

    /**
     * One inventory slot; its position in the list is the slot number used in withdrawal plans.
     */
    public record Stack(String item, int count, CompoundTag tag) {

        public Stack {
            tag = tag == null ? null : tag.m_6426_();
        }

        public Stack(String item, int count) {
            this(item, count, null);
        }

        @Override
        public CompoundTag tag() {
            return tag == null ? null : tag.m_6426_();
        }
    }

    private QuestItemSubmission() {
    }

    /**
     * Progress per objective id, with every objective allowed.
     */
    public static Map<String, Integer> sample(QuestDefinition quest, List<Stack> inventory) {
        return sample(quest, inventory, objective -> true);
    }

    public static Map<String, Integer> sample(
            QuestDefinition quest,
            List<Stack> inventory,
            Predicate<QuestDefinition.Objective> allowed
    ) {
        return evaluate(quest, inventory, allowed, objective -> true).progress();
    }

    /**
     * Slot-to-amount withdrawals, or empty when the required objectives can't be met.
     */
    public static Optional<Map<Integer, Integer>> plan(QuestDefinition quest, List<Stack> inventory) {
        return plan(quest, inventory, objective -> true);
    }

    public static Optional<Map<Integer, Integer>> plan(
            QuestDefinition quest,
            List<Stack> inventory,
            Predicate<QuestDefinition.Objective> allowed
    ) {
        return evaluate(quest, inventory, allowed, objective -> true).withdrawals();
    }

    /**
     * progress maps submission objective ids to the amount creditable; withdrawals is empty when
     * the requirement isn't met.
     */
    public record Evaluation(Map<String, Integer> progress, Optional<Map<Integer, Integer>> withdrawals) {
    }

    /**
     * complete is true only when every objective in the flow received its full count.
     */
    private record Allocation(
            Map<String, Integer> progress,
            Map<Integer, Integer> withdrawals,
            boolean complete
    ) {
    }

    /**
     * Non-optional submission objectives are what items must fund; non-optional objectives met
     * without submission lower how many of them are needed. If needed exceeds the number of such
     * objectives, selected stays null and no plan is returned.
     */
    public static Evaluation evaluate(
            QuestDefinition quest,
            List<Stack> inventory,
            Predicate<QuestDefinition.Objective> allowed,
            Predicate<QuestDefinition.Objective> reachedWithoutSubmission
    ) {
        List<QuestDefinition.Objective> primary = quest.objectives().stream()
                .filter(QuestDefinition.Objective::requiresSubmission)
                .filter(objective -> !objective.optional())
                .toList();
        int reached = (int) quest.objectives().stream()
                .filter(objective -> !objective.optional() && !objective.requiresSubmission())
                .filter(reachedWithoutSubmission)
                .count();
        // Example: the rule requires 3 and one non-submission objective is already reached, so
        // needed is 2; a negative result is floored at 0.
        int needed = Math.max(0, quest.objectiveRule().required(quest.objectives()) - reached);
        Allocation all = allocate(primary, inventory, allowed);
        Allocation selected = null;
        if (needed == 0) {
            // Nothing needs funding, so the plan is empty and no items are taken.
            selected = new Allocation(Map.of(), Map.of(), true);
        } else if (needed == primary.size()) {
            if (all.complete()) selected = all;
        } else if (needed < primary.size()) {
            // First tries the first needed objectives that the joint flow filled completely;
            // objectives that were not allowed got no slot edges there, so they are never picked.
            List<QuestDefinition.Objective> funded = primary.stream()
                    .filter(objective -> all.progress().get(objective.id()) >= objective.count())
                    .limit(needed)
                    .toList();
            if (funded.size() == needed) {
                selected = allocate(funded, inventory, objective -> true);
            } else {
                // Fallback: allowed objectives that the inventory alone can fill, cheapest first,
                // with each one's matching slots recorded so choose can skip interchangeable
                // candidates.
                List<QuestDefinition.Objective> candidates = primary.stream()
                        .filter(allowed)
                        .filter(objective -> available(objective, inventory) >= objective.count())
                        .sorted(Comparator.comparingInt(QuestDefinition.Objective::count))
                        .toList();
                Map<QuestDefinition.Objective, List<Integer>> matches = new LinkedHashMap<>();
                for (QuestDefinition.Objective objective : candidates) {
                    QuestItemMatcher matcher = new QuestItemMatcher(objective);
                    List<Integer> slots = new ArrayList<>();
                    for (int slot = 0; slot < inventory.size(); slot++) {
                        Stack stack = inventory.get(slot);
                        if (stack.count() > 0 && matcher.matches(stack.item(), stack.tag())) slots.add(slot);
                    }
                    matches.put(objective, slots);
                }
                selected = choose(candidates, 0, needed, new ArrayList<>(), matches, inventory);
            }
        }
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>(all.progress());
        // After a subset is chosen, the other objectives are recomputed from what remains after
        // its withdrawals. Example: 10 iron and two objectives each needing 10 iron, with needed
        // 1; one of them is chosen with 10 and the other shows 0.
        if (selected != null && needed > 0 && needed < primary.size()) {
            ArrayList<Stack> remaining = new ArrayList<>(inventory);
            selected.withdrawals().forEach((slot, amount) -> {
                Stack stack = remaining.get(slot);
                remaining.set(slot, new Stack(stack.item(), stack.count() - amount, stack.tag()));
            });
            Map<String, Integer> chosen = selected.progress();
            List<QuestDefinition.Objective> rest = primary.stream()
                    .filter(objective -> !chosen.containsKey(objective.id()))
                    .toList();
            values.putAll(allocate(rest, remaining, allowed).progress());
            values.putAll(chosen);
        }
        // Optional submission objectives are never withdrawn from; each shows how much of its
        // count the whole inventory covers, ignoring what other objectives use.
        for (QuestDefinition.Objective objective : quest.objectives()) {
            if (objective.requiresSubmission() && objective.optional()) {
                values.put(objective.id(), allowed.test(objective) ? available(objective, inventory) : 0);
            }
        }
        return new Evaluation(
                Map.copyOf(values),
                selected == null ? Optional.empty() : Optional.of(selected.withdrawals())
        );
    }

    /**
     * Sums positive matching counts and stops once the count is reached, so the result lies in
     * 0..count; stacks of 40 and 30 against a count of 64 give 64. The long sum avoids overflow.
     */
    private static int available(QuestDefinition.Objective objective, List<Stack> inventory) {
        QuestItemMatcher matcher = new QuestItemMatcher(objective);
        long count = 0;
        for (Stack stack : inventory) {
            if (stack.count() > 0 && matcher.matches(stack.item(), stack.tag())) count += stack.count();
            if (count >= objective.count()) return objective.count();
        }
        return (int) count;
    }

    private record Cost(int count, List<Integer> slots) {
    }

    /**
     * Depth-first search over count-sorted candidates, keeping each addition only while everything
     * chosen can still be filled together; returns the first complete allocation of exactly needed
     * more objectives, or null.
     */
    private static Allocation choose(
            List<QuestDefinition.Objective> candidates,
            int start,
            int needed,
            List<QuestDefinition.Objective> chosen,
            Map<QuestDefinition.Objective, List<Integer>> matches,
            List<Stack> inventory
    ) {
        // Too few candidates remain to fill the open places.
        if (candidates.size() - start < needed) return null;
        // Lower bound on items needed: the chosen total plus the next needed candidates, which are
        // the cheapest because the list is sorted ascending.
        int minimum = chosen.stream().mapToInt(QuestDefinition.Objective::count).sum();
        for (int index = start; index < start + needed; index++) minimum += candidates.get(index).count();
        ArrayList<QuestDefinition.Objective> pool = new ArrayList<>(chosen);
        pool.addAll(candidates.subList(start, candidates.size()));
        Allocation possible = allocate(pool, inventory, objective -> true);
        // Prunes when even a flow over all chosen and remaining candidates can't deliver that many
        // items.
        if (possible.progress().values().stream().mapToInt(Integer::intValue).sum() < minimum) return null;
        // Candidates with the same count and the same matching slots are interchangeable, so only
        // the first is tried at this depth.
        HashSet<Cost> equivalent = new HashSet<>();
        for (int index = start; index <= candidates.size() - needed; index++) {
            QuestDefinition.Objective candidate = candidates.get(index);
            if (!equivalent.add(new Cost(candidate.count(), matches.get(candidate)))) continue;
            chosen.add(candidate);
            Allocation allocated = allocate(chosen, inventory, objective -> true);
            if (allocated.complete()) {
                if (needed == 1) return allocated;
                Allocation result = choose(candidates, index + 1, needed - 1, chosen, matches, inventory);
                if (result != null) return result;
            }
            // Backtracks so chosen is restored for the next iteration and for the caller.
            chosen.remove(chosen.size() - 1);
        }
        return null;
    }

    // Max flow from source (0) through objectives and inventory slots to the sink.
    private static Allocation allocate(
            List<QuestDefinition.Objective> objectives,
            List<Stack> inventory,
            Predicate<QuestDefinition.Objective> allowed
    ) {
        // Node layout: 0 is the source, then one node per objective, then one per slot, then the
        // sink; two objectives and three slots give slots 3..5 and sink 6.
        int slotStart = 1 + objectives.size();
        int sink = slotStart + inventory.size();
        int[][] residual = new int[sink + 1][sink + 1];
        int demand = 0;
        for (int index = 0; index < objectives.size(); index++) {
            QuestDefinition.Objective objective = objectives.get(index);
            QuestItemMatcher matcher = new QuestItemMatcher(objective);
            // Caps each objective at its count; a disallowed objective keeps this edge and its
            // demand but gets no slot edges, so the allocation is never complete.
            residual[0][1 + index] = objective.count();
            demand += objective.count();
            if (!allowed.test(objective)) continue;
            for (int slot = 0; slot < inventory.size(); slot++) {
                Stack stack = inventory.get(slot);
                if (matcher.matches(stack.item(), stack.tag())) residual[1 + index][slotStart + slot] = objective.count();
            }
        }
        for (int slot = 0; slot < inventory.size(); slot++) {
            // Slot capacity is the stack size, so items shared by several objectives are split
            // between them rather than counted twice; negative counts become 0.
            residual[slotStart + slot][sink] = Math.max(0, inventory.get(slot).count());
        }
        int flow = 0;
        // Edmonds-Karp: breadth-first search over the dense matrix finds a shortest augmenting
        // path until demand is met or no path remains.
        while (flow < demand) {
            int[] parent = new int[sink + 1];
            Arrays.fill(parent, -1);
            parent[0] = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(0);
            while (!queue.isEmpty() && parent[sink] == -1) {
                int from = queue.remove();
                for (int to = 1; to <= sink; to++) {
                    if (parent[to] == -1 && residual[from][to] > 0) {
                        parent[to] = from;
                        queue.add(to);
                    }
                }
            }
            if (parent[sink] == -1) break;
            // Starting the bottleneck at the unmet demand keeps the flow from exceeding demand.
            int amount = demand - flow;
            for (int node = sink; node != 0; node = parent[node]) amount = Math.min(amount, residual[parent[node]][node]);
            for (int node = sink; node != 0; node = parent[node]) {
                residual[parent[node]][node] -= amount;
                // Reverse capacity lets later paths reroute earlier flow, and at the end it holds
                // the flow actually sent on each edge.
                residual[node][parent[node]] += amount;
            }
            flow += amount;
        }
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
        for (int index = 0; index < objectives.size(); index++) {
            // The reverse edge objective-to-source equals the flow that reached that objective.
            values.put(objectives.get(index).id(), residual[1 + index][0]);
        }
        LinkedHashMap<Integer, Integer> withdrawals = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.size(); slot++) {
            // The reverse edge sink-to-slot equals the amount to take from that slot.
            int taken = residual[sink][slotStart + slot];
            if (taken > 0) withdrawals.put(slot, taken);
        }
        return new Allocation(Map.copyOf(values), Map.copyOf(withdrawals), flow == demand);
    }

    /**
     * Adds one Stack per slot in m_6643_ order, empty slots included, so list index equals the
     * slot number consume uses.
     */
    public static List<Stack> snapshot(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        ArrayList<Stack> stacks = new ArrayList<>();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            stacks.add(new Stack(
                    ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString(),
                    stack.m_41613_(),
                    stack.m_41783_()
            ));
        }
        return stacks;
    }

    /**
     * The plan must come from a snapshot of this same inventory, or the slot numbers won't line
     * up; m_6596_ runs only when something was planned.
     */
    public static void consume(ServerPlayer player, Map<Integer, Integer> planned) {
        Inventory inventory = player.m_150109_();
        planned.forEach((slot, count) -> inventory.m_8020_(slot).m_41774_(count));
        if (!planned.isEmpty()) inventory.m_6596_();
    }

    /**
     * Returns false and leaves the inventory untouched when no plan exists; an empty plan, as when
     * nothing needs funding, returns true without taking items.
     */
    public static boolean consume(ServerPlayer player, QuestDefinition quest) {
        Optional<Map<Integer, Integer>> planned = plan(
                quest,
                snapshot(player),
                objective -> QuestObjectiveConditions.allows(player, objective)
        );
        if (planned.isEmpty()) return false;
        consume(player, planned.get());
        return true;
    }
}
