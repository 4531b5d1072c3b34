/*
 * Maps points and directions between a ship's deck space and the world, and holds the camera's
 * rocking tilt. rock applies roll about Z and then pitch about X to one vector. Pose freezes a
 * ship position (raised by the rocking Y offset), a yaw, and the sines and cosines of pitch and
 * roll, so many points convert with no trig per call; physicsPose, physicsPoseAt and renderPose
 * build it from different ship values. The static view fields are shared state: updateViewTilt
 * must run each frame before viewRollRad and viewPitchDeg read them.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.carriage.CarriageViewComfort;

import net.minecraft.class_243;
import net.minecraft.class_310;

/** Аффинная поза палубы с учётом крена/тангажа. */
public final class ShipRockingPose {
    public static final float PHYSICS_TILT_LIMIT_DEG = -1.0f;

    private ShipRockingPose() {}

    /** Наклон для физики передаётся без ограничения. */
    public static float limitPhysicsTilt(float deg) {
        return deg;
    }

    /**
     * point_on_platform: p' = R · p. Поворот: сначала roll — вокруг оси Z,
     * затем pitch — вокруг локальной оси X.
     */
    public static class_243 rock(class_243 local, float pitchDeg, float rollDeg) {
        // Zero tilt returns the same instance rather than a new vector, so callers get back
        // exactly what they passed.
        if (pitchDeg == 0.0f && rollDeg == 0.0f) return local;

        double p = Math.toRadians(pitchDeg);
        double r = Math.toRadians(rollDeg);
        double cp = Math.cos(p), sp = Math.sin(p);
        double cr = Math.cos(r), sr = Math.sin(r);

        // Roll turns within the X–Y plane, so roll 90 maps (1,0,0) to (0,1,0); pitch then turns
        // the Y–Z plane and so uses the rolled y1.
        double x1 = local.field_1352 * cr - local.field_1351 * sr;
        double y1 = local.field_1352 * sr + local.field_1351 * cr;
        double z1 = local.field_1350;

        return new class_243(x1, y1 * cp - z1 * sp, y1 * sp + z1 * cp);
    }

    /**
     * Замороженная поза палубы: позиция, рыскание и предвычисленные
     * синусы/косинусы крена и тангажа.
     */
    public static final class Pose {
        /**
         * px, py, pz is the deck origin in world space; py already includes rockY, so every
         * toWorld and toLocal result carries the vertical bob.
         */
        private final double px, py, pz, cosYaw, sinYaw;
        private final double cp, sp, cr, sr;
        /** Есть ли крен или тангаж; без них поворот палубы пропускается. */
        public final boolean tilted;

        private Pose(class_243 shipPos, double yawDeg, float pitchDeg, float rollDeg, float rockY) {
            this.px = shipPos.field_1352;
            this.py = shipPos.field_1351 + rockY;
            this.pz = shipPos.field_1350;
            double yaw = Math.toRadians(yawDeg);
            this.cosYaw = Math.cos(yaw);
            this.sinYaw = Math.sin(yaw);

            // Sines and cosines are computed even when untilted; tilted only lets the conversions
            // skip the rotation, which with cos 0 = 1 and sin 0 = 0 would give the same numbers.
            this.tilted = pitchDeg != 0.0f || rollDeg != 0.0f;
            double p = Math.toRadians(pitchDeg);
            double r = Math.toRadians(rollDeg);
            this.cp = Math.cos(p); this.sp = Math.sin(p);
            this.cr = Math.cos(r); this.sr = Math.sin(r);
        }

        public class_243 toWorld(class_243 local) { return toWorld(local.field_1352, local.field_1351, local.field_1350); }

        /**
         * Order is tilt in deck space, then yaw about Y, then translation; unrotate undoes these
         * in reverse, so toLocal(toWorld(v)) returns v up to rounding. With yaw 90 and no tilt,
         * local (1,0,0) lands at origin plus (0,0,1).
         */
        public class_243 toWorld(double lx, double ly, double lz) {
            double rx, ry, rz;
            if (tilted) {
                double x1 = lx * cr - ly * sr;
                double y1 = lx * sr + ly * cr;
                rx = x1;
                ry = y1 * cp - lz * sp;
                rz = y1 * sp + lz * cp;
            } else {
                rx = lx; ry = ly; rz = lz;
            }

            return new class_243(px + rx * cosYaw - rz * sinYaw,
                    py + ry,
                    pz + rx * sinYaw + rz * cosYaw);
        }

        public class_243 toLocal(class_243 world) { return toLocal(world.field_1352, world.field_1351, world.field_1350); }

        public class_243 toLocal(double wx, double wy, double wz) {
            return unrotate(wx - px, wy - py, wz - pz);
        }

        /** Направление (без позиции) в палубное пространство. */
        public class_243 dirToLocal(double dx, double dy, double dz) {
            return unrotate(dx, dy, dz);
        }

        /** Направление из палубного пространства в мир. */
        public class_243 dirToWorld(double lx, double ly, double lz) {
            // Same rotation as toWorld with no translation added, so it has to stay in step with
            // that method and with unrotate.
            double rx, ry, rz;
            if (tilted) {
                double x1 = lx * cr - ly * sr;
                double y1 = lx * sr + ly * cr;
                rx = x1;
                ry = y1 * cp - lz * sp;
                rz = y1 * sp + lz * cp;
            } else {
                rx = lx; ry = ly; rz = lz;
            }
            return new class_243(rx * cosYaw - rz * sinYaw,
                    ry,
                    rx * sinYaw + rz * cosYaw);
        }

