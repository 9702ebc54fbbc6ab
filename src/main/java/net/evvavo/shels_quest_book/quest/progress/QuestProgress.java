/*
 * Holds one player's quest state in memory and converts it to and from a flat string map. Quest
 * definitions are passed in on every call and never stored, so status(), stageIndex() and
 * progress() work out LOCKED, AVAILABLE, the current stage and implied objective counts from the
 * recorded maps plus the definition. accept() starts a run, and advance() and setProgress() move
 * counts and may set a quest to READY or move it to the next stage. confirm() finishes a READY
 * stage, while completed(), refreshRepeat() and renew() handle repeat timing and reopening. save()
 * writes each map under its own key prefix, and load() parses such a map into a fresh instance
 * before replacing every field.
 */
package net.evvavo.shels_quest_book.quest.progress;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.dialogue.progress.DialogueReadHistory;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestDelay;
import net.evvavo.shels_quest_book.quest.definition.QuestObjectiveRule;
import net.evvavo.shels_quest_book.quest.definition.QuestRepeat;
import net.evvavo.shels_quest_book.quest.definition.QuestStage;
import net.evvavo.shels_quest_book.quest.registry.QuestObjectiveTypes;

public class QuestProgress {

  /**
   * Only ACTIVE, READY and COMPLETED are ever stored here. A quest with no entry counts as
   * AVAILABLE, and LOCKED is computed from prerequisites on each status() call.
   */
  private final Map<String, Status> records = new HashMap<>();
  /**
   * Explicit objective counts keyed "questId#objectiveId". A missing key lets progress() infer the
   * count from the quest's status.
   */
  private final Map<String, Integer> counts = new HashMap<>();
  private final Map<String, String> stages = new HashMap<>();
  private final Set<String> flags = new HashSet<>();
  private final DialogueReadHistory reading = new DialogueReadHistory();
  /**
   * Keys are "questId#rewardId". accept() drops a quest's keys, so its rewards can be claimed
   * again on the next run.
   */
  private final Set<String> claimedRewards = new HashSet<>();
  private final Set<String> firstCompletions = new HashSet<>();
  private final Map<String, Long> values = new HashMap<>();
  /**
   * Ids that have been completed at some point, so completedBefore() and prerequisites still hold
   * after renew() or accept() have replaced the record.
   */
  private final Set<String> completedHistory = new HashSet<>();
  /**
   * Epoch day of the latest DAILY completion; merge with max keeps it from moving backwards.
   */
  private final Map<String, Long> repeatDays = new HashMap<>();
  private final Map<String, Long> repeatGameDays = new HashMap<>();
  /**
   * Wall-clock millis when a COOLDOWN quest was first seen completed since its last accept.
   */
  private final Map<String, Long> repeatTimes = new HashMap<>();
  /**
   * Last cycle number accepted by renew(); repeatCycle() reports -1 when absent.
   */
  private final Map<String, Long> repeatCycles = new HashMap<>();
  /**
   * Last raw sampled value per "questId#objectiveId", the base that sampleDelta() measures gains
   * from.
   */
  private final Map<String, Long> sampleCursors = new HashMap<>();
  private final Map<String, QuestDelay.Deadline> scheduledAcceptances = new HashMap<>();
  /**
   * May be null when never set, or empty; save() writes it only when non-null.
   */
  private String trackedQuest;

  /**
   * Requires the "namespace:path" form; read() and setFlag() apply the same pattern to stored
   * keys.
   */
  private static boolean validId(String id) {
    return id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
  }

  public String trackedQuest() {
    return trackedQuest;
  }

  /**
   * An empty id skips validation and is stored as is, which read() also accepts back.
   */
  public void trackQuest(String id) {
    if (!id.isEmpty()) Condition.requireId(id);
    trackedQuest = id;
  }

  /**
   * Falls back to the first stage when the quest has no stages, has no stored stage, or has a
   * stored id that matches no stage of the definition.
   */
  public int stageIndex(QuestDefinition quest) {
    if (quest.stages().isEmpty()) return 0;
    String id = stages.get(quest.id());
    if (id == null) return 0;
    for (int i = 0; i < quest.stages().size(); i++)
      if (quest.stages().get(i).id().equals(id)) return i;
    return 0;
  }

