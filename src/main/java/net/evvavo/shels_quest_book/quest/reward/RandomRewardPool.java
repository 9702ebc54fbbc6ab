/*
 * Weighted random reward pool: a roll count plus candidate entries, each with a weight and an
 * optional stock limit. fromJson reads the pool from reward data, and the canonical constructor
 * enforces the limits, so every instance holds 1 to 64 entries with distinct IDs, no nested random
 * pools, weights from 1 to 1,000,000, non-negative stock and 1 to 64 rolls. drawCounts then
 * performs the rolls with a random source supplied by the caller and returns how many times each
 * entry was picked.
 */
package net.evvavo.shels_quest_book.quest.reward;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

/**
 * 随机奖池：按权重抽取指定次数，候选奖励可限制可抽份数。
 */
public record RandomRewardPool(int rolls, List<Entry> entries) {
    public static final int MAX_ENTRIES = 64;
    public static final int MAX_ROLLS = 64;
    public static final int MAX_WEIGHT = 1_000_000;

    /**
     * @param stock 可抽份数，0 表示不限
     */
    public record Entry(QuestDefinition.Reward reward, int weight, int stock) {
        public boolean unlimited() {
            return stock == 0;
        }
    }

    /**
     * @param times 该候选被抽中的次数
     */
    public record Draw(QuestDefinition.Reward reward, int times) {
    }

    public RandomRewardPool(int rolls, List<Entry> entries) {
        // Copying first means later changes to the caller's list cannot alter the validated pool;
        // List.copyOf also rejects null elements.
        entries = List.copyOf(entries);
        if (entries.isEmpty() || entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("随机奖池需要 1～" + MAX_ENTRIES + " 个候选奖励");
        }
        var ids = new HashSet<String>();
        for (Entry entry : entries) {
            if (!ids.add(entry.reward().id())) {
                throw new IllegalArgumentException("奖池内的奖励 ID 不可重复");
            }
            // The literal matches RandomRewardType.TYPE, so resolving a pool can never recurse
            // into another pool.
            if (entry.reward().type().equals("shels_quest_book:random")) {
                throw new IllegalArgumentException("随机奖池不能嵌套随机奖池");
            }
            if (entry.weight() < 1 || entry.weight() > MAX_WEIGHT) {
                throw new IllegalArgumentException("候选奖励权重必须为 1～" + MAX_WEIGHT + " 的整数");
            }
            if (entry.stock() < 0) {
                throw new IllegalArgumentException("候选奖励可抽份数必须为非负整数，0 表示不限");
            }
        }
        if (rolls < 1 || rolls > MAX_ROLLS) {
            throw new IllegalArgumentException("抽取次数必须为 1～" + MAX_ROLLS);
        }
        this.rolls = rolls;
        this.entries = entries;
    }

    public static RandomRewardPool fromJson(JsonObject data) {
        if (!data.has("entries") || !data.get("entries").isJsonArray()) {
            throw new IllegalArgumentException("随机奖池需要候选奖励列表");
        }
        var entries = new ArrayList<Entry>();
        // The array size is checked before parsing, so an oversized list fails without building
        // any entries.
        if (data.getAsJsonArray("entries").size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("随机奖池最多包含 " + MAX_ENTRIES + " 个候选奖励");
        }
        for (JsonElement element : data.getAsJsonArray("entries")) {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("候选奖励必须为对象");
            }
            JsonObject entry = element.getAsJsonObject();
            if (!entry.has("reward") || !entry.get("reward").isJsonObject()) {
                throw new IllegalArgumentException("候选项缺少奖励内容");
            }
            JsonObject reward = entry.getAsJsonObject("reward");
            if (!reward.has("id") || !reward.has("type") || !reward.has("data") || !reward.get("data").isJsonObject()) {
                throw new IllegalArgumentException("候选奖励需要 id、type 和 data");
            }
            // A missing weight defaults to 1 and a missing stock to 0, which means unlimited.
            entries.add(new Entry(
                    new QuestDefinition.Reward(
                            reward.get("id").getAsString(),
                            reward.get("type").getAsString(),
                            reward.getAsJsonObject("data")
                    ),
                    integer(entry, "weight", 1),
                    integer(entry, "stock", 0)
            ));
        }
        // A missing rolls value defaults to 1; the constructor then rejects empty, oversized or
        // out-of-range values.
        return new RandomRewardPool(integer(data, "rolls", 1), entries);
    }

    private static int integer(JsonObject data, String key, int fallback) {
        if (!data.has(key)) {
            return fallback;
        }
        try {
            JsonElement value = data.get(key);
            // Non-numbers are rejected up front; intValueExact rejects fractions and values beyond
            // int, and every such failure is rethrown with the key in the message.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException();
            }
            return value.getAsBigDecimal().intValueExact();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("奖池 " + key + " 必须为整数", exception);
        }
    }

    /**
     * 按权重抽取 rolls 次，返回各候选被抽中的次数；nextInt 必须返回 [0, bound) 内的随机数。
     */
    public List<Draw> drawCounts(IntUnaryOperator nextInt) {
        // -1 marks unlimited entries, a positive value is the stock left, and 0 means exhausted
        // and left out of later rolls.
        int[] remaining = entries.stream().mapToInt(entry -> entry.unlimited() ? -1 : entry.stock()).toArray();
        int[] wins = new int[entries.size()];
        for (int draw = 0; draw < rolls; draw++) {
            // The total is recomputed each roll because exhausted entries drop out; 64 entries at
            // the maximum weight sum to 64,000,000, which fits in an int.
            int total = 0;
            for (int i = 0; i < remaining.length; i++) {
                if (remaining[i] != 0) {
                    total += entries.get(i).weight();
                }
            }
            // Once every limited entry is used up and none are unlimited, the remaining rolls are
            // skipped, so the wins can add up to fewer than rolls.
            if (total == 0) {
                break;
            }
            int ticket = nextInt.applyAsInt(total);
            if (ticket < 0 || ticket >= total) {
                throw new IllegalArgumentException("随机数超出奖池权重范围");
            }
            // Weights are subtracted in entry order until the ticket goes negative; with weights 3
            // and 5 and ticket 4, 4-3=1 passes over the first, then 1-5=-4 picks the second.
            for (int i = 0; i < remaining.length; i++) {
                if (remaining[i] == 0) {
                    continue;
                }
                ticket -= entries.get(i).weight();
                if (ticket < 0) {
                    // Unlimited entries keep their -1 marker.
                    if (remaining[i] > 0) {
                        remaining[i]--;
                    }
                    wins[i]++;
                    break;
                }
            }
        }
        var result = new ArrayList<Draw>();
        // Only entries picked at least once appear in the result, in entry order.
        for (int i = 0; i < wins.length; i++) {
            if (wins[i] > 0) {
                result.add(new Draw(entries.get(i).reward(), wins[i]));
            }
        }
        return List.copyOf(result);
    }
}
