/*
 * Loads one JSON profile per carriage model from class resources when the class is first
 * initialized, and keeps each in a registry keyed by model id. load reads the resource and builds
 * the drawbar, the hull boxes with their team-member map, the cabin and the dismount points. It
 * then hands the parsed root to the constructor, which reads the remaining sections and validates
 * them. Any failure in either step is rethrown as an IllegalStateException naming the model, so a
 * bad profile fails class initialization. The instance queries (hull ownership, cargo centre, seat
 * choice and interior fit) combine profile data with the layout's parts and seats.
 */
package com.daldelin.airships.carriage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data for one carriage model, parsed once from a
 * {@code <model>.profile.json} resource: hull boxes, cabin, dismount and
 * standing points, driving numbers, interaction parts and render rigging.
 * Code sees these as immutable fields.
 *
 * A missing or malformed profile is an exception naming the model.
 */
public final class CarriageProfile {
    /**
     * The registry key for this profile; title falls back to it when the JSON has no "title".
     */
    public final String model;
    public final CarriageLayout layout;
    public final double frontZ;
    public final double rearZ;
    public final double wheelbase;
    public final double horseRearZ;
    public final double maxSteer;
    public final CarriageGeometry.Box drawbar;
    public final List<CarriageGeometry.Box> hull;
    /**
     * Runs parallel to hull: load appends exactly one entry per hull box, either the authored
     * team-member index or -1.
     */
    private final int[] horseOfHull;
    /**
     * The enclosed interior box. Null for open carriages and profiles without
     * a cabin.
     */
    public final CarriageGeometry.Box cabin;
    /**
     * Dismount offsets, read from the "dismount" section's x and z arrays and cloned in the
     * constructor.
     */
    public final double[] dismountX;
    public final double[] dismountZ;
    /**
     * Both boxes are read as six numbers in the order minX, minY, minZ, maxX, maxY, maxZ.
     */
    public final CarriageGeometry.Box boardBox;
    public final CarriageGeometry.Box reachBox;
    public final double floorY;
    /**
     * Standing offsets from the "stand" section; the roadside arrays below come from "roadside" in
     * the same way.
     */
    public final double[] standX;
    public final double[] standZ;
    public final double[] roadsideX;
    public final double[] roadsideZ;
    public final double driverDrop;
    /** Drive speeds; sprint stays under a block per tick. */
    public final double forward;
    public final double sprint;
    public final double reverse;
    public final double accel;
    /**
     * The title defaults to the model id.
     */
    public final double brake;    public final String title;
    /**
     * Only "horse" or "donkey" is accepted, and "horse" is the default.
     */
    public final String animal;
    /**
     * Zero when the JSON has no "cargo" section; otherwise a multiple of 9 from 0 to 54.
     */
    public final int cargoSlots;
    /** The parts the driver seat, passenger seats and cargo are reached through; null without one. */
    public final Interact interact;
    /** Render rigging: axle parts, team animals, wheel spin and gaits. */
    public final Render render;
    /**
     * Axle and animal entries are part names, and spin maps part names to numbers; the constructor
     * always stores a copy that carries the gaits read from the profile root.
     */
    public record Render(String kind, List<String> frontAxle, List<String> rearAxle,
                         List<String> animals, Map<String, Double> spin, double walkPace,
                         List<Gait> gaits) {
        /**
         * Compares kind exactly, so any other kind string, including a different case, yields
         * false.
         */
        public boolean dilizhans() { return kind.equals("dilizhans"); }

        /** Same rigging with another gait set. */
        public Render withGaits(List<Gait> g) {
            // Needed because render() and the built-in default both start with an empty gait list.
            return new Render(kind, frontAxle, rearAxle, animals, spin, walkPace, g);
        }
    }
    /** One movement clip, used from a speed threshold on, with its pace and beats. */
    public record Gait(String clip, double from, double pace, int beats) {}

    /**
     * seats maps a clickable part name to the passenger-seat indices it allows; every name and
     * index is checked against the layout in interact().
     */
    public record Interact(String driver, Map<String, List<Integer>> seats,
                           Set<String> cargo) {}


