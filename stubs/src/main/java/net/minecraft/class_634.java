// Stand-in for Minecraft 1.21.1's ClientPlayNetworkHandler (net.minecraft.client.network.ClientPlayNetworkHandler): the play connection: tab list, commands sent, and the packet handlers the mod hooks.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 extends class_8673 {
    private final Map<UUID, class_640> playerList = new ConcurrentHashMap<>();
    private final List<String> sentCommands = new CopyOnWriteArrayList<>();
    private final List<Object> handledPackets = new CopyOnWriteArrayList<>();
    private final Set<class_2960> serverChannels = ConcurrentHashMap.newKeySet();

    public class_634(class_310 client) {
        super(client);
    }

    /** getPlayerListEntry: the tab-list entry of that player, or null. */
    public class_640 method_2871(UUID uuid) {
        return playerList.get(uuid);
    }

    /** Stand-in addition (in place of the player-list packets): lists a player. */
    public void addPlayerListEntry(class_640 entry) {
        playerList.put(entry.method_2966().getId(), entry);
    }

    /** Stand-in addition (in place of the minecraft:register packet Fabric reads): the channels the server receives. */
    public Set<class_2960> serverChannels() {
        return serverChannels;
    }

    /** sendChatCommand: a command without the leading slash; recorded. */
    public void method_45730(String command) {
        sentCommands.add(command);
    }

    // ── server packets the mod's mixins hook, each recorded as handled, then the game's plain work ──

    /** onPlayerPositionLook: the player stops and stands at the packet's place and rotation. */
    public void method_11157(class_2708 packet) {
        handledPackets.add(packet);
        class_746 player = field_45588.field_1724;
        player.method_18800(0.0, 0.0, 0.0);
        player.method_5808(packet.method_11734(), packet.method_11735(), packet.method_11738(), packet.method_11736(),
                packet.method_11739());
    }

    /** onChunkData: the chunk's sections go into the world through its chunk manager. */
    public void method_11128(class_2672 packet) {
        handledPackets.add(packet);
        class_6603 data = packet.method_38598();
        field_45588.field_1687.method_2935().method_16020(packet.method_11523(), packet.method_11524(),
                data.method_38586(), data.method_38594(), null);
    }

    /**
     * onPlayerRespawn: a new world of the packet's dimension and a new local player with the same profile enter the
     * client, and the terrain screen opens until the player's chunk is there.
     */
    public void method_11117(class_2724 packet) {
        handledPackets.add(packet);
        class_638 world = new class_638(this, packet.dimension());
        class_746 player = new class_746(field_45588, world, this,
                playerList.get(field_45588.field_1724.method_5667()).method_2966());
        field_45588.joinWorld(world, player);
        field_45588.method_1507(new class_434());
    }

    /** onWorldTimeUpdate. */
    public void method_11079(class_2761 packet) {
        handledPackets.add(packet);
    }
}
