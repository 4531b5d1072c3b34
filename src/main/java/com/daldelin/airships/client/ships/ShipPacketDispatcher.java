/*
 * Decodes the byte payloads of the ships channel. The first byte picks a handler. Each handler
 * reads its fields in wire order, then passes a closure to client.execute that changes
 * ShipRegistry ships, passenger caches, boundary display or siege weapon state. Many type codes
 * are only forwarded to other client classes. A hull arrives either whole (type 0) or as a chunked
 * transfer: a start packet (11), data packets (12) and an end packet (13). The chunked parts are
 * collected in activeTransfers by transferId and applied to the ship only at the end.
 * Position-stream packets (type 1) record a time per ship in lastPoseStreamTime, and hull packets
 * move a ship only while that stream is silent. cleanupOldTransfers and clearAllTransfers are
 * called from outside to expire or drop that state.
 */
package com.daldelin.airships.client.ships;

import com.daldelin.airships.carriage.CarriageWire;
import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.carriage.CarriageClient;
import com.daldelin.airships.client.magic.MagicCrewRenderer;
import com.daldelin.airships.client.magic.MagicShipClient;
import com.daldelin.airships.client.magic.MagicVoyageClient;
import com.daldelin.airships.client.network.ShipPayloads;
import com.daldelin.airships.client.phantom.PhantomClient;
import com.daldelin.airships.client.ships.siege.CannonClient;
import com.daldelin.airships.client.ships.siege.HullBreachClient;
import com.daldelin.airships.client.ships.siege.MortarClient;
import com.daldelin.airships.client.ships.siege.RavenClient;
import com.daldelin.airships.client.ships.siege.SharkClient;
import com.daldelin.airships.client.ships.siege.SiegeMountState;
import com.daldelin.airships.client.ships.siege.SiegeProjectilesClient;
import com.daldelin.airships.client.ships.siege.SiegeWeaponClient;
import com.daldelin.airships.client.ships.siege.TetherClient;
import com.daldelin.airships.client.ships.siege.WorldBreachClient;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Принимает S2C-пакеты канала "votivemods:ships" и раскладывает по обработчикам
 * и менеджерам состояния ({@link ShipRegistry}, {@link ShipBoundaryRenderer},
 * {@link ShipControlHandler}). Содержит состояние чанкованной передачи корпуса.
 */
public class ShipPacketDispatcher {

    private static final class_2960 CHANNEL = class_2960.method_60655("votivemods", "ships");

    public static final class_243 DEFAULT_CAPTAIN_OFFSET = new class_243(0.0, 1.0, -0.6);

    // Чанкованные передачи (принимаем куски корпуса, собираем целиком).
    private static final Map<String, ChunkedTransfer> activeTransfers = new ConcurrentHashMap<>();
    /**
     * Id of the last transfer whose chunk arrived with no matching start. It lets a stream of
     * chunks for one lost transfer print a single line instead of one per chunk. It is read and
     * written only inside execute closures.
     */
    private static String lastOrphanTransferId = null;

    // Когда корабль последний раз получил позу потоком (ShipPosition). Пока поток идёт,
    // позиция из пакетов корпуса не применяется; после тишины дольше 2 с — применяется снова.
    private static final Map<String, Long> lastPoseStreamTime = new ConcurrentHashMap<>();
    private static final long POSE_STREAM_SILENCE_MS = 2000;

    /**
     * Upper bound on the byte length that readString accepts. It is checked before the byte array
     * is allocated, so a corrupt length prefix cannot request a huge buffer.
     */
    private static final int MAX_STRING_LENGTH = 32767;
    /**
     * Cap applied to the hull block count (type 0), to the declared total of a chunked start, and
     * to each chunk separately. It is checked before any block is read, so an oversized packet is
     * dropped whole.
     */
    private static final int MAX_BLOCKS_PER_SHIP = 150000;
    /**
     * Cap on the passenger count of a type 16 packet. A count outside 0..200 drops the packet
     * silently, before any arrays are sized from it.
     */
    private static final int MAX_PASSENGERS = 200;

    /**
     * Registers one receiver for ShipsPayload.ID. Unpooled.wrappedBuffer wraps the payload bytes
     * without copying them, and every handler then reads from that single buffer in order. Each
     * handler reads all its fields before it submits its closure, so a buffer that ends early
     * throws during parsing and leaves state untouched.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ShipPayloads.ShipsPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(payload.data()));

            try {
                // The type byte must be read first, because every handler assumes the buffer sits
                // just after it.
                byte packetType = buf.readByte();

                // Codes not listed, such as 2 or 9, fall to the empty default and are ignored
                // without a log.
                switch (packetType) {
                    case 0 -> handleShipData(buf, client);
                    case 1 -> handleShipPosition(buf, client);
                    case 7 -> handleControlStartWithOffset(buf, client);
                    case 3 -> handleControlStop(buf, client);
                    case 4 -> handleShowBoundaries(buf, client);
                    case 5 -> handleHideBoundaries(buf, client);
                    case 6 -> handleShipRemove(buf, client);
                    case 8 -> handleShipOrientation(buf, client);
                    case 10 -> handleDisableShipPhysics(buf, client);
                    case 11 -> handleChunkedStart(buf, client);
                    case 12 -> handleChunkedData(buf, client);
                    case 13 -> handleChunkedEnd(buf, client);
                    case 14 -> handleSteeringWheelRotation(buf, client);
                    case 15 -> handleHeadRotationLock(buf, client);
                    case 16 -> handlePassengerRelativePositions(buf, client);
                    case 22 -> handleBlockUpdate(buf, client);
                    case 23 -> handleCollisionEffect(buf, client);
                    case 24 -> MagicShipClient.receiveState(buf, client);
                    // All five voyage codes share one receiver, which gets packetType so it can
                    // tell them apart.
                    case 25, 26, 27, 28, 29 -> MagicVoyageClient.receive(packetType, buf, client);
                    case 30 -> handleSiegeWeapons(buf, client);
                    case 31 -> handleSiegeMountState(buf, client);
                    case 32 -> handleSiegeAimBroadcast(buf, client);
                    case 33 -> handleSiegeAnim(buf, client);
                    case 34 -> handleSiegePos(buf, client);
                    case 40 -> MagicCrewRenderer.receive(buf, client);
                    case 50 -> SiegeProjectilesClient.onSpawn(buf, client);
                    case 51 -> SiegeProjectilesClient.onEnd(buf, client);
                    case 52 -> HullBreachClient.receive(buf, client);
                    case 53 -> TetherClient.onAdd(buf, client);
                    case 54 -> TetherClient.onState(buf, client);
                    case 55 -> TetherClient.onRemove(buf, client);
                    case 56 -> CannonClient.onCannons(buf, client);
                    case 57 -> CannonClient.onReload(buf, client);
                    case 58 -> WorldBreachClient.receive(buf, client);
                    case 59 -> SharkClient.onState(buf, client);
                    case 60 -> SharkClient.onClear(buf, client);
                    case 61 -> RavenClient.onState(buf, client);
                    case 62 -> RavenClient.onClear(buf, client);
                    case 63 -> MortarClient.onPanel(buf, client);
                    case 64 -> MortarClient.onShell(buf, client);
                    case 65 -> MortarClient.onImpact(buf, client);
                    case 90 -> PhantomClient.receive(buf, client);
                    default -> { }
                }
            } catch (Exception e) {
                // Anything thrown while parsing is printed here and the rest of the packet is
                // dropped. This includes the IllegalArgumentException from readString and reads
                // past the end of the buffer.
                System.err.println("Ошибка обработки пакета корабля: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Применяет магические признаки к активным передачам этого корабля
     * и к уже известному состоянию корабля.
     */
    public static void applyMagicState(String id, boolean magic, boolean flying, boolean projection) {
        for (ChunkedTransfer t : activeTransfers.values())
            if (id.equals(t.shipId)) { t.isMagicShip = magic; t.isAirship = flying; t.magicProjection = projection; }
        ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(id);
        if (ship != null) { ship.isMagicShip = magic; ship.isAirship = flying; ship.magicProjection = projection; }
    }

