package com.daldelin.airships.client.ships;

import com.daldelin.airships.client.DaldelinAirshipsClient;
import com.daldelin.airships.client.magic.MagicVoyageClient;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_638;

/**
 * маска трюма корабля на клиенте: флудфилл воды от краев поля вокруг блоков
 * корабля до уровня моря. все, куда вода не дошла, - сухое нутро; по маске
 * решается, какие мировые клетки рисовать сухими ({@link Snapshot#isDryForRender})
 * и где вода не действует ({@link Snapshot#isWaterless}).
 */
public final class ShipHullInterior {
    /** на сколько клеток вниз ищем воду под кораблем */
    private static final int SEA_SCAN = 48;
    /** смещение углов клетки при проверке внутренних граней */
    private static final double CORNER = 0.45;

    private ShipHullInterior() {}

    /**
     * снимок масок для одного кадра: рендер читает только атомарную ссылку
     * на готовые данные, одна запись на корабль.
     */
    public static final class Snapshot {
        /** записи по кораблям; без записей снимок - {@link #EMPTY} */
        public final Entry[] entries;

        Snapshot(Entry[] entries) { this.entries = entries; }

        public boolean isEmpty() { return entries.length == 0; }

        /** рисовать ли эту мировую клетку сухой: центр клетки проверяется по маске
         * каждого корабля, для которого сухое нутро разрешено. */
        public boolean isDryForRender(int x, int y, int z) {
            double wx = x + 0.5, wy = y + 0.5, wz = z + 0.5;
            for (Entry e : entries) {
                // A cell is dry if any entry says so, so the cost grows with the number of
                // entries.
                if (e.dryForRender(wx, wy, wz)) return true;
            }
            return false;
        }

        /** осушает ли хоть один корабль эту клетку. */
        public boolean isWaterless(int x, int y, int z) {
            double wx = x + 0.5, wy = y + 0.5, wz = z + 0.5;
            for (Entry e : entries) {
                if (e.waterless(wx, wy, wz)) return true;
            }
            return false;
        }
    }

    public static final class Entry {
        /** позиция и поворот корабля для отображения мировая->локальная,
         * якорь - позиция и поворот, с которых корабль стоит на месте */
        final String shipId;
        final double posX, posY, posZ, cos, sin;
        final double anchorX, anchorY, anchorZ, anchorCos, anchorSin;
        final Mask mask;
        /** рисовать ли сухое нутро этого корабля: только стоящий корабль
         * без магического маршрута. */
        final boolean renderDry;
        /** мировые границы влияния маски - дешевое отсечение */
        final double wMinX, wMinY, wMinZ, wMaxX, wMaxY, wMaxZ;

        Entry(String shipId, double posX, double posY, double posZ,
              double cos, double sin, double anchorX, double anchorY, double anchorZ,
              double anchorCos, double anchorSin, Mask mask, boolean renderDry) {
            this.shipId = shipId;
            this.posX = posX; this.posY = posY; this.posZ = posZ;
            this.cos = cos; this.sin = sin;
            this.anchorX = anchorX; this.anchorY = anchorY; this.anchorZ = anchorZ;
            this.anchorCos = anchorCos; this.anchorSin = anchorSin;
            this.mask = mask;
            this.renderDry = renderDry;
            // This adds one cell beyond the mask radius around the current position, which stays
            // within 0.3 of the anchor while renderDry holds.
            double r = mask.radius + 1.0;
            wMinX = posX - r; wMaxX = posX + r;
            wMinZ = posZ - r; wMaxZ = posZ + r;
            // Vertical bounds run from one below the lowest block to two above the sea layer,
            // relative to the current y.
            wMinY = posY + mask.lowY - 1.0;
            wMaxY = posY + mask.seaLayer + 2.0;
        }

        private boolean nearby(double wx, double wy, double wz) {
            return wx >= wMinX && wx <= wMaxX && wz >= wMinZ && wz <= wMaxZ
                && wy >= wMinY && wy <= wMaxY;
        }

        /** сухое нутро для рендера: проверка идет относительно якоря, а не
         * текущей интерполированной позиции. */
        boolean dryForRender(double wx, double wy, double wz) {
            if (!renderDry || !nearby(wx, wy, wz)) return false;
            // This uses the anchor captured when the ship came to rest, so the dry area does not
            // follow drift below MOVE_EPS and TURN_EPS_DEG.
            double dx = wx - anchorX, dz = wz - anchorZ;
            // Rotates the world offset into ship axes by the anchor yaw. Rounding picks the
            // nearest local cell, and the height is floored.
            double qx = dx * anchorCos + dz * anchorSin;
            double qz = -dx * anchorSin + dz * anchorCos;
            return mask.dry(Math.round((float) qx),
                class_3532.method_15357(wy - anchorY), Math.round((float) qz));
        }

