/*
 * Computes the quest HUD box in unscaled pixels, drawn at scale 0.8: a CONTENT_TOP header, one
 * ROW_HEIGHT row per shown objective, a gap, an optional details line and an optional prompt line.
 * of sizes the box from screen size and objective count within a height budget, fitHeight shrinks
 * an existing layout to a smaller height, and the screen methods convert back to scaled pixels.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import net.evvavo.shels_quest_book.config.client.ClientConfig;

/** HUD 尺寸、像素预算和固定锚点。 */
public record QuestHudLayout(
        int x,
        int y,
        int width,
        int rows,
        int height,
        boolean overflow,
        float scale
) {
    public static final int CONTENT_TOP = 24;
    public static final int ROW_HEIGHT = 18;
    public static final int DETAILS_OFFSET = 4;
    public static final int DETAILS_HEIGHT = 16;
    private static final int NOTICE_HEIGHT = 14;
    private static final float SCALE = 0.8f;

    public int screenWidth() {
        return (int) Math.ceil(width * scale);
    }

    public int screenHeight() {
        return (int) Math.ceil(height * scale);
    }

    public static int heightBudget(int screenHeight) {
        int limit = ClientConfig.HUD_OBJECTIVE_LIMIT.get();
        // With a limit of 5 this is 24 + 90 + 4 + 16 + 14 = 148; on a 240-pixel screen the cap is
        // 240 × 0.7 / 0.8 = 210, so the budget stays 148.
        int desired = CONTENT_TOP + limit * ROW_HEIGHT + DETAILS_OFFSET + DETAILS_HEIGHT + NOTICE_HEIGHT;
        return Math.max(1, Math.min(desired, (int) (screenHeight * 0.7f / SCALE)));
    }

    public static int anchorHeight(int screenHeight) {
        int reference = 94;
        // A fixed 94-pixel reference instead of the real height keeps the panel's vertical
        // position steady as rows come and go.
        return Math.max(1, Math.min(reference, (int) (screenHeight * 0.7f / SCALE)));
    }

    public QuestHudLayout fitHeight(int availableHeight) {
        if (height <= availableHeight) {
            return this;
        }
        // Chrome is everything except rows and the details line, never less than header plus gap;
        // the fitted layout always reserves the details line and marks overflow.
        int chrome = Math.max(CONTENT_TOP + DETAILS_OFFSET, height - rows * ROW_HEIGHT
                - (overflow ? DETAILS_HEIGHT : 0));
        // Example: height 148, 5 rows, overflow on, 100 available: chrome is 42, rows (100 − 42 −
        // 16) / 18 = 2, height 94.
        int fittedRows = Math.max(0, Math.min(rows, (availableHeight - chrome - DETAILS_HEIGHT) / ROW_HEIGHT));
        int fittedHeight = Math.max(1, Math.min(availableHeight,
                chrome + fittedRows * ROW_HEIGHT + DETAILS_HEIGHT));
        return new QuestHudLayout(x, y, width, fittedRows, fittedHeight, true, scale);
    }

    /**
     * The shorter overloads default to no prompt, a details reserve and no hidden notice.
     */
    public static QuestHudLayout of(int screenWidth, int screenHeight, int objectives) {
        return of(screenWidth, screenHeight, objectives, false);
    }

    public static QuestHudLayout of(
            int screenWidth,
            int screenHeight,
            int objectives,
            boolean prompt
    ) {
        return of(screenWidth, screenHeight, objectives, prompt, true);
    }

    public static QuestHudLayout of(
            int screenWidth,
            int screenHeight,
            int objectives,
            boolean prompt,
            boolean detailsReserve
    ) {
        return of(screenWidth, screenHeight, objectives, prompt, detailsReserve, false);
    }

    public static QuestHudLayout of(
            int screenWidth,
            int screenHeight,
            int objectives,
            boolean prompt,
            boolean detailsReserve,
            boolean hiddenNotice
    ) {
        // Takes 36% of the screen width in unscaled pixels, capped at 168: a 320-wide screen gives
        // 144.
        int width = Math.max(1, Math.min(168, (int) (screenWidth * 0.36f / SCALE)));
        int maximumHeight = heightBudget(screenHeight);
        int reserve = prompt ? NOTICE_HEIGHT : 0;
        int configuredRows = ClientConfig.HUD_OBJECTIVE_LIMIT.get();
        int rows = Math.min(configuredRows, Math.max(0, objectives));
        // Dropping a row can itself make rows fewer than objectives and add the details line, so
        // the requirement is recomputed on every pass.
        while (rows > 0) {
            int required = CONTENT_TOP + rows * ROW_HEIGHT + DETAILS_OFFSET
                    + (hiddenNotice || detailsReserve && rows < objectives ? DETAILS_HEIGHT : 0)
                    + reserve;
            if (required <= maximumHeight) {
                break;
            }
            rows--;
        }
        boolean overflow = hiddenNotice || detailsReserve && rows < objectives;
        int height = Math.min(maximumHeight,
                CONTENT_TOP + rows * ROW_HEIGHT + DETAILS_OFFSET + (overflow ? DETAILS_HEIGHT : 0) + reserve);
        int x = 0;
        int screenAnchorHeight = (int) Math.ceil(anchorHeight(screenHeight) * SCALE);
        // Centres the anchor at 45% of the screen height and keeps it on screen: a 240-high screen
        // gives an anchor of 76 and y = round(108 − 38) = 70.
        int y = Math.max(0, Math.min(Math.round(screenHeight * 0.45f - screenAnchorHeight / 2f),
                screenHeight - screenAnchorHeight));
        return new QuestHudLayout(x, y, width, rows, height, overflow, SCALE);
    }
}
