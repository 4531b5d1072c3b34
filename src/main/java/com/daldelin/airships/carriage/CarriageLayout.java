/*
 * Reads a JSON carriage layout from the classpath into named boxes, hinge, wheel, horse and driver
 * points and passenger seats, then answers queries in carriage-local coordinates. Door parts swing
 * about their hinge through doorPose, which box, outlineCorners and ray share, so collision,
 * outlines and picking agree for the same left and right swing amounts. standingOn, decorSurface
 * and fitsInterior use the parts' unswung bounds.
 */
package com.daldelin.airships.carriage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Loads a carriage layout and answers geometry queries in carriage-local space. */
public final class CarriageLayout {
    /**
     * door is 0 for a fixed part, otherwise a 1-based index into hinges; door 1 swings with the
     * left amount, any other nonzero value with the right.
     */
    public record Part(String name, CarriageGeometry.Box bounds, int door, boolean body,
        boolean walkable, boolean decor) {}
    /**
     * face indexes top, bottom, min-Z, max-Z, min-X and max-X in that order; fraction is the
     * position along the ray segment.
     */
    public record Hit(Part part, CarriageGeometry.Vec point, int face, double fraction) {}
    /**
     * Loaded during class initialisation, so a missing or bad resource makes the first use of the
     * class fail.
     */
    public static final CarriageLayout DILIZHANS = load("/votiveairships/carriage/dilizhans.layout.json");
    public final List<Part> parts;
    public final List<CarriageGeometry.Vec> hinges, wheels, horses;
    public final CarriageGeometry.Vec driver;
    public final double wheelRadius;
    public final CarriageGeometry.Box bounds;
    public final double cabinCeiling;
    /**
     * Seat feet already include seatedPlayerOffset, which is applied while loading.
     */
    public final List<Seat> passengerSeats;

    public record Seat(CarriageGeometry.Vec feet, float yaw) {}

    public static Seat passengerSeat(int index) { return DILIZHANS.seat(index); }

    /** Height added to an authored seat position for a seated player. */
    public static final double SEATED_PLAYER_LIFT = 0.125;
    /** Shift of a seated player along the seat's facing. */
    public static final double SEATED_PLAYER_FORWARD = 0.125;

    /**
     * Shifts the player SEATED_PLAYER_FORWARD along the facing given by yaw in degrees: yaw 0
     * gives (0, 0.125, 0.125) and yaw 90 gives (-0.125, 0.125, about 0).
     */
    public static CarriageGeometry.Vec seatedPlayerOffset(float yaw) {
        double radians = Math.toRadians(yaw);
        return new CarriageGeometry.Vec(-Math.sin(radians) * SEATED_PLAYER_FORWARD,
            SEATED_PLAYER_LIFT, Math.cos(radians) * SEATED_PLAYER_FORWARD);
    }

    public Seat seat(int index) {
        if (index < 0 || index >= passengerSeats.size()) throw new IllegalArgumentException("Invalid bench seat");
        return passengerSeats.get(index);
    }

    private CarriageLayout(List<Part> parts, List<CarriageGeometry.Vec> hinges,
        List<CarriageGeometry.Vec> wheels, List<CarriageGeometry.Vec> horses,
        CarriageGeometry.Vec driver, double wheelRadius, List<Seat> passengerSeats,
        CarriageGeometry.Box extent) {
        if (parts.isEmpty()) throw new IllegalStateException("Carriage layout without parts");
        this.parts = List.copyOf(parts); this.hinges = List.copyOf(hinges);
        this.wheels = List.copyOf(wheels); this.horses = List.copyOf(horses);
        this.driver = driver; this.wheelRadius = wheelRadius;
        this.passengerSeats = List.copyOf(passengerSeats);
        // With no extent, the start values are infinities that the first part replaces, so bounds
        // is just the union of the part bounds; an extent can only widen it.
        double x0 = extent == null ? Double.POSITIVE_INFINITY : extent.minX(),
            y0 = extent == null ? Double.POSITIVE_INFINITY : extent.minY(),
            z0 = extent == null ? Double.POSITIVE_INFINITY : extent.minZ();
        double x1 = extent == null ? Double.NEGATIVE_INFINITY : extent.maxX(),
            y1 = extent == null ? Double.NEGATIVE_INFINITY : extent.maxY(),
            z1 = extent == null ? Double.NEGATIVE_INFINITY : extent.maxZ();
        for (var p : parts) {
            x0 = Math.min(x0, p.bounds.minX()); y0 = Math.min(y0, p.bounds.minY()); z0 = Math.min(z0, p.bounds.minZ());
            x1 = Math.max(x1, p.bounds.maxX()); y1 = Math.max(y1, p.bounds.maxY()); z1 = Math.max(z1, p.bounds.maxZ());
        }
        bounds = new CarriageGeometry.Box(x0, y0, z0, x1, y1, z1);
        // Carriage-local: the lowest underside of the roof eaves.
        cabinCeiling = parts.stream().filter(p -> p.name.startsWith("roof_eave_"))
            .mapToDouble(p -> p.bounds.minY()).min().orElse(Double.NaN);
    }