    /**
     * Must be declared before the profile constants, because static initializers run in textual
     * order and register writes into this map. Insertion order is kept for all(), and a repeated
     * model id would replace the earlier entry.
     */
    private static final Map<String, CarriageProfile> BY_MODEL = new LinkedHashMap<>();
    /**
     * The dilizhans uses the layout constant, while the other two load their layouts from
     * resources; an exception from any of these makes class initialization fail.
     */
    public static final CarriageProfile DILIZHANS =
            register(load("dilizhans", CarriageLayout.DILIZHANS));
    public static final CarriageProfile TRADE_WAGON =
            register(load("trade_wagon",
                    CarriageLayout.load("/votiveairships/carriage/trade_wagon.layout.json")));
    public static final CarriageProfile WOODEN_CART =
            register(load("wooden_cart",
                    CarriageLayout.load("/votiveairships/carriage/wooden_cart.layout.json")));

    /**
     * Called only from inside load's try block, so a missing key or bad value read here is also
     * wrapped with the model name.
     */
    private CarriageProfile(String model, CarriageLayout layout,
                            double horseRearZ, double maxSteer,
                            CarriageGeometry.Box drawbar, List<CarriageGeometry.Box> hull,
                            int[] horseOfHull, CarriageGeometry.Box cabin,
                            double[] dismountX, double[] dismountZ, JsonObject root) {
        this.model = model;
        this.layout = layout;
        // The layout must have at least three wheels: entry 0 gives the front axle Z and entry 2
        // the rear. For example, frontZ 1.5 and rearZ -1.0 give a wheelbase of 2.5.
        this.frontZ = layout.wheels.get(0).z();
        this.rearZ = layout.wheels.get(2).z();
        this.wheelbase = frontZ - rearZ;
        this.horseRearZ = horseRearZ;
        this.maxSteer = maxSteer;
        this.drawbar = drawbar;
        // The hull list and the arrays are copied, so later changes to load's builders do not
        // reach the profile.
        this.hull = List.copyOf(hull);
        this.horseOfHull = horseOfHull.clone();
        this.cabin = cabin;
        this.dismountX = dismountX.clone();
        this.dismountZ = dismountZ.clone();
        this.boardBox = box(root.getAsJsonArray("boardBox"));
        this.reachBox = box(root.getAsJsonArray("reachBox"));
        var stand = root.getAsJsonObject("stand");
        var road = root.getAsJsonObject("roadside");
        var speed = root.getAsJsonObject("speed");
        this.floorY = stand.get("floorY").getAsDouble();
        this.standX = numbers(stand.getAsJsonArray("x"));
        this.standZ = numbers(stand.getAsJsonArray("z"));
        this.roadsideX = numbers(road.getAsJsonArray("x"));
        this.roadsideZ = numbers(road.getAsJsonArray("z"));
        this.driverDrop = root.get("driverDrop").getAsDouble();
        this.forward = speed.get("forward").getAsDouble();
        this.reverse = speed.get("reverse").getAsDouble();
        // Sprint defaults to the cruise speed; it may not be slower than it,
        // nor exceed 0.9.
        this.sprint = speed.has("sprint") ? speed.get("sprint").getAsDouble() : this.forward;
        // The negated comparison also rejects a NaN sprint. With forward 0.4, an absent sprint
        // becomes 0.4 and passes, while a sprint of 0.95 fails.
        if (!(sprint >= forward) || sprint > 0.9)
            throw new IllegalStateException("Sprint must be at least the cruise speed and under a block per tick");
        this.accel = speed.get("accel").getAsDouble();
        this.brake = speed.get("brake").getAsDouble();
        this.title = root.has("title") ? root.get("title").getAsString() : model;
        this.animal = root.has("animal") ? root.get("animal").getAsString() : "horse";
        if (!animal.equals("horse") && !animal.equals("donkey"))
            throw new IllegalStateException("Unknown team animal " + animal);
        // Cargo slots: 0 to 54, in whole rows of 9.
        this.cargoSlots = root.has("cargo") ? root.getAsJsonObject("cargo").get("slots").getAsInt() : 0;
        // For example, 27 passes, while 30 (a remainder of 3) and 63 (over 54) are rejected.
        if (cargoSlots < 0 || cargoSlots > 54 || cargoSlots % 9 != 0)
            throw new IllegalStateException("Cargo slots must be 0..54 in rows of 9");
        this.interact = root.has("interact") ? interact(root.getAsJsonObject("interact"), layout) : null;
        // Without a "render" section, the animals are the first min(2, team size) names, and both
        // wheels spin by the layout's wheel radius. The walk pace is 4π·r/120, so r = 0.5 gives
        // about 0.0524.
        var render = root.has("render") ? render(root.getAsJsonObject("render"))
                : new Render("dilizhans", List.of("wheel_forward"), List.of("wheel_back"),
                List.of("full_body_horse_2", "full_body_horse").subList(0,
                        Math.min(2, layout.horses.size())), Map.of(
                "wheel_forward", layout.wheelRadius,
                        "wheel_back", layout.wheelRadius), 4 * Math.PI * layout.wheelRadius / 120.0, List.of());
        this.render = render.withGaits(gaits(root));
        // Checked on the pre-gait render, whose animal list is the same. For example, the default
        // rigging with a team of three names only two animals and throws here.
        if (render.animals().size() != layout.horses.size())
            throw new IllegalStateException("Render animals must match the team");
    }

