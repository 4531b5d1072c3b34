// Stand-in for Minecraft 1.21.1's ClientCommonNetworkHandler (net.minecraft.client.network.ClientCommonNetworkHandler): keeps the packets the client sends, in order, instead of a connection.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class class_8673 {
    private final List<Object> sentPackets = new CopyOnWriteArrayList<>();

    /** client */
    protected final class_310 field_45588;

    protected class_8673(class_310 client) {
        this.field_45588 = client;
    }

    /**
     * sendPacket: recorded, nothing goes over a wire. The game's parameter is Packet (class_2596); the packet stand-ins
     * share no Packet interface, so any packet object is taken.
     */
    public void method_52787(Object packet) {
        if (packet != null) sentPackets.add(packet);
    }
}
