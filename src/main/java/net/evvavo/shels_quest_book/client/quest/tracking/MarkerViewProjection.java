/*
 * Projects world positions with a single projection-view matrix combined once in the constructor
 * and a camera position, then hands the centered pixel offset to MarkerProjection.screenOffset.
 */
package net.evvavo.shels_quest_book.client.quest.tracking;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** Projects world markers with the given projection and view matrices and camera position. */
public class MarkerViewProjection {

    private final Matrix4f viewProjection;
    private final Vec3 cameraPosition;

    public MarkerViewProjection(Matrix4fc projection, Matrix4fc view, Vec3 cameraPosition) {
        viewProjection = new Matrix4f(projection).mul(view);
        this.cameraPosition = cameraPosition;
    }

    public MarkerProjection.Result project(Vec3 position, int width, int height, int reservedWidth) {
        Vec3 relative = position.m_82546_(cameraPosition);
        Vector4f clip = viewProjection.transform(new Vector4f(
                (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1));
        // Non-finite clip values fall back to the bottom of the edge ellipse.
        if (!Float.isFinite(clip.x) || !Float.isFinite(clip.y) || !Float.isFinite(clip.w)) {
            return MarkerProjection.screenOffset(0, 1, false, width, height, reservedWidth);
        }
        // Dividing by the absolute w keeps points behind the camera on their own side instead of
        // mirrored, and the 1e-6 floor avoids dividing by zero; clip y is negated so higher points
        // sit higher on screen.
        double divisor = Math.max(Math.abs(clip.w), 1.0E-6D);
        double centeredX = clip.x / divisor * width / 2D;
        double centeredY = -clip.y / divisor * height / 2D;
        return MarkerProjection.screenOffset(centeredX, centeredY, clip.w > 0,
                width, height, reservedWidth);
    }
}