    /**
     * Builds the set of layout part names once and checks the driver part, every seat part and
     * every cargo part against it. Seat indices must fall in 0..passengerSeats-1, and duplicates
     * within one part are kept.
     */
    private static Interact interact(JsonObject o, CarriageLayout layout) {
        Set<String> names = new HashSet<>();
        for (var p : layout.parts) names.add(p.name());
        String driver = o.get("driver").getAsString();
        if (!names.contains(driver)) throw new IllegalStateException("No driver part " + driver);
        Map<String, List<Integer>> seats = new LinkedHashMap<>();
        for (var e : o.getAsJsonObject("seats").entrySet()) {
            if (!names.contains(e.getKey()))
                throw new IllegalStateException("No seat part " + e.getKey());
            var list = new ArrayList<Integer>();
            for (var i : e.getValue().getAsJsonArray()) {
                int seat = i.getAsInt();
                if (seat < 0 || seat >= layout.passengerSeats.size())
                    throw new IllegalStateException("Seat part " + e.getKey() + " names a missing seat");
                list.add(seat);
            }
            seats.put(e.getKey(), List.copyOf(list));
        }
        Set<String> cargo = new LinkedHashSet<>();
        // An absent "cargo" array iterates as an empty array, which leaves the cargo set empty.
        for (var c : o.has("cargo") ? o.getAsJsonArray("cargo") : new com.google.gson.JsonArray()) {
            if (!names.contains(c.getAsString()))
                throw new IllegalStateException("No cargo part " + c.getAsString());
            cargo.add(c.getAsString());
        }
        // The map and set are wrapped read-only, and each seat list is an immutable copy.
        return new Interact(driver, Collections.unmodifiableMap(seats), Collections.unmodifiableSet(cargo));
    }

    /**
     * The negated test rejects a zero, negative or NaN walk pace. Gaits are left empty here and
     * filled by the constructor from the root-level "gaits" array.
     */
    private static Render render(JsonObject o) {
        var spin = new LinkedHashMap<String, Double>();
        for (var e : o.getAsJsonObject("spin").entrySet())
            spin.put(e.getKey(), e.getValue().getAsDouble());
        double pace = o.get("walkPace").getAsDouble();
        if (!(pace > 0)) throw new IllegalStateException("walkPace must be positive");
        return new Render(o.get("kind").getAsString(), strings(o.getAsJsonArray("frontAxle")),
                strings(o.getAsJsonArray("rearAxle")),
                strings(o.getAsJsonArray("animals")), Collections.unmodifiableMap(spin), pace, List.of());
    }

    /**
     * Thresholds must rise strictly. For example, entries from 0.1 then 0.25 pass, but 0.25 then
     * 0.25 is rejected. A profile without "gaits" gets an empty list.
     */
    private static List<Gait> gaits(JsonObject root) {
        var out = new ArrayList<Gait>();
        if (root.has("gaits"))
            for (var e : root.getAsJsonArray("gaits")) {
                var g = e.getAsJsonObject();
                var gait = new Gait(g.get("clip").getAsString(), g.get("from").getAsDouble(),
                        g.get("pace").getAsDouble(), g.get("beats").getAsInt());
                if (!(gait.pace() > 0) || !(gait.from() > 0) || gait.beats() < 1
                        || (!out.isEmpty() && !(gait.from() > out.getLast().from())))
                    throw new IllegalStateException(
                            "Gaits need a positive pace and beats, rising thresholds");
                out.add(gait);
            }
        return List.copyOf(out);
    }

    private static List<String> strings(com.google.gson.JsonArray a) {
        var out = new ArrayList<String>();
        for (var e : a) out.add(e.getAsString());
        return List.copyOf(out);
    }

