package com.daldelin.airships.client.ships.siege;

import net.minecraft.class_2960;
import net.minecraft.class_3532;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Client-side model provider for siege weapons
 * (votiveairships: geo/siege, textures/entity/siege, animations/siege).
 */
public class SiegeWeaponGeoModel extends GeoModel<SiegeWeaponClient> {

    /** Namespace of the siege model assets. */
    private static final String NAMESPACE = "votiveairships";

    @Override
    public class_2960 getModelResource(SiegeWeaponClient weapon) {
        // All three resource paths come from getAssetName, so types that share an asset name share
        // model, texture and animations.
        return class_2960.method_60655(NAMESPACE, "geo/siege/" + weapon.getAssetName() + ".geo.json");
    }

    @Override
    public class_2960 getTextureResource(SiegeWeaponClient weapon) {
        return class_2960.method_60655(NAMESPACE, "textures/entity/siege/" + weapon.getAssetName() + ".png");
    }

    @Override
    public class_2960 getAnimationResource(SiegeWeaponClient weapon) {
        return class_2960.method_60655(NAMESPACE, "animations/siege/" + weapon.getAssetName() + ".animation.json");
    }

    @Override
    public void setCustomAnimations(SiegeWeaponClient weapon, long instanceId,
            AnimationState<SiegeWeaponClient> animationState) {
        super.setCustomAnimations(weapon, instanceId, animationState);

        // The arrow bone follows arrowVisible; the mini hwacha always shows it.
        GeoBone arrow = this.getAnimationProcessor().getBone("arrow");
        // A model without an arrow bone is left as is.
        if (arrow != null) {
            arrow.setHidden(!weapon.isMiniHwacha() && !weapon.arrowVisible);
        }

        // Mini hwacha: body turns on Y (azimuth), h_head on X (elevation).
        if (weapon.isMiniHwacha()) {
            // Falls back to the aim values while the displayed values are still NaN.
            float yaw = Float.isNaN(weapon.displayedYaw) ? weapon.aimYaw : weapon.displayedYaw;
            float pitch = Float.isNaN(weapon.displayedPitch) ? weapon.aimPitch : weapon.displayedPitch;
            GeoBone body = this.getAnimationProcessor().getBone("body");
            GeoBone head = this.getAnimationProcessor().getBone("h_head");
            // Body yaw is relative to the rendered base yaw, wrapped so it never
            // flips across the 360/0 boundary.
            if (body != null) {
                // For example, yaw 10 with base 350 gives 10 - 350 = -340, which wraps to 20.
                body.setRotY((float) -Math.toRadians(class_3532.method_15393(yaw - weapon.renderedBaseYaw)));
            }
            if (head != null) {
                // Pitch is clamped to [-85, 0] and then negated, so the head turns between 0 and
                // 85 degrees about X.
                head.setRotX((float) -Math.toRadians(class_3532.method_15363(pitch, -85f, 0f)));
            }
        }
    }
}
