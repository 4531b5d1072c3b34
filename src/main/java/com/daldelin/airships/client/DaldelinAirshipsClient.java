/*
 * Client entry point for a Fabric mod. onInitializeClient registers subsystems, payload types and
 * a resource-reload listener. It then creates the static handler instances and registers packet
 * receivers and world event callbacks. Each client tick, while a world and player exist, the tick
 * callback detects dimension changes, runs cleanup and per-system ticks in a fixed order, smooths
 * other players' ship-relative positions, updates optional EmoteCraft movement suppression through
 * reflection, and advances ship animation state. The render callbacks work as a pair: entity
 * positions are swapped before the entity pass and restored after it, and only then are ships,
 * siege elements, translucent geometry and carriage glass drawn.
 */
package com.daldelin.airships.client;

import com.daldelin.airships.client.api.ShipDeckHeightApi;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.carriage.CarriageRenderer;
import com.daldelin.airships.client.magic.MagicChunkThrottle;
import com.daldelin.airships.client.magic.MagicCrewRenderer;
import com.daldelin.airships.client.magic.MagicFrameJournal;
import com.daldelin.airships.client.magic.MagicMeshClip;
import com.daldelin.airships.client.magic.MagicRealmClient;
import com.daldelin.airships.client.magic.MagicShotProbe;
import com.daldelin.airships.client.magic.MagicTaaHint;
import com.daldelin.airships.client.magic.MagicTransitEffect;
import com.daldelin.airships.client.magic.MagicVoyageClient;
import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.phantom.PhantomClient;
import com.daldelin.airships.client.ships.HelmModelLoader;
import com.daldelin.airships.client.ships.HelmRenderer;
import com.daldelin.airships.client.ships.ShipBoundaryRenderer;
import com.daldelin.airships.client.ships.ShipClientHandler;
import com.daldelin.airships.client.ships.ShipControlHandler;
import com.daldelin.airships.client.ships.ShipDryHold;
import com.daldelin.airships.client.ships.ShipEntityPositionManager;
import com.daldelin.airships.client.ships.ShipHudRenderer;
import com.daldelin.airships.client.ships.ShipHullInterior;
import com.daldelin.airships.client.ships.ShipHullRebuildScheduler;
import com.daldelin.airships.client.ships.ShipInteractionHandler;
import com.daldelin.airships.client.ships.ShipLoadHandler;
import com.daldelin.airships.client.ships.ShipMeshBuilder;
import com.daldelin.airships.client.ships.ShipPacketDispatcher;
import com.daldelin.airships.client.ships.ShipPacketHandler;
import com.daldelin.airships.client.ships.ShipPlayerController;
import com.daldelin.airships.client.ships.ShipPositionPipeline;
import com.daldelin.airships.client.ships.ShipRegistry;
import com.daldelin.airships.client.ships.ShipRenderer;
import com.daldelin.airships.client.ships.siege.CannonClient;
import com.daldelin.airships.client.ships.siege.MortarClient;
import com.daldelin.airships.client.ships.siege.RavenClient;
import com.daldelin.airships.client.ships.siege.RavenRenderer;
import com.daldelin.airships.client.ships.siege.SharkClient;
import com.daldelin.airships.client.ships.siege.ShipDebris;
import com.daldelin.airships.client.ships.siege.SiegeMountTickHandler;
import com.daldelin.airships.client.ships.siege.SiegeProjectilesClient;
import com.daldelin.airships.client.ships.siege.SiegeWeaponWorldRenderer;
import com.daldelin.airships.client.ships.siege.TetherClient;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourceReloadListenerKeys;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.class_742;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaldelinAirshipsClient implements ClientModInitializer {
    public static final String MOD_ID = "daldelin-airships";
    public static final Logger LOGGER = LoggerFactory.getLogger("DaldelinAirships");
    
    /**
     * Static handles that the tick and render callbacks read without null checks. The ones
     * assigned in onInitializeClient are set before registerEventHandlers runs, so the callbacks
     * see them filled.
     */
    public static ShipClientHandler shipClientHandler;
    public static ShipRenderer shipRenderer;
    public static ShipControlHandler shipControlHandler;
    public static ShipPlayerController shipPlayerController;
    public static ShipBoundaryRenderer shipBoundaryRenderer;
    public static ShipInteractionHandler shipInteractionHandler;
    public static ShipLoadHandler shipLoadHandler;
    
    /**
     * Builds an identifier under the literal votiveairships namespace, the same one the reload
     * listener's id uses; for example id("helm") gives votiveairships:helm.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655("votiveairships", path);
    }
    
    /**
     * Dimension key seen on the last tick that had a world and player. Null means nothing is
     * recorded yet, so the next such tick only stores the key and does not fire onWorldChange.
     */
    private static class_5321<class_1937> lastWorldKey = null;

    /** Clear the tracked world key so the next tick does not treat the
     *  current world as a change from a previous one. */
    public static void forgetWorldKey() {
        lastWorldKey = null;
    }
    
    @Override
    public void onInitializeClient() {
        // The magic subsystems register before the init log line and before payload types, so they
        // are in place before any ship handler is created.
        MagicVoyageClient.register();
        MagicMeshClip.register();
        MagicRealmClient.register();
        MagicCrewRenderer.register();
        MagicShotProbe.register();
        MagicFrameJournal.register();
        MagicChunkThrottle.register();
        MagicTaaHint.register();
        MagicTransitEffect.register();
        LOGGER.info("DaldelinAirships Client Mod initializing...");
        
        // Register packet payload types
        ShipPayloads.register();
        PhantomClient.register();
        
        // Load custom helm model
        HelmModelLoader.register();

        // Rebuild the ship-mesh model cache whenever client resources
        // reload, after models and textures have been reloaded.
        ResourceManagerHelper.get(class_3264.field_14188)
            .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                // Fabric uses this id to track the listener and to order it against other
                // listeners.
                @Override public class_2960 getFabricId() {
                    return class_2960.method_60655("votiveairships", "ship_mesh_reload");
                }
                // Declaring models and textures as dependencies makes Fabric run this listener
                // after both have reloaded, so the mesh rebuild reads fresh models.
                @Override public Collection<class_2960> getFabricDependencies() {
                    return List.of(
                        ResourceReloadListenerKeys.MODELS,
                        ResourceReloadListenerKeys.TEXTURES
                    );
                }
                // Synchronous reload callback. It drops the ship-mesh model cache and the raven
                // renderer's state on every client resource reload, for example after a resource
                // pack change.
                @Override public void method_14491(class_3300 manager) {
                    ShipMeshBuilder.onResourcesReloaded();
                    RavenRenderer.clear();
                }
            });
        
        // Initialize ship client handler
        ShipClientHandler.initialize();
        // Read immediately after initialize. The tick callback calls shipClientHandler.tick()
        // unguarded, so this must be non-null before the first tick.
        shipClientHandler = ShipClientHandler.getInstance();
        
        // Initialize renderers
        shipRenderer = new ShipRenderer();
        shipControlHandler = new ShipControlHandler();
        shipPlayerController = new ShipPlayerController();
        shipBoundaryRenderer = new ShipBoundaryRenderer();
        
        // Initialize interaction handler
        ShipInteractionHandler.initialize();
        shipInteractionHandler = ShipInteractionHandler.getInstance();
        
        // Register packet receivers
        registerPacketReceivers();
        
        // Register event handlers
        registerEventHandlers();
        
        LOGGER.info("DaldelinAirships Client Mod initialized successfully!");
    }
    
    private void registerPacketReceivers() {
        ShipPacketHandler.register();
        CarriageClient.register();
    }
    
    private void registerEventHandlers() {
        // Register helm model renderer
        HelmRenderer.register();

        ShipLoadHandler.register();

        // Register HUD renderer
        ShipHudRenderer.register();

        // Register cannon keybinds
        CannonClient.registerKeys();

        // Client tick event
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The whole tick body is skipped without a world or local player. lastWorldKey is not
            // touched in that case, so after a disconnect the old key survives unless
            // forgetWorldKey clears it.
            if (client.field_1687 != null && client.field_1724 != null) {
                class_5321<class_1937> currentKey = client.field_1687.method_27983();
                // The key is compared, not the world object. Rejoining the same dimension keeps an
                // equal key and fires nothing, while the first recorded key never fires either.
                if (lastWorldKey != null && !lastWorldKey.equals(currentKey)) {
                    // Only react to an actual world change, not a rejoin of the same world.
                    ShipLoadHandler.onWorldChange();
                }
                lastWorldKey = currentKey;
                
                // Clean up stale model position data
                ShipLoadHandler.cleanupCache();
                
                // Clean up stale chunk packet tracking data
                ShipPacketDispatcher.cleanupOldTransfers();
                
                // Tick the load handler's reconciliation
                ShipLoadHandler.tickReconcile();
                
                // Clean up stale ships
                ShipRegistry.cleanupStaleShips();
                
                // Tick handlers
                shipClientHandler.tick();
                // The siege, passenger and carriage ticks that follow run in a fixed order each
                // tick. The local passenger pipeline runs before other players' positions update
                // and before the player controller ticks.
                DaldelinAirshipsClient.shipControlHandler.tick(client);
                SiegeMountTickHandler.tick(client);
                SiegeProjectilesClient.tick(client);
                ShipDebris.tick(client);
                TetherClient.tick(client);
                CannonClient.tick(client);
                SharkClient.tick(client);
                RavenClient.tick(client);
                MortarClient.tick(client);
                ShipPositionPipeline.tickLocalPassenger(client);
                // Update other players' positions on their ships
                ShipPacketHandler.updatePassengerPositionsTick();
                
                // Tick local player controller
                DaldelinAirshipsClient.shipPlayerController.tick(client);
                
                CarriageClient.tick(client);
                
                // The client counts as captain when ShipPacketHandler reports a controlled ship
                // id, whatever the passenger cache says.
                boolean isCaptain = ShipPacketHandler.getControlledShipId() != null;
                
                if (isCaptain) {
                    // Captain mode: stop the limb animation.
                    client.field_1724.field_42108.method_48567(0.0F);
                }

                // Non-captain mode: freeze movement only while standing still on a ship.
                if (!isCaptain) {
                    // The local player is looked up by its own UUID in the other-players map, so
                    // this branch depends on the server sending an entry for the local player too.
                    ShipPacketHandler.PassengerPosCache myCache = ShipPacketHandler.getOtherPlayersPositions()
                            .get(client.field_1724.method_5667());
                    if (myCache != null && !myCache.isCaptain && myCache.shipId != null && !myCache.isMoving) {
                        // The freeze applies only to a non-captain entry that has a ship and is
                        // not moving. The limb speed and two further movement fields are zeroed
                        // for that tick.
                        client.field_1724.field_42108.method_48567(0.0F);
                        client.field_1724.field_5973 = 0.0F;
                        client.field_1724.field_6039 = 0.0F;
                    }
                }
                
                // Interpolate other players' display positions
                for (class_742 other : client.field_1687.method_18456()) {
                    if (other == client.field_1724) continue;
                    
                    UUID otherUUID = other.method_5667();
                    ShipPacketHandler.PassengerPosCache cache = 
                        ShipPacketHandler.getOtherPlayersPositions().get(otherUUID);
                    
                    if (cache != null && cache.shipId != null) {
                        if (cache.targetRelativePosition != null) {
                            // Restart the glide only when the target actually moved.
                            boolean targetChanged = cache.lastSeenTarget == null
                                || cache.lastSeenTarget.method_1025(cache.targetRelativePosition) > 1e-4;
                            if (targetChanged) {
                                cache.lastSeenTarget = cache.targetRelativePosition;
                                // Reach the new target over two ticks.
                                cache.relPosLerpSteps = 2;
                            }
                            
                            // The previous display value is saved before it changes, so last
                            // tick's and this tick's positions are both available each tick.
                            cache.prevDisplayRelativePosition = cache.displayRelativePosition;
                            
                            // The first time a target appears there is nothing to glide from, so
                            // the display snaps straight to it.
                            if (cache.displayRelativePosition == null) {
                                cache.displayRelativePosition = cache.targetRelativePosition;
                            } else if (cache.relPosLerpSteps > 0) {
                                class_243 d = cache.displayRelativePosition;
                                class_243 t = cache.targetRelativePosition;
                                double factor = 1.0 / cache.relPosLerpSteps;
                                cache.displayRelativePosition = new class_243(
                                    d.field_1352 + (t.field_1352 - d.field_1352) * factor,
                                    d.field_1351 + (t.field_1351 - d.field_1351) * factor,
                                    d.field_1350 + (t.field_1350 - d.field_1350) * factor
                                );
                                // Once this reaches 0 the else-if is skipped and the display stays
                                // put until the target moves again.
                                cache.relPosLerpSteps--;
                            }
                            // relPosLerpSteps == 0: hold the current display position
                        }
                        
                        // Rotation is taken directly from the target each tick.
                        cache.prevDisplayYaw = cache.displayYaw;
                        cache.displayYaw = cache.targetYaw;
                        cache.prevDisplayPitch = cache.displayPitch;
                        cache.displayPitch = cache.targetPitch;
                    }
                }
                
                // EmoteCraft: update the movement suppression flag and the set of
                // suppressed players every tick. Resolved via reflection so the mod
                // runs without EmoteCraft present.
                boolean suppressEmote = isCaptain;
                if (!isCaptain) {
                    ShipPacketHandler.PassengerPosCache myCache = ShipPacketHandler.getOtherPlayersPositions()
                            .get(client.field_1724.method_5667());
                    if (myCache != null && !myCache.isCaptain && myCache.shipId != null && !myCache.isMoving) {
                        suppressEmote = true;
                    }
                }
                // The lookup is tried once per session. If it fails, both fields stay null, it is
                // never retried, and the block below is skipped every tick.
                if (!emoteLookupDone) {
                    emoteLookupDone = true;
                    try {
                        Class<?> api = Class.forName("com.zeydie.emotecontroller.api.EmotecraftAPI");
                        emoteSuppressLocal = api.getField("suppressLocalPlayerMovement");
                        emoteSuppressedSet = api.getField("suppressedPlayerMovement");
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        // EmoteCraft not present — leave the lookups null.
                    }
                }
                // Both fields must resolve; if only one is found, nothing is written.
                if (emoteSuppressLocal != null && emoteSuppressedSet != null) {
                    try {
                        // The fields are static, so the receiver is null.
                        emoteSuppressLocal.setBoolean(null, suppressEmote);
                        @SuppressWarnings("unchecked")
                        Set<UUID> suppressed =
                                (Set<UUID>) emoteSuppressedSet.get(null);
                        // The set is rebuilt from scratch every tick, so a player who starts
                        // moving or leaves a ship drops out on the next tick.
                        suppressed.clear();
                        // Suppress other players who are captains or standing still on a ship.
                        for (class_742 ep
                                : client.field_1687.method_18456()) {
                            if (ep == client.field_1724) continue;
                            UUID epUUID = ep.method_5667();
                            ShipPacketHandler.PassengerPosCache epCache =
                                    ShipPacketHandler.getOtherPlayersPositions().get(epUUID);
                            // For other players the captain flag comes from their cache entry, so
                            // captains are suppressed even while moving.
                            if (epCache != null && epCache.shipId != null
                                    && (epCache.isCaptain || !epCache.isMoving)) {
                                suppressed.add(epUUID);
                            }
                        }
                    } catch (Exception ignored) {
                        // Reflection/set failure — non-fatal.
                    }
                }

                // Ships: snapshot the yaw, then advance the per-tick render,
                // rocking and steering state of each visible ship.
                for (ShipPacketHandler.ActiveShipClient ship :
                        ShipPacketHandler.getShips().values()) {
                    // Hidden ships get no updates at all, so their tickYaw and animation state
                    // stay as they were when they were last visible.
                    if (!ship.visible) continue;
                    // Yaw is snapshotted before the render, rocking and steering updates, so
                    // tickYaw holds this tick's starting value.
                    ship.tickYaw = ship.yaw;
                    ship.updateRenderTick();
                    ship.updateRocking();
                    ship.updateSteeringAnimation();
                }

                // The deck-height, hull-interior, rebuild-scheduler, dry-hold and HUD ticks run
                // last, after every ship's per-tick state has advanced.
                ShipDeckHeightApi.tick();

                ShipHullInterior.tick();
                ShipHullRebuildScheduler.tick();

                ShipDryHold.debugTick();

                ShipHudRenderer.tick();
            }
        });
        
        // Apply pipeline-computed positions before the entity pass.
        WorldRenderEvents.BEFORE_ENTITIES.register(context -> {
            // Partial-tick fraction for this frame, passed so the pipeline can interpolate between
            // ticks.
            float tickDelta = context.tickCounter().method_60637(false);
            // Positions are swapped in only for the entity pass. AFTER_ENTITIES restores them, so
            // these two callbacks must stay paired.
            ShipEntityPositionManager.applyPipelinePositions(tickDelta);
        });

        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            // Restore entity positions after rendering
            ShipEntityPositionManager.restoreOriginalPositions();
            
            // Render ships
            ShipRenderer.render(context.matrixStack(), context.positionMatrix(), context.tickCounter().method_60637(false), context.frustum());
            DaldelinAirshipsClient.shipBoundaryRenderer.render(context.matrixStack());
            SiegeWeaponWorldRenderer.render(context);
            SiegeProjectilesClient.render(context);
            ShipDebris.render(context);
            TetherClient.render(context);
            CannonClient.render(context);
            SharkClient.render(context);
            RavenClient.render(context);
            MortarClient.render(context);
        });
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            // Translucent ship geometry draws after the world's translucent pass, using the same
            // partial-tick value as the entity pass.
            ShipRenderer.renderTranslucent(context.matrixStack(), context.positionMatrix(), context.tickCounter().method_60637(false));
        });
        // Finish carriage glass rendering before the debug render pass.
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register(context -> {
            // Glass is flushed through the client's buffer source before debug rendering begins.
            CarriageRenderer
                    .finishGlass(class_310.method_1551()
                            .method_22940().method_23000());
        });
    }

    // EmoteCraft soft-dependency accessors — resolved once via reflection so the
    // class loads and runs without EmoteCraft on the classpath.
    private static Field emoteSuppressLocal;
    /**
     * Null until the one-time lookup finds the EmoteCraft fields, and null for good if it does
     * not.
     */
    private static Field emoteSuppressedSet;
    /**
     * Set on the first tick that reaches the lookup, before the attempt, so a failed lookup is
     * never repeated.
     */
    private static boolean emoteLookupDone = false;
}