    /**
     * Whole-hull packet, read in this order: shipId, airship flag, x, y, z, float yaw, block
     * count, the blocks, three int control-offset components, then optional chest flags and
     * optional magic flags. The count is checked against the cap before any block is read.
     */
    private static void handleShipData(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            boolean isAirship = buf.readBoolean();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float yaw = buf.readFloat();
            int blockCount = buf.readInt();

            // For example, a count of -1 or 150001 discards the ship, while 150000 is accepted.
            if (blockCount < 0 || blockCount > MAX_BLOCKS_PER_SHIP) {
                DaldelinAirshipsClient.LOGGER.warn("[Ships] Корабль {} отброшен целиком: блоков {}, лимит {}",
                        shipId, blockCount, MAX_BLOCKS_PER_SHIP);
                return;
            }

            // May return fewer blocks than blockCount, because readBlocks drops entries with an
            // empty material.
            List<ShipPacketHandler.ShipBlock> blocks = readBlocks(buf, blockCount);
            int controlOffsetX = buf.readInt();
            int controlOffsetY = buf.readInt();
            int controlOffsetZ = buf.readInt();
            // The int offset is turned into a class_243 so it can be compared by equals with the
            // offset already stored on the ship.
            class_243 controlOffsetVec = new class_243(controlOffsetX, controlOffsetY, controlOffsetZ);

            // По умолчанию сундуки заблокированы.
            boolean chestsLocked = true;
            boolean playerHasAccess = false;
            // The chest flags are read only as a pair and only if bytes remain. A packet that ends
            // after the offset keeps locked = true and access = false.
            if (buf.isReadable()) {
                chestsLocked = buf.readBoolean();
                playerHasAccess = buf.readBoolean();
            }

            // Признаки магического судна, если они есть в пакете.
            boolean isMagicShip = buf.isReadable() && buf.readBoolean();
            boolean projection = buf.isReadable() && buf.readBoolean();

            final boolean fChestsLocked = chestsLocked;
            final boolean fPlayerHasAccess = playerHasAccess;

            client.execute(() -> {
                // computeIfAbsent registers a blank ship on first sight. Its controlPoint is null,
                // so the position from this packet is always applied.
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.computeIfAbsent(shipId,
                        k -> new ShipPacketHandler.ActiveShipClient());

                ship.shipId = shipId;
                ship.isAirship = isAirship;
                ship.isMagicShip = isMagicShip;
                ship.magicProjection = projection;
                class_243 newPos = new class_243(x, y, z);

                // Позицию из пакета берём, только если корабль ещё без позиции
                // или поток поз по нему смолк.
                boolean shouldUpdatePosition = ship.controlPoint == null || poseStreamSilent(shipId);

                if (shouldUpdatePosition) {
                    // On the first placement the previous point is set to the new point, so
                    // previousControlPoint is never left null once a position exists.
                    ship.previousControlPoint = (ship.controlPoint != null) ? ship.controlPoint : newPos;
                    ship.previousYaw = ship.yaw;

                    ship.controlPoint = newPos;
                    ship.yaw = yaw;

                    ship.addPositionToBuffer(newPos, yaw, System.nanoTime());
                }

                // Refreshed even when the position was skipped, so a hull packet alone keeps the
                // ship counted as updated.
                ship.lastUpdateTime = System.currentTimeMillis();
                // Те же блоки и тот же контрольный оффсет — меш не пересобираем.
                boolean same = sameBlocks(ship.blocks, blocks)
                        && controlOffsetVec.equals(ship.controlOffset);
                // When nothing changed, the existing list object stays on the ship and the newly
                // parsed list is discarded.
                if (!same) ship.blocks = blocks;

                ship.visible = true;

                ship.controlOffset = controlOffsetVec;

                ship.chestsLocked = fChestsLocked;
                ship.playerHasAccess = fPlayerHasAccess;

                // A new hull bumps both counters. handleBlockUpdate bumps only blocksRevision, so
                // layoutRevision marks changes to which blocks exist and where, and blocksRevision
                // marks any change at all.
                if (!same) {
                    ship.needsBlockMapRebuild = true;
                    ship.meshDirty = true;
                    ship.layoutRevision++;
                    ship.blocksRevision++;
                } else {
                    DaldelinAirshipsClient.LOGGER.info("[Ships] корпус {} прислан повторно без изменений ({} блоков) — меш оставлен",
                            shipId, blocks.size());
                }
            });
        } catch (Exception e) {
            System.err.println("Ошибка handleShipData: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Streamed pose, read in this order: shipId, then six doubles (x, y, z, yaw, speed, angular
     * velocity), then an optional tail of three floats. Here yaw is a double, whereas the hull
     * packets send it as a float.
     */
    private static void handleShipPosition(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            double yaw = buf.readDouble();
            double speed = buf.readDouble();
            double angularVelocity = buf.readDouble();
            // Крен есть, только если в пакете осталось ещё 12 байт.
            boolean hasRocking = buf.readableBytes() >= 12;
            float rockPitch = 0f;
            float rockRoll = 0f;
            float rockY = 0f;
            if (hasRocking) {
                // Pitch and roll are passed through limitPhysicsTilt; the vertical rocking value
                // rockY is stored as received.
                rockPitch = ShipRockingPose.limitPhysicsTilt(buf.readFloat());
                rockRoll = ShipRockingPose.limitPhysicsTilt(buf.readFloat());
                rockY = buf.readFloat();
            }
            final float fRockPitch = rockPitch;
            final float fRockRoll = rockRoll;
            final float fRockY = rockY;

            client.execute(() -> {
                // Отмечаем приход позы потоком, даже если корабль ещё неизвестен.
                lastPoseStreamTime.put(shipId, System.currentTimeMillis());

                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
                if (ship == null) {
                    // Корабль ещё неизвестен — запрашиваем его по позиции.
                    ShipLoadHandler.requestShipAtPosition(x, z);
                    return;
                }

                class_243 newPos = new class_243(x, y, z);
                long currentTime = System.currentTimeMillis();

                // Крен от сервера сохраняем в корабле и пишем в буфер кадров вместе с позой.
                if (hasRocking) {
                    ship.acceptServerRocking(fRockPitch, fRockRoll, fRockY);
                    ship.addPositionToBuffer(newPos, yaw, fRockPitch, fRockRoll, fRockY, System.nanoTime());
                } else {
                    ship.addPositionToBuffer(newPos, yaw, System.nanoTime());
                }

                // The current point and yaw become the previous ones before they are overwritten.
                // Doing this after the assignments would make previous equal current.
                ship.previousControlPoint = (ship.controlPoint != null) ? ship.controlPoint : newPos;
                ship.previousYaw = ship.yaw;

                ship.controlPoint = newPos;
                ship.yaw = yaw;

                // The server speed and angular velocity are stored as sent. handleControlStop sets
                // both to zero when control ends.
                ship.serverSpeed = speed;
                ship.serverAngularVelocity = angularVelocity;

                ship.lastUpdateTime = currentTime;
                ship.visible = true;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 7 packet: shipId, three skipped doubles, then the three doubles of the captain offset.
     * The controlled ship id is set before setupLocalCaptainCache runs.
     */
    private static void handleControlStartWithOffset(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            // Позиция корабля в пакете здесь не нужна.
            buf.readDouble();
            buf.readDouble();
            buf.readDouble();
            double offsetX = buf.readDouble();
            double offsetY = buf.readDouble();
            double offsetZ = buf.readDouble();

            client.execute(() -> {
                class_243 offset = new class_243(offsetX, offsetY, offsetZ);
                ShipRegistry.setControlledShipId(shipId);
                setupLocalCaptainCache(client, shipId, offset);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Делает локального игрока капитаном корабля: заводит кэш его позиции на корабле,
     * ставит его в мировую позицию из пайплайна и сбрасывает движение и анимацию.
     */
    public static void setupLocalCaptainCache(class_310 client, String shipId, class_243 captainOffset) {
        if (client.field_1724 == null) return;

        client.field_1724.method_18799(class_243.field_1353);
        UUID playerUUID = client.field_1724.method_5667();

        ShipPacketHandler.PassengerPosCache cache = ShipRegistry.otherPlayersPositions.computeIfAbsent(
                playerUUID, k -> new ShipPacketHandler.PassengerPosCache());

        cache.isCaptain = true;
        cache.shipId = shipId;
        cache.targetRelativePosition = captainOffset;
        cache.lastUpdateTime = System.currentTimeMillis();

        // Мировая позиция из пайплайна; если её нет — остаёмся там, где стоим.
        ShipPositionPipeline.PositionResult r =
                ShipPositionPipeline.getPlayerWorldPosition(playerUUID, 0f, false);
        double wx, wy, wz;
        if (r != null) { wx = r.worldPos.field_1352; wy = r.worldPos.field_1351; wz = r.worldPos.field_1350; }
        else { wx = client.field_1724.method_23317(); wy = client.field_1724.method_23318(); wz = client.field_1724.method_23321(); }
        // The same three coordinates go to method_5814 and into two further triples of fields, so
        // all three triples hold one point after this call.
        client.field_1724.method_5814(wx, wy, wz);
        client.field_1724.field_6014 = wx;
        client.field_1724.field_6036 = wy;
        client.field_1724.field_5969 = wz;
        client.field_1724.field_6038 = wx;
        client.field_1724.field_5971 = wy;
        client.field_1724.field_5989 = wz;
        // Сброс анимации ходьбы и взмаха руки.
        client.field_1724.field_42108.method_48567(0f);
        client.field_1724.field_5973 = 0.0f;
        client.field_1724.field_6039 = 0.0f;
        client.field_1724.field_7483 = 0.0f;
        client.field_1724.field_7505 = 0.0f;

        // Углы рендера камеры — по текущему взгляду.
        client.field_1724.field_3916 = client.field_1724.method_36455();
        client.field_1724.field_3914 = client.field_1724.method_36455();
        client.field_1724.field_3932 = client.field_1724.method_36454();
        client.field_1724.field_3931 = client.field_1724.method_36454();
    }

    /**
     * Снятие управления: обнуляет скорость корабля, убирает локального игрока
     * из капитанов и ставит его на точку спешивания.
     */
    private static void handleControlStop(class_2540 buf, class_310 client) {
        client.execute(() -> {
            String shipId = ShipRegistry.getControlledShipId();
            if (shipId != null) {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
                if (ship != null) {
                    ship.serverSpeed = 0;
                    ship.serverAngularVelocity = 0;
                }
            }

            ShipRegistry.setControlledShipId(null);
            if (client.field_1724 != null) {
                ShipRegistry.otherPlayersPositions.remove(client.field_1724.method_5667());
            }
            ShipControlHandler.applyDismountPosition();

            // Если после спешивания игрок стоит не на блоке корабля (и корабль без гондолы),
            // сообщаем серверу, что он покинул корабль.
            ShipPacketHandler.ActiveShipClient left = shipId == null ? null : ShipRegistry.ships.get(shipId);
            if (left != null && left.carriage == null && client.field_1724 != null) {
                class_243 local = ShipRockingPose.physicsPose(left).toLocal(client.field_1724.method_19538());
                if (!ShipPassengerManager.isPlayerOnShipBlockLocal(local.field_1352, local.field_1351, local.field_1350, left))
                    ShipClientPacketSender.sendLeaveShip(shipId);
            }
        });
    }

    /**
     * Reads two corner points, a control point (nine doubles in all) and an orientation byte, in
     * that order.
     */
    private static void handleShowBoundaries(class_2540 buf, class_310 client) {
        try {
            double p1X = buf.readDouble();
            double p1Y = buf.readDouble();
            double p1Z = buf.readDouble();
            double p2X = buf.readDouble();
            double p2Y = buf.readDouble();
            double p2Z = buf.readDouble();
            double cpX = buf.readDouble();
            double cpY = buf.readDouble();
            double cpZ = buf.readDouble();
            byte orientationByte = buf.readByte();

            String orientation;
            // Bytes 0 to 3 map to the four names; any other value, such as 7 or -1, falls back to
            // "EAST".
            switch (orientationByte) {
                case 0 -> orientation = "EAST";
                case 1 -> orientation = "SOUTH";
                case 2 -> orientation = "WEST";
                case 3 -> orientation = "NORTH";
                default -> orientation = "EAST";
            }

            client.execute(() -> {
                class_243 point1 = new class_243(p1X, p1Y, p1Z);
                class_243 point2 = new class_243(p2X, p2Y, p2Z);
                class_243 controlPoint = new class_243(cpX, cpY, cpZ);

                ShipBoundaryRenderer.showBoundaries(point1, point2, controlPoint, orientation);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleHideBoundaries(class_2540 buf, class_310 client) {
        // The packet carries nothing after the type byte, so buf is not read.
        client.execute(ShipBoundaryRenderer::hideBoundaries);
    }

    private static void handleShipRemove(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);

            client.execute(() -> {
                // The ship is removed from the registry first. The phantom and raven cleanup below
                // runs whether or not the ship was registered.
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.remove(shipId);

                // Фантом и вороны этого корабля уходят вместе с ним.
                PhantomClient.forget(shipId);
                RavenClient.removeShip(shipId);

                // Mesh memory release and cache invalidation happen only when a ship was actually
                // removed. The siege mount is cleared by passing an empty id and index -1.
                if (ship != null) {
                    ShipMeshBuilder.releaseShipMemory(ship);
                    ShipCollisionManager.invalidateCache();
                    ShipBlockRaycast.invalidateCache();
                    // Игрок за осадным орудием удалённого корабля с него снимается.
                    if (shipId.equals(SiegeMountState.getShipId()))
                        SiegeMountState.onServerMountState("", -1);
                }

                // Control is reset by id even if the ship was not in the registry, so a player
                // steering an unknown ship is still released.
                if (shipId.equals(ShipRegistry.getControlledShipId())) {
                    ShipRegistry.setControlledShipId(null);
                    ShipControlHandler.resetState();

                    if (client.field_1724 != null) {
                        ShipRegistry.otherPlayersPositions.remove(client.field_1724.method_5667());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ship id and the orientation string. The string is stored on the ship as sent, and
     * it reaches ShipClientHandler only for the ship this client currently controls.
     */
    private static void handleShipOrientation(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            String orientation = readString(buf);

            client.execute(() -> {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
                if (ship != null) {
                    ship.orientation = orientation;

                    if (ShipClientHandler.getInstance() != null && shipId.equals(ShipRegistry.getControlledShipId())) {
                        ShipClientHandler.getInstance().setShipOrientation(orientation);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an int tick count and passes it on. If ShipClientHandler has no instance when the
     * closure runs, the value is dropped.
     */
    private static void handleDisableShipPhysics(class_2540 buf, class_310 client) {
        try {
            int durationTicks = buf.readInt();
            client.execute(() -> {
                if (ShipClientHandler.getInstance() != null)
                    ShipClientHandler.getInstance().disablePhysics(durationTicks);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The int is stored unchanged in steeringWheelRotation; no range is enforced here.
     */
    private static void handleSteeringWheelRotation(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            int turnDirection = buf.readInt();

            client.execute(() -> {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
                if (ship != null) {
                    ship.steeringWheelRotation = turnDirection;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The UUID is rebuilt from two longs, most significant first, then a boolean adds it to or
     * removes it from headRotationLocked.
     */
    private static void handleHeadRotationLock(class_2540 buf, class_310 client) {
        try {
            long mostSig = buf.readLong();
            long leastSig = buf.readLong();
            UUID playerUUID = new UUID(mostSig, leastSig);
            boolean lock = buf.readBoolean();

            client.execute(() -> {
                if (lock) {
                    ShipRegistry.headRotationLocked.add(playerUUID);
                } else {
                    ShipRegistry.headRotationLocked.remove(playerUUID);
                }
            });

        } catch (Exception e) {
            System.err.println("[HeadLock] ERROR processing packet!");
            e.printStackTrace();
        }
    }

    /**
     * Each passenger entry is 50 bytes: two longs of UUID, three doubles of relative position, two
     * floats (yaw and pitch), and two booleans (captain and moving). All entries are read into
     * arrays before the closure, so a short buffer throws before any cache is changed.
     */
    private static void handlePassengerRelativePositions(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            int count = buf.readInt();

            if (count < 0 || count > MAX_PASSENGERS) {
                return;
            }

            UUID[] uuids = new UUID[count];
            double[] relX = new double[count];
            double[] relY = new double[count];
            double[] relZ = new double[count];
            float[] relYaw = new float[count];
            float[] pitch = new float[count];
            boolean[] isCaptain = new boolean[count];
            boolean[] isMoving = new boolean[count];

            for (int i = 0; i < count; i++) {
                long msb = buf.readLong();
                long lsb = buf.readLong();
                uuids[i] = new UUID(msb, lsb);

                relX[i] = buf.readDouble();
                relY[i] = buf.readDouble();
                relZ[i] = buf.readDouble();

                relYaw[i] = buf.readFloat();
                pitch[i] = buf.readFloat();

                isCaptain[i] = buf.readBoolean();
                isMoving[i] = buf.readBoolean();
            }

            client.execute(() -> {
                for (int i = 0; i < count; i++) {
                    UUID playerUUID = uuids[i];
                    double rx = relX[i];
                    double ry = relY[i];
                    double rz = relZ[i];

                    // The cache of the local player is only updated if it already exists, as
                    // setupLocalCaptainCache creates it; otherwise the entry is skipped. Its
                    // relative position and captain flag are never overwritten from the server.
                    boolean isLocalPlayer = client.field_1724 != null && client.field_1724.method_5667().equals(playerUUID);

                    ShipPacketHandler.PassengerPosCache cache;
                    if (isLocalPlayer) {
                        cache = ShipRegistry.otherPlayersPositions.get(playerUUID);
                        if (cache == null) continue;
                    } else {
                        // For remote players, a new cache starts with the received position as its
                        // target, so it has a target from the moment it is created.
                        cache = ShipRegistry.otherPlayersPositions.computeIfAbsent(playerUUID, k -> {
                            ShipPacketHandler.PassengerPosCache newCache = new ShipPacketHandler.PassengerPosCache();
                            newCache.targetRelativePosition = new class_243(rx, ry, rz);
                            return newCache;
                        });
                    }

                    cache.targetYaw = relYaw[i];
                    cache.targetPitch = pitch[i];
                    cache.shipId = shipId;
                    cache.isMoving = isMoving[i];
                    // Yaw, pitch, ship id, moving flag and time are applied to local and remote
                    // entries alike.
                    cache.lastUpdateTime = System.currentTimeMillis();

                    if (!isLocalPlayer) {
                        cache.targetRelativePosition = new class_243(rx, ry, rz);
                        cache.isCaptain = isCaptain[i];

                        // Если игрок сидит в гондоле, роль и место берутся из её посадки.
                        CarriageWire.Seat seat = CarriageClient.seat(playerUUID);
                        if (seat != null) {
                            cache.isCaptain = seat.driver();
                            cache.targetRelativePosition =
                                    CarriageClient.vec(seat.feet()).method_1031(0, seat.driver() ? 1.0 : 0.0, 0);
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads shipId, three int relative coordinates, then the new block data string. Only the
     * blockData of an existing block changes; position and material stay as they were.
     */
    private static void handleBlockUpdate(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            int relX = buf.readInt();
            int relY = buf.readInt();
            int relZ = buf.readInt();
            String newBlockData = readString(buf);

            client.execute(() -> {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
                if (ship == null || ship.blocks == null) return;

                ShipPacketHandler.ShipBlock target = null;

                // The cache path is used only when the map exists and no new hull has flagged it
                // for rebuild. It looks up the packet coordinates minus the int-truncated control
                // offset. The fallback scans ship.blocks against the raw coordinates and takes the
                // first match.
                if (ship.blockMapCache != null && !ship.needsBlockMapRebuild) {
                    class_2338 searchPos = new class_2338(
                            relX - (int) ship.controlOffset.field_1352,
                            relY - (int) ship.controlOffset.field_1351,
                            relZ - (int) ship.controlOffset.field_1350
                    );
                    target = ship.blockMapCache.get(searchPos);
                } else {
                    for (ShipPacketHandler.ShipBlock block : ship.blocks) {
                        if (block.relativeX == relX && block.relativeY == relY && block.relativeZ == relZ) {
                            target = block;
                            break;
                        }
                    }
                }

                // A position with no block is ignored; this packet never adds blocks.
                if (target == null) return;

                // Null, empty or exactly "{}" clears the data to null; any other value is stored
                // trimmed.
                target.blockData = (newBlockData == null || newBlockData.isEmpty() || newBlockData.equals("{}")) ? null : newBlockData.trim();

                ship.meshDirty = true;
                // Меняется только состояние блока, раскладка та же — layoutRevision не трогаем.
                ship.blocksRevision++;
            });

        } catch (Exception e) {
            System.err.println("Ошибка handleBlockUpdate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Эффект столкновения: частицы блока в точке удара и звук его разрушения у игрока.
    private static void handleCollisionEffect(class_2540 buf, class_310 client) {
        try {
            readString(buf);   // shipId — не используется
            double hitX = buf.readDouble();
            double hitY = buf.readDouble();
            double hitZ = buf.readDouble();
            // readByte is signed, so a negative severity falls into the lowest tier for particles,
            // volume and pitch.
            int severity = buf.readByte();
            buf.readDouble();  // не используется
            String materialName = readString(buf);

            client.execute(() -> {
                if (client.field_1687 == null || client.field_1724 == null) return;

                // Определяем Block по строке из пакета
                class_2960 blockId = class_2960.method_60655("minecraft", materialName.toLowerCase(Locale.ROOT));
                class_2248 block = class_7923.field_41175.method_10223(blockId);
                class_2680 blockState = block.method_9564();

                // Спавним блочные партикли как при разрушении блока
                class_2388 particleEffect =
                        new class_2388(class_2398.field_11217, blockState);

                // Количество партиклей зависит от тяжести
                int particleCount = severity >= 2 ? 30 : (severity >= 1 ? 15 : 5);
                Random random = new Random();

                for (int i = 0; i < particleCount; i++) {
                    // The x and z offsets fall in [-1, 1) and y in [0, 0.5). The horizontal
                    // velocity is 5% of the offset and the upward speed is fixed at 0.05. For
                    // example, offsetX 0.8 gives velX 0.04.
                    double offsetX = (random.nextDouble() - 0.5) * 2.0;
                    double offsetY = random.nextDouble() * 0.5;
                    double offsetZ = (random.nextDouble() - 0.5) * 2.0;

                    double velX = offsetX * 0.05;
                    double velY = 0.05;
                    double velZ = offsetZ * 0.05;

                    client.field_1687.method_8406(
                            particleEffect,
                            hitX + offsetX, hitY + offsetY, hitZ + offsetZ,
                            velX, velY, velZ
                    );
                }

                // Звук разрушения этого блока.
                class_3414 breakSound = blockState.method_26231().method_10595();
                // Volume is 1.0, 0.6 or 0.3 by the same tiers. The sound plays at
                // client.field_1724.method_24515(), not at the hit point.
                float volume = severity >= 2 ? 1.0f : (severity >= 1 ? 0.6f : 0.3f);
                float pitch = severity >= 2 ? 0.7f : 1.0f; // тяжёлый удар — звук ниже

                client.field_1687.method_8396(
                        client.field_1724,
                        client.field_1724.method_24515(),
                        breakSound,
                        class_3419.field_15245,
                        volume,
                        pitch
                );
            });

        } catch (Exception e) {
            // Only the message is printed here; unlike most handlers, this one prints no stack
            // trace.
            System.err.println("Error handleCollisionEffect: " + e.getMessage());
        }
    }

    /**
     * Forwards the ship id and weapon index unchanged to SiegeMountState.
     */
    private static void handleSiegeMountState(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            int weaponIndex = buf.readInt();
            client.execute(() -> SiegeMountState.onServerMountState(shipId, weaponIndex));
        } catch (Exception e) {
            System.err.println("Ошибка handleSiegeMountState: " + e.getMessage());
        }
    }

    /**
     * Out-of-range indices, unknown ships and ships without a weapon list are ignored. An aim that
     * arrives before the type 30 list is therefore lost.
     */
    private static void handleSiegeAimBroadcast(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            int weaponIndex = buf.readInt();
            float yaw = buf.readFloat();
            float pitch = buf.readFloat();
            client.execute(() -> {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
                if (ship == null || ship.siegeWeapons == null) return;
                if (weaponIndex < 0 || weaponIndex >= ship.siegeWeapons.size()) return;
                SiegeWeaponClient w = ship.siegeWeapons.get(weaponIndex);
                w.aimYaw = yaw;
                w.aimPitch = pitch;
            });
        } catch (Exception e) {
            System.err.println("Ошибка handleSiegeAimBroadcast: " + e.getMessage());
        }
    }

    // Один пакет несёт петлевую анимацию и одноразовый триггер орудия.
    // Пустая строка в любом поле = «это поле не трогать».
    private static void handleSiegeAnim(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            int weaponIndex = buf.readInt();
            String loopAnim = readString(buf);
            String triggerAnim = readString(buf);
            client.execute(() -> {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
                if (ship == null || ship.siegeWeapons == null) return;
                if (weaponIndex < 0 || weaponIndex >= ship.siegeWeapons.size()) return;
                SiegeWeaponClient w = ship.siegeWeapons.get(weaponIndex);
                // The loop animation is handled before the trigger, so within one packet the
                // trigger decides the arrow. For example, loop "loaded" with trigger "fire" ends
                // hidden.
                if (!loopAnim.isEmpty()) {
                    w.loopAnimation = loopAnim;
                    // «loaded» показывает стрелу, «empty» и «waiting» прячут.
                    if ("loaded".equals(loopAnim)) w.arrowVisible = true;
                    else if ("empty".equals(loopAnim) || "waiting".equals(loopAnim)) w.arrowVisible = false;
                }
                if (!triggerAnim.isEmpty()) {
                    // «reload» возвращает стрелу, «fire» прячет.
                    if ("reload".equals(triggerAnim)) w.arrowVisible = true;
                    else if ("fire".equals(triggerAnim)) w.arrowVisible = false;
                    // triggerAnim is called for any non-empty name, including names that leave
                    // arrow visibility unchanged.
                    w.triggerAnim(triggerAnim);
                }
            });
        } catch (Exception e) {
            System.err.println("Ошибка handleSiegeAnim: " + e.getMessage());
        }
    }

    /**
     * Same bounds rules as the aim packet. The three received doubles replace the weapon offset
     * outright.
     */
    private static void handleSiegePos(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            int weaponIndex = buf.readInt();
            double ox = buf.readDouble();
            double oy = buf.readDouble();
            double oz = buf.readDouble();
            client.execute(() -> {
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.get(shipId);
                if (ship == null || ship.siegeWeapons == null) return;
                if (weaponIndex < 0 || weaponIndex >= ship.siegeWeapons.size()) return;
                SiegeWeaponClient w = ship.siegeWeapons.get(weaponIndex);
                w.offsetX = ox;
                w.offsetY = oy;
                w.offsetZ = oz;
            });
        } catch (Exception e) {
            System.err.println("Ошибка handleSiegePos: " + e.getMessage());
        }
    }

    /**
     * Reads up to 1024 entries, each a type string, three offset doubles and a yaw float. The
     * whole weapon list is replaced, so indices in later aim, animation and position packets refer
     * to this list.
     */
    private static void handleSiegeWeapons(class_2540 buf, class_310 client) {
        try {
            String shipId = readString(buf);
            int count = buf.readInt();
            if (count < 0 || count > 1024) return;
            List<SiegeWeaponClient> parsed = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String mythicType = readString(buf);
                double ox = buf.readDouble();
                double oy = buf.readDouble();
                double oz = buf.readDouble();
                float yaw = buf.readFloat();
                parsed.add(new SiegeWeaponClient(mythicType, ox, oy, oz, yaw));
            }
            client.execute(() -> {
                // May create a stub ship that has only its id. Its null controlPoint means the
                // next hull packet always sets the position.
                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.computeIfAbsent(shipId, k -> {
                    ShipPacketHandler.ActiveShipClient s = new ShipPacketHandler.ActiveShipClient();
                    s.shipId = shipId;
                    return s;
                });
                ship.siegeWeapons = parsed;
            });
        } catch (Exception e) {
            System.err.println("Ошибка handleSiegeWeapons: " + e.getMessage());
        }
    }

    /**
     * Start of a chunked hull. It carries the same fields as type 0 but in a different order:
     * transferId and shipId, then airship flag, position, yaw, offset and total count, with the
     * optional chest and magic flags at the end.
     */
    private static void handleChunkedStart(class_2540 buf, class_310 client) {
        try {
            String transferId = readString(buf);
            String shipId = readString(buf);
            boolean isAirship = buf.readBoolean();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float yaw = buf.readFloat();
            int controlOffsetX = buf.readInt();
            int controlOffsetY = buf.readInt();
            int controlOffsetZ = buf.readInt();
            int totalBlocks = buf.readInt();

            // A rejected start creates no transfer. Its data chunks then count as orphans and go
            // to the recovery path.
            if (totalBlocks < 0 || totalBlocks > MAX_BLOCKS_PER_SHIP) {
                DaldelinAirshipsClient.LOGGER.warn("[Ships] Chunked-передача корабля {} отброшена: блоков {}, лимит {}",
                        shipId, totalBlocks, MAX_BLOCKS_PER_SHIP);
                return;
            }

            // По умолчанию сундуки заблокированы.
            boolean chunkedChestsLocked = true;
            boolean chunkedPlayerHasAccess = false;
            if (buf.isReadable()) {
                chunkedChestsLocked = buf.readBoolean();
                chunkedPlayerHasAccess = buf.readBoolean();
            }

            // Признаки магического судна, если они есть в пакете.
            boolean isMagicShip = buf.isReadable() && buf.readBoolean();
            boolean projection = buf.isReadable() && buf.readBoolean();

            final boolean fChestsLocked = chunkedChestsLocked;
            final boolean fPlayerHasAccess = chunkedPlayerHasAccess;

            class_243 controlPoint = new class_243(x, y, z);
            class_243 controlOffsetVec = new class_243(controlOffsetX, controlOffsetY, controlOffsetZ);

            client.execute(() -> {
                // Map.put replaces any transfer already stored under this id, and the blocks it
                // had collected are lost.
                ChunkedTransfer transfer = new ChunkedTransfer();
                transfer.transferId = transferId;
                transfer.shipId = shipId;
                transfer.isAirship = isAirship;
                transfer.isMagicShip = isMagicShip;
                transfer.magicProjection = projection;
                transfer.controlPoint = controlPoint;
                transfer.yaw = yaw;
                transfer.controlOffset = controlOffsetVec;
                transfer.totalBlocks = totalBlocks;
                transfer.chestsLocked = fChestsLocked;
                transfer.playerHasAccess = fPlayerHasAccess;
                transfer.blocks = new ArrayList<>();
                // startTime is reset by each data chunk, so the 30-second timeout counts from the
                // last activity rather than from the start.
                transfer.startTime = System.currentTimeMillis();

                activeTransfers.put(transferId, transfer);
            });

        } catch (Exception e) {
            System.err.println("Ошибка handleChunkedStart: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each chunk is capped on its own. The running total is not checked against totalBlocks until
     * the end packet.
     */
    private static void handleChunkedData(class_2540 buf, class_310 client) {
        try {
            String transferId = readString(buf);
            int blockCount = buf.readInt();

            if (blockCount < 0 || blockCount > MAX_BLOCKS_PER_SHIP) {
                DaldelinAirshipsClient.LOGGER.warn("[Ships] Кусок chunked-передачи {} отброшен: блоков {}, лимит {}",
                        transferId, blockCount, MAX_BLOCKS_PER_SHIP);
                return;
            }

            List<ShipPacketHandler.ShipBlock> chunkBlocks = readBlocks(buf, blockCount);

            client.execute(() -> {
                ChunkedTransfer transfer = activeTransfers.get(transferId);

                if (transfer != null) {
                    // Blocks are appended in arrival order, so chunks must arrive in sequence for
                    // the list to match the order the server sent.
                    transfer.blocks.addAll(chunkBlocks);
                    transfer.receivedChunks++;
                    transfer.startTime = System.currentTimeMillis();
                } else {
                    // Logged once per orphan id, but recovery is requested for every orphan chunk
                    // and again at the end.
                    if (!transferId.equals(lastOrphanTransferId)) {
                        lastOrphanTransferId = transferId;
                        System.err.println("Transfer не найден: " + transferId + " (остальные куски этой передачи не пишем)");
                    }
                    ShipLoadHandler.recoverOrphanTransfer(transferId);
                }
            });

        } catch (Exception e) {
            System.err.println("Ошибка handleChunkedData: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void handleChunkedEnd(class_2540 buf, class_310 client) {
        try {
            String transferId = readString(buf);

            client.execute(() -> {
                final long chunkedEndStartNs = System.nanoTime();
                // The transfer is removed before any check, so a transfer rejected below is gone
                // and is not retried from this state.
                ChunkedTransfer transfer = activeTransfers.remove(transferId);

                if (transfer == null) {
                    System.err.println("Transfer не найден при завершении: " + transferId);
                    ShipLoadHandler.recoverOrphanTransfer(transferId);
                    return;
                }

                // The counts must match exactly. For example, a total of 1000 with 998 blocks
                // collected, two of them dropped by readBlocks for empty material, discards the
                // whole hull.
                if (transfer.blocks.size() != transfer.totalBlocks) {
                    System.err.println("ОШИБКА: Неполные данные корабля " + transfer.shipId +
                            "! Получено блоков: " + transfer.blocks.size() + "/" + transfer.totalBlocks);
                    return;
                }

                // Only logs the count of blocks with a non-empty material; nothing is filtered out
                // here.
                long validBlocks = transfer.blocks.stream()
                        .filter(b -> b.material != null && !b.material.isEmpty())
                        .count();

                if (validBlocks != transfer.blocks.size()) {
                    System.err.println("ПРЕДУПРЕЖДЕНИЕ: Некоторые блоки имеют некорректные данные! Валидных: " +
                            validBlocks + "/" + transfer.blocks.size());
                }

                ShipPacketHandler.ActiveShipClient ship = ShipRegistry.ships.computeIfAbsent(transfer.shipId,
                        k -> new ShipPacketHandler.ActiveShipClient());

                ship.shipId = transfer.shipId;
                ship.isAirship = transfer.isAirship;
                ship.isMagicShip = transfer.isMagicShip;
                ship.magicProjection = transfer.magicProjection;

                // Same position rule as handleShipData: a hull from a transfer never overrides a
                // live pose stream.
                boolean shouldUpdatePosition = ship.controlPoint == null || poseStreamSilent(transfer.shipId);

                if (shouldUpdatePosition) {
                    ship.previousControlPoint = (ship.controlPoint != null) ? ship.controlPoint : transfer.controlPoint;
                    ship.previousYaw = ship.yaw;

                    ship.controlPoint = transfer.controlPoint;
                    ship.yaw = transfer.yaw;

                    ship.addPositionToBuffer(transfer.controlPoint, transfer.yaw, System.nanoTime());
                }

                ship.lastUpdateTime = System.currentTimeMillis();
                // Requires the same blocks and an equal offset. An unchanged hull resent in chunks
                // keeps its current mesh, just as a whole-hull packet does.
                boolean same = sameBlocks(ship.blocks, transfer.blocks)
                        && transfer.controlOffset != null
                        && transfer.controlOffset.equals(ship.controlOffset);
                if (!same) ship.blocks = transfer.blocks;

                ship.visible = true;

                ship.controlOffset = transfer.controlOffset;

                ship.chestsLocked = transfer.chestsLocked;
                ship.playerHasAccess = transfer.playerHasAccess;

                if (!same) {
                    ship.needsBlockMapRebuild = true;
                    ship.meshDirty = true;
                    ship.layoutRevision++;
                    ship.blocksRevision++;
                } else {
                    DaldelinAirshipsClient.LOGGER.info("[Ships] корпус {} прислан повторно без изменений ({} блоков, порциями) — меш оставлен",
                            transfer.shipId, transfer.blocks.size());
                }

                // Measures only the work inside this closure. It is logged when more than 10 ms,
                // so 11 ms logs and 10 ms does not.
                long spentMs = (System.nanoTime() - chunkedEndStartNs) / 1_000_000L;
                if (spentMs > 10)
                    DaldelinAirshipsClient.LOGGER.info("[Ships][замер] приём корпуса {} порциями: {} мс на главном треде",
                            transfer.shipId, spentMs);

            });

        } catch (Exception e) {
            System.err.println("Ошибка handleChunkedEnd: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Drops transfers idle for more than 30000 ms. For example, a last chunk at t=0 is removed
     * when this runs at t=30001 but kept at t=30000. The same pass removes pose-stream marks for
     * ids not in ShipRegistry.
     */
    public static void cleanupOldTransfers() {
        long now = System.currentTimeMillis();
        activeTransfers.entrySet().removeIf(entry -> {
            boolean timeout = now - entry.getValue().startTime > 30000;
            if (timeout) {
                System.err.println("Transfer timeout: " + entry.getKey());
            }
            return timeout;
        });
        // Отметки потока поз чистим для кораблей, которых уже нет.
        if (!lastPoseStreamTime.isEmpty())
            lastPoseStreamTime.keySet().removeIf(id -> !ShipRegistry.ships.containsKey(id));
    }

    /** Сбрасывает все незавершённые передачи и отметки потока поз. */
    public static void clearAllTransfers() {
        // Both maps are emptied; lastOrphanTransferId is left unchanged.
        activeTransfers.clear();
        lastPoseStreamTime.clear();
    }

    /** Поток поз для судна не шёл больше {@link #POSE_STREAM_SILENCE_MS} — позу можно брать из пакета корпуса. */
    private static boolean poseStreamSilent(String shipId) {
        // No mark counts as silent. Exactly 2000 ms since the mark still counts as streaming,
        // because the comparison is strictly greater.
        Long last = lastPoseStreamTime.get(shipId);
        return last == null || System.currentTimeMillis() - last > POSE_STREAM_SILENCE_MS;
    }

    /**
     * Strings are a four-byte int length followed by exactly that many UTF-8 bytes. A negative
     * length or one above 32767 throws. Outside readBlocks the exception reaches the handler's
     * catch and drops the packet; inside readBlocks it skips one block.
     */
    private static String readString(class_2540 buf) {
        int length = buf.readInt();
        if (length < 0 || length > MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("String length out of bounds: " + length);
        }
        byte[] bytes = new byte[length];
        buf.method_52979(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Равны ли два набора блоков по позиции, материалу и стейту — тот же корпус при повторной присылке. */
    private static boolean sameBlocks(List<ShipPacketHandler.ShipBlock> a, List<ShipPacketHandler.ShipBlock> b) {
        // A null list on either side counts as different, so a ship that has no blocks yet always
        // takes the new list. Material and data are compared with Objects.equals, so two nulls are
        // equal.
        if (a == null || b == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            ShipPacketHandler.ShipBlock x = a.get(i), y = b.get(i);
            if (x.relativeX != y.relativeX || x.relativeY != y.relativeY || x.relativeZ != y.relativeZ
                    || !Objects.equals(x.material, y.material)
                    || !Objects.equals(x.blockData, y.blockData)) return false;
        }
        return true;
    }

    /**
     * Each block is three ints followed by the material and data strings. The result can be
     * shorter than blockCount, and chunked transfers rely on its size in the end check.
     */
    private static List<ShipPacketHandler.ShipBlock> readBlocks(class_2540 buf, int blockCount) {
        List<ShipPacketHandler.ShipBlock> blocks = new ArrayList<>();

        for (int i = 0; i < blockCount; i++) {
            try {
                ShipPacketHandler.ShipBlock block = new ShipPacketHandler.ShipBlock();
                block.relativeX = buf.readInt();
                block.relativeY = buf.readInt();
                block.relativeZ = buf.readInt();

                block.material = readString(buf);
                block.blockData = readString(buf);

                // A block with an empty material is dropped after its bytes are read, so the
                // buffer stays aligned for the next block.
                if (block.material == null || block.material.isEmpty()) {
                    System.err.println("Пропуск блока с пустым material");
                    continue;
                }

                // Whitespace-only, empty and "{}" data all become null. Blocks sent with any of
                // these forms therefore compare equal in sameBlocks.
                if (block.blockData != null) {
                    block.blockData = block.blockData.trim();
                    if (block.blockData.isEmpty() || block.blockData.equals("{}")) {
                        block.blockData = null;
                    }
                }

                blocks.add(block);
            } catch (Exception e) {
                // The failure is logged with its index and the loop moves on to the next index.
                System.err.println("Ошибка чтения блока #" + i + ": " + e.getMessage());
            }
        }

        return blocks;
    }

    /**
     * Mutable holder for a hull in flight. handleChunkedStart creates it, handleChunkedData fills
     * it, and it leaves the map at the end packet or on timeout. applyMagicState may change its
     * flags meanwhile.
     */
    private static class ChunkedTransfer {
        String transferId;
        String shipId;
        boolean isAirship = false;
        boolean isMagicShip;
        boolean magicProjection;
        class_243 controlPoint;
        double yaw;
        class_243 controlOffset;
        int totalBlocks;
        /**
         * Becomes ship.blocks as this same list object when the end packet commits a changed hull.
         */
        List<ShipPacketHandler.ShipBlock> blocks;
        int receivedChunks = 0;
        /**
         * Time of the last start or chunk, checked by cleanupOldTransfers.
         */
        long startTime;
        /**
         * These defaults match the ones handleShipData uses when a packet has no chest flags.
         */
        boolean chestsLocked = true;
        boolean playerHasAccess = false;
    }
}
