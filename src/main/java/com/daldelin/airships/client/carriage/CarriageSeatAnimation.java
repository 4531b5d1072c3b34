/*
 * Poses seated carriage riders through a player animation layer added to each player entity loaded
 * on the client, at priority 10000, and active while CarriageClient reports that player seated.
 * register loads the seated keyframe pose once, looks up an optional emote API by reflection, and
 * hooks entity load and join so each player gets one layer. Each frame, setupAnim refreshes the
 * seat, driver flag and any playing emote, and get3DTransform then decides bone by bone whether to
 * pass the lower layers' transform through, zero it, or take it from the seated pose.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageWire;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.gson.AnimationJson;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

public final class CarriageSeatAnimation implements IAnimation {
    private static final Vec3f UNIT = new Vec3f(1F, 1F, 1F);
    private static final class_2960 LAYER_ID = class_2960.method_60655(
        "votiveairships",
        "carriage_seat"
    );

    /**
     * Loaded once by register and read by every layer in ensurePose, so register must run before
     * any layer ticks.
     */
    private static KeyframeAnimation seated;
    /**
     * Both stay null when the emote API is absent; currentEmote alone is null if only the first
     * method resolves.
     */
    private static Method playingEmote;
    private static Method currentEmote;

    private final UUID playerId;
    /**
     * Per-player player of the seated keyframes, created lazily and dropped when the player leaves
     * the seat, so it restarts on the next sit.
     */
    private KeyframeAnimationPlayer pose;
    private boolean manualEmote;
    /**
     * Keyframe data last classified by isSeatedEmote, compared by identity so each distinct emote
     * is classified once.
     */
    private KeyframeAnimation inspectedEmote;
    private boolean seatedEmote;
    private boolean driver;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration();

    private CarriageSeatAnimation(UUID playerId) {
        this.playerId = playerId;
    }

    static void register() throws Exception {
        try (
            InputStream stream = CarriageSeatAnimation.class.getResourceAsStream(
                "/assets/votiveairships/carriage/seated_hands_on_knees.json"
            )
        ) {
            // A missing resource fails registration; an empty animation list would also throw from
            // getFirst.
            if (stream == null) {
                throw new IllegalStateException("Missing seated animation");
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                List<KeyframeAnimation> animations = AnimationJson.GSON.fromJson(
                    reader,
                    AnimationJson.getListedTypeToken()
                );
                seated = animations.getFirst();
            }
        }
        try {
            playingEmote = Class.forName("io.github.kosmx.emotes.main.mixinFunctions.IPlayerEntity")
                .getMethod("isPlayingEmote");
            // If the API class or either method is not found, the exception is ignored and the
            // emote handling stays off.
            currentEmote = playingEmote.getDeclaringClass().getMethod("emotecraft$getEmote");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof class_742 player) {
                attach(player);
            }
        });
        // The local player is attached again on join; attach skips players that already have the
        // layer.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (client.field_1724 != null) {
                attach(client.field_1724);
            }
        });
    }

    private static void attach(class_742 player) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data =
            PlayerAnimationAccess.getPlayerAssociatedData(player);
        if (data.get(LAYER_ID) != null) {
            return;
        }
        CarriageSeatAnimation layer = new CarriageSeatAnimation(player.method_5667());
        data.set(LAYER_ID, layer);
        PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(10_000, layer);
    }

    @Override
    public boolean isActive() {
        return CarriageClient.seated(playerId);
    }

    @Override
    public void tick() {
        ensurePose();
        pose.tick();
    }

    private void ensurePose() {
        if (pose == null) {
            // Playback starts at the animation's returnToTick.
            pose = new KeyframeAnimationPlayer(seated, seated.returnToTick);
        }
    }

    @Override
    public void setupAnim(float tickDelta) {
        CarriageWire.Seat seat = CarriageClient.seat(playerId);
        if (seat == null) {
            // Leaving the seat resets the pose and emote state so nothing from the last ride
            // carries over.
            pose = null;
            manualEmote = false;
            inspectedEmote = null;
            seatedEmote = false;
            firstPersonMode = FirstPersonMode.NONE;
            return;
        }
        driver = seat.driver();
        ensurePose();
        pose.setupAnim(tickDelta);
        class_638 world = class_310.method_1551().field_1687;
        class_1657 player = world == null ? null : world.method_18470(playerId);
        // Emote state is recomputed every frame and stays off when the player is missing from the
        // client world or the emote API is absent.
        manualEmote = false;
        firstPersonMode = FirstPersonMode.NONE;
        if (player == null || playingEmote == null || !playingEmote.getDeclaringClass().isInstance(player)) {
            return;
        }
        try {
            manualEmote = Boolean.TRUE.equals(playingEmote.invoke(player));
            if (
                manualEmote
                    && currentEmote != null
                    && currentEmote.invoke(player) instanceof IAnimation emote
            ) {
                // Only keyframe emotes are classified; other emote types keep the previous
                // seatedEmote result.
                if (emote instanceof KeyframeAnimationPlayer keyframes
                    && inspectedEmote != keyframes.getData()) {
                    inspectedEmote = keyframes.getData();
                    seatedEmote = isSeatedEmote(inspectedEmote);
                }
                // The layer reports the emote's first-person mode and configuration as its own.
                firstPersonMode = emote.getFirstPersonMode(tickDelta);
                firstPersonConfiguration = emote.getFirstPersonConfiguration(tickDelta);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return firstPersonMode;
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return firstPersonConfiguration;
    }

    /**
     * Treats an emote as seated when at least two of three sampled ticks show the body lowered
     * below -0.35 and both legs rotated below -0.60 on x. Looping emotes start sampling at
     * returnToTick, others at beginTick; with a start of 0 and an endTick of 41 the samples are
     * ticks 0, 20 and 41.
     */
    private static boolean isSeatedEmote(KeyframeAnimation animation) {
        int start = animation.isInfinite ? animation.returnToTick : animation.beginTick;
        int matches = 0;
        for (int tick : new int[] { start, (start + animation.endTick) / 2, animation.endTick }) {
            KeyframeAnimationPlayer sample = new KeyframeAnimationPlayer(animation, tick);
            sample.setupAnim(0F);
            float y = sample.get3DTransform(
                "body",
                TransformType.POSITION,
                0F,
                Vec3f.ZERO
            ).getY();
            float right = sample.get3DTransform(
                "rightLeg",
                TransformType.ROTATION,
                0F,
                Vec3f.ZERO
            ).getX();
            float left = sample.get3DTransform(
                "leftLeg",
                TransformType.ROTATION,
                0F,
                Vec3f.ZERO
            ).getX();
            if (y < -0.35F && right < -0.60F && left < -0.60F) {
                matches++;
            }
        }
        return matches >= 2;
    }

    @Override
    public Vec3f get3DTransform(
        String bone,
        TransformType type,
        float tickDelta,
        Vec3f previous
    ) {
        // Returning previous leaves the lower layers untouched whenever the player is not seated.
        if (!isActive()) {
            return previous;
        }
        ensurePose();
        // While an emote plays, keep its body bend instead of overwriting it with defaults.
        if (bone.equals("body")) {
            if (type == TransformType.BEND && manualEmote) {
                return previous;
            }
            // Every other body transform is neutralized: scale 1, and position, rotation and bend
            // zero.
            return type == TransformType.SCALE ? UNIT : Vec3f.ZERO;
        }
        // Only the torso's position is zeroed; its other transform types fall through to the
        // checks below.
        if (bone.equals("torso") && type == TransformType.POSITION) {
            return Vec3f.ZERO;
        }
        if (bone.equals("rightLeg") || bone.equals("leftLeg")) {
            // A seated emote keeps its own legs; otherwise the legs always take the seated pose,
            // even during a standing emote.
            if (manualEmote && seatedEmote) {
                return previous;
            }
            return pose.get3DTransform(bone, type, tickDelta, neutral(bone, type));
        }
        // The checks rely on their order: body and legs are settled above, so from here a playing
        // emote passes through on every remaining bone, and the head always does.
        if (type == TransformType.SCALE) {
            return UNIT;
        }
        if (manualEmote) {
            return previous;
        }
        if (bone.equals("head")) {
            return previous;
        }
        // A driver's arms get a fixed pose: x rotation -0.95 with y of ±0.12 mirrored per arm, a
        // bend of -0.35, and neutral values for other types.
        if (driver && (bone.equals("rightArm") || bone.equals("leftArm"))) {
            if (type == TransformType.ROTATION) {
                return new Vec3f(
                    -0.95F,
                    bone.equals("rightArm") ? -0.12F : 0.12F,
                    0F
                );
            }
            if (type == TransformType.BEND) {
                return new Vec3f(0F, -0.35F, 0F);
            }
            return neutral(bone, type);
        }
        // Remaining bones, such as a passenger's arms, follow the seated keyframes with neutral
        // values as the fallback.
        return pose.get3DTransform(bone, type, tickDelta, neutral(bone, type));
    }

    /**
     * Fallbacks handed to the seated pose: unit scale, zero rotation and bend, and fixed positions
     * for the arms and legs only.
     */
    private static Vec3f neutral(String bone, TransformType type) {
        if (type == TransformType.SCALE) {
            return UNIT;
        }
        if (type != TransformType.POSITION) {
            return Vec3f.ZERO;
        }
        return switch (bone) {
            case "rightArm" -> new Vec3f(-5F, 2F, 0F);
            case "leftArm" -> new Vec3f(5F, 2F, 0F);
            case "rightLeg" -> new Vec3f(-1.9F, 12F, 0.1F);
            case "leftLeg" -> new Vec3f(1.9F, 12F, 0.1F);
            default -> Vec3f.ZERO;
        };
    }
}
