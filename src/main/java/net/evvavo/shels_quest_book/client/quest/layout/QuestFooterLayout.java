/*
 * Lays out the footer buttons bottom-aligned between left and right. They go in one row when they
 * fit, otherwise one per row with 4-pixel gaps. The returned height is never below 23, and each
 * button is clamped to the available width.
 */
package net.evvavo.shels_quest_book.client.quest.layout;

import java.util.ArrayList;
import java.util.List;

/** 页脚按钮布局：一行放不下时改为纵向堆叠。 */
public record QuestFooterLayout(int height, List<QuestFooterLayout.Box> buttons) {
    public static final int BUTTON_HEIGHT = 17;

    public record Box(int x, int y, int width, int height) {}

    public static QuestFooterLayout arrange(int left, int right, int bottom, List<Integer> widths) {
        var total = Math.max(1, right - left);
        // The fit test adds only a single 6-pixel margin to the sum of the widths. A single button
        // is never stacked.
        var vertical = widths.size() > 1 && widths.stream().mapToInt(Integer::intValue).sum() + 6 > total;
        var count = vertical ? widths.size() : widths.isEmpty() ? 0 : 1;
        // Example: three stacked buttons give height max(23, 51 + 8 + 6) = 65, a rows height of 59
        // and an offset of 3. One row gives 23, 17 and 3.
        var height = Math.max(23, count * BUTTON_HEIGHT + Math.max(0, count - 1) * 4 + 6);
        var rowsHeight = count * BUTTON_HEIGHT + Math.max(0, count - 1) * 4;
        var offset = (height - rowsHeight) / 2;
        var boxes = new ArrayList<Box>();
        var x = left;
        var y = bottom - height + offset;
        for (var rawWidth : widths) {
            var width = Math.min(total, rawWidth);
            boxes.add(new Box(vertical ? left : x, y, width, BUTTON_HEIGHT));
            if (vertical)
                y += BUTTON_HEIGHT + 4;
            else
                x += width + 6;
        }
        return new QuestFooterLayout(height, List.copyOf(boxes));
    }
}