  public String stageId(QuestDefinition quest) {
    return quest.stages().isEmpty() ? "" : quest.stages().get(stageIndex(quest)).id();
  }

  public List<QuestDefinition.Objective> currentObjectives(QuestDefinition quest) {
    return quest.objectivesAt(stageIndex(quest));
  }

  public QuestDefinition currentView(QuestDefinition quest) {
    return quest.stageView(stageIndex(quest));
  }

  /**
   * From any stage but the last, this stores the next stage id and keeps the quest ACTIVE; from
   * the last stage it marks the quest COMPLETED instead.
   */
  private void advanceStage(QuestDefinition quest) {
    int index = stageIndex(quest);
    if (index + 1 < quest.stageCount()) {
      stages.put(quest.id(), quest.stages().get(index + 1).id());
      records.put(quest.id(), Status.ACTIVE);
    } else {
      records.put(quest.id(), Status.COMPLETED);
    }
  }

  public DialogueReadHistory reading() {
    return reading;
  }

  /**
   * Loading an empty map resets every field, including the read history and the tracked quest.
   */
  public void clear() {
    load(Map.of());
  }

  public Set<String> flags() {
    return Set.copyOf(flags);
  }

  public Map<String, Long> values() {
    return Map.copyOf(values);
  }

  public boolean removeValue(String id) {
    Condition.requireId(id);
    return values.remove(id) != null;
  }

  public boolean firstCompleted(String quest) {
    return firstCompletions.contains(quest);
  }

  public boolean markFirstCompletion(String quest) {
    Condition.requireId(quest);
    return firstCompletions.add(quest);
  }

  public boolean clearFirstCompletion(String quest) {
    Condition.requireId(quest);
    return firstCompletions.remove(quest);
  }

  /**
   * Also true once the record has been replaced, as long as the id reached completedHistory
   * through completed() or renew().
   */
  public boolean completedBefore(String id) {
    return records.get(id) == Status.COMPLETED || completedHistory.contains(id);
  }

  public long resetRemaining(QuestDefinition quest, Clock clock) {
    return resetRemaining(quest, clock, 0L);
  }

  /**
   * Returns milliseconds until the quest may repeat. It returns -1 when the repeat mode has no
   * timer or no cooldown start is known, and 0 when an earlier completion has already been
   * reopened. dayTime is the game tick count used by GAME_DAY; the shorter overload passes 0.
   */
  public long resetRemaining(QuestDefinition quest, Clock clock, long dayTime) {
    if (quest.repeat() != QuestRepeat.DAILY
        && quest.repeat() != QuestRepeat.GAME_DAY
        && quest.repeat() != QuestRepeat.COOLDOWN) return -1L;
    var state = status(quest);
    if ((state == Status.AVAILABLE || state == Status.LOCKED) && completedBefore(quest.id()))
      return 0L;
    // Example: a 60 second cooldown started at 10_000 ms, with the clock at 40_000 ms, gives
    // 30_000 ms elapsed and 30_000 ms remaining. A clock behind the start counts as zero elapsed.
    if (quest.repeat() == QuestRepeat.COOLDOWN) {
      if (state != Status.COMPLETED || !repeatTimes.containsKey(quest.id())) return -1L;
      long elapsed = Math.max(0L, Math.max(0L, clock.millis()) - repeatTimes.get(quest.id()));
      return Math.max(0L, quest.cooldownSeconds() * 1_000L - elapsed);
    }
    // A completed quest waits for the game day after its recorded day; otherwise the later of
    // today and the stored day is used. Example: day 3 and dayTime equal to three days plus 100
    // ticks leaves one day minus 100 ticks.
    if (quest.repeat() == QuestRepeat.GAME_DAY) {
      long today = QuestRepeat.gameDay(dayTime);
      long day =
          state == Status.COMPLETED
              ? repeatGameDays.getOrDefault(quest.id(), today)
              : Math.max(today, repeatGameDays.getOrDefault(quest.id(), 0L));
      // Ticks are capped at Long.MAX_VALUE / 50 before scaling by 50, so the product cannot
      // overflow.
      long ticks = Math.max(0L, (day + 1L) * QuestRepeat.GAME_DAY_TICKS - Math.max(0L, dayTime));
      return Math.min(Long.MAX_VALUE / 50L, ticks) * 50L;
    }
    // DAILY uses the same choice of day as GAME_DAY, but in epoch days, and measures the time
    // until midnight of the following day in the clock's zone.
    long day =
        state == Status.COMPLETED
            ? repeatDays.getOrDefault(quest.id(), QuestRepeat.day(clock))
            : Math.max(QuestRepeat.day(clock), repeatDays.getOrDefault(quest.id(), 0L));
    try {
      long next =
          LocalDate.ofEpochDay(day + 1L)
              .atStartOfDay(clock.getZone())
              .toInstant()
              .toEpochMilli();
      return Math.max(0L, next - clock.millis());
    } catch (DateTimeException | ArithmeticException invalidDate) {
      return Long.MAX_VALUE;
    }
  }

