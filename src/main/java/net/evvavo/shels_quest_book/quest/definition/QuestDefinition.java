package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.condition.logic.AllCondition;
import net.evvavo.shels_quest_book.content.callback.LifecycleCallbacks;
import net.evvavo.shels_quest_book.quest.item.QuestItemMatcher;
import net.evvavo.shels_quest_book.quest.registry.QuestCategories;

/**
 * Canonical record with nineteen components; every other constructor and every with* method
 * funnels into it, so the compact constructor's checks apply to each instance. The collection
 * components are replaced by unmodifiable copies, and notificationIcon and submissionLocation may
 * be null.
 */
public record QuestDefinition(String id, ResourceLocation categoryId, CompletionMode completion, List<Objective> objectives,
                              List<String> prerequisites, int order, String textPrefix, List<Reward> rewards, QuestLocation location,
                              List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack, Map<String, String> textKeys,
                              List<Reward> firstRewards, QuestRepeat repeat, int cooldownSeconds,
                              @Nullable QuestNotificationIcon notificationIcon, @Nullable QuestLocation submissionLocation,
                              QuestObjectiveRule objectiveRule) {
    /**
     * Start of a telescoping chain: each overload fills the next missing component with a default
     * (no rewards, null location, no stages, empty callbacks, no auto-track, no text-key
     * overrides, no first rewards, ONCE, the default cooldown, null icon, null submission
     * location, ALL rule) until the canonical constructor is reached.
     */
    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, List.of());
    }

    /**
     * Builds a one-objective quest whose objective id and target are both targetEntity with count
     * 1, so it becomes a kill objective with the default label. An empty prerequisite string means
     * no prerequisites rather than an empty id, which would fail the prerequisite pattern check.
     */
    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, String targetEntity,
                           String prerequisite, int order, String textPrefix) {
        this(id, category, completion,
                List.of(new Objective(targetEntity, targetEntity, 1)),
                prerequisite.isEmpty() ? List.of() : List.of(prerequisite), order, textPrefix);
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion,
                           EntityType<?> targetEntity, String prerequisite, int order, String textPrefix) {
        // The entity type is turned into its target string by RegistryTargets.entity before
        // delegating to the string-based overload.
        this(id, category, completion, RegistryTargets.entity(targetEntity), prerequisite, order, textPrefix);
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion,
                           Supplier<? extends EntityType<?>> targetEntity, String prerequisite, int order, String textPrefix) {
        // The supplier is resolved immediately with get(), so it must already be able to return
        // its entity type when this constructor runs.
        this(id, category, completion, targetEntity.get(), prerequisite, order, textPrefix);
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, rewards, null);
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, rewards, location, List.of());
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages,
                LifecycleCallbacks.EMPTY);
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages,
                callbacks, false);
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages, callbacks,
                autoTrack, Map.of());
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack,
                           Map<String, String> textKeys) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages, callbacks,
                autoTrack, textKeys, List.of());
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack,
                           Map<String, String> textKeys, List<Reward> firstRewards) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages, callbacks,
                autoTrack, textKeys, firstRewards, QuestRepeat.ONCE);
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack,
                           Map<String, String> textKeys, List<Reward> firstRewards, QuestRepeat repeat) {
        this(id, category, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages, callbacks,
                autoTrack, textKeys, firstRewards, repeat, QuestRepeat.DEFAULT_COOLDOWN_SECONDS);
    }

    public QuestDefinition(String id, QuestPrimaryCategory category, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack,
                           Map<String, String> textKeys, List<Reward> firstRewards, QuestRepeat repeat, int cooldownSeconds) {
        // The QuestPrimaryCategory is reduced to its ResourceLocation here; from this point on the
        // chain, and the record itself, store only categoryId.
        this(id, category.categoryId(), completion, objectives, prerequisites, order, textPrefix, rewards, location, stages,
                callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds);
    }

    public QuestDefinition(String id, ResourceLocation categoryId, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack,
                           Map<String, String> textKeys, List<Reward> firstRewards, QuestRepeat repeat,
                           int cooldownSeconds) {
        // Passing null for the notification icon; this overload is also the one fromJson calls
        // before applying its with* steps.
        this(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages,
                callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds, null);
    }

    public QuestDefinition(String id, ResourceLocation categoryId, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack,
                           Map<String, String> textKeys, List<Reward> firstRewards, QuestRepeat repeat,
                           int cooldownSeconds, @Nullable QuestNotificationIcon notificationIcon) {
        this(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages,
                callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds, notificationIcon, null);
    }

    public QuestDefinition(String id, ResourceLocation categoryId, CompletionMode completion, List<Objective> objectives,
                           List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                           QuestLocation location, List<QuestStage> stages, LifecycleCallbacks callbacks, boolean autoTrack,
                           Map<String, String> textKeys, List<Reward> firstRewards, QuestRepeat repeat,
                           int cooldownSeconds, @Nullable QuestNotificationIcon notificationIcon,
                           @Nullable QuestLocation submissionLocation) {
        // Last step of the chain; the default objective rule ALL is the only rule a staged quest
        // accepts at the root.
        this(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards, location, stages,
                callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds, notificationIcon, submissionLocation,
                QuestObjectiveRule.ALL);
    }

    public QuestDefinition {
        // categoryId and repeat are required; the cooldown range is enforced by
        // QuestRepeat.requireCooldown.
        Objects.requireNonNull(categoryId);
        Objects.requireNonNull(repeat);
        QuestRepeat.requireCooldown(cooldownSeconds);
        // Map.copyOf both freezes the map and rejects null keys or values, so later textKey
        // lookups never see nulls.
        textKeys = Map.copyOf(textKeys);
        // Overrides may only use the keys title, description and active_note, each value non-blank
        // and at most 512 characters; an empty map passes.
        if (textKeys.size() > 3 || !List.of("title", "description", "active_note").containsAll(textKeys.keySet())
                || textKeys.values().stream().anyMatch(value -> value.isBlank() || value.length() > 512)) {
            throw new IllegalArgumentException("任务翻译键无效");
        }
        // Callback names outside on_accept, on_ready and on_complete are rejected by requireOnly,
        // matching the three onX helpers below.
        callbacks.requireOnly("on_accept", "on_ready", "on_complete");
        // List.copyOf yields unmodifiable lists and rejects null elements, so the size and
        // duplicate checks below see exactly what is stored.
        objectives = List.copyOf(objectives);
        prerequisites = List.copyOf(prerequisites);
        rewards = List.copyOf(rewards);
        firstRewards = List.copyOf(firstRewards);
        stages = List.copyOf(stages);
        Objects.requireNonNull(objectiveRule);
        // For an unstaged quest the rule is validated against the root objectives; for a staged
        // quest each stage carries its own rule, so anything but ALL at the root is refused.
        if (stages.isEmpty()) {
            objectiveRule.validate(objectives);
        } else if (!objectiveRule.equals(QuestObjectiveRule.ALL)) {
            throw new IllegalArgumentException("多阶段任务的 objective_rule 必须配置在对应阶段");
        }
        // At most 64 stages and no two stages with the same id; counting distinct ids against the
        // list size detects duplicates.
        if (stages.size() > 64 || stages.stream().map(QuestStage::id).distinct().count() != stages.size()) {
            throw new IllegalArgumentException("阶段 ID 不能重复，最多 64 个阶段");
        }
        // The root objective list must equal the stage objectives concatenated in stage order; for
        // stages [a1, a2] and [b1] it must be exactly [a1, a2, b1], which staged and fromJson both
        // produce.
        if (!stages.isEmpty() && !objectives.equals(stages.stream()
                .flatMap(stage -> stage.objectives().stream()).toList())) {
            throw new IllegalArgumentException("多阶段任务的目标必须与阶段目标顺序一致");
        }
        // Ids use the namespace:path form, the text prefix must be non-blank, at least one
        // objective is required and each list is capped at 64 entries.
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || textPrefix.isBlank() || objectives.isEmpty()
                || objectives.size() > 64 || prerequisites.size() > 64 || rewards.size() > 64
                || firstRewards.size() > 64) {
            throw new IllegalArgumentException("任务标识、目标实体和翻译前缀不能为空且必须有效");
        }
        // Each prerequisite must be a namespace:path id and may not name this quest itself; cycles
        // through other quests are not checked here.
        if (prerequisites.stream()
                .anyMatch(value -> !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || id.equals(value))) {
            throw new IllegalArgumentException("任务前置标识无效或引用自身");
        }
        // Ids must be unique within objectives, within prerequisites, within rewards and within
        // first rewards; because objectives is the flattened stage list, objective ids are also
        // unique across all stages.
        if (objectives.stream().map(Objective::id).distinct().count() != objectives.size()
                || new HashSet<>(prerequisites).size() != prerequisites.size()
                || rewards.stream().map(Reward::id).distinct().count() != rewards.size()
                || firstRewards.stream().map(Reward::id).distinct().count() != firstRewards.size()) {
            throw new IllegalArgumentException("目标、前置任务或奖励标识重复");
        }
    }
    /**
     * Convenience factory for staged quests: it derives the root objectives by flattening the
     * stages so the equality check in the constructor holds, and leaves the root location null.
     */
    public static QuestDefinition staged(String id, QuestPrimaryCategory category, CompletionMode completion,
                                         List<String> prerequisites, int order, String textPrefix, List<Reward> rewards,
                                         QuestStage... stages) {
        // Zero stages is rejected here because an empty stages list would otherwise produce an
        // unstaged quest with no objectives.
        if (stages.length == 0) {
            throw new IllegalArgumentException("多阶段任务至少需要一个阶段");
        }
        List<QuestStage> sequence = List.of(stages);
        return new QuestDefinition(id, category, completion, sequence.stream()
                .flatMap(stage -> stage.objectives().stream()).toList(), prerequisites, order, textPrefix,
                rewards, null, sequence);
    }

    /**
     * Parses a quest from JSON: objectives come from stages, objectives, or a single
     * target_entity, in that priority, then the remaining fields are read and the result is
     * refined through with* calls, each of which revalidates the whole definition.
     */
    public static QuestDefinition fromJson(String id, JsonObject json) {
        // auto_track is type-checked up front so that a non-boolean value is refused instead of
        // being coerced by getAsBoolean later.
        if (json.has("auto_track") && (!json.get("auto_track").isJsonPrimitive()
                || !json.getAsJsonPrimitive("auto_track").isBoolean())) {
            throw new IllegalArgumentException("auto_track 必须为布尔值");
        }
        List<Objective> objectives = new ArrayList<>();
        List<QuestStage> stages = new ArrayList<>();
        if (json.has("stages")) {
            // A stages block excludes root objectives, target_entity and objective_rule, since the
            // stage objectives and rules fully determine them.
            if (json.has("objectives") || json.has("target_entity") || json.has("objective_rule")) {
                throw new IllegalArgumentException("stages 不能与根 objectives、target_entity 或 objective_rule 混用");
            }
            for (JsonElement element : json.getAsJsonArray("stages")) {
                // Each stage element must be a JSON object; getAsJsonObject throws on anything
                // else.
                stages.add(QuestStage.fromJson(element.getAsJsonObject()));
            }
            if (stages.isEmpty()) {
                throw new IllegalArgumentException("stages 不能为空");
            }
            // Root objectives are filled from the stages in order, satisfying the constructor's
            // flattening rule.
            stages.forEach(stage -> objectives.addAll(stage.objectives()));
        } else if (json.has("objectives")) {
            for (JsonElement element : json.getAsJsonArray("objectives")) {
                objectives.add(objectiveFromJson(element.getAsJsonObject()));
            }
        } else {
            // Without stages or objectives, target_entity is required and becomes one objective
            // whose id and target are that string, with count 1.
            String target = json.get("target_entity").getAsString();
            objectives.add(new Objective(target, target, 1));
        }
        List<String> prerequisites = new ArrayList<>();
        // A prerequisites array takes precedence over the single prerequisite field; an empty
        // single prerequisite is treated as none.
        if (json.has("prerequisites")) {
            json.getAsJsonArray("prerequisites").forEach(value -> prerequisites.add(value.getAsString()));
        } else if (json.has("prerequisite") && !json.get("prerequisite").getAsString().isEmpty()) {
            prerequisites.add(json.get("prerequisite").getAsString());
        }
        List<Reward> rewards = new ArrayList<>();
        // Inline reward parsing: id and type are required strings and data defaults to an empty
        // object; this mirrors rewardsFromJson used for first_rewards.
        if (json.has("rewards")) {
            for (JsonElement element : json.getAsJsonArray("rewards")) {
                JsonObject reward = element.getAsJsonObject();
                rewards.add(new Reward(reward.get("id").getAsString(), reward.get("type").getAsString(),
                        reward.has("data") ? reward.getAsJsonObject("data") : new JsonObject()));
            }
        }
        // category defaults to main and confirmation to auto, upper-cased for valueOf, so "manual"
        // becomes MANUAL and an unknown value throws; order defaults to 0 and text_prefix is
        // required.
        return new QuestDefinition(id,
                QuestPrimaryCategory.fromCategoryId(QuestPrimaryCategory.parseCategoryId(string(json, "category", "main"))),
                CompletionMode.valueOf(string(json, "confirmation", "auto").toUpperCase(Locale.ROOT)),
                objectives, prerequisites, json.has("order") ? json.get("order").getAsInt() : 0,
                json.get("text_prefix").getAsString(),
                rewards, json.has("location") ? QuestLocation.fromJson(json.getAsJsonObject("location")) : null,
                stages, json.has("callbacks") ? LifecycleCallbacks.fromJson(json.get("callbacks")) : LifecycleCallbacks.EMPTY,
                json.has("auto_track") && json.get("auto_track").getAsBoolean(), readTexts(json, "text_keys"),
                rewardsFromJson(json, "first_rewards"), QuestRepeat.fromJson(json),
                QuestRepeat.cooldownFromJson(json))
                .withCategoryId(QuestPrimaryCategory.parseCategoryId(string(json, "category", "main")))
                .withObjectiveRule(QuestObjectiveRule.fromJson(json))
                .withNotificationIcon(readNotificationIcon(json))
                .withSubmissionLocation(json.has("submission_location")
                        ? QuestLocation.fromJson(json.getAsJsonObject("submission_location")) : null);
    }

    /**
     * Returns null when notification_icon is absent; otherwise parsing is left to
     * QuestNotificationIcon.fromJson.
     */
    private static @Nullable QuestNotificationIcon readNotificationIcon(JsonObject json) {
        if (!json.has("notification_icon")) {
            return null;
        }
        return QuestNotificationIcon.fromJson(json.get("notification_icon"));
    }

    /**
     * Reads an optional array of reward objects from the named field, returning an empty mutable
     * list when the field is absent.
     */
    private static List<Reward> rewardsFromJson(JsonObject json, String field) {
        List<Reward> values = new ArrayList<>();
        if (json.has(field)) {
            for (JsonElement element : json.getAsJsonArray(field)) {
                JsonObject reward = element.getAsJsonObject();
                values.add(new Reward(reward.get("id").getAsString(), reward.get("type").getAsString(),
                        reward.has("data") ? reward.getAsJsonObject("data") : new JsonObject()));
            }
        }
        return values;
    }

    /**
     * Collects string overrides from the named object in insertion order; any non-string value
     * aborts with an exception, while key names and lengths are checked later by the constructor.
     */
    private static Map<String, String> readTexts(JsonObject json, String field) {
        Map<String, String> texts = new LinkedHashMap<>();
        if (json.has(field)) {
            json.getAsJsonObject(field).entrySet().forEach(entry -> {
                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
                    texts.put(entry.getKey(), entry.getValue().getAsString());
                } else {
                    throw new IllegalArgumentException("任务文本必须为字符串");
                }
            });
        }
        return texts;
    }

    /**
     * Parses one objective: type defaults to kill and is namespaced by typeId, target comes from
     * target or else entity, id defaults to the target, count to 1, label to empty, data to an
     * empty object and conditions to Condition.ALWAYS.
     */
    public static Objective objectiveFromJson(JsonObject objective) {
        String type = typeId(string(objective, "type", "kill"));
        String target = objective.has("target") ? objective.get("target").getAsString() : objective.get("entity").getAsString();
        return new Objective(string(objective, "id", target), target,
                objective.has("count") ? objective.get("count").getAsInt() : 1,
                string(objective, "label", ""), type,
                objective.has("data") ? objective.getAsJsonObject("data") : new JsonObject(),
                objective.has("conditions") ? ConditionTypes.parse(objective.get("conditions")) : Condition.ALWAYS,
                optionalObjective(objective));
    }

    /**
     * Absent optional means false; a present value must be a JSON boolean or the objective is
     * rejected.
     */
    private static boolean optionalObjective(JsonObject objective) {
        if (!objective.has("optional")) {
            return false;
        }
        var value = objective.get("optional");
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("optional 必须为布尔值");
        }
        return value.getAsBoolean();
    }

    /**
     * Adds the shels_quest_book namespace to bare type names, so "kill" becomes
     * "shels_quest_book:kill" while "other:thing" stays unchanged; the result must match the
     * namespace:path pattern.
     */
    public static String typeId(String type) {
        String id = type.contains(":") ? type : "shels_quest_book:" + type;
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("类型标识无效：" + type);
        }
        return id;
    }

    /**
     * Returns the member as a string when the key is present, otherwise the fallback; getAsString
     * fails on a value that is not a primitive.
     */
    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    /**
     * Resolves the primary category through the QuestCategories registry, so categoryId must be
     * registered there when this is called.
     */
    public QuestPrimaryCategory primaryCategory() {
        return QuestCategories.get(categoryId).primaryCategory();
    }

    /**
     * Each with* method below rebuilds the record through the canonical constructor with one
     * component replaced, so the copy is validated again and this instance is left untouched.
     */
    public QuestDefinition withNotificationIcon(@Nullable QuestNotificationIcon icon) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards,
                location, stages, callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds, icon,
                submissionLocation, objectiveRule);
    }
    public QuestDefinition withCategoryId(ResourceLocation category) {
        return new QuestDefinition(id, category, completion, objectives, prerequisites, order, textPrefix,
                rewards, location, stages, callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds,
                notificationIcon, submissionLocation, objectiveRule);
    }

    /**
     * Changes the repeat mode but keeps the current cooldown.
     */
    public QuestDefinition withRepeat(QuestRepeat value) {
        return withRepeat(value, cooldownSeconds);
    }
    public QuestDefinition withRepeat(QuestRepeat value, int seconds) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix,
                rewards, location, stages, callbacks, autoTrack, textKeys, firstRewards, value, seconds,
                notificationIcon, submissionLocation, objectiveRule);
    }

    public QuestDefinition withFirstRewards(List<Reward> values) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix,
                rewards, location, stages, callbacks, autoTrack, textKeys, values, repeat, cooldownSeconds,
                notificationIcon, submissionLocation, objectiveRule);
    }

    /**
     * Rewards first, then first-time rewards; the same id may appear in both lists, since
     * uniqueness is only checked within each list.
     */
    public List<Reward> allRewards() {
        return Stream.concat(rewards.stream(), firstRewards.stream()).toList();
    }

    public QuestDefinition withTextKeys(Map<String, String> values) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix,
                rewards, location, stages, callbacks, autoTrack, values, firstRewards, repeat, cooldownSeconds,
                notificationIcon, submissionLocation, objectiveRule);
    }

    /**
     * Wraps the key from textKey, so a text-key override replaces the prefix-derived key.
     */
    public MutableComponent text(String part) {
        return Component.m_237115_(textKey(part));
    }

    public QuestDefinition withAutoTrack(boolean enabled) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards,
                location, stages, callbacks, enabled, textKeys, firstRewards, repeat, cooldownSeconds, notificationIcon,
                submissionLocation, objectiveRule);
    }

    /**
     * Adds actions under on_accept through LifecycleCallbacks.with and returns a new definition;
     * onReady and onComplete do the same for their names.
     */
    public QuestDefinition onAccept(DialogueAction... actions) {
        return withCallbacks(callbacks.with("on_accept", actions));
    }

    public QuestDefinition onReady(DialogueAction... actions) {
        return withCallbacks(callbacks.with("on_ready", actions));
    }

    public QuestDefinition onComplete(DialogueAction... actions) {
        return withCallbacks(callbacks.with("on_complete", actions));
    }

    private QuestDefinition withCallbacks(LifecycleCallbacks value) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards,
                location, stages, value, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds, notificationIcon,
                submissionLocation, objectiveRule);
    }

    /**
     * An unstaged quest counts as one stage, so index 0 is valid for every quest.
     */
    public int stageCount() {
        return Math.max(1, stages.size());
    }

    /**
     * Valid indices run from 0 to stageCount() - 1; anything else throws.
     */
    private void requireStageIndex(int index) {
        if (index < 0 || index >= stageCount()) {
            throw new IllegalArgumentException("任务阶段索引无效：" + index);
        }
    }

    /**
     * For an unstaged quest index 0 returns the root objectives; otherwise the given stage's
     * objectives.
     */
    public List<Objective> objectivesAt(int index) {
        requireStageIndex(index);
        return stages.isEmpty() ? objectives : stages.get(index).objectives();
    }

    /**
     * A stage without its own location falls back to the quest location, which may itself be null.
     */
    public QuestLocation locationAt(int index) {
        requireStageIndex(index);
        return stages.isEmpty() || stages.get(index).location() == null
                ? location : stages.get(index).location();
    }

    /**
     * Returns a key, not resolved text: the stage's description when it is not blank, otherwise
     * the quest's description key from textKey.
     */
    public String descriptionAt(int index) {
        requireStageIndex(index);
        return stages.isEmpty() || stages.get(index).description().isBlank()
                ? textKey("description") : stages.get(index).description();
    }

    /**
     * Every stage except the last completes automatically; with three stages, indices 0 and 1 give
     * AUTO and index 2 gives the quest's configured mode.
     */
    public CompletionMode completionAt(int index) {
        requireStageIndex(index);
        return index + 1 < stageCount() ? CompletionMode.AUTO : completion;
    }

    /**
     * Unstaged quests use the root rule; staged quests use the rule stored on the stage.
     */
    public QuestObjectiveRule objectiveRuleAt(int index) {
        requireStageIndex(index);
        return stages.isEmpty() ? objectiveRule : stages.get(index).objectiveRule();
    }

    /**
     * Builds an unstaged definition for one stage with that stage's objectives, completion mode,
     * location and rule; passing no stages lets the constructor validate the stage rule against
     * those objectives. Unstaged quests return this.
     */
    public QuestDefinition stageView(int index) {
        requireStageIndex(index);
        return stages.isEmpty() ? this
                : new QuestDefinition(id, categoryId, completionAt(index), objectivesAt(index), prerequisites, order,
                textPrefix, rewards, locationAt(index), List.of(), callbacks, autoTrack, textKeys, firstRewards,
                repeat, cooldownSeconds, notificationIcon, submissionLocation, objectiveRuleAt(index));
    }

    public QuestDefinition withLocation(QuestLocation location) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards,
                location, stages, callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds, notificationIcon,
                submissionLocation, objectiveRule);
    }

    public QuestDefinition withSubmissionLocation(@Nullable QuestLocation value) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards,
                location, stages, callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds,
                notificationIcon, value, objectiveRule);
    }

    public QuestDefinition withObjectiveRule(QuestObjectiveRule rule) {
        return new QuestDefinition(id, categoryId, completion, objectives, prerequisites, order, textPrefix, rewards,
                location, stages, callbacks, autoTrack, textKeys, firstRewards, repeat, cooldownSeconds, notificationIcon,
                submissionLocation, rule);
    }

    /**
     * An override wins; otherwise the key is textPrefix, a dot and the part, so prefix quest.x
     * with part title gives quest.x.title.
     */
    public String textKey(String part) {
        return textKeys.getOrDefault(part, textPrefix + "." + part);
    }

    /**
     * Scans the root objectives, which for staged quests include every stage, for any submit_item
     * objective.
     */
    public boolean hasSubmissions() {
        return objectives.stream().anyMatch(Objective::requiresSubmission);
    }

    /**
     * Picks a location to track in three passes: the first unfinished objective carrying a
     * location in its data, then the quest location, then the first unfinished visit_area
     * objective built from its coordinates; returns null when none applies.
     */
    public QuestLocation trackingLocation(Map<String, Integer> counts) {
        for (Objective objective : objectives) {
            // A missing count is treated as 0, so objectives with no recorded progress count as
            // unfinished.
            if (counts.getOrDefault(objective.id(), 0) >= objective.count()) {
                continue;
            }
            if (objective.data().has("location")) {
                return QuestLocation.fromJson(objective.data().getAsJsonObject("location"));
            }
        }
        if (location != null) {
            return location;
        }
        // This fallback pass only runs when the quest location is null, and reads x, y and z as
        // required numbers from the visit_area data.
        for (Objective objective : objectives) {
            if (!objective.type().equals(typeId("visit_area"))
                    || counts.getOrDefault(objective.id(), 0) >= objective.count()) {
                continue;
            }
            JsonObject data = objective.data();
            return QuestLocation.position(objective.target(), data.get("x").getAsDouble(),
                    data.get("y").getAsDouble(), data.get("z").getAsDouble(), objective.label());
        }
        return null;
    }

    /**
     * Parsed from the confirmation field by upper-casing its value; completionAt forces AUTO for
     * every stage but the last.
     */
    public enum CompletionMode {
        AUTO,
        MANUAL,
        DIALOGUE
    }

    /**
     * One objective: id, target (stored as entity), required count, display label, namespaced
     * type, extra JSON settings, conditions and whether it is optional; data is deep-copied on
     * entry and on each read.
     */
    public record Objective(String id, String entity, int count, String label, String type, JsonObject data,
                            Condition conditions, boolean optional) {
        public Objective {
            Objects.requireNonNull(conditions);
            // The type is namespaced first so every later comparison sees the full id.
            type = QuestDefinition.typeId(type);
            // A null label or one made only of whitespace is rejected; the empty string is allowed
            // and means the default label.
            if (label == null || !label.isEmpty() && label.isBlank()) {
                throw new IllegalArgumentException("目标说明不能为 null 或空白文本");
            }
            // An empty label is allowed only for kill, collect_item, submit_item, craft_item,
            // break_block and visit_area; other types such as dialogue or statistic must supply a
            // label.
            if (label.isEmpty() && !List.of("kill", "collect_item", "submit_item", "craft_item",
                    "break_block", "visit_area").stream().map(QuestDefinition::typeId)
                    .anyMatch(type::equals)) {
                throw new IllegalArgumentException("特殊目标必须显式指定说明标签：" + type);
            }
            // The incoming JsonObject is copied so later changes by the caller cannot alter this
            // objective.
            data = data.deepCopy();
            // For statistic objectives include_history, when present, must be a JSON boolean,
            // which countsStatisticSinceAcceptance relies on.
            if (type.equals(QuestDefinition.typeId("statistic")) && data.has("include_history")
                    && (!data.get("include_history").isJsonPrimitive()
                    || !data.getAsJsonPrimitive("include_history").isBoolean())) {
                throw new IllegalArgumentException("include_history 必须为布尔值");
            }
            // location and kill_area are parsed only to validate them; the parsed values are
            // discarded and rebuilt on demand by the accessors.
            if (data.has("location")) {
                QuestLocation.fromJson(data.getAsJsonObject("location"));
            }
            if (data.has("kill_area")) {
                if (!type.equals(QuestDefinition.typeId("kill"))) {
                    throw new IllegalArgumentException("kill_area 仅用于击杀目标");
                }
                QuestArea.fromJson(data.getAsJsonObject("kill_area"));
            }
            // The serialized data may not exceed 32767 characters.
            if (data.toString().length() > 32767) {
                throw new IllegalArgumentException("任务目标配置过大");
            }
            // The id pattern permits colons and slashes, the target must be namespace:path with an
            // optional leading #, and count must lie between 1 and 100000.
            if (!id.matches("[a-z0-9_.:/-]+") || !entity.matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || count < 1 || count > 100000) {
                throw new IllegalArgumentException("任务目标标识、目标或数量无效");
            }
        }

        /**
         * Shorter overloads default to not optional, Condition.ALWAYS, empty data and the kill
         * type, in that order down the chain.
         */
        public Objective(String id, String entity, int count, String label, String type, JsonObject data,
                         Condition conditions) {
            this(id, entity, count, label, type, data, conditions, false);
        }

        public Objective(String id, String entity, int count, String label, String type, JsonObject data) {
            this(id, entity, count, label, type, data, Condition.ALWAYS);
        }

        public Objective(String id, String entity, int count, String label) {
            this(id, entity, count, label, "kill", new JsonObject());
        }

        public Objective(String id, EntityType<?> entity, int count, String label) {
            this(id, RegistryTargets.entity(entity), count, label);
        }

        public Objective(String id, Supplier<? extends EntityType<?>> entity, int count, String label) {
            this(id, entity.get(), count, label);
        }

        /**
         * Uses the empty label, which the constructor accepts because the type defaults to kill.
         */
        public Objective(String id, String entity, int count) {
            this(id, entity, count, "");
        }

        public Objective(String id, EntityType<?> entity, int count) {
            this(id, entity, count, "");
        }

        public Objective(String id, Supplier<? extends EntityType<?>> entity, int count) {
            this(id, entity.get(), count);
        }

        /**
         * kill factories are plain aliases of the kill-typed constructors.
         */
        public static Objective kill(String id, String entity, int count, String label) {
            return new Objective(id, entity, count, label);
        }

        public static Objective kill(String id, EntityType<?> entity, int count, String label) {
            return new Objective(id, entity, count, label);
        }

        public static Objective kill(String id, Supplier<? extends EntityType<?>> entity, int count, String label) {
            return kill(id, entity.get(), count, label);
        }

        public static Objective kill(String id, String entity, int count) {
            return new Objective(id, entity, count);
        }

        public static Objective kill(String id, EntityType<?> entity, int count) {
            return new Objective(id, entity, count);
        }

        public static Objective kill(String id, Supplier<? extends EntityType<?>> entity, int count) {
            return kill(id, entity.get(), count);
        }

        /**
         * collect, submit, craft and mine factories store the item or block target string and set
         * the matching type; the ItemLike and Block forms convert through RegistryTargets first.
         */
        public static Objective collect(String id, String item, int count, String label) {
            return new Objective(id, item, count, label, "collect_item", new JsonObject());
        }

        public static Objective collect(String id, ItemLike item, int count, String label) {
            return collect(id, RegistryTargets.item(item), count, label);
        }

        public static Objective collect(String id, Supplier<? extends ItemLike> item, int count, String label) {
            return collect(id, item.get(), count, label);
        }

        public static Objective collect(String id, String item, int count) {
            return collect(id, item, count, "");
        }

        public static Objective collect(String id, ItemLike item, int count) {
            return collect(id, item, count, "");
        }

        public static Objective collect(String id, Supplier<? extends ItemLike> item, int count) {
            return collect(id, item.get(), count);
        }

        /**
         * submit_item is the type that requiresSubmission and hasSubmissions look for.
         */
        public static Objective submit(String id, String item, int count, String label) {
            return new Objective(id, item, count, label, "submit_item", new JsonObject());
        }

        public static Objective submit(String id, ItemLike item, int count, String label) {
            return submit(id, RegistryTargets.item(item), count, label);
        }

        public static Objective submit(String id, Supplier<? extends ItemLike> item, int count, String label) {
            return submit(id, item.get(), count, label);
        }

        public static Objective submit(String id, String item, int count) {
            return submit(id, item, count, "");
        }

        public static Objective submit(String id, ItemLike item, int count) {
            return submit(id, item, count, "");
        }

        public static Objective submit(String id, Supplier<? extends ItemLike> item, int count) {
            return submit(id, item.get(), count);
        }

        public static Objective craft(String id, String item, int count, String label) {
            return new Objective(id, item, count, label, "craft_item", new JsonObject());
        }

        public static Objective craft(String id, ItemLike item, int count, String label) {
            return craft(id, RegistryTargets.item(item), count, label);
        }

        public static Objective craft(String id, Supplier<? extends ItemLike> item, int count, String label) {
            return craft(id, item.get(), count, label);
        }

        public static Objective craft(String id, String item, int count) {
            return craft(id, item, count, "");
        }

        public static Objective craft(String id, ItemLike item, int count) {
            return craft(id, item, count, "");
        }

        public static Objective craft(String id, Supplier<? extends ItemLike> item, int count) {
            return craft(id, item.get(), count);
        }

        /**
         * mine creates a break_block objective.
         */
        public static Objective mine(String id, String block, int count, String label) {
            return new Objective(id, block, count, label, "break_block", new JsonObject());
        }

        public static Objective mine(String id, Block block, int count, String label) {
            return mine(id, RegistryTargets.block(block), count, label);
        }

        public static Objective mine(String id, Supplier<? extends Block> block, int count, String label) {
            return mine(id, block.get(), count, label);
        }

        public static Objective mine(String id, String block, int count) {
            return mine(id, block, count, "");
        }

        public static Objective mine(String id, Block block, int count) {
            return mine(id, block, count, "");
        }

        public static Objective mine(String id, Supplier<? extends Block> block, int count) {
            return mine(id, block.get(), count);
        }

        /**
         * dialogue is not among the types with a default label, so passing an empty label here
         * throws.
         */
        public static Objective dialogue(String id, String dialogue, int count, String label) {
            return new Objective(id, dialogue, count, label, "dialogue", new JsonObject());
        }

        /**
         * The target is the dimension, count is fixed at 1 and the coordinates and radius go into
         * data, where both trackingLocation methods read x, y and z back.
         */
        public static Objective area(String id, String dimension, double x, double y, double z, double radius, String label) {
            JsonObject data = new JsonObject();
            data.addProperty("x", x);
            data.addProperty("y", y);
            data.addProperty("z", z);
            data.addProperty("radius", radius);
            return new Objective(id, dimension, 1, label, "visit_area", data);
        }

        public static Objective area(String id, String dimension, double x, double y, double z, double radius) {
            return area(id, dimension, x, y, z, radius, "");
        }

        /**
         * Combines new requirements with existing ones: no arguments returns this, one argument is
         * used directly and several are wrapped in AllCondition; if the current conditions are
         * unconditional they are replaced, otherwise both are joined in a further AllCondition.
         */
        public Objective when(Condition... requirements) {
            if (requirements.length == 0) {
                return this;
            }
            Condition added = requirements.length == 1 ? Objects.requireNonNull(requirements[0])
                    : new AllCondition(requirements);
            return new Objective(id, entity, count, label, type, data,
                    conditions.unconditional() ? added : new AllCondition(conditions, added), optional);
        }

        /**
         * Returns a copy with only the optional flag changed.
         */
        public Objective withOptional(boolean value) {
            return new Objective(id, entity, count, label, type, data, conditions, value);
        }

        public String target() {
            return entity;
        }

        public boolean usesDefaultLabel() {
            return label.isEmpty();
        }

        public boolean requiresSubmission() {
            return type.equals(QuestDefinition.typeId("submit_item"));
        }

        /**
         * True only for statistic objectives whose include_history is present and false; absent
         * include_history gives false.
         */
        public boolean countsStatisticSinceAcceptance() {
            return type.equals(QuestDefinition.typeId("statistic")) && data.has("include_history")
                    && !data.get("include_history").getAsBoolean();
        }

        /**
         * data() returns a copy, so adding location here leaves this objective unchanged; the
         * constructor then validates the new location.
         */
        public Objective withLocation(QuestLocation location) {
            JsonObject copy = data();
            copy.add("location", Objects.requireNonNull(location).toJson());
            return new Objective(id, entity, count, label, type, copy, conditions, optional);
        }

        /**
         * The constructor rejects kill_area on any type other than kill, so this throws for other
         * objective types.
         */
        public Objective withinArea(QuestArea area) {
            JsonObject copy = data();
            copy.add("kill_area", Objects.requireNonNull(area).toJson());
            return new Objective(id, entity, count, label, type, copy, conditions, optional);
        }

        /**
         * Parsed anew from data on each call; null when no kill area is set.
         */
        public @Nullable QuestArea killArea() {
            return data.has("kill_area") ? QuestArea.fromJson(data.getAsJsonObject("kill_area")) : null;
        }

        /**
         * Priority is an explicit location, then the kill area's location with this label, then
         * the visit_area coordinates; other types without either return null.
         */
        public @Nullable QuestLocation trackingLocation() {
            if (data.has("location")) {
                return QuestLocation.fromJson(data.getAsJsonObject("location"));
            }
            QuestArea area = killArea();
            if (area != null) {
                return area.location(label);
            }
            if (!type.equals(QuestDefinition.typeId("visit_area"))) {
                return null;
            }
            return QuestLocation.position(target(), data.get("x").getAsDouble(), data.get("y").getAsDouble(),
                    data.get("z").getAsDouble(), label);
        }

        /**
         * Overrides the record accessor to hand out a deep copy, so callers may mutate the result
         * freely.
         */
        public JsonObject data() {
            return data.deepCopy();
        }

        public Objective withNbt(String nbt) {
            JsonObject copy = data();
            // Sets check_nbt to true together with the nbt string in the copied data.
            copy.addProperty("check_nbt", true);
            copy.addProperty("nbt", nbt);
            Objective objective = new Objective(id, entity, count, label, type, copy, conditions, optional);
            // Building a matcher checks the NBT filter up front.
            new QuestItemMatcher(objective);
            return objective;
        }
    }

    /**
     * A reward: an id, a namespaced type and its JSON settings, where icon and tooltip entries are
     * validated on construction.
     */
    public record Reward(String id, String type, JsonObject data) {
        public Reward {
            // The id is checked against its pattern before the type is namespaced and data copied.
            if (!id.matches("[a-z0-9_.:/-]+")) {
                throw new IllegalArgumentException("奖励标识无效");
            }
            type = QuestDefinition.typeId(type);
            data = data.deepCopy();
            if (data.toString().length() > 32767) {
                throw new IllegalArgumentException("任务奖励配置过大");
            }
            // An icon entry is parsed only to validate it; icon() parses it again when read.
            if (data.has("icon")) {
                QuestRewardIcon.fromJson(data.getAsJsonObject("icon"));
            }
            if (data.has("tooltip")) {
                // tooltip must be an array of at most 32 entries, each a non-blank JSON string.
                JsonArray tooltip = data.getAsJsonArray("tooltip");
                if (tooltip.size() > 32 || tooltip.asList().stream().anyMatch(value -> !value.isJsonPrimitive()
                        || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank())) {
                    throw new IllegalArgumentException("奖励提示需为不超过三十二行的非空文本数组");
                }
            }
        }

        /**
         * Stores the item and count under data, with type item namespaced to shels_quest_book:item
         * by the constructor.
         */
        public static Reward item(String id, String item, int count) {
            JsonObject data = new JsonObject();
            data.addProperty("item", item);
            data.addProperty("count", count);
            return new Reward(id, "item", data);
        }

        public static Reward item(String id, ItemLike item, int count) {
            return item(id, RegistryTargets.item(item), count);
        }

        public static Reward item(String id, Supplier<? extends ItemLike> item, int count) {
            return item(id, item.get(), count);
        }

        /**
         * Stores only the amount, with the experience type.
         */
        public static Reward experience(String id, int amount) {
            JsonObject data = new JsonObject();
            data.addProperty("amount", amount);
            return new Reward(id, "experience", data);
        }

        /**
         * Returns a fresh deep copy on each call, like Objective.data().
         */
        public JsonObject data() {
            return data.deepCopy();
        }

        public @Nullable QuestRewardIcon icon() {
            return data.has("icon") ? QuestRewardIcon.fromJson(data.getAsJsonObject("icon")) : null;
        }

        /**
         * Uses an item icon with count 1 and 16 by 16 size; withTextureIcon uses the given texture
         * size instead.
         */
        public Reward withItemIcon(String item) {
            return withIcon(new QuestRewardIcon(item, "", "", 1, 16, 16));
        }

        public Reward withItemIcon(ItemLike item) {
            return withItemIcon(RegistryTargets.item(item));
        }

        public Reward withItemIcon(Supplier<? extends ItemLike> item) {
            return withItemIcon(item.get());
        }

        public Reward withTextureIcon(String texture, int width, int height) {
            return withIcon(new QuestRewardIcon("", texture, "", 1, width, height));
        }

        /**
         * Replaces any existing icon in a copy of the data; the constructor validates it.
         */
        public Reward withIcon(QuestRewardIcon icon) {
            JsonObject copy = data();
            copy.add("icon", icon.toJson());
            return new Reward(id, type, copy);
        }

        /**
         * Replaces any existing tooltip; a blank line or more than 32 lines makes the constructor
         * throw.
         */
        public Reward withTooltip(String... lines) {
            JsonObject copy = data();
            JsonArray tooltip = new JsonArray();
            for (String line : lines) {
                tooltip.add(line);
            }
            copy.add("tooltip", tooltip);
            return new Reward(id, type, copy);
        }

        /**
         * A null or blank nbt string is left out, so hasNbt is false for such rewards.
         */
        public static Reward item(String id, String item, int count, String nbt) {
            JsonObject data = new JsonObject();
            data.addProperty("item", item);
            data.addProperty("count", count);
            if (nbt != null && !nbt.isBlank()) data.addProperty("nbt", nbt);
            return new Reward(id, "item", data);
        }

        public static Reward item(String id, ItemLike item, int count, String nbt) {
            return item(id, RegistryTargets.item(item), count, nbt);
        }

        /**
         * Copies item, count and tag from the stack through m_41720_, m_41613_ and m_41783_; the
         * tag is stored as nbt only when it is non-null and m_128456_ returns false.
         */
        public static Reward item(String id, ItemStack stack) {
            JsonObject data = new JsonObject();
            data.addProperty("item", RegistryTargets.item(stack.m_41720_()));
            data.addProperty("count", stack.m_41613_());
            CompoundTag tag = stack.m_41783_();
            if (tag != null && !tag.m_128456_()) data.addProperty("nbt", tag.toString());
            return new Reward(id, "item", data);
        }

        public Reward withNbt(String nbt) {
            JsonObject copy = data();
            // Null or blank clears any stored nbt; otherwise it is set or replaced.
            if (nbt == null || nbt.isBlank()) copy.remove("nbt"); else copy.addProperty("nbt", nbt);
            return new Reward(id, type, copy);
        }

        public Reward withNbt(CompoundTag tag) {
            // A null tag, or one for which m_128456_ returns true, clears the nbt through the
            // string overload.
            return withNbt(tag == null || tag.m_128456_() ? null : tag.toString());
        }

        public boolean hasNbt() {
            return data.has("nbt");
        }

        /**
         * Returns the stored nbt string, or null when none is stored.
         */
        public @Nullable String nbt() {
            return data.has("nbt") ? data.get("nbt").getAsString() : null;
        }
    }
}
