// Stand-in for Minecraft 1.21.1's ModelPart (net.minecraft.client.model.ModelPart): a model part's pivot and rotation angles.
package net.minecraft;

public class class_630 {
    /** pivotX */
    public float field_3657;
    /** pivotY */
    public float field_3656;
    /** pivotZ */
    public float field_3655;
    /** pitch (radians) */
    public float field_3654;
    /** yaw (radians) */
    public float field_3675;
    /** roll (radians) */
    public float field_3674;

    public class_630() {
    }

    /** setAngles */
    public void method_33425(float pitch, float yaw, float roll) {
        this.field_3654 = pitch;
        this.field_3675 = yaw;
        this.field_3674 = roll;
    }

    /** copyTransform: pivot and angles from another part. */
    public void method_17138(class_630 part) {
        this.field_3657 = part.field_3657;
        this.field_3656 = part.field_3656;
        this.field_3655 = part.field_3655;
        this.field_3654 = part.field_3654;
        this.field_3675 = part.field_3675;
        this.field_3674 = part.field_3674;
    }
}