  public void completed(QuestDefinition quest, Clock clock) {
    completed(quest, clock, 0L);
  }

  /**
   * Acts only once status() reports COMPLETED. Days merge with max so an older clock cannot move
   * them back, while putIfAbsent keeps the first cooldown start until accept() clears it.
   */
  public void completed(QuestDefinition quest, Clock clock, long dayTime) {
    if (status(quest) != Status.COMPLETED) return;
    completedHistory.add(quest.id());
    if (quest.repeat() == QuestRepeat.DAILY)
      repeatDays.merge(quest.id(), QuestRepeat.day(clock), Math::max);
    if (quest.repeat() == QuestRepeat.GAME_DAY)
      repeatGameDays.merge(quest.id(), QuestRepeat.gameDay(dayTime), Math::max);
    if (quest.repeat() == QuestRepeat.COOLDOWN)
      repeatTimes.putIfAbsent(quest.id(), Math.max(0L, clock.millis()));
  }

  public boolean refreshRepeat(QuestDefinition quest, Clock clock) {
    return refreshRepeat(quest, clock, 0L);
  }

  /**
   * Reopens a completed repeatable quest whose period has passed and returns whether renew() did
   * so. For DAILY and GAME_DAY, a first call with no stored day only records today and returns
   * false, and later calls need a strictly newer day: stored 100 and today 100 gives false, today
   * 101 proceeds.
   */
  public boolean refreshRepeat(QuestDefinition quest, Clock clock, long dayTime) {
    if (quest.repeat() == QuestRepeat.ONCE || status(quest) != Status.COMPLETED) return false;
    long today = QuestRepeat.day(clock);
    if (quest.repeat() == QuestRepeat.DAILY) {
      Long previous = repeatDays.putIfAbsent(quest.id(), today);
      if (previous == null || today <= previous) return false;
    }
    if (quest.repeat() == QuestRepeat.GAME_DAY) {
      long gameDay = QuestRepeat.gameDay(dayTime);
      Long previous = repeatGameDays.putIfAbsent(quest.id(), gameDay);
      if (previous == null || gameDay <= previous) return false;
    }
    if (quest.repeat() == QuestRepeat.COOLDOWN) {
      // Seeds the cooldown start if completed() never recorded one, so the cooldown then runs from
      // this call.
      repeatTimes.putIfAbsent(quest.id(), Math.max(0L, clock.millis()));
      if (resetRemaining(quest, clock, dayTime) != 0L) return false;
    }
    // With no recorded cycle, last is -1 and the renewal uses cycle 0. The check against
    // Long.MAX_VALUE keeps last + 1 from wrapping.
    long last = repeatCycle(quest.id());
    return last != Long.MAX_VALUE && renew(quest, last + 1L);
  }

  /**
   * Returns what the objective's progress would be after counting the gain since the previous
   * sample, capped at its count, without storing that progress. Example: previous 5, raw 8,
   * progress 2, count 10 gives 2 + min(8, 3) = 5. The cursor is updated even when not allowed, so
   * gains made while disallowed are never counted later.
   */
  public int sampleDelta(
      QuestDefinition quest, QuestDefinition.Objective objective, long raw, boolean allowed) {
    String key = quest.id() + '#' + objective.id();
    long nonnegative = Math.max(0L, raw);
    Long previous = sampleCursors.put(key, nonnegative);
    int current = progress(quest, objective);
    long delta = previous == null || !allowed ? 0L : Math.max(0L, nonnegative - previous);
    return current + (int) Math.min((long) objective.count() - current, delta);
  }

