/*
 * Turns a camera-relative offset into GUI pixels. projectWorld rotates the offset into camera
 * space, project applies a perspective scale, and screenOffset either keeps the point or pushes it
 * onto an ellipse inset from the screen edges.
 */
package net.evvavo.shels_quest_book.client.quest.tracking;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Projects a world-space marker either into the visible view or onto an ellipse near the screen edge. */
public class MarkerProjection {

    /** Marker center in GUI pixels, whether it lies inside the visible ellipse, and its direction angle. */
    public record Result(double x, double y, boolean inside, double angle) {
    }

    private MarkerProjection() {
    }

    public static Result projectWorld(Vec3 relative, Quaternionfc camera, double verticalFov,
                                      int width, int height, int reservedWidth) {
        Vector3f view = new Vector3f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
        // The conjugate of the camera rotation takes the vector into view space; x is negated
        // before projection.
        new Quaternionf(camera).conjugate().transform(view);
        return project(-view.x, view.y, view.z, verticalFov, width, height, reservedWidth);
    }

    public static Result project(double horizontal, double vertical, double depth,
                                 double verticalFov, int width, int height, int reservedWidth) {
        // The field of view is clamped to 1 to 179 degrees, and any depth smaller than 0.001 in
        // magnitude is raised to it. With 90 degrees, height 240 and depth 10, scale is 120 / 10 =
        // 12, so horizontal 5 lands 60 pixels right of center.
        double tangent = Math.tan(Math.toRadians(Math.max(1, Math.min(179, verticalFov))) / 2);
        double scale = height / 2D / (tangent * Math.max(Math.abs(depth), 0.001D));
        return screenOffset(horizontal * scale, -vertical * scale, depth > 0,
                width, height, reservedWidth);
    }

    public static Result screenOffset(double centeredX, double centeredY, boolean inFront,
                                      int width, int height, int reservedWidth) {
        double centerX = width / 2D;
        double centerY = height / 2D;
        // Width 400, height 240 and reservedWidth 0 give radii of 200 - 16 = 184 and 120 - 48 =
        // 72; each radius is at least 8.
        double horizontalRadius = Math.max(8, centerX - Math.min(reservedWidth / 2D + 16, width * 0.35));
        double verticalRadius = Math.max(8, centerY - Math.min(48D, height * 0.30));
        double projectedRadius = centeredX * centeredX / (horizontalRadius * horizontalRadius)
                + centeredY * centeredY / (verticalRadius * verticalRadius);
        if (inFront && projectedRadius <= 1) {
            return new Result(centerX + centeredX, centerY + centeredY, true, Math.atan2(centeredY, centeredX));
        }
        // A zero offset is mapped to the bottom of the ellipse, which keeps the division below
        // finite.
        if (Math.abs(centeredX) + Math.abs(centeredY) < 0.000001D) {
            centeredX = 0;
            centeredY = 1;
        }
        // Points behind the camera or outside the ellipse are scaled along their direction onto
        // its border.
        double edgeScale = 1 / Math.sqrt(centeredX * centeredX / (horizontalRadius * horizontalRadius)
                + centeredY * centeredY / (verticalRadius * verticalRadius));
        return new Result(centerX + centeredX * edgeScale, centerY + centeredY * edgeScale,
                false, Math.atan2(centeredY, centeredX));
    }
}
