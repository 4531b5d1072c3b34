/*
 * Draws one siege weapon's GeckoLib model at whatever position and rotation the caller has already
 * put on the matrix stack, using the light value it is given.
 */
package com.daldelin.airships.client.ships.siege;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

public class SiegeWeaponRenderer extends GeoObjectRenderer<SiegeWeaponClient> {

    public SiegeWeaponRenderer() {
        super(new SiegeWeaponGeoModel());
    }

    public void renderLocal(class_4587 matrices, class_4597 buffers,
                            SiegeWeaponClient weapon, int packedLight,
                            float partialTick) {
        // The weapon is set as the current animatable before the texture and render type are
        // looked up, because one renderer instance is reused for every weapon.
        this.animatable = weapon;

        class_2960 texture = this.getGeoModel().getTextureResource(weapon);
        class_1921 renderType = this.getRenderType(weapon, texture, buffers, partialTick);
        // The vertex consumer comes from the caller's buffer source for the chosen render type and
        // is passed to the base render together with it.
        class_4588 vc = buffers.getBuffer(renderType);
        super.render(matrices, weapon, buffers, renderType, vc, packedLight, partialTick);
    }
}