        /** мировая клетка сухая или занята корпусом этого корабля; кроме
         * центра проверяются четыре угла клетки по внутренним граням. */
        boolean waterless(double wx, double wy, double wz) {
            if (!nearby(wx, wy, wz)) return false;
            double dx = wx - posX;
            double dz = wz - posZ;
            int ly = class_3532.method_15357(wy - posY);
            int lx0 = Math.round((float) (dx * cos + dz * sin));
            int lz0 = Math.round((float) (-dx * sin + dz * cos));
            if (mask.waterless(lx0, ly, lz0)) return true;
            // углы клетки могут попасть во внутреннюю клетку, даже если центр нет
            for (int c = 0; c < 4; c++) {
                // Bit 0 of c picks the x side and bit 1 the z side, giving the four corners at
                // ±0.45, 0.05 inside the cell edge.
                double cx = dx + ((c & 1) == 0 ? -CORNER : CORNER);
                double cz = dz + ((c & 2) == 0 ? -CORNER : CORNER);
                int lx = Math.round((float) (cx * cos + cz * sin));
                int lz = Math.round((float) (-cx * sin + cz * cos));
                // Corners are tested only against inner, so a hull cell touched only by a corner
                // does not make the world cell waterless.
                if (mask.inner(lx, ly, lz)) return true;
            }
            return false;
        }
    }

    private static final Snapshot EMPTY = new Snapshot(new Entry[0]);
    private static volatile Snapshot snapshot = EMPTY;

    public static Snapshot snapshot() { return snapshot; }

    /** маска для одного уровня моря: бит - клетка локальной сетки корабля.
     * {@code dry} - сухие клетки (воздух без воды и блоки, не касающиеся воды),
     * {@code hull} - клетки с блоками, {@code inner} - сухой воздух и неполные
     * блоки, граничащие с сухим воздухом, {@code empty} - сухих клеток нет */
    static final class Mask {
        final int revision, seaLayer;
        final int minX, minY, minZ, sizeX, sizeY, sizeZ;
        final BitSet dry, hull, inner;
        final boolean empty;
        /** самая нижняя клетка с блоком */
        final int lowY;
        /** радиус влияния маски (локально): дешевое отсечение по X/Z */
        final double radius;
        /** список сухих клеток в локальных координатах */
        final int[] cellX, cellY, cellZ;
        final int dryCount;

        private static final int MAX_LISTED_CELLS = 200_000;

        Mask(int revision, int seaLayer, int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ,
             BitSet dry, BitSet hull, BitSet inner, int lowY, double radius) {
            this.revision = revision; this.seaLayer = seaLayer;
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
            this.dry = dry; this.hull = hull; this.inner = inner;
            this.empty = dry.isEmpty();
            this.lowY = lowY; this.radius = radius;
            this.dryCount = dry.cardinality();
            // The cell lists exist only for 1..200000 dry cells. Otherwise cellX/Y/Z stay null and
            // readers must use the bit set instead.
            boolean listed = dryCount > 0 && dryCount <= MAX_LISTED_CELLS;
            this.cellX = listed ? new int[dryCount] : null;
            this.cellY = listed ? new int[dryCount] : null;
            this.cellZ = listed ? new int[dryCount] : null;
            if (listed) {
                int n = 0;
                for (int i = dry.nextSetBit(0); i >= 0; i = dry.nextSetBit(i + 1)) {
                    // This is the inverse of index(). For 48 with sizeY=4 and sizeZ=5 it gives x
                    // 48/20=2, y (48/5)%4=1 and z 48%5=3, each then shifted by its min.
                    this.cellX[n] = i / (sizeZ * sizeY) + minX;
                    this.cellY[n] = (i / sizeZ) % sizeY + minY;
                    this.cellZ[n] = i % sizeZ + minZ;
                    n++;
                }
            }
        }

