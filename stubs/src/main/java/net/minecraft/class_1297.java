// Stand-in for Minecraft 1.21.1's Entity (net.minecraft.entity.Entity): position, rotation, velocity and bounding box for the mod to run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {

    /** Entity.RemovalReason, in the game's order. */
    public enum class_5529 {
        field_26998, // KILLED
        field_26999, // DISCARDED
        field_27000, // UNLOADED_TO_CHUNK
        field_27001, // UNLOADED_WITH_PLAYER
        field_27002  // CHANGED_DIMENSION
    }

    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    private class_1937 world;
    private int id = CURRENT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();

    private double x, y, z;
    private class_243 pos = class_243.field_1353;
    private class_2338 blockPos = class_2338.field_10980;
    private class_238 boundingBox;
    private final float width, height;

    public double field_6014, field_6036, field_5969;   // prevX, prevY, prevZ
    public double field_6038, field_5971, field_5989;   // lastRenderX, lastRenderY, lastRenderZ
    private float yaw, pitch;
    public float field_5982, field_6004;                 // prevYaw, prevPitch
    public float field_5973, field_6039;                 // horizontalSpeed, prevHorizontalSpeed
    public float field_6017;                             // fallDistance
    public int field_6012;                               // age
    public boolean field_5960;                           // noClip

    private class_243 velocity = class_243.field_1353;
    private boolean onGround;
    public boolean field_5976;                           // horizontalCollision
    private boolean verticalCollision;
    private boolean sneaking, invisible, swimming;
    private boolean touchingWater, submergedInWater;
    private int fireTicks;
    private int air = 300;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private class_5529 removalReason;

    /** The box is {@code width} wide on x and z and {@code height} tall, centred on the feet position. */
    protected class_1297(class_1937 world, float width, float height) {
        this.world = world;
        this.width = width;
        this.height = height;
        method_5814(0.0, 0.0, 0.0);
    }

    // ── identity ──
    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    public class_1937 method_37908() { return world; }

    // ── position ──
    public class_243 method_19538() { return pos; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public int method_31477() { return blockPos.method_10263(); }
    public int method_31479() { return blockPos.method_10260(); }
    public class_2338 method_24515() { return blockPos; }

    /** Sets the position only; the bounding box stays where it was (as in the game's setPos). */
    public void method_23327(double x, double y, double z) {
        if (this.x != x || this.y != y || this.z != z) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.pos = new class_243(x, y, z);
            this.blockPos = class_2338.method_49637(x, y, z);
        }
    }

    /** Sets the position and moves the bounding box with it. */
    public void method_5814(double x, double y, double z) {
        method_23327(x, y, z);
        this.boundingBox = calculateBoundingBox();
    }

    public void method_33574(class_243 pos) {
        method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /** updateTrackedPositionAndAngles: the server's new place for this entity; the stand-in moves it there at once. */
    public void method_5759(double x, double y, double z, float yaw, float pitch, int interpolationSteps) {
        // The interpolation step count is ignored and the previous-tick values are reset too, so
        // rendering shows no motion between the old place and the new; the game's base Entity only
        // sets position and rotation here.
        method_5808(x, y, z, yaw, pitch);
    }

    /** setPosition plus rotation, with the previous-tick values reset to the same place. */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        method_22862();
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(lerp(tickDelta, field_6014, x), lerp(tickDelta, field_6036, y), lerp(tickDelta, field_5969, z));
    }

    public double method_5707(class_243 vec) {
        double dx = x - vec.field_1352, dy = y - vec.field_1351, dz = z - vec.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    // ── eyes and look ──
    public float method_5751() { return height * 0.85f; }
    public double method_23320() { return y + method_5751(); }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    public class_243 method_5836(float tickDelta) {
        return new class_243(lerp(tickDelta, field_6014, x), lerp(tickDelta, field_6036, y) + method_5751(),
                lerp(tickDelta, field_5969, z));
    }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }

    public void method_36456(float yaw) {
        if (Float.isFinite(yaw)) this.yaw = yaw % 360.0f;
    }

    public void method_36457(float pitch) {
        if (Float.isFinite(pitch)) this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch % 360.0f));
    }

    public float method_5705(float tickDelta) {
        return tickDelta == 1.0f ? yaw : (float) lerp(tickDelta, field_5982, yaw);
    }

    public float method_5695(float tickDelta) {
        return tickDelta == 1.0f ? pitch : (float) lerp(tickDelta, field_6004, pitch);
    }

    public class_243 method_5828(float tickDelta) {
        return rotationVector(method_5695(tickDelta), method_5705(tickDelta));
    }

    protected final class_243 rotationVector(float pitch, float yaw) {
        double p = Math.toRadians(pitch);
        double w = -Math.toRadians(yaw);
        double cw = Math.cos(w), sw = Math.sin(w), cp = Math.cos(p), sp = Math.sin(p);
        return new class_243(sw * cp, -sp, cw * cp);
    }

    /** raycast: the blocks' outlines (and fluids, when asked) along the look, from the eyes up to maxDistance. */
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        class_243 eye = method_5836(tickDelta);
        class_243 end = eye.method_1019(method_5828(tickDelta).method_1021(maxDistance));
        return world.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17559,
                includeFluids ? class_3959.class_242.field_1347 : class_3959.class_242.field_1348, this));
    }

    /** Mouse look: 0.15 degrees per cursor unit, pitch kept within ±90. */
    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        float dPitch = (float) cursorDeltaY * 0.15f;
        float dYaw = (float) cursorDeltaX * 0.15f;
        method_36457(pitch + dPitch);
        method_36456(yaw + dYaw);
        field_6004 = Math.max(-90.0f, Math.min(90.0f, field_6004 + dPitch));
        field_5982 += dYaw;
    }

    /** Entities without a head turn with their body; LivingEntity keeps its own head yaw. */
    public void method_5847(float headYaw) {}

    // ── velocity and movement ──
    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 velocity) { this.velocity = velocity; }
    public void method_18800(double x, double y, double z) { method_18799(new class_243(x, y, z)); }

    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }

    public float method_49476() { return 0.0f; }

    /** move: by {@code movement}, clipped against the world's collision shapes unless noClip is set. */
    public void method_5784(class_1313 type, class_243 movement) {
        // Unlike the game's move, which also handles pistons, sneaking at ledges, the
        // stuck-in-block multiplier, block landing and step effects, this only clips, moves and
        // updates the collision flags, fall distance, velocity and walked distance.
        if (field_5960) {
            method_5814(x + movement.field_1352, y + movement.field_1351, z + movement.field_1350);
            field_5976 = verticalCollision = false;
            return;
        }
        class_243 moved = method_17835(movement);
        if (moved.method_1027() > 1.0E-7) {
            method_5814(x + moved.field_1352, y + moved.field_1351, z + moved.field_1350);
        }
        boolean xHit = !almostEqual(movement.field_1352, moved.field_1352);
        boolean zHit = !almostEqual(movement.field_1350, moved.field_1350);
        field_5976 = xHit || zHit;
        verticalCollision = movement.field_1351 != moved.field_1351;
        onGround = verticalCollision && movement.field_1351 < 0.0;
        if (onGround) {
            field_6017 = 0.0f;
        } else if (moved.field_1351 < 0.0) {
            field_6017 -= (float) moved.field_1351;
        }
        if (field_5976 || verticalCollision) {
            method_18800(xHit ? 0.0 : velocity.field_1352, verticalCollision ? 0.0 : velocity.field_1351,
                    zHit ? 0.0 : velocity.field_1350);
        }
        double dx = moved.field_1352, dz = moved.field_1350;
        field_5973 += (float) Math.sqrt(dx * dx + dz * dz) * 0.6f;
    }

    /**
     * Clips {@code movement} against the entity and block collision shapes of the world around the
     * swept box: Y first, then the larger of X/Z last. With a step height, a blocked horizontal move on
     * the ground may step up onto the obstacle.
     */
    protected class_243 method_17835(class_243 movement) {
        class_238 box = method_5829();
        if (world == null || movement.method_1027() == 0.0) return movement;
        List<class_265> shapes = collisionShapes(box.method_18804(movement));
        class_243 result = clip(box, movement, shapes);
        float step = method_49476();
        boolean blockedX = movement.field_1352 != result.field_1352;
        boolean blockedZ = movement.field_1350 != result.field_1350;
        boolean landing = movement.field_1351 != result.field_1351 && movement.field_1351 < 0.0;
        if (step > 0.0f && (onGround || landing) && (blockedX || blockedZ)) {
            class_243 stepUp = new class_243(movement.field_1352, step, movement.field_1350);
            List<class_265> stepShapes = collisionShapes(box.method_18804(stepUp));
            class_243 lifted = clip(box, stepUp, stepShapes);
            class_238 raised = box.method_989(0.0, lifted.field_1351, 0.0);
            double down = -lifted.field_1351 + Math.min(0.0, movement.field_1351);
            double settle = class_259.method_1085(class_2350.class_2351.field_11052,
                    raised.method_989(lifted.field_1352, 0.0, lifted.field_1350), stepShapes, down);
            class_243 stepped = new class_243(lifted.field_1352, lifted.field_1351 + settle, lifted.field_1350);
            if (stepped.method_37268() > result.method_37268()) return stepped;
        }
        return result;
    }

    private List<class_265> collisionShapes(class_238 query) {
        List<class_265> shapes = new ArrayList<>(world.method_20743(this, query));
        for (class_265 shape : world.method_20812(this, query)) shapes.add(shape);
        return shapes;
    }

    private static class_243 clip(class_238 box, class_243 movement, List<class_265> shapes) {
        if (shapes.isEmpty()) return movement;
        double dx = movement.field_1352, dy = movement.field_1351, dz = movement.field_1350;
        if (dy != 0.0) {
            dy = class_259.method_1085(class_2350.class_2351.field_11052, box, shapes, dy);
            if (dy != 0.0) box = box.method_989(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = class_259.method_1085(class_2350.class_2351.field_11051, box, shapes, dz);
            if (dz != 0.0) box = box.method_989(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = class_259.method_1085(class_2350.class_2351.field_11048, box, shapes, dx);
            if (!zFirst && dx != 0.0) box = box.method_989(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) {
            dz = class_259.method_1085(class_2350.class_2351.field_11051, box, shapes, dz);
        }
        return new class_243(dx, dy, dz);
    }

    // ── bounding box ──
    public class_238 method_5829() { return boundingBox; }

    protected class_238 calculateBoundingBox() {
        double half = width / 2.0;
        return new class_238(x - half, y, z - half, x + half, y + height, z + half);
    }

    // ── state flags ──
    public boolean method_5715() { return sneaking; }
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
    public boolean method_5767() { return invisible; }
    public boolean method_5681() { return swimming; }
    public boolean method_5799() { return touchingWater; }
    public boolean method_5869() { return submergedInWater; }
    public boolean method_5809() { return fireTicks > 0; }
    public int method_5669() { return air; }
    public void method_5855(int air) { this.air = air; }
    public boolean method_7325() { return false; }

    // ── vehicle ──
    public class_1297 method_5854() { return vehicle; }

    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ── removal ──
    public boolean method_31481() { return removalReason != null; }

    public void method_5650(class_5529 reason) {
        if (removalReason == null) removalReason = reason;
        method_5848();
        for (class_1297 passenger : List.copyOf(passengers)) passenger.method_5848();
    }

    // ── ticking ──
    /** Copies the current position and rotation into the previous-tick and last-render fields. */
    public void method_22862() {
        field_6014 = field_6038 = x;
        field_6036 = field_5971 = y;
        field_5969 = field_5989 = z;
        field_5982 = yaw;
        field_6004 = pitch;
    }

    /** One game tick: previous values, age, water state and fire. */
    public void method_5773() {
        // Here tick itself resets the previous values and raises the age; in the game the world
        // does both before calling tick, and baseTick there also handles portals, lava, fire
        // damage and more.
        method_22862();
        field_6012++;
        field_6039 = field_5973;
        updateWaterState();
        if (fireTicks > 0) fireTicks--;
    }

    private void updateWaterState() {
        if (world == null) return;
        touchingWater = method_5692(class_3486.field_15517, 0.014);
        method_5630();
    }

    /** updateMovementInFluid: whether the fluid at the feet is of that tag (the stand-in pushes nothing). */
    public boolean method_5692(class_6862<class_3611> tag, double speed) {
        // Only the block at the feet is read, while the game checks every fluid block the bounding
        // box overlaps and compares with the fluid's height.
        class_3610 fluid = world.method_8316(blockPos);
        return fluid != null && fluid.method_15767(tag);
    }

    /** updateSubmergedInWaterState: water at the eyes' block. */
    void method_5630() {
        // The game tests a point slightly below the eyes against the fluid's height in that block;
        // here any water in the eyes' block counts.
        submergedInWater = isWater(world.method_8316(class_2338.method_49637(x, method_23320(), z)));
    }

    private static boolean isWater(class_3610 fluid) {
        return fluid != null && fluid.method_15767(class_3486.field_15517);
    }

    // ── helpers ──
    protected static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static boolean almostEqual(double a, double b) {
        return Math.abs(a - b) < 1.0E-5;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
