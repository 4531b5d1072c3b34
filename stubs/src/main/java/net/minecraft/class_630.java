// Stand-in for Minecraft 1.21.1's ModelPart (net.minecraft.client.model.ModelPart): a model part's pivot and rotation angles.
package net.minecraft;

public class class_630 {
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    /** pitch (radians) */
    public float field_3654;
    /** yaw (radians) */
    public float field_3675;
    /** roll (radians) */
    public float field_3674;

    public class_630() {
    }

    /** copyTransform: pivot and angles from another part. */
    public void method_17138(class_630 part) {
        this.pivotX = part.pivotX;
        this.pivotY = part.pivotY;
        this.pivotZ = part.pivotZ;
        this.field_3654 = part.field_3654;
        this.field_3675 = part.field_3675;
        this.field_3674 = part.field_3674;
    }
}