        private int index(int lx, int ly, int lz) {
            int ix = lx - minX, iy = ly - minY, iz = lz - minZ;
            if (ix < 0 || iy < 0 || iz < 0 || ix >= sizeX || iy >= sizeY || iz >= sizeZ) return -1;
            // Cells are laid out x-major, then y, then z. With sizeY=4 and sizeZ=5, cell (2,1,3)
            // is (2*4+1)*5+3 = 48. The decode in the constructor and the strides in buildMask rely
            // on this order.
            return (ix * sizeY + iy) * sizeZ + iz;
        }

        boolean dry(int lx, int ly, int lz) {
            // Cells above the sea layer are never dry, waterless or inner. ship() has no such
            // limit.
            if (ly > seaLayer) return false;
            int i = index(lx, ly, lz);
            return i >= 0 && dry.get(i);
        }

        /** клетка сухая или занята блоком корабля (ниже уровня моря) */
        boolean waterless(int lx, int ly, int lz) {
            if (ly > seaLayer) return false;
            int i = index(lx, ly, lz);
            return i >= 0 && (dry.get(i) || hull.get(i));
        }

        boolean inner(int lx, int ly, int lz) {
            if (ly > seaLayer) return false;
            int i = index(lx, ly, lz);
            return i >= 0 && inner.get(i);
        }

        boolean ship(int lx, int ly, int lz) {
            int i = index(lx, ly, lz);
            return i >= 0 && hull.get(i);
        }
    }

    /** маски корабля по уровням моря для одной ревизии раскладки блоков */
    private static final class Layers {
        final int revision;
        final Map<Integer, Mask> bySea = new HashMap<>();
        Layers(int revision) { this.revision = revision; }
    }

    private static final Map<String, Layers> MASKS = new ConcurrentHashMap<>();

    /** маска по кораблю и уровню моря; {@code null}, если блоков нет или
     * корабль слишком велик. */
    static Mask maskFor(ShipPacketHandler.ActiveShipClient ship, int seaLayer) {
        Layers layers = MASKS.get(ship.shipId);
        // A new layout revision discards every cached sea layer of the ship.
        if (layers == null || layers.revision != ship.layoutRevision) {
            layers = new Layers(ship.layoutRevision);
            MASKS.put(ship.shipId, layers);
        }
        Mask m = layers.bySea.get(seaLayer);
        // The containsKey check caches a null result too (no blocks or too large), so such a ship
        // is not rebuilt every tick.
        if (m == null && !layers.bySea.containsKey(seaLayer)) {
            // At most six sea layers are kept per ship. A seventh drops all of them, not just the
            // oldest.
            if (layers.bySea.size() >= 6) layers.bySea.clear();
            m = buildMask(ship, seaLayer);
            layers.bySea.put(seaLayer, m);
        }
        return m;
    }