  public long value(String id, long fallback) {
    return values.getOrDefault(id, fallback);
  }

  public void setValue(String id, long value) {
    Condition.requireId(id);
    values.put(id, value);
  }

  public long repeatCycle(String id) {
    return repeatCycles.getOrDefault(id, -1L);
  }

  /**
   * Reopens a COMPLETED or AVAILABLE quest for a strictly newer, non-negative cycle, so repeated
   * calls with the same cycle do nothing.
   */
  public boolean renew(QuestDefinition quest, long cycle) {
    if (cycle < 0L || cycle <= repeatCycle(quest.id())) return false;
    var state = status(quest);
    if (state != Status.COMPLETED && state != Status.AVAILABLE) return false;
    if (state == Status.COMPLETED) {
      completedHistory.add(quest.id());
      // Freezes the counts progress() derives while the quest is still COMPLETED. Without this,
      // removing the record would make those objectives read as 0.
      quest.objectives()
          .forEach(
              objective ->
                  counts.put(quest.id() + '#' + objective.id(), progress(quest, objective)));
      if (!quest.stages().isEmpty())
        stages.put(quest.id(), quest.stages().get(quest.stages().size() - 1).id());
    }
    // With the record gone, status() reports AVAILABLE, or LOCKED if a prerequisite is missing.
    records.remove(quest.id());
    repeatCycles.put(quest.id(), cycle);
    return true;
  }

  /**
   * Returns true only the first time a quest and reward pair is claimed in the current run.
   */
  public boolean claimReward(String quest, String reward) {
    return claimedRewards.add(quest + '#' + reward);
  }

  public boolean rewardClaimed(String quest, String reward) {
    return claimedRewards.contains(quest + '#' + reward);
  }

  public boolean flag(String id) {
    return flags.contains(id);
  }

  /**
   * Throws IllegalArgumentException for ids not in "namespace:path" form; the message text says a
   * namespace is required.
   */
  public void setFlag(String id, boolean value) {
    if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
      throw new IllegalArgumentException("剧情标记必须带命名空间");
    if (value) flags.add(id);
    else flags.remove(id);
  }

  /**
   * Counts completed records too, not only running quests.
   */
  public boolean hasAcceptedQuest() {
    return !records.isEmpty();
  }

  /**
   * LOCKED takes priority over any stored record, so an ACTIVE quest whose prerequisite was reset
   * reports LOCKED.
   */
  public Status status(QuestDefinition quest) {
    if (quest.prerequisites().stream().anyMatch(id -> !completedBefore(id)))
      return Status.LOCKED;
    return records.getOrDefault(quest.id(), Status.AVAILABLE);
  }

  /**
   * Checks only the stored record, not prerequisites: running quests are refused, and completed
   * ones only when their repeat mode is ONCE.
   */
  public boolean canScheduleAccept(QuestDefinition quest) {
    var recorded = records.get(quest.id());
    return recorded != Status.ACTIVE
        && recorded != Status.READY
        && (recorded != Status.COMPLETED || quest.repeat() != QuestRepeat.ONCE);
  }

  public boolean scheduleAccept(QuestDefinition quest, QuestDelay.Deadline deadline) {
    // putIfAbsent keeps an existing deadline, so a second request returns false instead of
    // replacing it.
    return canScheduleAccept(quest) && scheduledAcceptances.putIfAbsent(quest.id(), deadline) == null;
  }

  public Map<String, QuestDelay.Deadline> scheduledAcceptances() {
    return Map.copyOf(scheduledAcceptances);
  }

  public QuestDelay.Deadline scheduledAcceptance(String id) {
    return scheduledAcceptances.get(id);
  }

  public void cancelScheduledAcceptance(String id) {
    scheduledAcceptances.remove(id);
  }