        private class_243 unrotate(double dx, double dy, double dz) {
            // Inverse yaw is the transpose of the forward yaw, so the sin terms change sign.
            double x1 = dx * cosYaw + dz * sinYaw;
            double y1 = dy;
            double z1 = -dx * sinYaw + dz * cosYaw;
            if (!tilted) return new class_243(x1, y1, z1);

            // Обратный rock(): после обратного yaw снимаем тангаж, затем крен.
            double y2 = y1 * cp + z1 * sp;
            double z2 = -y1 * sp + z1 * cp;
            return new class_243(x1 * cr + y2 * sr, -x1 * sr + y2 * cr, z2);
        }
    }

    /** Поза с физическими наклоном/подъёмом — для физики на клиенте. */
    public static Pose physicsPose(ShipPacketHandler.ActiveShipClient ship) {
        return new Pose(ship.controlPoint, ship.yaw,
                ship.getPhysicsRockingPitch(),
                ship.getPhysicsRockingRoll(),
                ship.getPhysicsRockingY());
    }

    /** Физическая поза в заданной позиции и с заданным рысканием. */
    public static Pose physicsPoseAt(ShipPacketHandler.ActiveShipClient ship, class_243 shipPos, double yawDeg) {
        return new Pose(shipPos, yawDeg,
                ship.getPhysicsRockingPitch(),
                ship.getPhysicsRockingRoll(),
                ship.getPhysicsRockingY());
    }

    /** Поза с интерполированными наклоном/подъёмом — для рендера палубы. */
    public static Pose renderPose(ShipPacketHandler.ActiveShipClient ship, float tickDelta) {
        return new Pose(ship.getInterpolatedPosition(tickDelta),
                ship.getInterpolatedYaw(tickDelta),
                ship.getRockingPitch(tickDelta),
                ship.getRockingRoll(tickDelta),
                ship.getRockingY(tickDelta));
    }

    // ---- Видовой наклон камеры по качке корабля ----

    private static float viewStrength = 0.0f;
    private static float deckRollDeg = 0.0f;
    private static float deckPitchDeg = 0.0f;
    private static final CarriageViewComfort carriageView = new CarriageViewComfort();
    private static String carriageViewShip;

    private static final float VIEW_TILT_SCALE = 0.6f;
    private static final float VIEW_TILT_MAX_DEG = 8.0f;
    private static final float VIEW_FADE_TICKS = 4.0f;

    /** Обновляет плавное затухание и пересчитывает видовой крен/тангаж камеры. */
    public static boolean updateViewTilt(ShipPacketHandler.ActiveShipClient ship, float cameraYawDeg, float tickDelta) {
        // frame is divided by VIEW_FADE_TICKS below, so it is treated as a frame length in ticks;
        // zero, negative or NaN falls back to 1.
        float frame = class_310.method_1551().method_60646().method_60636();
        if (!(frame > 0.0f) || Float.isNaN(frame)) frame = 1.0f;
        // Exponential smoothing: with frame 1, step = 1 - e^-0.25 ≈ 0.22, so viewStrength closes
        // about 22% of the gap to its target per frame, and two half-length frames reach the same
        // value as one full frame.
        float step = 1.0f - (float) Math.exp(-frame / VIEW_FADE_TICKS);
        viewStrength += ((ship != null ? 1.0f : 0.0f) - viewStrength) * step;

        if (ship != null) {
            float pitch = ship.getRockingPitch(tickDelta);
            float roll = ship.getRockingRoll(tickDelta);
            double rel = Math.toRadians(cameraYawDeg - ship.getInterpolatedYaw(tickDelta));
            double sin = Math.sin(rel);
            double cos = Math.cos(rel);
            // Ships with a carriage use the stateful smoother; it is reset when the ship id
            // changes so one carriage's motion does not carry over to the next.
            if (ship.carriage != null) {
                if (carriageViewShip == null || !carriageViewShip.equals(ship.shipId)) {
                    carriageView.reset();
                    carriageViewShip = ship.shipId;
                }
                // frame times 0.05 is the time step handed to the smoother, so frame 1 gives 0.05.
                carriageView.update(pitch, roll, rel, frame * 0.05);
                deckRollDeg = carriageView.roll();
                deckPitchDeg = carriageView.pitch();
            } else {
                carriageViewShip = null;
                carriageView.reset();
                // Ship roll and pitch are rotated by the camera's yaw relative to the ship, scaled
                // by 0.6 and clamped to ±8°. Facing along the ship (rel 0), roll 10 gives view
                // roll 6; facing 90° off, ship pitch 10 becomes view roll -6. Roll 20 would give
                // 12, clamped to 8.
                deckRollDeg = clampTilt((float) ((roll * cos - pitch * sin) * VIEW_TILT_SCALE));
                deckPitchDeg = clampTilt((float) ((roll * sin + pitch * cos) * VIEW_TILT_SCALE));
            }
        } else {
            // Without a ship the last deck angles are kept, so the view fades back out over that
            // tilt as viewStrength decays toward 0.
            carriageViewShip = null;
            carriageView.reset();
        }
        // Reports whether a visible tilt remains, so callers can skip the camera change once
        // strength or both angles are negligible.
        return viewStrength > 0.002f && (Math.abs(deckRollDeg) > 0.01f || Math.abs(deckPitchDeg) > 0.01f);
    }

    /** Поворот камеры вокруг направления взгляда, в радианах. */
    public static float viewRollRad() {
        // Negated, and in radians unlike viewPitchDeg; both are scaled by the faded strength.
        return (float) -Math.toRadians(deckRollDeg * viewStrength);
    }

    public static float viewPitchDeg() {
        return deckPitchDeg * viewStrength;
    }

    private static float clampTilt(float deg) {
        if (deg > VIEW_TILT_MAX_DEG) return VIEW_TILT_MAX_DEG;
        if (deg < -VIEW_TILT_MAX_DEG) return -VIEW_TILT_MAX_DEG;
        return deg;
    }

}
