// Stand-in for Minecraft 1.21.1's LivingEntity (net.minecraft.entity.LivingEntity): head/body yaw, limbs, equipment, health and simple movement physics for the mod to run without the game.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class class_1309 extends class_1297 {

    public final class_8080 field_42108 = new class_8080();   // limbAnimator
    protected int field_6210;                                  // bodyTrackingIncrements
    protected int field_6265;                                  // headTrackingIncrements
    public float field_6283, field_6220;                       // bodyYaw, prevBodyYaw
    public float field_6241, field_6259;                       // headYaw, prevHeadYaw
    protected boolean field_6282;                              // jumping

    private float health = 20.0f;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Set<class_6880<class_1291>> activeEffects = new HashSet<>();
    private class_1799 activeItemStack = class_1799.field_8037;
    private boolean handSwinging;
    private int handSwingTicks;

    protected class_1309(class_1937 world, float width, float height) {
        super(world, width, height);
    }

    // ── health and effects ──
    public float method_6032() { return health; }
    public boolean method_29504() { return health <= 0.0f; }
    public boolean method_6059(class_6880<class_1291> effect) { return activeEffects.contains(effect); }

    // ── equipment and hands ──
    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack == null ? class_1799.field_8037 : stack);
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    /**
     * activeItemStack is never changed in this stub, so this is always false, unlike the game,
     * where it is true while the entity uses an item.
     */
    public boolean method_6115() { return !activeItemStack.method_7960(); }

    /**
     * The hand is ignored here, while the game records which hand swings.
     */
    public void method_6104(class_1268 hand) {
        if (!handSwinging || handSwingTicks < 0) {
            handSwingTicks = -1;
            handSwinging = true;
        }
    }

    // ── rotation ──
    @Override
    public void method_5847(float headYaw) { this.field_6241 = headYaw; }

    @Override
    public float method_49476() { return 0.6f; }

    /** True in a block of the climbable block tag (ladders, vines, ...); never for spectators. */
    public boolean method_6101() {
        if (method_7325() || method_37908() == null) return false;
        class_2680 state = method_37908().method_8320(method_24515());
        return state != null && state.method_26164(class_3481.field_22414);
    }

    // ── ticking ──
    @Override
    public void method_5773() {
        field_6220 = field_6283;
        field_6259 = field_6241;
        super.method_5773();
        if (method_5869()) {
            // Air stops at -20 without drowning damage, unlike the game, which hurts the entity
            // and resets air to 0 there.
            method_5855(Math.max(-20, method_5669() - 1));
        } else {
            method_5855(Math.min(300, method_5669() + 4));
        }
        if (handSwinging && ++handSwingTicks >= 6) {
            handSwingTicks = 0;
            handSwinging = false;
        }
        method_6007();
        // The body trails the head by at most 50 degrees.
        float diff = wrapDegrees(field_6241 - field_6283);
        if (diff > 50.0f) field_6283 += diff - 50.0f;
        if (diff < -50.0f) field_6283 += diff + 50.0f;
    }

    /** Velocity through collisions (climbing: up at 0.2 while against a wall or jumping), then gravity and drag, then the walking animation. */
    public void method_6007() {
        // These only count down here; the game also moves the entity toward its synced position
        // while they are above 0.
        if (field_6210 > 0) field_6210--;
        if (field_6265 > 0) field_6265--;
        class_243 v = method_18798();
        double vx = Math.abs(v.field_1352) < 0.003 ? 0.0 : v.field_1352;
        double vy = Math.abs(v.field_1351) < 0.003 ? 0.0 : v.field_1351;
        double vz = Math.abs(v.field_1350) < 0.003 ? 0.0 : v.field_1350;
        if (method_6101()) vy = Math.max(vy, -0.15);
        method_18800(vx, vy, vz);
        double startX = method_23317(), startZ = method_23321();
        method_5784(class_1313.field_6308, method_18798());
        v = method_18798();
        if ((field_5976 || field_6282) && method_6101()) v = new class_243(v.field_1352, 0.2, v.field_1350);
        double friction = method_24828() ? 0.6 * 0.91 : 0.91;
        double gravity = field_5960 ? 0.0 : 0.08;
        method_18800(v.field_1352 * friction, (v.field_1351 - gravity) * 0.98, v.field_1350 * friction);
        double dx = method_23317() - startX, dz = method_23321() - startZ;
        field_42108.method_48568((float) Math.min(Math.sqrt(dx * dx + dz * dz) * 4.0, 1.0), 0.4f);
    }

    private static float wrapDegrees(float degrees) {
        float f = degrees % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }
}
