/*
 * Draws carriages through GeckoLib, with one cached renderer per model name. draw refreshes the
 * visual's partial tick, doors and rig sample, flips and offsets the pose stack, then renders;
 * drawShadow reuses it with a static shadow flag that discards glass. During a render, quads whose
 * average V falls in the glass band go to a shared static buffer, which finishGlass flushes after
 * the world buffers whenever glass was written. When a rig frame and body pose exist, axle,
 * animal, drawbar and outer-trace bones are detached from the body's tilt and placed from the rig.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageProfile;
import com.daldelin.airships.carriage.CarriageRig;
import com.daldelin.airships.client.ships.ShipBlockRaycast;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_9799;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.RenderUtil;

@SuppressWarnings({"deprecation", "null", "removal"})
public final class CarriageRenderer extends GeoObjectRenderer<CarriageVisual> {
    // One renderer per model string, built on first lookup in of() and reused; each holds its own
    // model, profile and mesh cache.
    private static final Map<String, CarriageRenderer> BY_MODEL = new HashMap<>();
    // The glass band in V is [GLASS_START_V, GLASS_END_V): createVerticesOfQuad includes the start
    // and excludes the end.
    private static final float GLASS_START_V = 0.457_142_86F;
    private static final float GLASS_END_V = 0.914_285_7F;

    private final CarriageMeshCache meshes = new CarriageMeshCache();
    // Target for glass quads during one actuallyRender call; it is null outside that call and when
    // the profile has no glass, which turns glass routing off in createVerticesOfQuad.
    private class_4588 glassBuffer;
    // Shared by all renderers and created lazily on the first render with a 16384-byte allocator;
    // its contents are drawn only by finishGlass.
    private static class_4597.class_4598 glassBuffers;
    // Set after a non-shadow render that had glass, so finishGlass flushes only when something was
    // written.
    private static boolean glassPending;
    private final CarriageProfile profile;
    private final CarriageProfile.Render bones;
    // True only during a drawShadow call; actuallyRender reads it to discard glass and to leave
    // glassPending unset.
    private static boolean shadow;

    private CarriageRenderer(CarriageProfile profile) {
        super(new Model(profile));
        this.profile = profile;
        bones = profile.render;
    }

    private static CarriageRenderer of(CarriageVisual visual) {
        return BY_MODEL.computeIfAbsent(visual.state.model,
            model -> new CarriageRenderer(CarriageProfile.of(model)));
    }

    // The renderer is shared by every carriage of the same model, so its animatable is pointed at
    // this visual, and the visual's partial, door and rig values are refreshed before render reads
    // them.
    public static void draw(
        class_4587 matrices, class_4597 buffers, CarriageVisual visual, int light, float delta
    ) {
        CarriageRenderer renderer = of(visual);
        visual.partial = delta;
        visual.sampleDoors();
        visual.renderedRig = visual.sampleRig();
        renderer.animatable = visual;
        ShipBlockRaycast.invalidateResult();
        class_1921 layer = class_1921.method_23578(renderer.getGeoModel().getTextureResource(visual));
        matrices.method_22903();
        // Half a turn about the vertical plus the shift below places the model in the caller's
        // frame; harness() negates x and z to match this flip.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        matrices.method_22904(-0.5D, -0.51D, -0.5D);
        try {
            renderer.render(matrices, visual, buffers, layer, buffers.getBuffer(layer), light, delta);
        } finally {
            matrices.method_22909();
        }
    }

    public static void drawShadow(
        class_4587 matrices, class_4597 buffers, CarriageVisual visual, float delta
    ) {
        // The flag is static, so a shadow draw must not overlap a normal draw; it is reset in
        // finally even if draw throws.
        shadow = true;
        try {
            draw(matrices, buffers, visual, 0xF000F0, delta);
        } finally {
            shadow = false;
        }
    }

    // Vertex sink that records nothing: every call returns itself, so glass quads in the shadow
    // pass are accepted and dropped.
    private static final class_4588 DISCARD = new class_4588() {
        @Override public class_4588 method_22912(float x, float y, float z) { return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_60796(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
    };

    // Splits the translucent glass UV band out to its own buffer; in the shadow pass glass is discarded.
    @Override
    public void actuallyRender(
        class_4587 poseStack,
        CarriageVisual model,
        BakedGeoModel bakedModel,
        class_1921 renderType,
        class_4597 bufferSource,
        class_4588 buffer,
        boolean isReRender,
        float partialTick,
        int packedLight,
        int packedOverlay,
        int colour
    ) {
        class_2960 texture = getTextureLocation(model);
        class_1921 mainType = class_1921.method_23578(texture);
        if (glassBuffers == null) {
            glassBuffers = class_4597.method_22991(new class_9799(16384));
        }
        class_1921 glassType = class_1921.method_23588(texture);
        // Only the dilizhans profile has a glass band; for other profiles glassBuffer stays null
        // and the mesh cache gets 2F for both bounds in place of the band.
        boolean hasGlass = bones.dilizhans();
        glassBuffer = hasGlass ? (shadow ? DISCARD : glassBuffers.getBuffer(glassType)) : null;
        meshes.prepare(bakedModel, hasGlass ? GLASS_START_V : 2F, hasGlass ? GLASS_END_V : 2F);
        try {
            super.actuallyRender(poseStack, model, bakedModel, mainType, bufferSource,
                bufferSource.getBuffer(mainType), isReRender, partialTick, packedLight, packedOverlay, colour);
            // glassPending is set only after the main pass returns normally, and never in the
            // shadow pass, where glass went to DISCARD.
            if (hasGlass && !shadow) {
                glassPending = true;
            }
        } finally {
            // Cleared in finally so quads built outside this call cannot reach a stale glass
            // buffer.
            glassBuffer = null;
        }
    }

    // The glass draw runs after the world buffers so it blends over whatever is already there.
    public static void finishGlass(class_4597.class_4598 worldBuffers) {
        if (!glassPending) {
            return;
        }
        // The flag is cleared before flushing, so a failed flush is not retried on a later call
        // unless new glass is drawn.
        glassPending = false;
        worldBuffers.method_22993();
        glassBuffers.method_22993();
    }

    @Override
    public void renderCubesOfBone(
        class_4587 poseStack,
        GeoBone bone,
        class_4588 buffer,
        int packedLight,
        int packedOverlay,
        int colour
    ) {
        if (bone.isHidden()) {
            return;
        }
        packedLight = CarriageLantern.boneLight(profile.model, bone.getName(), packedLight);
        // The mesh cache draws the bone when it can and sends glass to glassBuffer; when emit
        // returns false the bone falls back to GeckoLib's per-cube path, whose quads still pass
        // through createVerticesOfQuad for glass routing.
        if (!meshes.emit(bone, poseStack.method_23760(), buffer, glassBuffer, packedLight, packedOverlay, colour)) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    @Override
    public void createVerticesOfQuad(
        GeoQuad quad,
        Matrix4f pose,
        Vector3f normal,
        class_4588 buffer,
        int packedLight,
        int packedOverlay,
        int colour
    ) {
        // A whole quad is classed by the mean V of its vertices, so all of them go to one buffer.
        // Example: V values 0.5, 0.5, 0.6 and 0.6 average 0.55, inside the band, so the quad goes
        // to glass; an average of 0.95 stays in the main buffer. A quad with no vertices gives
        // NaN, which fails both comparisons.
        float v = 0F;
        for (GeoVertex vertex : quad.vertices()) {
            v += vertex.texV();
        }
        v /= quad.vertices().length;
        boolean glass = glassBuffer != null && v >= GLASS_START_V && v < GLASS_END_V;
        super.createVerticesOfQuad(quad, pose, normal, glass ? glassBuffer : buffer, packedLight, packedOverlay, colour);
    }

    // Undoes the body's roll and pitch so the part can be placed from the rig instead.
    private static void independent(class_4587 poseStack, CarriageGeometry.Pose body) {
        // The half turn matches the one draw applies, and roll then pitch are removed in the
        // reverse of the order pose() applies them.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180F));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees((float) -body.roll));
        poseStack.method_22907(class_7833.field_40714.rotationDegrees((float) -body.pitch));
    }

    private static void pose(class_4587 poseStack, CarriageGeometry.Pose pose) {
        poseStack.method_22904(pose.origin.x(), pose.origin.y(), pose.origin.z());
        // Yaw is negated while pitch and roll are used as given; the yaw, pitch, roll order must
        // stay the inverse of independent().
        poseStack.method_22907(class_7833.field_40716.rotationDegrees((float) -pose.yaw));
        poseStack.method_22907(class_7833.field_40714.rotationDegrees((float) pose.pitch));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees((float) pose.roll));
    }

    // Finds where a harness trace attaches on the animated horse: side 1 uses the first horse's
    // bones and any other side the second. The root and body bone transforms are stacked on an
    // empty pose stack, a fixed model point in pixels divided by 16 is carried through them, and
    // the result, with x and z negated for the renderer's half turn, is mapped to world space
    // through that horse's rig frame.
    private CarriageGeometry.Vec harness(CarriageVisual visual, int side) {
        class_4587 animated = new class_4587();
        String root = side == 1 ? "full_body_horse" : "full_body_horse_2";
        String body = side == 1 ? "body" : "horse2_body";
        for (String name : new String[] { root, body }) {
            GeoBone bone = getGeoModel().getAnimationProcessor().getBone(name);
            // A missing bone is skipped, so that level leaves the point unmoved.
            if (bone != null) {
                RenderUtil.prepMatrixForBone(animated, bone);
            }
        }
        Vector3f point = new Vector3f(
            (float) ((side == 1 ? -14.55D : 14.55D) / 16D),
            1.0159513F,
            (float) ((side == 1 ? -68.7D : -68.05D) / 16D)
        );
        animated.method_23760().method_23761().transformPosition(point);
        return visual.renderedRig.horse(profile, visual.renderBody, side).world(
            new CarriageGeometry.Vec(-point.x, point.y, -point.z)
        );
    }

    // Stretches a bone modelled from restStart along its local z onto the segment start to end:
    // translate to start, yaw by atan2(dx, dz), pitch by -atan2(dy, horizontal), scale z by length
    // over restLength, then move restStart to the origin. Example: start (0,0,0) and end (0,3,4)
    // give yaw 0, pitch about -36.9 degrees and length 5, so a restLength of 2.5 scales z by 2.
    private static void segment(
        class_4587 poseStack,
        CarriageGeometry.Vec start,
        CarriageGeometry.Vec end,
        CarriageGeometry.Vec restStart,
        double restLength
    ) {
        CarriageGeometry.Vec delta = end.subtract(start);
        double horizontal = Math.hypot(delta.x(), delta.z());
        poseStack.method_22904(start.x(), start.y(), start.z());
        poseStack.method_22907(class_7833.field_40716.rotation((float) Math.atan2(delta.x(), delta.z())));
        poseStack.method_22907(class_7833.field_40714.rotation((float) -Math.atan2(delta.y(), horizontal)));
        poseStack.method_22905(1F, 1F, (float) (Math.sqrt(delta.lengthSquared()) / restLength));
        poseStack.method_22904(-restStart.x(), -restStart.y(), -restStart.z());
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180F));
    }

    @Override
    public void renderRecursively(
        class_4587 poseStack,
        CarriageVisual model,
        GeoBone bone,
        class_1921 renderType,
        class_4597 bufferSource,
        class_4588 buffer,
        boolean isReRender,
        float partialTick,
        int packedLight,
        int packedOverlay,
        int colour
    ) {
        CarriageRig.Frame rig = model.renderedRig;
        CarriageGeometry.Pose body = model.renderBody;
        String name = bone.getName();
        boolean dilizhans = bones.dilizhans();
        // indexOf gives -1 for bones that are not animals; otherwise the index selects the horse
        // passed to rig.horse.
        int animal = bones.animals().indexOf(name);
        boolean frontAxle = bones.frontAxle().contains(name);
        boolean rearAxle = bones.rearAxle().contains(name);
        // Bones are placed from the rig only when the visual has both a sampled rig and a body
        // pose; otherwise everything follows the animated hierarchy.
        boolean mechanical = rig != null && body != null && (
            frontAxle || rearAxle || animal >= 0 || dilizhans && (
                name.equals("rig_drawbar") ||
                    name.equals("pair_trace_left_outer") ||
                    name.equals("pair_trace_right_outer")
            )
        );
        if (mechanical) {
            poseStack.method_22903();
            independent(poseStack, body);
            // ground is the rig frame under the body and front the steered frame derived from it;
            // both are rebuilt for each rig-placed bone.
            CarriageGeometry.Pose ground = rig.ground(body);
            CarriageGeometry.Pose front = CarriageRig.front(profile, ground, rig.steer());
            if (dilizhans && name.startsWith("pair_trace_")) {
                // Only the left outer trace is side 1; the right one is side 0 and attaches to the
                // second horse in harness().
                int side = name.equals("pair_trace_left_outer") ? 1 : 0;
                CarriageGeometry.Vec rest = new CarriageGeometry.Vec(
                    side == 1 ? 0.91875D : -0.91875D,
                    0.8875D,
                    2.175D
                );
                // The trace runs from its rest anchor, carried through the front frame, to the
                // live harness point. Example: a span of 2.5 blocks over the left rest length
                // 33.96257/16, about 2.1227, stretches the trace by about 1.178.
                segment(
                    poseStack,
                    front.world(rest),
                    harness(model, side),
                    rest,
                    (side == 1 ? 33.96257D : 33.31379D) / 16D
                );
            } else if (dilizhans && name.equals("rig_drawbar")) {
                CarriageGeometry.Vec rest = new CarriageGeometry.Vec(0D, 0.8875D, 2.175D);
                CarriageGeometry.Vec tip = new CarriageGeometry.Vec(0D, 0.8875D, 4.3375D);
                // The drawbar's far end is the midpoint of the same tip point in both horses'
                // frames, so it sits between the pair.
                CarriageGeometry.Vec end = rig.horse(profile, body, 0).world(tip)
                    .add(rig.horse(profile, body, 1).world(tip))
                    .multiply(0.5D);
                // The rest length 2.1625 is the z distance from the rest point at 2.175 to the tip
                // at 4.3375.
                segment(poseStack, front.world(rest), end, rest, 2.1625D);
            } else {
                // The front axle follows the steered front frame, the rear axle the ground frame,
                // and each animal its own horse frame.
                CarriageGeometry.Pose target = frontAxle ? front : rearAxle ? ground : rig.horse(profile, body, animal);
                pose(poseStack, target);
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(180F));
            }
        }
        try {
            super.renderRecursively(poseStack, model, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
        } finally {
            // Pops only when the branch above pushed, keeping the stack balanced even if child
            // rendering throws.
            if (mechanical) {
                poseStack.method_22909();
            }
        }
    }

    // Resolves fixed geo, texture and animation locations under the votiveairships namespace from
    // the profile's model name, returning the same ones for every visual.
    private static final class Model extends GeoModel<CarriageVisual> {
        private final CarriageProfile profile;
        private final class_2960 geo;
        private final class_2960 texture;
        private final class_2960 animation;

        Model(CarriageProfile profile) {
            this.profile = profile;
            geo = class_2960.method_60655("votiveairships", "geo/carriage/" + profile.model + ".geo.json");
            texture = class_2960.method_60655("votiveairships", "textures/entity/carriage/" + profile.model + ".png");
            animation = class_2960.method_60655("votiveairships", "animations/carriage/" + profile.model + ".animation.json");
        }

        @Override
        public class_2960 getModelResource(CarriageVisual model) {
            return geo;
        }

        @Override
        public class_2960 getTextureResource(CarriageVisual model) {
            return texture;
        }

        @Override
        public class_2960 getAnimationResource(CarriageVisual model) {
            return animation;
        }

        @Override
        public void setCustomAnimations(
            CarriageVisual model,
            long instanceId,
            AnimationState<CarriageVisual> state
        ) {
            super.setCustomAnimations(model, instanceId, state);
            // Each spin entry names a bone and a divisor, and rotX = -distance / divisor radians,
            // so with divisor 0.5 a travelled distance of 3 gives -6 radians. While a rig frame
            // exists, the bone's position is zeroed, leaving only this rotation.
            for (Map.Entry<String, Double> spin : profile.render.spin().entrySet()) {
                GeoBone wheel = getAnimationProcessor().getBone(spin.getKey());
                if (wheel != null) {
                    wheel.setRotX((float) (-model.distance() / spin.getValue()));
                    if (model.renderedRig != null) {
                        wheel.setPosX(0F);
                        wheel.setPosY(0F);
                        wheel.setPosZ(0F);
                    }
                }
            }
            // Everything below applies only to the dilizhans profile.
            if (!profile.render.dilizhans()) {
                return;
            }
            // While the rig places these bones, clear whatever the animation applied to them.
            if (model.renderedRig != null) {
                for (String name : new String[] { "full_body_povozka", "pair_trace_left_outer", "pair_trace_right_outer" }) {
                    GeoBone bone = getAnimationProcessor().getBone(name);
                    if (bone != null) {
                        bone.setRotX(0F);
                        bone.setRotY(0F);
                        bone.setRotZ(0F);
                        bone.setPosX(0F);
                        bone.setPosY(0F);
                        bone.setPosZ(0F);
                        bone.setScaleX(1F);
                        bone.setScaleY(1F);
                        bone.setScaleZ(1F);
                    }
                }
            }
            GeoBone left = getAnimationProcessor().getBone("door_left");
            GeoBone right = getAnimationProcessor().getBone("door_right");
            if (left != null) {
                // Door openness scales a quarter turn, with the left door turning the opposite
                // way: renderedLeft 1 gives -π/2 and 0.5 gives -π/4.
                left.setRotY((float) (-Math.PI / 2D * model.renderedLeft));
            }
            if (right != null) {
                right.setRotY((float) (Math.PI / 2D * model.renderedRight));
            }
        }
    }
}