    /**
     * The array needs at least six entries; any extra entries are ignored.
     */
    private static CarriageGeometry.Box box(JsonArray a) {
        return new CarriageGeometry.Box(a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                a.get(2).getAsDouble(), a.get(3).getAsDouble(),
                a.get(4).getAsDouble(), a.get(5).getAsDouble());
    }

    private static CarriageProfile register(CarriageProfile p) {
        BY_MODEL.put(p.model, p);
        return p;
    }

    /** The profile for a model id. Unknown models are an Exception, not a default. */
    public static CarriageProfile of(String model) {
        // Unknown ids throw instead of returning null, so callers never need a null check.
        CarriageProfile p = BY_MODEL.get(model);
        if (p == null) throw new IllegalArgumentException("Unknown carriage model: " + model);
        return p;
    }

    /** The profile whose layout this is; a layout without one is an Exception. */
    public static CarriageProfile of(CarriageLayout layout) {
        // Matches by reference identity in registration order. A layout loaded separately from the
        // same resource is a different object and is not found.
        for (CarriageProfile p : BY_MODEL.values()) if (p.layout == layout) return p;
        throw new IllegalArgumentException("Carriage layout without a profile");
    }

    /** Every registered profile, in registration order. */
    public static Collection<CarriageProfile> all() {
        return Collections.unmodifiableCollection(BY_MODEL.values());
    }

    /** Team member for a hull box, or -1 for boxes that belong to no team member. */
    public int horseOf(int hullIndex) {
        // Indices at or past the hull size return -1 because the map has one entry per hull box.
        return hullIndex < horseOfHull.length ? horseOfHull[hullIndex] : -1;
    }

    /** Team size. */
    public int horses() { return layout.horses.size(); }

    /** True when the profile has no enclosed interior. */
    public boolean open() { return cabin == null; }

    /** Centre of the cargo parts' combined bounds; null without cargo parts. */
    public CarriageGeometry.Vec cargoPoint() {
        // Every cargo name was checked against the layout in interact(), so at least one part
        // matches and the infinite starting bounds are always replaced.
        if (interact == null || interact.cargo().isEmpty()) return null;
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
        double x1 = -x0, y1 = -x0, z1 = -x0;
        for (CarriageLayout.Part p : layout.parts) {
            if (!interact.cargo().contains(p.name())) continue;
            var b = p.bounds();
            x0 = Math.min(x0, b.minX()); y0 = Math.min(y0, b.minY()); z0 = Math.min(z0, b.minZ());
            x1 = Math.max(x1, b.maxX()); y1 = Math.max(y1, b.maxY()); z1 = Math.max(z1, b.maxZ());
        }
        // For example, cargo parts spanning x 0..1 and 2..3 give a centre x of 1.5.
        return new CarriageGeometry.Vec((x0+x1)/2, (y0+y1)/2, (z0+z1)/2);
    }

    /** The seat a clicked part allows that best matches the hit point; -1 = none. */
    public int seatFor(String part, CarriageGeometry.Vec hit) {
        // Returns -1 when the profile has no interaction parts, when the part is not a seat part,
        // or when its list is empty.
        if (interact == null) return -1;
        List<Integer> seats = interact.seats().get(part);
        if (seats == null) return -1;
        int best = -1; double bestDistance = Double.POSITIVE_INFINITY;
        for (int seat : seats) {
            CarriageGeometry.Vec feet = layout.seat(seat).feet();
            // Uses squared horizontal distance only, so hit height is ignored. For example, with
            // feet at x 0 and x 1 and a hit at x 0.4, the distances are 0.16 and 0.36, so the
            // first seat wins. Strict less-than keeps the earlier-listed seat on ties.
            double d = Math.pow(feet.x() - hit.x(), 2) + Math.pow(feet.z() - hit.z(), 2);
            if (d < bestDistance) { bestDistance = d; best = seat; }
        }
        return best;
    }

    /** True when every box lies inside the cabin and overlaps no non-walkable part. */
    public boolean fitsInterior(List<CarriageGeometry.Box> boxes) {
        // An open carriage or an empty list never fits.
        if (cabin == null || boxes.isEmpty()) return false;
        for (var b : boxes) {
            // Only the two corners are tested against the cabin, each with a 0.006 tolerance.
            if (!cabin.contains(b.minX(), b.minY(), b.minZ(), 0.006)
                    || !cabin.contains(b.maxX(), b.maxY(), b.maxZ(), 0.006)) return false;
            for (var p : layout.parts)
                if (!p.walkable() && p.bounds().overlaps(b)) return false;
        }
        return true;
    }

