/*
 * Routes the client's setScreen, doAttack, handleBlockBreaking and doItemUse calls through airship
 * features before vanilla sees them. Each hook runs at HEAD and tries its handlers in a fixed
 * priority order. The first handler that claims the input cancels the vanilla call, or for
 * doAttack forces its result to false. The cooldown timestamps are static, so one set is shared by
 * every call and every hook, measured in wall-clock milliseconds. lastAttackInteractionTime gates
 * both left-click handling and right-click mortar fire while the cannon is aimed.
 */
package com.daldelin.airships.client.mixins.ship;

import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.carriage.CarriagePlacementPreview;
import com.daldelin.airships.client.compat.FurnitureCompat;
import com.daldelin.airships.client.magic.MagicWorldPreload;
import com.daldelin.airships.client.ships.HelmInteractionHandler;
import com.daldelin.airships.client.ships.ShipBlockOutlineRenderer;
import com.daldelin.airships.client.ships.ShipBlockRaycast;
import com.daldelin.airships.client.ships.ShipClientPacketSender;
import com.daldelin.airships.client.ships.ShipInteractionHandler;
import com.daldelin.airships.client.ships.ShipPacketDispatcher;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.siege.CannonClient;
import com.daldelin.airships.client.ships.siege.MortarClient;
import com.daldelin.airships.client.ships.siege.RavenClient;
import com.daldelin.airships.client.ships.siege.SharkClient;
import com.daldelin.airships.client.ships.siege.SiegeWeaponInteractionHandler;
import com.daldelin.airships.client.ships.siege.TetherClient;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1533;
import net.minecraft.class_1747;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_434;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks the client's screen, attack, block-breaking and item-use paths for magic transit, siege weapons and ship interaction. */
@Mixin(class_310.class)
public class MinecraftClientMixin {

    /**
     * Only a class_434 screen is dropped, and only while MagicWorldPreload.suppressLoading() is
     * true; any other screen, null included, opens as usual.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void magic$preparedTerrain(final class_437 screen,
                                       final CallbackInfo ci) {
        if (screen instanceof class_434
                && MagicWorldPreload.suppressLoading()) ci.cancel();
    }

    /**
     * Paired with lastInteractionTime: a repeat click on the same frame id within
     * INTERACTION_COOLDOWN ms falls through to vanilla. The start value of -1 matches no frame.
     */
    private static int lastInteractedFrameId = -1;
    private static long lastInteractionTime = 0;
    private static final long INTERACTION_COOLDOWN = 50;

    /**
     * A click is blocked while now minus this is under 300. For example, last 1000 and now 1250
     * gives 250, which is blocked; now 1300 gives 300, which passes.
     */
    private static long lastAttackInteractionTime = 0;
    private static final long ATTACK_COOLDOWN = 300;

    // Защита от спама при взаимодействии с корпусом корабля
    private static long lastShipBlockInteractionTime = 0;
    /**
     * Any ship hit within 200 ms of the last handled one is swallowed without action, so holding
     * the button does not resend packets every tick.
     */
    private static final long SHIP_BLOCK_COOLDOWN = 200;
    
    /**
     * Throttles only the chat warning; the outline flash still fires on every accepted click.
     */
    private static long lastShipMessageTime = 0;
    private static final long SHIP_MESSAGE_COOLDOWN = 1500;

    /**
     * Separate from the ship-block cooldown. A furniture click 220 ms after the last one passes
     * the 200 ms gate but fails this one, so it is consumed with nothing sent.
     */
    private static long lastFurnitureActionTime = 0;
    private static final long FURNITURE_COOLDOWN = 250;