    private static Mask buildMask(ShipPacketHandler.ActiveShipClient ship, int seaLayer) {
        List<ShipPacketHandler.ShipBlock> blocks = ship.blocks;
        if (blocks == null || blocks.isEmpty()) return null;
        // The control offset is truncated toward zero, so local cells are counted from a
        // whole-cell control point.
        int ctrlX = (int) ship.controlOffset.field_1352;
        int ctrlY = (int) ship.controlOffset.field_1351;
        int ctrlZ = (int) ship.controlOffset.field_1350;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (ShipPacketHandler.ShipBlock b : blocks) {
            int lx = b.relativeX - ctrlX, ly = b.relativeY - ctrlY, lz = b.relativeZ - ctrlZ;
            if (lx < minX) minX = lx;
            if (ly < minY) minY = ly;
            if (lz < minZ) minZ = lz;
            if (lx > maxX) maxX = lx;
            if (ly > maxY) maxY = ly;
            if (lz > maxZ) maxZ = lz;
        }
        // поле на клетку шире со всех сторон, чтобы вода обходила корпус снаружи
        minX--; minY--; minZ--;
        maxX++; maxY++; maxZ++;
        // Sizes are computed in long so that distant blocks cannot overflow int before the limit
        // check. After the check they fit in int.
        long sx = (long) maxX - minX + 1, sy = (long) maxY - minY + 1, sz = (long) maxZ - minZ + 1;
        long total = sx * sy * sz;
        // The limit is 1<<20 = 1,048,576 cells, for example 128x64x128.
        if (total <= 0 || total > MAX_MASK_CELLS) return null; // корабль неразумных размеров

        int sizeX = (int) sx, sizeY = (int) sy, sizeZ = (int) sz;
        BitSet hull = new BitSet((int) total);
        // неполные блоки (не целый куб по форме столкновения)
        BitSet partial = new BitSet((int) total);
        for (ShipPacketHandler.ShipBlock b : blocks) {
            int ix = b.relativeX - ctrlX - minX;
            int iy = b.relativeY - ctrlY - minY;
            int iz = b.relativeZ - ctrlZ - minZ;
            int idx = (ix * sizeY + iy) * sizeZ + iz;
            hull.set(idx);
            if (!fullCube(b)) partial.set(idx);
        }

        BitSet revealed = new BitSet((int) total);
        // This turns the local sea layer into a field row index, clamped to the field. With
        // minY=-3 and seaLayer=2, water may fill rows 0..5.
        int top = Math.min(seaLayer - minY, sizeY - 1);
        // At most row 0, the padding below every block, lies under the sea, so nothing can be dry.
        // A lowY of seaLayer+1 makes tick skip this mask.
        if (top < 1) {
            // море ниже поля - сухих клеток нет
            return new Mask(ship.layoutRevision, seaLayer, minX, minY, minZ, sizeX, sizeY, sizeZ,
                revealed, hull, new BitSet(), seaLayer + 1, 0D);
        }

        // флуд воды от боковых граней и дна поля, не выше уровня моря
        BitSet wet = new BitSet((int) total);
        // Every cell is marked wet before it is queued, and only rows 0..top are ever queued, so
        // sizeX*(top+1)*sizeZ slots always suffice.
        int[] queue = new int[Math.max(16, sizeX * (top + 1) * sizeZ)];
        int head = 0, tail = 0;
        for (int ix = 0; ix < sizeX; ix++) for (int iy = 0; iy <= top; iy++)
            for (int iz = 0; iz < sizeZ; iz++) {
                // Seeds are the side faces and the bottom row, never the top row. Water enters
                // only from the sides and from below.
                if (ix == 0 || iy == 0 || iz == 0 || ix == sizeX - 1 || iz == sizeZ - 1) {
                    int idx = (ix * sizeY + iy) * sizeZ + iz;
                    if (!hull.get(idx) && !wet.get(idx)) { wet.set(idx); queue[tail++] = idx; }
                }
            }

        int strideX = sizeY * sizeZ;
        while (head < tail) {
            int idx = queue[head++];
            int iz = idx % sizeZ, iy = (idx / sizeZ) % sizeY, ix = idx / strideX;
            if (ix > 0) tail = spill(idx - strideX, hull, wet, queue, tail);
            if (ix < sizeX - 1) tail = spill(idx + strideX, hull, wet, queue, tail);
            if (iy > 0) tail = spill(idx - sizeZ, hull, wet, queue, tail);
            // Water never rises above row top, the sea layer.
            if (iy < top) tail = spill(idx + sizeZ, hull, wet, queue, tail);
            if (iz > 0) tail = spill(idx - 1, hull, wet, queue, tail);
            if (iz < sizeZ - 1) tail = spill(idx + 1, hull, wet, queue, tail);
        }

        int lowY = Integer.MAX_VALUE;
        double r2 = 0;
        for (int ix = 0; ix < sizeX; ix++) for (int iy = 0; iy <= top; iy++)
            for (int iz = 0; iz < sizeZ; iz++) {
                int idx = (ix * sizeY + iy) * sizeZ + iz;
                // Hull cells and unreached air below the sea count toward lowY and the radius,
                // including blocks that end up touching water.
                if (hull.get(idx) || !wet.get(idx)) {
                    if (hull.get(idx)) {
                        if (iy < lowY) lowY = iy;
                        // блок сухой, только если ни одна его грань не касается воды
                        boolean touched = (ix > 0 && wet.get(idx - strideX))
                            || (ix < sizeX - 1 && wet.get(idx + strideX))
                            || (iy > 0 && wet.get(idx - sizeZ))
                            || (iy < top && wet.get(idx + sizeZ))
                            || (iz > 0 && wet.get(idx - 1))
                            || (iz < sizeZ - 1 && wet.get(idx + 1));
                        if (!touched) revealed.set(idx);
                    } else {
                        revealed.set(idx);
                    }
                    // The radius is measured from the local origin at the control point, not from
                    // the field centre, because Entry centres it on the ship position.
                    double cx = ix + minX, cz = iz + minZ;
                    r2 = Math.max(r2, cx * cx + cz * cz);
                }
            }
        // If no block lies at or below the sea row, lowY falls back to the sea row itself.
        if (lowY == Integer.MAX_VALUE) lowY = top; // ни одного блока ниже моря

        // внутренние клетки: сухой воздух и неполные блоки рядом с сухим воздухом
        BitSet inner = new BitSet((int) total);
        for (int ix = 0; ix < sizeX; ix++) for (int iy = 0; iy <= top; iy++)
            for (int iz = 0; iz < sizeZ; iz++) {
                int idx = (ix * sizeY + iy) * sizeZ + iz;
                if (!revealed.get(idx)) {
                    // Full blocks never become inner. A partial block becomes inner when one of
                    // its six neighbours is dry air, whether or not the block itself is dry.
                    if (!partial.get(idx)) continue;
                } else {
                    if (!hull.get(idx)) {
                        inner.set(idx);
                        continue;
                    }
                    if (!partial.get(idx)) continue;
                }
                if ((ix > 0 && dryAir(idx - strideX, revealed, hull))
                    || (ix < sizeX - 1 && dryAir(idx + strideX, revealed, hull))
                    || (iy > 0 && dryAir(idx - sizeZ, revealed, hull))
                    || (iy < top && dryAir(idx + sizeZ, revealed, hull))
                    || (iz > 0 && dryAir(idx - 1, revealed, hull))
                    || (iz < sizeZ - 1 && dryAir(idx + 1, revealed, hull))) {
                    inner.set(idx);
                }
            }

        Mask mask = new Mask(ship.layoutRevision, seaLayer, minX, minY, minZ, sizeX, sizeY, sizeZ, revealed, hull, inner,
            lowY + minY, Math.sqrt(r2) + 1.0);
        DaldelinAirshipsClient.LOGGER.debug("[Ships][замер] маска трюма {}: габарит {}x{}x{}, море в слое {}, сухих клеток {}",
            ship.shipId, sizeX, sizeY, sizeZ, seaLayer, mask.dryCount);
        return mask;
    }