  /**
   * Starts a fresh run by clearing the quest's per-run data. Completion history and repeat days
   * are kept.
   */
  public boolean accept(QuestDefinition quest) {
    if (status(quest) != Status.AVAILABLE) return false;
    counts.keySet().removeIf(id -> id.startsWith(quest.id() + '#'));
    stages.remove(quest.id());
    sampleCursors.keySet().removeIf(id -> id.startsWith(quest.id() + '#'));
    // Removing the cooldown start lets the next completed() record a fresh one.
    repeatTimes.remove(quest.id());
    claimedRewards.removeIf(id -> id.startsWith(quest.id() + '#'));
    scheduledAcceptances.remove(quest.id());
    records.put(quest.id(), Status.ACTIVE);
    if (!quest.stages().isEmpty()) stages.put(quest.id(), quest.stages().get(0).id());
    return true;
  }

  public boolean recordKill(QuestDefinition quest, String entity) {
    return advance(quest, "kill", entity, 1);
  }

  /**
   * Adds amount to every objective in the current stage whose type and target match, then applies
   * all changes in one setProgress call. It returns false when nothing matched.
   */
  public boolean advance(QuestDefinition quest, String type, String target, int amount) {
    if (amount <= 0) return false;
    if (!canUpdateObjectives(quest)) return false;
    var updated = new HashMap<String, Integer>();
    for (var objective : currentObjectives(quest))
      if (objective.type().equals(QuestDefinition.typeId(type))
          && (objective.target().startsWith("#")
              ? QuestObjectiveTypes.matchesTarget(objective, target)
              : objective.target().equals(target)))
        updated.put(
            objective.id(),
            (int) Math.min(objective.count(), (long) progress(quest, objective) + amount));
    return !updated.isEmpty() && setProgress(quest, updated);
  }

  public boolean setProgress(
      QuestDefinition quest, QuestDefinition.Objective objective, int value) {
    if (canUpdateObjectives(quest) && currentObjectives(quest).contains(objective))
      return setProgress(quest, Map.of(objective.id(), value));
    return false;
  }

  /**
   * && binds tighter than ||, so a READY quest stays editable only while its current stage has an
   * objective that needs submission or is optional.
   */
  public boolean canUpdateObjectives(QuestDefinition quest) {
    var state = status(quest);
    return state == Status.ACTIVE
        || state == Status.READY
            && currentObjectives(quest).stream()
                .anyMatch(
                    objective -> objective.requiresSubmission() || objective.optional());
  }

  /**
   * Clamps and stores the given counts for current-stage objectives and ignores other keys. It
   * then re-checks the stage rule to advance the stage or mark the quest READY.
   */
  public boolean setProgress(QuestDefinition quest, Map<String, Integer> values) {
    var previous = status(quest);
    int previousStage = stageIndex(quest);
    var current = currentView(quest);
    var objectives = currentObjectives(quest);
    if (!canUpdateObjectives(quest)) return false;
    // Counts that progress() only infers while READY are stored first. Otherwise switching to
    // ACTIVE would make them read as 0.
    if (previous == Status.READY) {
      objectives.forEach(
          objective ->
              counts.putIfAbsent(quest.id() + '#' + objective.id(), progress(quest, objective)));
      records.put(quest.id(), Status.ACTIVE);
    }
    boolean changed = false;
    for (var objective : objectives) {
      if (!values.containsKey(objective.id())) continue;
      // Values are clamped to 0..count: for a count of 5, 9 stores 5 and -2 stores 0.
      int value = Math.max(0, Math.min(objective.count(), values.get(objective.id())));
      if (progress(quest, objective) == value) continue;
      counts.put(quest.id() + '#' + objective.id(), value);
      changed = true;
    }
    // An AUTO stage without submissions advances at once; any other stage waits as READY for
    // confirm().
    if (current.objectiveRule().met(objectives, objective -> progress(quest, objective) >= objective.count())) {
      if (current.completion() == QuestDefinition.CompletionMode.AUTO
          && !current.hasSubmissions()) advanceStage(quest);
      else records.put(quest.id(), Status.READY);
    }
    // Also reports a change when only the status or stage moved, such as a READY quest that
    // returns to READY with the same counts, which yields false.
    return changed || status(quest) != previous || stageIndex(quest) != previousStage;
  }

