// Stand-in for Minecraft 1.21.1's ClientPlayerEntity (net.minecraft.client.network.ClientPlayerEntity): the local player: key input to movement, smoothed render rotation, movement packets, chat messages.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    private final class_310 client;
    /** networkHandler. */
    public final class_634 field_3944;
    /** input: this tick's movement keys. */
    public class_744 field_3913 = new class_744();
    /** lastRenderYaw. */
    public float field_3931;
    /** renderYaw. */
    public float field_3932;
    /** lastRenderPitch. */
    public float field_3914;
    /** renderPitch. */
    public float field_3916;

    private final List<class_2561> messages = new CopyOnWriteArrayList<>();
    private double lastX = Double.NaN;
    private double lastY;
    private double lastZ;
    private float lastYaw;
    private float lastPitch;
    private int ticksSinceLastPositionPacketSent;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, GameProfile profile) {
        super(world, profile);
        this.client = client;
        this.field_3944 = networkHandler;
    }

    /** tick: the entity tick, then the movement packet. */
    @Override
    public void method_5773() {
        super.method_5773();
        method_3136();
    }

    /** tickMovement: render rotation eases half-way to the real one; movement keys become input and velocity. */
    @Override
    public void method_6007() {
        field_3914 = field_3916;
        field_3931 = field_3932;
        field_3916 += (method_36455() - field_3916) * 0.5F;
        field_3932 += (method_36454() - field_3932) * 0.5F;
        readInput();
        applyInput();
        super.method_6007();
    }

    /** sendMovementPackets: a full move packet when position or rotation changed, or every 20 ticks. */
    private void method_3136() {
        if (field_3944 == null) return;
        ticksSinceLastPositionPacketSent++;
        double x = method_23317(), y = method_23318(), z = method_23321();
        float yaw = method_36454(), pitch = method_36455();
        double dx = x - lastX, dy = y - lastY, dz = z - lastZ;
        boolean moved = Double.isNaN(lastX) || dx * dx + dy * dy + dz * dz > 4.0E-8 || ticksSinceLastPositionPacketSent >= 20;
        boolean turned = yaw != lastYaw || pitch != lastPitch;
        if (!moved && !turned) return;
        field_3944.method_52787(new class_2828.class_2830(x, y, z, yaw, pitch, method_24828()));
        lastX = x;
        lastY = y;
        lastZ = z;
        lastYaw = yaw;
        lastPitch = pitch;
        ticksSinceLastPositionPacketSent = 0;
    }

    /** sendMessage: kept in the order received (chat or action bar alike). */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
    }

    /** Stand-in addition: the messages shown to this player so far. */
    public List<class_2561> receivedMessages() {
        return List.copyOf(messages);
    }

    /** The movement keys of the options, as KeyboardInput reads them. */
    private void readInput() {
        class_315 options = client.field_1690;
        class_744 input = field_3913;
        input.field_3905 = (options.field_1894.method_1434() ? 1.0F : 0.0F) - (options.field_1881.method_1434() ? 1.0F : 0.0F);
        input.field_3907 = (options.field_1913.method_1434() ? 1.0F : 0.0F) - (options.field_1849.method_1434() ? 1.0F : 0.0F);
        input.field_3904 = options.field_1903.method_1434();
        input.field_3903 = options.field_1832.method_1434();
        if (input.field_3903) {
            input.field_3905 *= 0.3F;
            input.field_3907 *= 0.3F;
        }
    }

    /** Input to velocity along the facing: 0.1 a tick on the ground (0.13 sprinting), 0.02 in the air; jumps at 0.42. */
    private void applyInput() {
        class_744 input = field_3913;
        method_5660(input.field_3903);
        float forward = input.field_3905, sideways = input.field_3907;
        double length = Math.sqrt(forward * forward + sideways * sideways);
        class_243 v = method_18798();
        double vx = v.field_1352, vy = v.field_1351, vz = v.field_1350;
        if (length > 1.0E-7) {
            double speed = method_24828() ? 0.1 : 0.02;
            if (client.field_1690.field_1867.method_1434() && forward > 0) speed *= 1.3;
            if (length > 1.0) speed /= length;
            double sin = Math.sin(Math.toRadians(method_36454())), cos = Math.cos(Math.toRadians(method_36454()));
            vx += (sideways * cos - forward * sin) * speed;
            vz += (forward * cos + sideways * sin) * speed;
        }
        field_6282 = input.field_3904;
        if (input.field_3904 && method_24828()) vy = 0.42;
        method_18800(vx, vy, vz);
    }
}
