// Stand-in for GeckoLib 4's GeoObjectRenderer: renders a non-entity GeoAnimatable by animating its baked model and walking the bones into a vertex consumer.
package software.bernie.geckolib.renderer;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public class GeoObjectRenderer<T extends GeoAnimatable> {
    /** Minecraft's packed "no overlay" value (OverlayTexture.DEFAULT_UV). */
    private static final int NO_OVERLAY = 10 << 16;

    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected Matrix4f objectRenderTranslations = new Matrix4f();

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    public long getInstanceId(T animatable) {
        return System.identityHashCode(animatable);
    }

    public class_2960 getTextureLocation(T animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    public class_1921 getRenderType(T animatable, class_2960 texture, @Nullable class_4597 bufferSource, float partialTick) {
        return class_1921.method_23578(texture);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    /** Draws the animatable at the current pose. */
    public void render(class_4587 poseStack, T animatable, @Nullable class_4597 bufferSource, @Nullable class_1921 renderType,
                       @Nullable class_4588 buffer, int packedLight, float partialTick) {
        // This goes straight to preRender and actuallyRender; GeckoLib's defaultRender also fires
        // the pre- and post-render events and runs the render layers and postRender, none of which
        // happen in this stub.
        this.animatable = animatable;
        poseStack.method_22903();
        try {
            BakedGeoModel bakedModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
            if (renderType == null) {
                renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
            }
            if (buffer == null && bufferSource != null && renderType != null) {
                buffer = bufferSource.getBuffer(renderType);
            }
            int colour = getRenderColor(animatable, partialTick, packedLight).argbInt();
            preRender(poseStack, animatable, bakedModel, bufferSource, buffer, false, partialTick, packedLight, NO_OVERLAY, colour);
            actuallyRender(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, false, partialTick,
                    packedLight, NO_OVERLAY, colour);
        } finally {
            poseStack.method_22909();
        }
    }

    /** Records the object's pose, scales the model and centres it on the block. */
    public void preRender(class_4587 poseStack, T animatable, BakedGeoModel model, @Nullable class_4597 bufferSource,
                          @Nullable class_4588 buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, int colour) {
        this.objectRenderTranslations = new Matrix4f(poseStack.method_23760().method_23761());
        scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model, isReRender, partialTick,
                packedLight, packedOverlay);
        poseStack.method_22904(0.5, 0.51, 0.5);
    }

    public void scaleModelForRender(float widthScale, float heightScale, class_4587 poseStack, T animatable,
                                    BakedGeoModel model, boolean isReRender, float partialTick, int packedLight,
                                    int packedOverlay) {
        if (!isReRender && (widthScale != 1 || heightScale != 1)) {
            poseStack.method_22905(widthScale, heightScale, widthScale);
        }
    }

    /** Runs the animations (unless re-rendering) and renders every root bone. */
    public void actuallyRender(class_4587 poseStack, T animatable, BakedGeoModel model, class_1921 renderType,
                               class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick,
                               int packedLight, int packedOverlay, int colour) {
        poseStack.method_22903();
        try {
            if (!isReRender) {
                AnimationState<T> animationState = new AnimationState<>(animatable, 0, 0, partialTick, false);
                animationState.setData(DataTickets.TICK, animatable.getTick(animatable));
                getGeoModel().handleAnimations(animatable, getInstanceId(animatable), animationState, partialTick);
            }
            if (buffer == null) {
                return;
            }
            for (GeoBone bone : model.topLevelBones()) {
                renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                        partialTick, packedLight, packedOverlay, colour);
            }
        } finally {
            poseStack.method_22909();
        }
    }

    /**
     * GeckoLib's version also records the model, local and world matrices of bones that track
     * them; here a bone's transform is only pushed, applied to its cubes and children, and popped.
     */
    public void renderRecursively(class_4587 poseStack, T animatable, GeoBone bone, class_1921 renderType,
                                  class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        poseStack.method_22903();
        try {
            RenderUtil.prepMatrixForBone(poseStack, bone);
            renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
            renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, colour);
        } finally {
            poseStack.method_22909();
        }
    }

    public void renderChildBones(class_4587 poseStack, T animatable, GeoBone bone, class_1921 renderType,
                                 class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick,
                                 int packedLight, int packedOverlay, int colour) {
        if (bone.isHidingChildren()) {
            return;
        }
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, colour);
        }
    }

    public void renderCubesOfBone(class_4587 poseStack, GeoBone bone, class_4588 buffer, int packedLight,
                                  int packedOverlay, int colour) {
        if (bone.isHidden()) {
            return;
        }
        for (GeoCube cube : bone.getCubes()) {
            poseStack.method_22903();
            try {
                renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
            } finally {
                poseStack.method_22909();
            }
        }
    }

    public void renderCube(class_4587 poseStack, GeoCube cube, class_4588 buffer, int packedLight, int packedOverlay,
                           int colour) {
        RenderUtil.translateToPivotPoint(poseStack, cube);
        RenderUtil.rotateMatrixAroundCube(poseStack, cube);
        RenderUtil.translateAwayFromPivotPoint(poseStack, cube);
        Matrix3f normalMatrix = poseStack.method_23760().method_23762();
        Matrix4f pose = new Matrix4f(poseStack.method_23760().method_23761());
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) {
                continue;
            }
            Vector3f normal = normalMatrix.transform(new Vector3f(quad.normal()));
            RenderUtil.fixInvertedFlatCube(cube, normal);
            createVerticesOfQuad(quad, pose, normal, buffer, packedLight, packedOverlay, colour);
        }
    }

    public void createVerticesOfQuad(GeoQuad quad, Matrix4f pose, Vector3f normal, class_4588 buffer, int packedLight,
                                     int packedOverlay, int colour) {
        Vector4f p = new Vector4f();
        for (GeoVertex vertex : quad.vertices()) {
            Vector3f position = vertex.position();
            pose.transform(p.set(position.x(), position.y(), position.z(), 1));
            buffer.method_23919(p.x(), p.y(), p.z(), colour, vertex.texU(), vertex.texV(), packedOverlay, packedLight,
                    normal.x(), normal.y(), normal.z());
        }
    }
}