  /**
   * A stored count wins, capped at the objective's count. Without one, optional objectives read 0,
   * and full counts are inferred only where the stage rule is ALL.
   */
  public int progress(QuestDefinition quest, QuestDefinition.Objective objective) {
    var state = status(quest);
    var saved = counts.get(quest.id() + '#' + objective.id());
    if (saved != null) return Math.min(objective.count(), saved);
    if (objective.optional()) return 0;
    // Under the ALL rule a completed quest must have met every objective of that stage, so the
    // full count is implied.
    if (state == Status.COMPLETED)
      for (int stage = 0; stage < quest.stageCount(); stage++)
        if (quest.objectivesAt(stage).contains(objective)
            && quest.objectiveRuleAt(stage).equals(QuestObjectiveRule.ALL))
          return objective.count();
    if (state == Status.READY
        && currentObjectives(quest).contains(objective)
        && quest.objectiveRuleAt(stageIndex(quest)).equals(QuestObjectiveRule.ALL))
      return objective.count();
    return 0;
  }

  /**
   * Only finishes a READY stage whose completion mode equals the given source.
   */
  public boolean confirm(QuestDefinition quest, QuestDefinition.CompletionMode source) {
    if (status(quest) != Status.READY
        || quest.completionAt(stageIndex(quest)) != source) return false;
    advanceStage(quest);
    return true;
  }

  /**
   * Sets a quest to a requested status. For non-AUTO quests, COMPLETED becomes READY, and
   * AVAILABLE wipes the quest and everything depending on it.
   */
  public boolean administer(QuestDefinition quest, Status desired, List<QuestDefinition> definitions) {
    if (desired == Status.COMPLETED && quest.completion() != QuestDefinition.CompletionMode.AUTO)
      desired = Status.READY;
    if (desired == Status.AVAILABLE) {
      var reset = new HashSet<String>();
      reset.add(quest.id());
      boolean expanded;
      // Repeats until no quest is added, so the reset reaches indirect dependents: with B
      // requiring A and C requiring B, resetting A also resets B and C.
      do {
        expanded = false;
        for (var candidate : definitions)
          if (candidate.prerequisites().stream().anyMatch(reset::contains))
            expanded |= reset.add(candidate.id());
      } while (expanded);
      // Claimed rewards, first completions, values, flags and repeat cycles are left as they are.
      boolean changed = records.keySet().removeIf(reset::contains);
      // Count and cursor keys always contain '#', so the text before it is the quest id.
      changed |= counts.keySet().removeIf(key -> reset.contains(key.substring(0, key.indexOf('#'))));
      changed |= stages.keySet().removeIf(reset::contains);
      changed |= completedHistory.removeIf(reset::contains);
      changed |= repeatDays.keySet().removeIf(reset::contains);
      changed |= repeatGameDays.keySet().removeIf(reset::contains);
      changed |= repeatTimes.keySet().removeIf(reset::contains);
      changed |=
          sampleCursors.keySet().removeIf(key -> reset.contains(key.substring(0, key.indexOf('#'))));
      changed |= scheduledAcceptances.keySet().removeIf(reset::contains);
      return changed;
    }
    var current = status(quest);
    if (desired == Status.ACTIVE) return accept(quest);
    if (current != Status.ACTIVE && current != Status.READY) return false;
    // A LOCKED or AVAILABLE target, or the current status again, is refused here.
    if (desired != Status.READY && desired != Status.COMPLETED || current == desired) return false;
    fillObjectives(quest, desired);
    return true;
  }

  /**
   * Unlike administer(), this never downgrades to READY, whatever the completion mode.
   */
  public boolean forceComplete(QuestDefinition quest) {
    var current = status(quest);
    if (current != Status.ACTIVE && current != Status.READY) return false;
    fillObjectives(quest, Status.COMPLETED);
    return true;
  }

  /**
   * Jumps to the last stage and sets a full count for every non-optional objective from
   * quest.objectives(), whatever each stage's rule.
   */
  private void fillObjectives(QuestDefinition quest, Status desired) {
    records.put(quest.id(), desired);
    if (!quest.stages().isEmpty())
      stages.put(quest.id(), quest.stages().get(quest.stages().size() - 1).id());
    quest.objectives().stream()
        .filter(objective -> !objective.optional())
        .forEach(
            objective ->
                counts.put(quest.id() + '#' + objective.id(), objective.count()));
  }