    /** целый ли куб у блока по форме столкновения; при ошибке - нет */
    private static boolean fullCube(ShipPacketHandler.ShipBlock b) {
        try {
            class_2680 state = ShipUtils.getBlockStateFromData(b.material, b.blockData);
            // Any exception while reading the block data counts as a partial block, so such a
            // block can still border dry air as inner.
            return state.method_26234(class_2682.field_12294, class_2338.field_10980);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** сухая клетка без блока */
    private static boolean dryAir(int idx, BitSet dry, BitSet hull) {
        return dry.get(idx) && !hull.get(idx);
    }

    private static int spill(int idx, BitSet hull, BitSet wet, int[] queue, int tail) {
        if (!hull.get(idx) && !wet.get(idx)) {
            wet.set(idx);
            queue[tail] = idx;
            return tail + 1;
        }
        return tail;
    }

    /** предел числа клеток в поле маски */
    private static final int MAX_MASK_CELLS = 1 << 20;

    /**
     * уровень воды под точкой: идем сверху вниз не дальше {@link #SEA_SCAN}
     * клеток и берем первую воду - ее клетку плюс высоту жидкости.
     * {@code NaN}, если мира нет или вода не найдена.
     */
    static double seaLevel(double atX, double atY, double atZ) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return Double.NaN;
        class_2338.class_2339 pos = new class_2338.class_2339();
        int x = class_3532.method_15357(atX), z = class_3532.method_15357(atZ);
        int top = class_3532.method_15357(atY);
        // Scans from floor(atY) down SEA_SCAN cells, the top cell included.
        for (int y = top; y > top - SEA_SCAN; y--) {
            pos.method_10103(x, y, z);
            class_3610 fluid = world.method_8316(pos);
            // Only water counts. The result is the cell y plus the fluid height at that cell.
            if (fluid.method_15767(class_3486.field_15517)) return y + fluid.method_15763(world, pos);
        }
        return Double.NaN;
    }

    /** позиция и курс, с которых корабль стоит на месте; {@code ticks} -
     * сколько тиков подряд без сдвига (не больше {@link #STILL_TICKS}) */
    private static final class Still { double x, y, z, yaw; int ticks; }
    private static final Map<String, Still> STILL = new HashMap<>();

    /** допуск сдвига и поворота, после которого отсчет стоянки начинается заново.
     * сухое нутро для рендера включается свойством {@code -Dvotiveairships.hold.standdry=true} */
    private static final double MOVE_EPS = 0.3;
    private static final double TURN_EPS_DEG = 1.0;
    private static final int STILL_TICKS = 20;
    /**
     * Boolean.getBoolean is false for an unset property, so dry rendering stays off unless the
     * property is set to true.
     */
    private static final boolean NO_STAND_DRY = !Boolean.getBoolean("votiveairships.hold.standdry");

    /** звать каждый клиентский тик: обновляет маски и снимок. */
    public static void tick() {
        Map<String, ShipPacketHandler.ActiveShipClient> ships = ShipRegistry.getShips();
        if (ships.isEmpty()) {
            // With no ships, every cache is cleared too, so a ship that reappears rebuilds its
            // masks.
            if (!snapshot.isEmpty()) snapshot = EMPTY;
            MASKS.clear();
            STILL.clear();
            return;
        }
        List<Entry> entries = new ArrayList<>(4);
        for (ShipPacketHandler.ActiveShipClient ship : ships.values()) {
            if (!ship.visible || ship.blocks == null || ship.blocks.isEmpty()
                || ship.controlPoint == null || ship.carriage != null) continue;
            class_243 pos = ship.lastInterpolatedPosition != null ? ship.lastInterpolatedPosition : ship.controlPoint;
            // A yaw of exactly 0.0 is treated as not interpolated and falls back to the ship yaw.
            double yawDeg = ship.lastInterpolatedYaw != 0.0 ? ship.lastInterpolatedYaw : ship.yaw;
            // Sampling starts two cells above the ship and scans down SEA_SCAN cells.
            double sea = seaLevel(pos.field_1352, pos.field_1351 + 2, pos.field_1350);
            // Without water below, the stillness record is dropped, so counting restarts over
            // water.
            if (Double.isNaN(sea)) { STILL.remove(ship.shipId); continue; }
            // The sea layer is floored relative to the ship y: sea at 62.9 with the ship at 64.3
            // gives layer -2.
            Mask mask = maskFor(ship, class_3532.method_15357(sea - pos.field_1351));
            // This skips masks with no dry cells and no block under the sea. A mask with submerged
            // blocks but no dry cells still makes the hull waterless.
            if (mask == null || (mask.empty && mask.lowY > mask.seaLayer)) continue;
            Still st = STILL.computeIfAbsent(ship.shipId, k -> new Still());
            double moved = Math.max(Math.hypot(pos.field_1352 - st.x, pos.field_1350 - st.z),
                Math.abs(pos.field_1351 - st.y));
            double turned = Math.abs(class_3532.method_15338(yawDeg - st.yaw));
            // ticks 0 means a new record, so the anchor takes the current pose. Moving more than
            // 0.3 horizontally or vertically, or turning more than 1 degree, restarts the count.
            if (st.ticks == 0 || moved > MOVE_EPS || turned > TURN_EPS_DEG) {
                st.x = pos.field_1352; st.y = pos.field_1351; st.z = pos.field_1350; st.yaw = yawDeg; st.ticks = 1;
            } else if (st.ticks < STILL_TICKS) st.ticks++;
            // сухое нутро рисуем только у стоящего корабля без магического маршрута
            boolean renderDry = st.ticks >= STILL_TICKS && !mask.empty && !NO_STAND_DRY
                && MagicVoyageClient.route(ship.shipId) == null;
            double yawRad = Math.toRadians(yawDeg);
            double anchorRad = Math.toRadians(st.yaw);
            entries.add(new Entry(ship.shipId, pos.field_1352, pos.field_1351, pos.field_1350,
                Math.cos(yawRad), Math.sin(yawRad),
                st.x, st.y, st.z, Math.cos(anchorRad), Math.sin(anchorRad), mask, renderDry));
        }
        // Masks and stillness of ships gone from the registry are dropped. Ships skipped above
        // keep theirs.
        MASKS.keySet().retainAll(ships.keySet());
        STILL.keySet().retainAll(ships.keySet());
        // The snapshot is replaced by one volatile write after all entries are built, so readers
        // never see a half-filled array.
        snapshot = entries.isEmpty() ? EMPTY : new Snapshot(entries.toArray(new Entry[0]));
    }

    /** запись текущего снимка для данного корабля или {@code null}. */
    static Entry entry(String shipId) {
        // Linear search over the current snapshot. The first entry with the id wins.
        for (Entry e : snapshot.entries) if (e.shipId.equals(shipId)) return e;
        return null;
    }

    public static void clear() {
        MASKS.clear();
        STILL.clear();
        snapshot = EMPTY;
    }
}