    /**
     * Any failure, from a missing key or wrong JSON type to the schema or seat-count checks, is
     * rethrown as one IllegalStateException with the cause attached.
     */
    static CarriageLayout load(String path) {
        try (var in = CarriageLayout.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing carriage layout: " + path);
            var root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IllegalStateException("Unsupported carriage layout");
            var parts = new ArrayList<Part>();
            for (var partValue : root.getAsJsonArray("parts")) {
                var p = partValue.getAsJsonObject(); var b = p.getAsJsonArray("bounds");
                // bounds arrays are read as minX, minY, minZ, maxX, maxY, maxZ.
                parts.add(new Part(p.get("name").getAsString(), new CarriageGeometry.Box(
                    b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble(),
                    b.get(3).getAsDouble(), b.get(4).getAsDouble(), b.get(5).getAsDouble()),
                    p.get("door").getAsInt(), p.get("body").getAsBoolean(),
                    p.get("walkable").getAsBoolean(), p.get("decor").getAsBoolean()));
            }
            List<Seat> seats = new ArrayList<>();
            for (var seatValue : root.getAsJsonArray("passengerSeats")) {
                var seat = seatValue.getAsJsonObject();
                float yaw = seat.get("yaw").getAsFloat();
                var feet = vector(seat.get("feet")).add(seatedPlayerOffset(yaw));
                seats.add(new Seat(feet, yaw));
            }
            if (seats.isEmpty() || seats.size() > 16) throw new IllegalStateException("Expected 1..16 passenger seats");
            CarriageGeometry.Box extent = null;
            if (root.has("extent")) {
                var values = root.getAsJsonArray("extent");
                extent = new CarriageGeometry.Box(values.get(0).getAsDouble(), values.get(1).getAsDouble(),
                    values.get(2).getAsDouble(), values.get(3).getAsDouble(), values.get(4).getAsDouble(), values.get(5).getAsDouble());
            }
            return new CarriageLayout(parts, vectors(root, "hinges"), vectors(root, "wheelSupports"),
                vectors(root, "horseSupports"), vector(root.get("driver")),
                root.get("wheelRadius").getAsDouble(), seats, extent);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load carriage layout", e);
        }
    }

    private static CarriageGeometry.Vec vector(JsonElement e) {
        var v = e.getAsJsonArray();
        return new CarriageGeometry.Vec(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble());
    }

    private static List<CarriageGeometry.Vec> vectors(JsonObject root, String key) {
        var list = new ArrayList<CarriageGeometry.Vec>();
        for (var v : root.getAsJsonArray(key)) list.add(vector(v));
        return list;
    }

    /** Door panels use the box enclosing the panel at its current swing. */
    public CarriageGeometry.Box box(Part part, double left, double right) {
        if (part.door == 0) return part.bounds;
        return doorPose(part, left, right).enclosing(part.bounds);
    }

    public CarriageGeometry.Pose doorPose(Part part, double left, double right) {
        if (part.door == 0) return new CarriageGeometry.Pose(new CarriageGeometry.Vec(0, 0, 0), 0, 0, 0);
        // door 2 uses hinges[1]; a door index past the end of the hinge list throws
        // IndexOutOfBoundsException.
        var hinge = hinges.get(part.door - 1);
        double amount = clamp(part.door == 1 ? left : right, 0, 1);
        // Left doors turn by positive yaw and right doors by negative yaw; a swing of 0.5 gives 45
        // or -45 degrees, and amounts outside 0..1 are clamped first.
        double yaw = (part.door == 1 ? 90 : -90) * amount;
        var rotation = new CarriageGeometry.Pose(new CarriageGeometry.Vec(0, 0, 0), yaw, 0, 0);
        // The offset, hinge minus the rotated hinge, undoes the rotation's movement of the hinge
        // point, so the panel turns about its hinge rather than the carriage origin.
        return new CarriageGeometry.Pose(hinge.subtract(rotation.rotate(hinge)), yaw, 0, 0);
    }

    /** Outline corners, with door panels moved to their current swing. */
    public List<CarriageGeometry.Vec> outlineCorners(Part part, double left, double right) {
        var corners = part.bounds.corners();
        if (part.door == 0) return corners;
        var pose = doorPose(part, left, right);
        return corners.stream().map(pose::world).toList();
    }

    public List<CarriageGeometry.Box> collisionBoxes(double left, double right) {
        var boxes = new ArrayList<CarriageGeometry.Box>(parts.size());
        for (var part : parts) boxes.add(box(part, left, right));
        return boxes;
    }

