/*
 * Declares the client-side Forge config spec and exposes the HUD layout values as simple
 * accessors. The static block builds one spec with sections for dialogue, the quest journal, quest
 * tracking, quest notices, reward notices and encyclopedia notices, then freezes it into SPEC. The
 * three position groups (quest tracking HUD, reward notice, encyclopedia notice) each use the same
 * five values: horizontal anchor, vertical anchor, X offset, Y offset and scale. Each group's
 * getter packs its values into a new QuestHudPosition, and its save method writes them back and
 * then saves the spec. Reads and writes go through Forge's config values, so they only work once
 * Forge has loaded this spec.
 */
package net.evvavo.shels_quest_book.config.client;

import net.minecraftforge.common.ForgeConfigSpec;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaNoticeHud;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHudPosition;
import net.evvavo.shels_quest_book.client.quest.reward.RewardHud;

public class ClientConfig {

    /**
     * Assigned last in the static block, after every value has been defined; it is also the object
     * that each save method writes out.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue MOVE_CHAT_ABOVE_DIALOGUE;

    public static final ForgeConfigSpec.BooleanValue SHOW_OBJECTIVE_NUMBERS;

    public static final ForgeConfigSpec.ConfigValue<String> QUEST_SKIN;

    public static final ForgeConfigSpec.BooleanValue AUTO_START_TRACKING;

    public static final ForgeConfigSpec.BooleanValue AUTO_SWITCH_TRACKING;

    public static final ForgeConfigSpec.BooleanValue SHOW_QUEST_HUD;

    public static final ForgeConfigSpec.BooleanValue SHOW_QUEST_TOASTS;

    public static final ForgeConfigSpec.BooleanValue SHOW_QUEST_CHAT_NOTICES;

    public static final ForgeConfigSpec.BooleanValue SHOW_ENCYCLOPEDIA_NOTICES;

    /**
     * The bounds are public constants beside the value; the spec stores only whole numbers from 1
     * to 8, and Forge's correction resets an out-of-range stored number to the default of 2.
     */
    public static final int HUD_OBJECTIVE_LIMIT_MIN = 1;
    public static final int HUD_OBJECTIVE_LIMIT_MAX = 8;
    public static final int HUD_OBJECTIVE_LIMIT_DEFAULT = 2;

    public static final ForgeConfigSpec.IntValue HUD_OBJECTIVE_LIMIT;

    public static final ForgeConfigSpec.EnumValue<QuestHudPosition.Horizontal> HUD_HORIZONTAL;

    public static final ForgeConfigSpec.EnumValue<QuestHudPosition.Vertical> HUD_VERTICAL;

    public static final ForgeConfigSpec.DoubleValue HUD_OFFSET_X;

    public static final ForgeConfigSpec.DoubleValue HUD_OFFSET_Y;

    public static final ForgeConfigSpec.DoubleValue HUD_SCALE;

    public static final ForgeConfigSpec.EnumValue<QuestHudPosition.Horizontal> REWARD_HORIZONTAL;

    public static final ForgeConfigSpec.EnumValue<QuestHudPosition.Vertical> REWARD_VERTICAL;

    public static final ForgeConfigSpec.DoubleValue REWARD_OFFSET_X;

    public static final ForgeConfigSpec.DoubleValue REWARD_OFFSET_Y;

    public static final ForgeConfigSpec.DoubleValue REWARD_SCALE;

    public static final ForgeConfigSpec.EnumValue<QuestHudPosition.Horizontal> ENCYCLOPEDIA_HORIZONTAL;

    public static final ForgeConfigSpec.EnumValue<QuestHudPosition.Vertical> ENCYCLOPEDIA_VERTICAL;

    public static final ForgeConfigSpec.DoubleValue ENCYCLOPEDIA_OFFSET_X;

    public static final ForgeConfigSpec.DoubleValue ENCYCLOPEDIA_OFFSET_Y;

    public static final ForgeConfigSpec.DoubleValue ENCYCLOPEDIA_SCALE;