  /**
   * None of the prefix characters can begin a valid id, and "tracking" has no colon, so read() can
   * tell the key kinds apart from plain quest ids.
   */
  public Map<String, String> save() {
    Map<String, String> result = new LinkedHashMap<>();
    if (trackedQuest != null) result.put("tracking", trackedQuest);
    records.forEach((id, status) -> result.put(id, status.name()));
    counts.forEach((id, count) -> result.put(id, Integer.toString(count)));
    stages.forEach((id, stage) -> result.put('^' + id, stage));
    flags.forEach(id -> result.put('@' + id, "true"));
    reading.records().forEach(read -> result.put('~' + read.key(), "true"));
    claimedRewards.forEach(id -> result.put('!' + id, "true"));
    firstCompletions.forEach(id -> result.put('*' + id, "true"));
    values.forEach((id, value) -> result.put('$' + id, Long.toString(value)));
    completedHistory.forEach(id -> result.put('>' + id, "true"));
    repeatDays.forEach((id, day) -> result.put('?' + id, Long.toString(day)));
    repeatGameDays.forEach((id, day) -> result.put('+' + id, Long.toString(day)));
    repeatTimes.forEach((id, time) -> result.put('=' + id, Long.toString(time)));
    repeatCycles.forEach((id, cycle) -> result.put('%' + id, Long.toString(cycle)));
    sampleCursors.forEach((id, value) -> result.put('&' + id, Long.toString(value)));
    // Stored as "unitId:at"; read() splits at the first colon.
    scheduledAcceptances.forEach(
        (id, deadline) -> result.put(':' + id, deadline.unit().id() + ':' + deadline.at()));
    return result;
  }

  /**
   * Parsing into a separate instance means the live fields are replaced only after the whole map
   * has been read.
   */
  public void load(Map<String, String> data) {
    var loaded = new QuestProgress();
    loaded.read(data);
    trackedQuest = loaded.trackedQuest;
    records.clear();
    records.putAll(loaded.records);
    counts.clear();
    counts.putAll(loaded.counts);
    stages.clear();
    stages.putAll(loaded.stages);
    flags.clear();
    flags.addAll(loaded.flags);
    reading.clear();
    loaded.reading.records().forEach(reading::restore);
    claimedRewards.clear();
    claimedRewards.addAll(loaded.claimedRewards);
    firstCompletions.clear();
    firstCompletions.addAll(loaded.firstCompletions);
    values.clear();
    values.putAll(loaded.values);
    completedHistory.clear();
    completedHistory.addAll(loaded.completedHistory);
    repeatDays.clear();
    repeatDays.putAll(loaded.repeatDays);
    repeatGameDays.clear();
    repeatGameDays.putAll(loaded.repeatGameDays);
    repeatTimes.clear();
    repeatTimes.putAll(loaded.repeatTimes);
    repeatCycles.clear();
    repeatCycles.putAll(loaded.repeatCycles);
    sampleCursors.clear();
    sampleCursors.putAll(loaded.sampleCursors);
    scheduledAcceptances.clear();
    scheduledAcceptances.putAll(loaded.scheduledAcceptances);
  }

