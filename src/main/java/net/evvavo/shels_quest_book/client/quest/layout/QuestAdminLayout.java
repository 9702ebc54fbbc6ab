/*
 * Scales the quest admin page to fit an 860×445 local workspace and derives its column edges and
 * action-button slots from that. Every coordinate is local. toScreen and toLocal convert them
 * through UiViewport using the same scale.
 */
package net.evvavo.shels_quest_book.client.quest.layout;

import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;

/** 将任务管理页的像素工作区适配到任意 GUI 比例。 */
public record QuestAdminLayout(
        double scale, int width, int height, int listLeft, int detailLeft, int margin) {
    private static final int MARGIN = 8;
    private static final int TASK_ACTION_COUNT = 6;

    public QuestAdminLayout(double scale, int width, int height, int listLeft, int detailLeft) {
        this(scale, width, height, listLeft, detailLeft, MARGIN);
    }

    public static QuestAdminLayout of(int screenWidth, int screenHeight) {
        return of(screenWidth, screenHeight, MARGIN);
    }

    public static QuestAdminLayout of(int screenWidth, int screenHeight, int margin) {
        // The uniform scale is the tighter of the two ratios. Clamping to 1 keeps a zero screen
        // size from producing a zero scale.
        var scale = Math.min(Math.max(1, screenWidth) / 860d, Math.max(1, screenHeight) / 445d);
        // Example with a 430×445 screen: scale = min(0.5, 1) = 0.5, width = 860 - 16 = 844, height
        // = 890 - 16 = 874. Then listLeft = 8 + 135 = 143 and detailLeft = 8 + 379 = 387.
        var width = (int) Math.round(screenWidth / scale) - margin * 2;
        var height = (int) Math.round(screenHeight / scale) - margin * 2;
        var listLeft = margin + width * 16 / 100;
        var detailLeft = margin + width * 45 / 100;
        return new QuestAdminLayout(scale, width, height, listLeft, detailLeft, margin);
    }

    public int left() {
        return margin;
    }

    public int top() {
        return margin;
    }

    public int right() {
        return left() + width;
    }

    public int bottom() {
        return top() + height;
    }

    /** 将屏幕坐标差值换算为本地坐标。 */
    public double toLocal(double screenDistance) {
        return new UiViewport(scale).localDelta(screenDistance);
    }

    public int toScreen(int localDistance) {
        return (int) Math.round(new UiViewport(scale).screenX(localDistance));
    }

    public int taskActionY() {
        return bottom() - 46;
    }

    public int taskPreviewBottom() {
        return taskActionY() - 5;
    }

    /**
     * Divides the detail width plus one 4-pixel gap into six slots using integer division, so
     * neighbouring columns share exact edges. Example: with detailWidth 449 the slot is 453/6,
     * which gives 75.
     */
    public int taskActionX(int column) {
        var detailWidth = right() - detailLeft - 16;
        return detailLeft + 8 + (detailWidth + 4) * column / TASK_ACTION_COUNT;
    }

    public int taskActionWidth(int column) {
        // Subtracting 4 leaves a gap before the next column. In the example above, column 0 is 71
        // wide.
        return taskActionX(column + 1) - taskActionX(column) - 4;
    }
}