    /**
     * Checks only walkable parts, widening their X and Z range by epsilon and accepting heights
     * from 0.22 below to 0.65 above the top; a top at 1.0 accepts y from 0.78 to 1.65.
     */
    public boolean standingOn(CarriageGeometry.Vec local, double epsilon) {
        for (var p : parts) {
            var b = p.bounds;
            if (p.walkable && local.x() >= b.minX() - epsilon && local.x() <= b.maxX() + epsilon
                && local.z() >= b.minZ() - epsilon && local.z() <= b.maxZ() + epsilon
                && local.y() >= b.maxY() - .22 && local.y() <= b.maxY() + .65) return true;
        }
        return false;
    }

    /** Highest top of the decor parts covering (x, z), or NaN if none does. */
    public double decorSurface(double x, double z) {
        double top = Double.NaN;
        for (var part : parts) {
            if (!part.decor || x < part.bounds.minX() || x > part.bounds.maxX()
                || z < part.bounds.minZ() || z > part.bounds.maxZ()) continue;
            top = Double.isNaN(top) ? part.bounds.maxY() : Math.max(top, part.bounds.maxY());
        }
        return top;
    }

    /**
     * Each part is tested in its own frame: door endpoints are moved into the panel's unswung
     * space so b.ray can use the axis-aligned bounds, and the hit point is then rebuilt on the
     * original segment in carriage space. Only a strictly smaller fraction replaces the best hit,
     * so on a tie the earlier part wins; null means nothing was hit.
     */
    public Hit ray(CarriageGeometry.Vec from, CarriageGeometry.Vec to, double left, double right) {
        Hit best = null; var delta = to.subtract(from);
        for (var part : parts) {
            var b = part.bounds; var world = part.door == 0 ? null : doorPose(part, left, right);
            var localFrom = world == null ? from : world.local(from);
            var localTo = world == null ? to : world.local(to);
            double t = b.ray(localFrom, localTo);
            if (!Double.isFinite(t) || best != null && t >= best.fraction) continue;
            var at = from.add(delta.multiply(t)); var local = world == null ? at : world.local(at);
            double[] scores = { Math.abs(local.y() - b.maxY()), Math.abs(local.y() - b.minY()),
                Math.abs(local.z() - b.minZ()), Math.abs(local.z() - b.maxZ()),
                Math.abs(local.x() - b.minX()), Math.abs(local.x() - b.maxX()) };
            // The face is the plane nearest the local hit point; ties go to the lower index, so
            // top beats bottom and bottom beats the sides.
            int face = 0; for (int i = 1; i < scores.length; i++) if (scores[i] < scores[face]) face = i;
            // Report a door's side face by its normal rotated into carriage space.
            if (world != null && face >= 2) {
                var localNormal = switch (face) {
                    case 2 -> new CarriageGeometry.Vec(0, 0, -1); case 3 -> new CarriageGeometry.Vec(0, 0, 1);
                    case 4 -> new CarriageGeometry.Vec(-1, 0, 0); default -> new CarriageGeometry.Vec(1, 0, 0);
                };
                var contactNormal = world.rotate(localNormal);
                // Snaps the rotated normal to its larger horizontal axis, so a door swung 90
                // degrees reports its former Z faces as X faces; top and bottom are unchanged by
                // yaw.
                face = Math.abs(contactNormal.x()) > Math.abs(contactNormal.z())
                    ? (contactNormal.x() < 0 ? 4 : 5) : (contactNormal.z() < 0 ? 2 : 3);
            }
            best = new Hit(part, at, face, t);
        }
        return best;
    }

    /** True if every box lies inside the cabin and overlaps no non-walkable part. */
    public boolean fitsInterior(List<CarriageGeometry.Box> boxes) {
        // An empty list fits nothing.
        if (boxes.isEmpty()) return false;
        // Fixed cabin box: X within ±1.065, Z from -2.4 to 1.7, and Y from 1.25 up to
        // cabinCeiling, which is NaN if no part name starts with roof_eave_.
        var cabin = new CarriageGeometry.Box(-1.065, 1.25, -2.4, 1.065, cabinCeiling, 1.7);
        for (var box : boxes) {
            // Testing the min and max corners with a 0.006 tolerance covers the whole box, since
            // the cabin is itself a box.
            if (!cabin.contains(box.minX(), box.minY(), box.minZ(), .006)
                || !cabin.contains(box.maxX(), box.maxY(), box.maxZ(), .006)) return false;
            // Door parts are checked at their closed bounds, not at their current swing.
            for (var part : parts) if (!part.walkable && part.bounds.overlaps(box)) return false;
        }
        return true;
    }

    public static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
}
