// Stand-in for GeckoLib 4's RenderUtil: the client clock in ticks and the matrix-stack steps that place bones and cubes.
package software.bernie.geckolib.util;

import net.minecraft.class_243;
import net.minecraft.class_4587;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class RenderUtil {
    private static final long START = System.nanoTime();

    private RenderUtil() {
    }

    /** Ticks (1/20 s) elapsed on the client clock. */
    public static double getCurrentTick() {
        return (System.nanoTime() - START) / 50_000_000.0;
    }

    public static void translateToPivotPoint(class_4587 poseStack, GeoCube cube) {
        class_243 pivot = cube.pivot();
        poseStack.method_22904(pivot.field_1352 / 16.0, pivot.field_1351 / 16.0, pivot.field_1350 / 16.0);
    }

    public static void translateAwayFromPivotPoint(class_4587 poseStack, GeoCube cube) {
        class_243 pivot = cube.pivot();
        poseStack.method_22904(-pivot.field_1352 / 16.0, -pivot.field_1351 / 16.0, -pivot.field_1350 / 16.0);
    }

    /** Applies the cube's rotation about Z, then Y, then X. */
    public static void rotateMatrixAroundCube(class_4587 poseStack, GeoCube cube) {
        class_243 rotation = cube.rotation();
        poseStack.method_22907(new Quaternionf().rotationZ((float) rotation.field_1350));
        poseStack.method_22907(new Quaternionf().rotationY((float) rotation.field_1351));
        poseStack.method_22907(new Quaternionf().rotationX((float) rotation.field_1352));
    }

    public static void translateMatrixToBone(class_4587 poseStack, GeoBone bone) {
        poseStack.method_22904(-bone.getPosX() / 16.0, bone.getPosY() / 16.0, bone.getPosZ() / 16.0);
    }

    public static void translateToPivotPoint(class_4587 poseStack, GeoBone bone) {
        poseStack.method_22904(bone.getPivotX() / 16.0, bone.getPivotY() / 16.0, bone.getPivotZ() / 16.0);
    }

    public static void translateAwayFromPivotPoint(class_4587 poseStack, GeoBone bone) {
        poseStack.method_22904(-bone.getPivotX() / 16.0, -bone.getPivotY() / 16.0, -bone.getPivotZ() / 16.0);
    }

    /** Applies the bone's rotation about Z, then Y, then X. */
    public static void rotateMatrixAroundBone(class_4587 poseStack, GeoBone bone) {
        if (bone.getRotZ() != 0) {
            poseStack.method_22907(new Quaternionf().rotationZ(bone.getRotZ()));
        }
        if (bone.getRotY() != 0) {
            poseStack.method_22907(new Quaternionf().rotationY(bone.getRotY()));
        }
        if (bone.getRotX() != 0) {
            poseStack.method_22907(new Quaternionf().rotationX(bone.getRotX()));
        }
    }

    public static void scaleMatrixForBone(class_4587 poseStack, GeoBone bone) {
        poseStack.method_22905(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    /** Moves the stack into the bone's animated frame: offset, then rotation and scale about its pivot. */
    public static void prepMatrixForBone(class_4587 poseStack, GeoBone bone) {
        translateMatrixToBone(poseStack, bone);
        translateToPivotPoint(poseStack, bone);
        rotateMatrixAroundBone(poseStack, bone);
        scaleMatrixForBone(poseStack, bone);
        translateAwayFromPivotPoint(poseStack, bone);
    }

    /** Keeps a flat cube's normal on the positive side of the axes the flatness affects. */
    public static void fixInvertedFlatCube(GeoCube cube, Vector3f normal) {
        class_243 size = cube.size();
        if (normal.x() < 0 && (size.field_1351 == 0 || size.field_1350 == 0)) {
            normal.mul(-1, 1, 1);
        }
        if (normal.y() < 0 && (size.field_1352 == 0 || size.field_1350 == 0)) {
            normal.mul(1, -1, 1);
        }
        if (normal.z() < 0 && (size.field_1352 == 0 || size.field_1351 == 0)) {
            normal.mul(1, 1, -1);
        }
    }
}
