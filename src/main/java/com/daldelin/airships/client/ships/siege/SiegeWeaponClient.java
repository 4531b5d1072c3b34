package com.daldelin.airships.client.ships.siege;

import java.util.Locale;

import net.minecraft.class_243;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Client-side representation of a siege weapon on a ship, animated with GeckoLib.
 */
public class SiegeWeaponClient implements GeoAnimatable {

    /** The mythic type: "WOWSBallista", "WOWSHarpoon", ... */
    public final String mythicType;
    /** Mount offset of the weapon. */
    public volatile double offsetX, offsetY, offsetZ;
    /** Mount yaw of the weapon. */
    public final float yaw;

    /**
     * One GeckoLib animation cache per weapon instance.
     */
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    /** Aim yaw; the mini hwacha body is rotated by the difference to
     *  {@link #renderedBaseYaw}, wrapped to degrees. Starts at {@link #yaw}. */
    public volatile float aimYaw;
    public volatile float aimPitch = 0f;

    /**
     * NaN means nothing has been displayed yet. The model then falls back to aimYaw and aimPitch.
     */
    public float displayedYaw = Float.NaN;
    public float displayedPitch = Float.NaN;
    /** The base yaw the displayed yaw is relative to. */
    public float renderedBaseYaw;

    /**
     * NaN until a displayed offset is set, in the same way as the displayed angles.
     */
    public double displayedOffsetX = Double.NaN;
    public double displayedOffsetY = Double.NaN;
    public double displayedOffsetZ = Double.NaN;

    /** Which looping animation the base controller re-loops. */
    public volatile String loopAnimation = "waiting";

    /** Whether the {@code arrow} bone is shown; the mini hwacha always shows it. */
    public volatile boolean arrowVisible = false;

    public SiegeWeaponClient(String mythicType, double offsetX, double offsetY, double offsetZ, float yaw) {
        this.mythicType = mythicType;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.yaw = yaw;
        this.aimYaw = yaw;
        this.renderedBaseYaw = yaw;
    }

    /** Resource name derived from the mythic type. */
    public String getAssetName() {
        // Both mortar types share the mortar assets. Other types are lowercased and have every
        // "wows" removed, so "WOWSFoo" becomes "foo".
        return switch (mythicType) {
            case "WOWSBallista" -> "ballista";
            case "WOWSMortar" -> "mortar";
            case "WOWSHarpoon" -> "harpoon_ballista";
            case "WOWSMiniHwacha" -> "mini_hwacha";
            case "WOWSArtilleryMortar" -> "mortar";
            default -> mythicType.toLowerCase(Locale.ROOT).replace("wows", "");
        };
    }

    /** The mini hwacha rotates on the Y axis (azimuth) with an elevation arm. */
    public boolean isMiniHwacha() {
        return "WOWSMiniHwacha".equals(mythicType);
    }

    /**
     * Pivot of the mount frame, in model pixels.
     */
    public class_243 getMountPivotPixels() {
        // Unlisted types, including WOWSArtilleryMortar, use the mortar pivot (0, 8, -16).
        double[] p = switch (mythicType) {
            case "WOWSHarpoon" -> new double[]{0, 1, 21};
            case "WOWSBallista" -> new double[]{16, 1, -23};
            case "WOWSMortar" -> new double[]{0, 8, -16};
            default -> new double[]{0, 8, -16};
        };
        return new class_243(p[0], p[1], p[2]);
    }

    /** Pivot of the mount frame, in blocks (pixels/16). */
    public class_243 getMountPivotBlocks() {
        class_243 p = getMountPivotPixels();
        // For example, the harpoon's (0, 1, 21) px becomes (0, 0.0625, 1.3125) blocks.
        return new class_243(p.field_1352 / 16.0, p.field_1351 / 16.0, p.field_1350 / 16.0);
    }

    /** Triggers a model-defined animation on the main controller. */
    public void triggerAnim(String animationName) {
        // This is a no-op until GeckoLib has called registerControllers.
        if (mainController != null) {
            mainController.tryTriggerAnimation(animationName);
        }
    }

    private software.bernie.geckolib.animation.AnimationController<SiegeWeaponClient> mainController;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // "main": looping base animation plus triggerable `fire` and `reload`.
        mainController = new AnimationController<>(this, "main", 0, state -> {
            // loopAnimation is read on every controller update, so changing it needs no
            // re-registration.
            state.getController().setAnimation(RawAnimation.begin().thenLoop(loopAnimation));
            return PlayState.CONTINUE;
        });
        // These trigger names must match the names passed to triggerAnim and the animations in the
        // animation file.
        mainController.triggerableAnim("reload",
                RawAnimation.begin().thenPlay("reload"));
        mainController.triggerableAnim("fire",
                RawAnimation.begin().thenPlay("fire"));
        controllers.add(mainController);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        return RenderUtil.getCurrentTick();
    }
}
