/*
 * Turns carriage snapshots and per-tick travel distance into sound cues, each with a kind, an
 * index and a carriage-local position, passed to a consumer supplied by the caller. snapshot
 * compares the new packet with the previous one to produce door and seat cues, or resets the
 * timers when the change looks like a jump. tick adds up the distance since its last call into
 * hoof, wheel and creak counters, and runs idle horse and creak timers while the carriage stands.
 * Both methods share previous, snapshotTick and lastDistance, so tick stays quiet until a snapshot
 * exists and an audible tick has armed it. All randomness comes from the seeded Random.
 */
package com.daldelin.airships.client.carriage;

import com.daldelin.airships.carriage.CarriageGeometry;
import com.daldelin.airships.carriage.CarriageLayout;
import com.daldelin.airships.carriage.CarriageProfile;
import com.daldelin.airships.carriage.CarriageWire;

import java.util.Random;
import java.util.function.Consumer;

/** Pure sound-cue state machine; no Minecraft APIs. */
final class CarriageSoundTimeline {
    enum Kind { HOOF, WHEEL, HARNESS, SETTLE, DOOR_OPEN, DOOR_SWING, DOOR_CLOSE,
        SIT, STAND, BREATHE, NEIGH, CREAK }

    /**
     * index holds the door side (0 or 1), 1 for a driver seat on SIT/STAND, a horse index, or a
     * wheel index from 0 to 3; otherwise it is 0.
     */
    record Cue(Kind kind, int index, CarriageGeometry.Vec local) {}

    private static final CarriageGeometry.Vec BODY = new CarriageGeometry.Vec(0, .65, -.3);
    private final Random random;
    private CarriageLayout layout = CarriageLayout.DILIZHANS;
    private double hoofStride = Math.PI * 4 * CarriageLayout.DILIZHANS.wheelRadius / 6;
    private CarriageProfile.Render render = CarriageProfile.DILIZHANS.render;
    private CarriageWire.Snapshot previous;
    /**
     * lastStart starts at -100 so the very first start passes the 20-tick harness gap.
     */
    private long snapshotTick, nextHorse, nextCreak, lastMotion, lastStart = -100;
    /**
     * Starts at -100 per side so the first door change passes the 4-tick throttle.
     */
    private final long[] lastDoor = {-100, -100};
    /**
     * NaN until quiet runs, which makes tick treat the timeline as unarmed.
     */
    private double lastDistance = Double.NaN, hoofDistance, wheelDistance, harnessDistance, tripDistance;
    private int hoof, wheel;
    private boolean moving, active;
    private float motion;

    CarriageSoundTimeline(long seed) { random = new Random(seed); }
    float motion() { return motion; }

    void snapshot(CarriageWire.Snapshot next, long tick, Consumer<Cue> out) {
        CarriageProfile profile = CarriageProfile.of(next.state().model);
        layout = profile.layout;
        render = profile.render;
        hoofStride = render.walkPace() * 20;
        // Resets when snapshots are more than 60 ticks apart, when the origin moved more than 8
        // blocks (squared 64), or when the distance travelled jumped by more than 8.
        boolean reset = previous == null || tick - snapshotTick > 60
            || next.pose().origin.subtract(previous.pose().origin).lengthSquared() > 64
            || Math.abs(next.state().distance - previous.state().distance) > 8;
        if (reset) quiet(next.state().distance, tick);
        else {
            door(0, previous.state().left, next.state().left,
                previous.state().leftOpen, next.state().leftOpen, tick, out);
            door(1, previous.state().right, next.state().right,
                previous.state().rightOpen, next.state().rightOpen, tick, out);
            // SIT needs no exact match of player, role and feet, so changing seat or role also
            // gives SIT; STAND below only fires when the player is gone entirely, so a move from
            // passenger to driver yields SIT with index 1 and no STAND.
            for (CarriageWire.Seat seat : next.seats()) if (previous.seats().stream().noneMatch(old -> sameSeat(old, seat)))
                out.accept(new Cue(Kind.SIT, seat.driver() ? 1 : 0, seat.feet()));
            for (CarriageWire.Seat seat : previous.seats()) if (next.seats().stream().noneMatch(now -> now.player().equals(seat.player())))
                out.accept(new Cue(Kind.STAND, seat.driver() ? 1 : 0, seat.feet()));
        }
        // Stored even after a reset, so the next snapshot diffs against this one.
        previous = next;
        snapshotTick = tick;
    }

    private static boolean sameSeat(CarriageWire.Seat a, CarriageWire.Seat b) {
        return a.player().equals(b.player()) && a.driver() == b.driver() && a.feet().equals(b.feet());
    }

    private void door(int side, double before, double after, boolean wasOpen, boolean open, long tick,
                      Consumer<Cue> out) {
        // Layouts with fewer hinges skip this side.
        if (side >= layout.hinges.size()) return;
        CarriageGeometry.Vec at = layout.hinges.get(side).add(new CarriageGeometry.Vec(0, .5, -.35));
        // A change of the open flag gives DOOR_OPEN on opening and DOOR_SWING on closing, at most
        // once per 4 ticks per side.
        if (open != wasOpen && tick - lastDoor[side] >= 4) {
            out.accept(new Cue(open ? Kind.DOOR_OPEN : Kind.DOOR_SWING, side, at));
            lastDoor[side] = tick;
        }
        // DOOR_CLOSE fires when the door angle first reaches about zero while closed, without the
        // throttle.
        if (!open && before > .001 && after <= .001) out.accept(new Cue(Kind.DOOR_CLOSE, side, at));
    }