  /**
   * Each entry is checked and parsed on its own; a bad entry is skipped without affecting the
   * others.
   */
  private void read(Map<String, String> data) {
    data.forEach(
        (id, value) -> {
          if (id == null || value == null) return;
          if (id.equals("tracking")) {
            // An empty tracking value is accepted, matching what trackQuest() allows.
            if (value.isEmpty() || validId(value)) trackedQuest = value;
            return;
          }
          if (id.startsWith(":")) {
            int split = value.indexOf(':');
            String quest = id.substring(1);
            if (split > 0 && validId(quest))
              try {
                var unit = QuestDelay.Unit.fromId(value.substring(0, split));
                scheduledAcceptances.put(
                    quest,
                    new QuestDelay.Deadline(unit, Long.parseLong(value.substring(split + 1))));
              } catch (IllegalArgumentException ignored) {
                // Corrupt stored schedules are ignored exactly like corrupt quest facts.
              }
            return;
          }
          if (id.startsWith("+") || id.startsWith("=")) {
            try {
              long number = Long.parseLong(value);
              // Negative numbers are dropped, and game days at or above the fixed limit are also
              // dropped.
              if (number >= 0L && validId(id.substring(1)))
                if (id.startsWith("=")) repeatTimes.put(id.substring(1), number);
                else if (number < 384307168202282L)
                  repeatGameDays.put(id.substring(1), number);
            } catch (IllegalArgumentException ignored) {
              // Corrupt repeat data is skipped without rejecting other progress.
            }
            return;
          }
          if (id.startsWith(">")) {
            if ("true".equals(value) && validId(id.substring(1)))
              completedHistory.add(id.substring(1));
            return;
          } else if (id.startsWith("?")) {
            try {
              long day = Long.parseLong(value);
              if (day >= 0L && validId(id.substring(1))) repeatDays.put(id.substring(1), day);
            } catch (IllegalArgumentException ignored) {
              // Ignore corrupt repeat date metadata without losing other quests.
            }
            return;
          } else if (id.startsWith("&")) {
            try {
              String key = id.substring(1);
              // Objective ids after '#' may contain colons, unlike the quest id before it.
              if (key.matches("[a-z0-9_.-]+:[a-z0-9_./-]+#[a-z0-9_.:/-]+")) {
                long cursor = Long.parseLong(value);
                if (cursor >= 0L) sampleCursors.put(key, cursor);
              }
            } catch (IllegalArgumentException ignored) {
              // Ignore a corrupt sample cursor; the next sample reseeds it.
            }
            return;
          } else if (id.startsWith("^")) {
            if (validId(id.substring(1)) && value.matches("[a-z0-9_./-]+"))
              stages.put(id.substring(1), value);
            return;
          } else if (id.startsWith("~")) {
            try {
              if ("true".equals(value))
                reading.restore(DialogueReadHistory.Read.parse(id.substring(1)));
            } catch (IllegalArgumentException e) {
              // Corrupt read facts are ignored without rejecting the save.
            }
            return;
          }
          // Custom values may be negative; repeat cycles must not be.
          if (id.startsWith("$") || id.startsWith("%")) {
            try {
              Condition.requireId(id.substring(1));
              long number = Long.parseLong(value);
              if (id.startsWith("$")) values.put(id.substring(1), number);
              else if (number >= 0L) repeatCycles.put(id.substring(1), number);
            } catch (IllegalArgumentException ignored) {
              // Invalid custom values and cycles must not block other quest facts.
            }
            return;
          } else if (id.startsWith("*")) {
            if ("true".equals(value) && validId(id.substring(1)))
              firstCompletions.add(id.substring(1));
            return;
          } else if (id.startsWith("!")) {
            if ("true".equals(value)
                && id.substring(1).matches("[a-z0-9_.-]+:[a-z0-9_./-]+#[a-z0-9_.:/-]+"))
              claimedRewards.add(id.substring(1));
            return;
          } else if (id.startsWith("@")) {
            if ("true".equals(value) && validId(id.substring(1))) flags.add(id.substring(1));
            return;
          }
          // Remaining keys are either objective counts, containing '#', or plain quest statuses.
          try {
            if (id.contains("#")) {
              int separator = id.indexOf('#');
              if (!validId(id.substring(0, separator))
                  || !id.substring(separator + 1).matches("[a-z0-9_.:/-]+")) return;
              int count = Integer.parseInt(value);
              // Only positive counts are kept, capped at 100_000; zero or negative counts leave
              // progress() to infer the value.
              if (count > 0) counts.put(id, Math.min(count, 100_000));
            } else {
              if (!validId(id)) return;
              var status = Status.valueOf(value);
              // LOCKED and AVAILABLE are never stored, since status() derives them.
              if (status == Status.ACTIVE
                  || status == Status.READY
                  || status == Status.COMPLETED) records.put(id, status);
            }
          } catch (IllegalArgumentException ignored) {
            // Corrupt counts and statuses are skipped without rejecting the save.
          }
        });
  }

  /**
   * Lifecycle order: locked by prerequisites, open to accept, running, objectives met, finished.
   */
  public enum Status {
    LOCKED,
    AVAILABLE,
    ACTIVE,
    READY,
    COMPLETED
  }
}
