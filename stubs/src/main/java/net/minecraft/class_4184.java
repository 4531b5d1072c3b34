// Stand-in for Minecraft 1.21.1's Camera (net.minecraft.client.render.Camera): position, yaw/pitch, rotation quaternion and direction vectors computed as the game does.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private class_1297 focusedEntity;
    /** area: the world the camera was last updated in. */
    private class_1922 field_18710;
    /** pos */
    private class_243 field_18712 = new class_243(0.0, 0.0, 0.0);
    /** horizontalPlane: the forward vector. */
    private final Vector3f field_18714 = new Vector3f(0.0f, 0.0f, -1.0f);
    /** verticalPlane: the up vector. */
    private final Vector3f field_18715 = new Vector3f(0.0f, 1.0f, 0.0f);
    /** diagonalPlane: the left vector. */
    private final Vector3f field_18716 = new Vector3f(-1.0f, 0.0f, 0.0f);
    /** pitch */
    private float field_18717;
    /** yaw */
    private float field_18718;
    /** rotation */
    private final Quaternionf field_21518 = new Quaternionf();
    /** thirdPerson */
    private boolean field_18719;

    public class_4184() {
    }

    /**
     * update: follows the entity's interpolated position at eye height and its interpolated
     * rotation (turned around for the inverse third-person view).
     */
    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.field_18710 = area;
        this.focusedEntity = focusedEntity;
        this.field_18719 = thirdPerson;
        if (focusedEntity == null) return;
        float yaw = focusedEntity.method_5705(tickDelta);
        float pitch = focusedEntity.field_6004 + (focusedEntity.method_36455() - focusedEntity.field_6004) * tickDelta;
        if (thirdPerson && inverseView) {
            yaw += 180.0f;
            pitch = -pitch;
        }
        this.method_19325(yaw, pitch);
        this.method_19327(
            focusedEntity.field_6014 + (focusedEntity.method_23317() - focusedEntity.field_6014) * tickDelta,
            focusedEntity.field_6036 + (focusedEntity.method_23318() - focusedEntity.field_6036) * tickDelta
                + focusedEntity.method_5751(),
            focusedEntity.field_5969 + (focusedEntity.method_23321() - focusedEntity.field_5969) * tickDelta);
    }

    /** setRotation: rotation from yaw/pitch, then the forward/up/left vectors rotated by it. */
    protected void method_19325(float yaw, float pitch) {
        this.field_18717 = pitch;
        this.field_18718 = yaw;
        this.field_21518.rotationYXZ((float) Math.PI - yaw * DEG_TO_RAD, -pitch * DEG_TO_RAD, 0.0f);
        this.field_18714.set(0.0f, 0.0f, -1.0f).rotate(this.field_21518);
        this.field_18715.set(0.0f, 1.0f, 0.0f).rotate(this.field_21518);
        this.field_18716.set(-1.0f, 0.0f, 0.0f).rotate(this.field_21518);
    }

    /** setPos */
    protected void method_19327(double x, double y, double z) {
        this.field_18712 = new class_243(x, y, z);
    }

    /** getPos */
    public class_243 method_19326() {
        return field_18712;
    }

    /** getRotation */
    public Quaternionf method_23767() {
        return field_21518;
    }

    /** isThirdPerson */
    public boolean method_19333() {
        return field_18719;
    }

    /** getFocusedEntity */
    public class_1297 method_19331() {
        return focusedEntity;
    }

    /**
     * getSubmersionType: the fluid at the camera's block, read through the world as the game does: water or lava
     * when the camera is below its surface, else none (powder snow is not looked for).
     */
    public class_5636 method_19334() {
        if (field_18710 == null) return class_5636.field_27888;
        class_2338 pos = class_2338.method_49638(field_18712);
        class_3610 fluid = field_18710.method_8316(pos);
        if (field_18712.field_1351 >= pos.method_10264() + fluid.method_15763(field_18710, pos)) return class_5636.field_27888;
        if (fluid.method_15767(class_3486.field_15517)) return class_5636.WATER;
        return fluid.getFluid() == class_3612.LAVA ? class_5636.LAVA : class_5636.field_27888;
    }
}
