// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis; gives the quaternion that turns by an angle about it. */
@FunctionalInterface
public interface Axis {
    /** The positive Z axis. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf m_252961_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