    /**
     * Clears all accumulators and schedules the next idle horse sound 500–1100 ticks ahead and the
     * next creak 900–1800 ticks ahead.
     */
    private void quiet(double distance, long tick) {
        lastDistance = distance;
        tripDistance = harnessDistance = wheelDistance = hoofDistance = 0;
        moving = false;
        motion = 0;
        lastMotion = tick;
        nextHorse = tick + 500 + random.nextInt(601);
        nextCreak = tick + 900 + random.nextInt(901);
    }

    void tick(double distance, double speed, long tick, boolean audible, Consumer<Cue> out) {
        // An inaudible or newly audible call only rearms: active takes the audible value, so cues
        // start on the second audible tick.
        if (!audible || !active || !Double.isFinite(lastDistance)) {
            quiet(distance, tick);
            active = audible;
            return;
        }
        double delta = Math.abs(distance - lastDistance);
        lastDistance = distance;
        // && binds tighter than ||, so a stale snapshot (over 10 ticks) only resets while speed is
        // nonzero; a step over 1 block always resets.
        if (!Double.isFinite(delta) || delta > 1 || previous == null || tick - snapshotTick > 10
            && Math.abs(speed) > .001) {
            quiet(distance, tick);
            return;
        }
        if (delta > .0001) {
            // A fresh start restarts hoof alternation from the first beat.
            if (!moving) {
                hoof = 0;
                hoofDistance = 0;
            }
            if (!moving && tick - lastStart > 20) {
                out.accept(new Cue(Kind.HARNESS, 0, BODY));
                lastStart = tick;
            }
            moving = true;
            lastMotion = tick;
            tripDistance += delta;
            // Target loudness scales with speed and saturates at .18; speed .09 gives .5.
            float target = (float) Math.min(1, Math.abs(speed) / .18);
            double stride = render.walkPace() * 20;
            // The last listed gait whose from threshold the speed reaches sets the stride; pace .5
            // with 4 beats gives .5*20/4*2 = 5.
            for (CarriageProfile.Gait gait : render.gaits()) if (Math.abs(speed) >= gait.from())
                stride = gait.pace() * 20 / gait.beats() * 2;
            hoofStride = stride;
            // Eases 28% of the way to the target each tick.
            motion += (target - motion) * .28f;
            hoofDistance += delta;
            wheelDistance += delta;
            harnessDistance += delta;
            // Beats alternate 65% and 35% of the stride (3.25 then 1.75 for stride 5); at most one
            // hoof per tick, with the remainder carried over.
            double hoofGap = hoofStride * (hoof % 2 == 0 ? .65 : .35);
            if (hoofDistance >= hoofGap) {
                hoofDistance -= hoofGap;
                // Even beats go to horse 1 and odd to horse 0, wrapped by the horse count so a
                // single horse gets every beat.
                int horse = hoof++ % 2 == 0 ? 1 : 0;
                out.accept(new Cue(Kind.HOOF, horse % layout.horses.size(), layout.horses.get(horse % layout.horses.size())));
            }
            if (wheelDistance >= 1.65) {
                // The remainder drops whole multiples: 3.4 becomes .1 and gives one knock, cycling
                // through wheels 0 to 3.
                wheelDistance %= 1.65;
                int index = wheel++ % 4;
                out.accept(new Cue(Kind.WHEEL, index,
                    layout.wheels.get(index).add(new CarriageGeometry.Vec(0, .35, 0))));
            }
            // One creak per 9 blocks travelled; any overshoot is discarded.
            if (harnessDistance >= 9) {
                harnessDistance = 0;
                out.accept(new Cue(Kind.CREAK, 0, BODY));
            }
        } else if (tick - lastMotion > 3) {
            motion *= .5f;
            if (motion < .005f) motion = 0;
            if (moving && tick - lastMotion > 6) {
                if (tripDistance > .45) out.accept(new Cue(Kind.SETTLE, 0, BODY));
                moving = false;
                tripDistance = 0;
                nextHorse = tick + 500 + random.nextInt(601);
                nextCreak = tick + 900 + random.nextInt(901);
            }
        }
        // Idle sounds only after 160 still ticks; one in five idle horse cues is NEIGH.
        if (!moving && tick - lastMotion > 160) {
            if (tick >= nextHorse) {
                int horse = random.nextInt(layout.horses.size());
                out.accept(new Cue(random.nextInt(5) == 0 ? Kind.NEIGH : Kind.BREATHE, horse,
                    layout.horses.get(horse).add(new CarriageGeometry.Vec(0, 1.25, .35))));
                nextHorse = tick + 500 + random.nextInt(601);
            }
            if (tick >= nextCreak) {
                out.accept(new Cue(Kind.CREAK, 0, BODY));
                nextCreak = tick + 900 + random.nextInt(901);
            }
        }
    }
}
