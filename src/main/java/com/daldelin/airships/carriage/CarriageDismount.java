/*
 * Searches the profile's dismount offsets, Z in the outer loop and X in the inner, for the first
 * spot where a 0.6-wide, 1.8-tall body box stands on loaded solid ground. That box must also be
 * loaded, lie inside the world border, and clear both terrain obstacles and the carriage's own
 * solids placed by the pose. The result is in carriage-local space, or null if no candidate
 * passes.
 */
package com.daldelin.airships.carriage;

import java.util.List;

/** Finds a supported, unobstructed standing spot outside the carriage. */
public final class CarriageDismount {
    private CarriageDismount() {}

    public static CarriageGeometry.Vec outside(CarriageGeometry.Pose pose,
        CarriageGround.Terrain terrain, List<CarriageGeometry.Box> localSolids) {
        return outside(CarriageProfile.DILIZHANS, pose, terrain, localSolids);
    }

    public static CarriageGeometry.Vec outside(CarriageProfile p, CarriageGeometry.Pose pose,
        CarriageGround.Terrain terrain, List<CarriageGeometry.Box> localSolids) {
        for (double z : p.dismountZ) for (double x : p.dismountX) {
            var local = new CarriageGeometry.Vec(x, 0, z);
            var feet = pose.world(local);
            var ground = terrain.support(feet.x(), feet.z(), feet.y());
            if (!ground.loaded() || !ground.solid()) continue;

            double standY = ground.height() + 0.01;
            var body = new CarriageGeometry.Box(feet.x() - .3, standY, feet.z() - .3,
                feet.x() + .3, standY + 1.8, feet.z() + .3);
            if (!terrain.loaded(body) || !terrain.insideBorder(body)
                || terrain.obstacles(body).stream().anyMatch(b -> b.overlaps(body))
                || localSolids.stream().anyMatch(b -> pose.overlaps(b, body))) continue;

            boolean firmPad = true;
            // Samples the four pad corners 0.25 off the feet; each must be loaded, solid and
            // within 0.5 of the centre height, so ledges and large steps are refused.
            for (double dx : new double[] { -.25, .25 }) for (double dz : new double[] { -.25, .25 }) {
                var contact = terrain.support(feet.x() + dx, feet.z() + dz, ground.height());
                if (!contact.loaded() || !contact.solid()
                    || Math.abs(contact.height() - ground.height()) > 0.5) firmPad = false;
            }
            if (firmPad) return pose.local(new CarriageGeometry.Vec(feet.x(), standY, feet.z()));
        }
        return null;
    }
}