    @Inject(method = "doAttack", at = @At("HEAD"), cancellable = true)
    private void onDoAttack(CallbackInfoReturnable<Boolean> cir) {
        // While the cannon is aimed, left-click always fires and cancels, bypassing the attack
        // cooldown and ignoring tryFire's result.
        if (CannonClient.isAiming()) {
            CannonClient.tryFire(class_310.method_1551());
            cir.setReturnValue(false);
            return;
        }

        // Mortar aim confirmation also bypasses the cooldown.
        if (MortarClient.tryConfirmAim(class_310.method_1551())) {
            cir.setReturnValue(false);
            return;
        }

        long now = System.currentTimeMillis();
        // Inside the cooldown the hook returns without setting a result, so the vanilla attack
        // runs. Only handlers that claim the click record now.
        if (now - lastAttackInteractionTime < ATTACK_COOLDOWN) return;

        if (SiegeWeaponInteractionHandler.tryHandleLeftClick()) {
            lastAttackInteractionTime = now;
            cir.setReturnValue(false);
            return;
        }

        if (RavenClient.tryHit(class_310.method_1551())) {
            lastAttackInteractionTime = now;
            cir.setReturnValue(false);
            return;
        }
        
        if (SharkClient.tryHit(class_310.method_1551())) {
            lastAttackInteractionTime = now;
            cir.setReturnValue(false);
            return;
        }
        
        // Reached only when the cannon is not being aimed, so this tryFire path is subject to the
        // cooldown.
        if (CannonClient.tryFire(class_310.method_1551())) {
            lastAttackInteractionTime = now;
            cir.setReturnValue(false);
            return;
        }

        if (TetherClient.tryCutWithAxe(class_310.method_1551())) {
            lastAttackInteractionTime = now;
            cir.setReturnValue(false);
            return;
        }

        // The handler may not exist yet. An unhandled click leaves the result alone and vanilla
        // attacks.
        ShipInteractionHandler handler = ShipInteractionHandler.getInstance();
        if (handler != null) {
            boolean handled = handler.handleClick(true);
            if (handled) {
                lastAttackInteractionTime = now;
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(method = "handleBlockBreaking(Z)V", at = @At("HEAD"), cancellable = true)
    private void onHandleBlockBreaking(boolean breaking, CallbackInfo ci) {
        // Only ticks where breaking is true are examined; other ticks go straight to vanilla.
        if (!breaking) return;

        class_310 client = (class_310) (Object) this;
        if (client.field_1724 == null || client.field_1687 == null || client.field_1761 == null) return;

        // While either weapon is aimed, field_1761.method_2925() is called and vanilla breaking is
        // skipped for every such tick.
        if (MortarClient.isAiming() || CannonClient.isAiming()) {
            client.field_1761.method_2925();
            ci.cancel();
            return;
        }

        // При приседании оставляем ванильное разрушение блоков.
        if (client.field_1724.method_5715()) return;

        // The ship comparison runs only when the vanilla target is a class_3965 of type
        // field_1332; any other target leaves vanilla breaking alone.
        if (!(client.field_1765 instanceof class_3965 vanillaHit) ||
                vanillaHit.method_17783() != class_239.class_240.field_1332) {
            return;
        }

        float tickDelta = client.method_60646().method_60637(false);
        // Uses the same partial tick as the eye position below, so both distances are measured
        // from one point.
        ShipBlockRaycast.Result hit = ShipBlockRaycast.raycast(client, tickDelta);
        if (hit == null || hit.hitPosition == null) return;

        // Squared distances: only the comparison matters.
        class_243 eye = client.field_1724.method_5836(tickDelta);
        double shipDist = eye.method_1025(hit.hitPosition);
        double vanillaDist = eye.method_1025(vanillaHit.method_17784());
        // Example: ship hit at squared distance 9 (3 blocks), vanilla block at 16 (4 blocks), so
        // the ship is nearer and vanilla breaking is stopped. On a tie the ship also wins.
        if (shipDist > vanillaDist) {
            return;
        }

        client.field_1761.method_2925();
        ci.cancel();
    }

    @Inject(method = "doItemUse", at = @At("HEAD"), cancellable = true)
    private void onDoItemUse(CallbackInfo ci) {
        // Пока целимся из пушки, ПКМ уходит в tryMortar (с тем же откатом, что и атака).
        if (CannonClient.isAiming()) {
            // Right-clicks share the attack timestamp, so firing and mortar use are spaced by the
            // same 300 ms. The click is cancelled even inside the cooldown.
            long now = System.currentTimeMillis();
            if (now - lastAttackInteractionTime >= ATTACK_COOLDOWN) {
                lastAttackInteractionTime = now;
                CannonClient.tryMortar((class_310) (Object) this);
            }
            ci.cancel();
            return;
        }

        // Взаимодействие со штурвалом уже идёт — ванильное использование не трогаем.
        if (HelmInteractionHandler.isProcessingInteraction()) {
            return;
        }

        class_310 client = (class_310) (Object) this;

        // The helm check runs before the player null check and before any ship raycast, so the
        // helm outranks siege weapons and ship blocks.
        class_3966 helmHit = HelmInteractionHandler.checkHelmRaycast();
        if (helmHit != null && helmHit.method_17782() instanceof class_1533 frame) {
            long now = System.currentTimeMillis();
            
            // Example: the same frame clicked 30 ms after its last use is under 50, so the method
            // returns and vanilla handles the click.
            if (frame.method_5628() == lastInteractedFrameId && now - lastInteractionTime < INTERACTION_COOLDOWN) {
                return;
            }
            
            class_1269 result = HelmInteractionHandler.interactWithHelm(frame, class_1268.field_5808);
            // Only a result whose method_23665() is true consumes the click and records the frame.
            // Otherwise the later handlers still get their turn.
            if (result.method_23665()) {
                lastInteractedFrameId = frame.method_5628();
                lastInteractionTime = now;
                ci.cancel();
                return;
            }
        }

        if (client.field_1724 == null) return;

        if (SiegeWeaponInteractionHandler.tryHandleRightClick(client)) {
            ci.cancel();
            return;
        }

        // With no ship hit, the use is left to vanilla.
        ShipBlockRaycast.Result shipHit = ShipBlockRaycast.raycastFresh(client, client.method_60646().method_60637(false));
        if (shipHit == null) return;

        // Held furniture that FurnitureCompat does not allow leaves the click to vanilla entirely,
        // before any cooldown is applied.
        if (FurnitureCompat.heldFurnitureType() != null
                && !FurnitureCompat.heldPlacementAllowed()) return;

        long now = System.currentTimeMillis();
        // The click is swallowed rather than passed on, so vanilla cannot act through the ship
        // during the cooldown.
        if (now - lastShipBlockInteractionTime < SHIP_BLOCK_COOLDOWN) {
            ci.cancel();
            return;
        }

        // Ship furniture: a furniture hit or held furniture takes the click,
        // except that a container or interactable block keeps its normal use
        // while the player is not sneaking.
        if (FurnitureCompat.available() && !shipHit.isControlPoint) {
            boolean heldFurniture = FurnitureCompat.heldFurnitureType() != null;
            // Example: holding furniture while aimed at a ship container and not sneaking,
            // blockUseWins is true, so the container branch below opens it. If the player sneaks
            // instead, the furniture is placed.
            boolean blockUseWins = !shipHit.isFurniture()
                    && (shipHit.isContainer() || shipHit.isInteractable())
                    && !client.field_1724.method_5715();
            // A direct furniture hit always takes the click here, whatever is held.
            if ((shipHit.isFurniture() || (heldFurniture && !blockUseWins))) {
                lastShipBlockInteractionTime = now;
                if (now - lastFurnitureActionTime >= FURNITURE_COOLDOWN) {
                    lastFurnitureActionTime = now;
                    if (heldFurniture) placeShipFurniture(client, shipHit);
                    else if (shipHit.isFurniture()) FurnitureCompat.sendInteract(
                            shipHit.shipId, shipHit.furniturePos, shipHit.furnitureSubKey);
                }
                ci.cancel();
                return;
            }
        }

        // Carriage parts are checked before containers, interactables and control points, so they
        // take the click first.
        if (shipHit.carriagePart != null) {
            lastShipBlockInteractionTime = now;
            CarriageClient.interact(shipHit);
            ci.cancel();
            return;
        }

        if (shipHit.isContainer()) {
            lastShipBlockInteractionTime = now;
            ShipClientPacketSender.sendOpenContainer(
                shipHit.shipId,
                shipHit.block.relativeX,
                shipHit.block.relativeY,
                shipHit.block.relativeZ
            );
            ci.cancel();
            return;
        }

        if (shipHit.isInteractable()) {
            lastShipBlockInteractionTime = now;
            ShipClientPacketSender.sendToggleBlock(
                shipHit.shipId,
                shipHit.block.relativeX,
                shipHit.block.relativeY,
                shipHit.block.relativeZ
            );
            ci.cancel();
            return;
        }

        // A sneaking player skips the control point and falls through to the remaining checks.
        if (shipHit.isControlPoint && !client.field_1724.method_5715()) {
            lastShipBlockInteractionTime = now;

            // If a ship is already being controlled, the click is consumed and no second control
            // request is sent.
            if (ShipPacketHandler.getControlledShipId() != null) {
                ci.cancel();
                return;
            }

            // The request is sent first, then the controlled id and local captain cache are set at
            // once, without waiting for a server reply.
            ShipClientPacketSender.sendShipInteraction(
                    shipHit.shipId,
                    ShipClientPacketSender.InteractionType.START_CONTROL,
                    shipHit.hitPosition
            );

            ShipRegistry.setControlledShipId(shipHit.shipId);
            ShipPacketDispatcher.setupLocalCaptainCache(
                    client,
                    shipHit.shipId,
                    ShipPacketDispatcher.DEFAULT_CAPTAIN_OFFSET
            );

            ci.cancel();
            return;
        }

        // Holding a class_1747 item on a ship gives a throttled warning and an outline flash
        // instead of placement.
        if (client.field_1724.method_6047() != null &&
                client.field_1724.method_6047().method_7909() instanceof class_1747) {

            lastShipBlockInteractionTime = now;

            if (now - lastShipMessageTime >= SHIP_MESSAGE_COOLDOWN) {
                lastShipMessageTime = now;
                client.field_1724.method_7353(
                        class_2561.method_43470("Это корабль!").method_27695(class_124.field_1061, class_124.field_1067),
                        false
                );
            }
            ShipBlockOutlineRenderer.triggerFlash(shipHit.shipId);
            ci.cancel();
            return;
        }

        // Any ship hit not claimed above is still consumed, so vanilla item use never acts on ship
        // blocks.
        ci.cancel();
    }

    /** Sends a furniture placement for the cell beside the hit face
     *  (or the carriage preview target) and swings the hand if it was placed. */
    private static void placeShipFurniture(class_310 client, ShipBlockRaycast.Result hit) {
        if (client.field_1724 == null) return;
        class_243 rel = hit.hitRelative;
        if (rel == null) return;
        // A missing hit face is treated as field_11036, whose face code is 0.
        class_2350 face =
                hit.hitFace != null ? hit.hitFace : class_2350.field_11036;
        int nx, ny, nz;
        // On a ship with a carriage, the target cell comes from the placement preview, so
        // placement matches what the preview shows.
        if (hit.ship.carriage != null) {
            CarriagePlacementPreview.Target t = CarriagePlacementPreview.target(hit);
            nx = t.x(); ny = t.y(); nz = t.z();
        } else if (hit.isFurniture()) {
            // Furniture: step back a hair from the hit point to find its
            // cell, then move one cell out along the hit face.
            nx = (int) Math.floor(rel.field_1352 - face.method_10148() * 1e-4) + face.method_10148();
            ny = (int) Math.floor(rel.field_1351 - face.method_10164() * 1e-4) + face.method_10164();
            nz = (int) Math.floor(rel.field_1350 - face.method_10165() * 1e-4) + face.method_10165();
        } else {
            if (hit.block == null) return;
            // For an ordinary ship block, the target is that block's relative cell plus one step
            // along the face; a null block sends nothing.
            nx = hit.block.relativeX + face.method_10148();
            ny = hit.block.relativeY + face.method_10164();
            nz = hit.block.relativeZ + face.method_10165();
        }
        // Face code sent to the server; up and anything unlisted map to 0.
        int faceIdx = switch (face) {
            case field_11033 -> 1; case field_11043 -> 2; case field_11035 -> 3;
            case field_11039 -> 4; case field_11034 -> 5; default -> 0;
        };
        // The raw hit point and the sneaking state travel with the cell, so the receiver gets the
        // exact click location.
        boolean placed = FurnitureCompat.sendPlace(hit.shipId, nx, ny, nz, faceIdx,
                rel.field_1352, rel.field_1351, rel.field_1350, client.field_1724.method_5715());
        if (placed) client.field_1724.method_6104(class_1268.field_5808);
    }
}