    static {
        // Each push opens a named section and its matching pop closes it, so keys such as
        // HorizontalAlignment, OffsetXPixels and Scale can repeat in several sections without
        // clashing; an unmatched push would nest every later key under the wrong section.
        var builder = new ForgeConfigSpec.Builder();

        builder.push("DialogueHud");
        MOVE_CHAT_ABOVE_DIALOGUE = builder.comment("HUD 对话显示时临时上移与其重叠的聊天栏。",
                        "保留其他 Forge 布局监听器设置的位置；聊天模组完全接管布局时可以关闭。")
                .define("MoveChatAboveDialogue", true);
        builder.pop();

        builder.push("QuestJournal");
        SHOW_OBJECTIVE_NUMBERS = builder.comment("任务目标进度条上方同时显示当前数量与需求数量。")
                .define("ShowObjectiveNumbers", true);
        QUEST_SKIN = builder.comment("任务书主题 ID，留空使用默认主题。")
                .define("Skin", "");
        builder.pop();

        builder.push("QuestTracking");
        AUTO_START_TRACKING = builder.comment("没有追踪任务时，自动追踪新接取任务；登录时可选择已有任务，优先主线、其次支线。")
                .define("AutoStartTracking", true);
        AUTO_SWITCH_TRACKING = builder.comment("追踪任务完成后自动切换到其他已接取任务，优先主线、其次支线。")
                .define("AutoSwitchTracking", true);
        SHOW_QUEST_HUD = builder.comment("显示任务追踪简报；关闭只隐藏简报，地点标记仍显示，右上角进度提示由独立开关控制。")
                .define("ShowQuestHud", true);
        HUD_OBJECTIVE_LIMIT = builder.comment("任务简报同时显示的最大目标数；空间不足时会自动减少，未显示目标仍可在任务书中查看。")
                .defineInRange("MaxVisibleObjectives", HUD_OBJECTIVE_LIMIT_DEFAULT, HUD_OBJECTIVE_LIMIT_MIN, HUD_OBJECTIVE_LIMIT_MAX);
        HUD_HORIZONTAL = builder.comment("简报水平对齐，仅改变锚点，不镜像内容排列。")
                .defineEnum("HorizontalAlignment", QuestHudPosition.Horizontal.LEFT);
        HUD_VERTICAL = builder.defineEnum("VerticalAlignment", QuestHudPosition.Vertical.CENTER);
        // Offsets are stored as doubles in GUI pixels and limited to plus or minus 32768 on either
        // axis.
        HUD_OFFSET_X = builder.comment("相对对齐锚点的横向偏移，单位为 GUI 像素，与布局编辑器一致。")
                .defineInRange("OffsetXPixels", QuestHudPosition.DEFAULT.offsetX(), -32768D, 32768D);
        HUD_OFFSET_Y = builder.comment("相对对齐锚点的纵向偏移，单位为 GUI 像素，与布局编辑器一致。")
                .defineInRange("OffsetYPixels", QuestHudPosition.DEFAULT.offsetY(), -32768D, 32768D);
        // The float bounds widen to double here; the default of 0.8 sits inside the 0.4 to 3.0
        // range.
        HUD_SCALE = builder.comment("任务追踪简报整体缩放比例，不影响地点标记。")
                .defineInRange("Scale", 0.8D, 0.40F, 3.00F);
        builder.pop();

        builder.push("QuestNotifications");
        SHOW_QUEST_TOASTS = builder.comment("显示右上角的任务接取、更新、目标达成与完成提示；不影响任务音效、简报或奖励提示。")
                .define("ShowToastNotifications", true);
        SHOW_QUEST_CHAT_NOTICES = builder.comment("在聊天栏显示新接取任务的提示；不影响其他聊天消息。")
                .define("ShowChatNotifications", true);
        builder.pop();

        builder.push("RewardNotifications");
        // These defaults are read from RewardHud.DEFAULT while this class initializes, so that
        // field must already be set when the static block reaches this point; the same holds for
        // EncyclopediaNoticeHud.DEFAULT below.
        REWARD_HORIZONTAL = builder.defineEnum("HorizontalAlignment", RewardHud.DEFAULT.horizontal());
        REWARD_VERTICAL = builder.defineEnum("VerticalAlignment", RewardHud.DEFAULT.vertical());
        REWARD_OFFSET_X = builder.comment("相对锚点的 GUI 像素偏移。")
                .defineInRange("OffsetXPixels", RewardHud.DEFAULT.offsetX(), -32768D, 32768D);
        REWARD_OFFSET_Y = builder.comment("相对锚点的 GUI 像素偏移。")
                .defineInRange("OffsetYPixels", RewardHud.DEFAULT.offsetY(), -32768D, 32768D);
        REWARD_SCALE = builder.comment("领取奖励提示的独立缩放，与任务追踪简报采用相同的 GUI 坐标策略。")
                .defineInRange("Scale", RewardHud.DEFAULT.scale(), 0.40F, 3.00F);
        builder.pop();

        builder.push("EncyclopediaNotifications");
        SHOW_ENCYCLOPEDIA_NOTICES = builder.comment("显示百科条目解锁提示；关闭不影响解锁、未读角标和打开百科。")
                .define("ShowNotifications", true);
        ENCYCLOPEDIA_HORIZONTAL = builder.defineEnum("HorizontalAlignment", EncyclopediaNoticeHud.DEFAULT.horizontal());
        ENCYCLOPEDIA_VERTICAL = builder.defineEnum("VerticalAlignment", EncyclopediaNoticeHud.DEFAULT.vertical());
        ENCYCLOPEDIA_OFFSET_X = builder.comment("相对锚点的 GUI 像素偏移，与 HUD 布局编辑器一致。")
                .defineInRange("OffsetXPixels", EncyclopediaNoticeHud.DEFAULT.offsetX(), -32768D, 32768D);
        ENCYCLOPEDIA_OFFSET_Y = builder.comment("相对锚点的 GUI 像素偏移，与 HUD 布局编辑器一致。")
                .defineInRange("OffsetYPixels", EncyclopediaNoticeHud.DEFAULT.offsetY(), -32768D, 32768D);
        ENCYCLOPEDIA_SCALE = builder.comment("百科解锁提示的独立缩放。")
                .defineInRange("Scale", EncyclopediaNoticeHud.DEFAULT.scale(), 0.40F, 3.00F);
        builder.pop();

        // Only values defined before build become part of the spec, so any new setting has to be
        // added above this line.
        SPEC = builder.build();
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ClientConfig() {
    }

    /**
     * Reads the five quest HUD values on each call and returns a fresh object, so a change to the
     * config shows up on the next call. The stored double scale is narrowed with floatValue, for
     * example 1.25 becomes 1.25f.
     */
    public static QuestHudPosition hudPosition() {
        return new QuestHudPosition(
                HUD_HORIZONTAL.get(),
                HUD_VERTICAL.get(),
                HUD_OFFSET_X.get(),
                HUD_OFFSET_Y.get(),
                HUD_SCALE.get().floatValue()
        );
    }

    /**
     * Same construction as hudPosition, but from the RewardNotifications section.
     */
    public static QuestHudPosition rewardPosition() {
        return new QuestHudPosition(
                REWARD_HORIZONTAL.get(),
                REWARD_VERTICAL.get(),
                REWARD_OFFSET_X.get(),
                REWARD_OFFSET_Y.get(),
                REWARD_SCALE.get().floatValue()
        );
    }

    /**
     * Same construction as hudPosition, but from the EncyclopediaNotifications section.
     */
    public static QuestHudPosition encyclopediaPosition() {
        return new QuestHudPosition(
                ENCYCLOPEDIA_HORIZONTAL.get(),
                ENCYCLOPEDIA_VERTICAL.get(),
                ENCYCLOPEDIA_OFFSET_X.get(),
                ENCYCLOPEDIA_OFFSET_Y.get(),
                ENCYCLOPEDIA_SCALE.get().floatValue()
        );
    }

    /**
     * Copies a position into the encyclopedia values and persists it; the caller passes the whole
     * layout, because all five fields are overwritten.
     */
    public static void saveEncyclopediaPosition(QuestHudPosition position) {
        ENCYCLOPEDIA_HORIZONTAL.set(position.horizontal());
        ENCYCLOPEDIA_VERTICAL.set(position.vertical());
        ENCYCLOPEDIA_OFFSET_X.set(position.offsetX());
        ENCYCLOPEDIA_OFFSET_Y.set(position.offsetY());
        // The float scale widens back to double for storage, so a round trip through
        // encyclopediaPosition can store a value such as 0.800000011920929 where 0.8 was written
        // before.
        ENCYCLOPEDIA_SCALE.set((double) position.scale());
        // The save comes after all five sets, so the file is written once with a matching set of
        // anchor, offsets and scale.
        SPEC.save();
    }

    /**
     * Mirrors saveEncyclopediaPosition for the reward notice section, again setting every field
     * before the single save.
     */
    public static void saveRewardPosition(QuestHudPosition position) {
        REWARD_HORIZONTAL.set(position.horizontal());
        REWARD_VERTICAL.set(position.vertical());
        REWARD_OFFSET_X.set(position.offsetX());
        REWARD_OFFSET_Y.set(position.offsetY());
        REWARD_SCALE.set((double) position.scale());
        SPEC.save();
    }

    /**
     * Mirrors the other save methods for the quest tracking HUD; ShowQuestHud and
     * MaxVisibleObjectives in the same section are left as they are.
     */
    public static void saveHudPosition(QuestHudPosition position) {
        HUD_HORIZONTAL.set(position.horizontal());
        HUD_VERTICAL.set(position.vertical());
        HUD_OFFSET_X.set(position.offsetX());
        HUD_OFFSET_Y.set(position.offsetY());
        HUD_SCALE.set((double) position.scale());
        SPEC.save();
    }
}