    /**
     * Resources live under a fixed carriage folder and must declare schema 1. An optional
     * "drawbarPart" takes the bounds of the first layout part with that name.
     */
    static CarriageProfile load(String model, CarriageLayout layout) {
        String name = "/votiveairships/carriage/" + model + ".profile.json";
        try (var in = CarriageProfile.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("Missing carriage profile: " + name);
            var root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1)
                throw new IllegalStateException("Unsupported carriage profile");
            CarriageGeometry.Box drawbar = null;
            if (root.has("drawbarPart")) {
                String pole = root.get("drawbarPart").getAsString();
                drawbar = layout.parts.stream()
                        .filter(p -> p.name().equals(pole)).map(CarriageLayout.Part::bounds)
                        .findFirst().orElseThrow(() ->
                                new IllegalStateException("No drawbar part " + pole));
            }
            var hull = new ArrayList<CarriageGeometry.Box>();
            var horseOf = new ArrayList<Integer>();
            for (var el : root.getAsJsonArray("hull")) {
                var h = el.getAsJsonObject();
                var a = h.getAsJsonArray("box");
                // "roofClearance" puts the box top that far above the layout's
                // highest point instead of using the authored top.
                double maxY = h.has("roofClearance")
                        ? layout.bounds.maxY() + h.get("roofClearance").getAsDouble()
                        : a.get(4).getAsDouble();
                hull.add(new CarriageGeometry.Box(a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                        a.get(2).getAsDouble(), a.get(3).getAsDouble(),
                        maxY, a.get(5).getAsDouble()));
                int horse = h.has("horse") ? h.get("horse").getAsInt() : -1;
                // A "horse" value must be below the team size; when absent, the box belongs to no
                // team member.
                if (horse >= layout.horses.size())
                    throw new IllegalStateException("Hull entry for a missing team member");
                horseOf.add(horse);
            }
            // Parts without a door, other than "cube", join the hull unless an
            // authored hull box already covers them.
            for (var part : layout.parts) {
                // Parts with a non-zero door value, and the part named "cube", never join the hull
                // automatically.
                if (part.door() != 0 || part.name().equals("cube")) continue;
                var b = part.bounds();
                // The hull grows during this loop, so a part lying inside a part box added earlier
                // is also treated as covered.
                var covered = hull.stream().anyMatch(h ->
                        h.contains(b.minX(), b.minY(), b.minZ(), 1e-8)
                                && h.contains(b.maxX(), b.maxY(), b.maxZ(), 1e-8));
                // The matching -1 keeps horseOfHull the same length as hull.
                if (!covered) { hull.add(b); horseOf.add(-1); }
            }
            CarriageGeometry.Box cabin = null;
            // "max": [x, ceiling-or-null, z]; null takes the layout's cabin
            // ceiling. A NaN ceiling in the layout means no cabin at all.
            if (root.has("cabin") && !Double.isNaN(layout.cabinCeiling)) {
                var c = root.getAsJsonObject("cabin");
                var lo = c.getAsJsonArray("min");
                var hi = c.getAsJsonArray("max");
                cabin = new CarriageGeometry.Box(
                        lo.get(0).getAsDouble(), lo.get(1).getAsDouble(), lo.get(2).getAsDouble(),
                        hi.get(0).getAsDouble(),
                        (hi.get(1).isJsonNull() ? layout.cabinCeiling : hi.get(1).getAsDouble()),
                        hi.get(2).getAsDouble());
            }
            JsonObject exit = root.getAsJsonObject("dismount");
            // "horseRearZ", "maxSteer" and the dismount x and z arrays are all required.
            return new CarriageProfile(model, layout, root.get("horseRearZ").getAsDouble(),
                    root.get("maxSteer").getAsDouble(), drawbar, hull,
                    horseOf.stream().mapToInt(Integer::intValue).toArray(), cabin,
                    numbers(exit.getAsJsonArray("x")), numbers(exit.getAsJsonArray("z")), root);
        } catch (RuntimeException | IOException e) {
            // The IllegalStateExceptions thrown above, for a missing resource, a wrong schema or a
            // missing part, are also caught here, so their message becomes the cause of this one.
            throw new IllegalStateException("Cannot load carriage profile " + model, e);
        }
    }

    private static double[] numbers(JsonArray a) {
        // Arrays of any length are accepted, including empty ones.
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
        return out;
    }
}
