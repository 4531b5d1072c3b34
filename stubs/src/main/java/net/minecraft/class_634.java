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

    // ── server packets the mod's mixins hook; the stand-in records that each was handled ──

    /** onPlayerPositionLook. */
    public void method_11157(class_2708 packet) {
        handledPackets.add(packet);
    }

    /** onChunkData. */
    public void method_11128(class_2672 packet) {
        handledPackets.add(packet);
    }

    /** onPlayerRespawn. */
    public void method_11117(class_2724 packet) {
        handledPackets.add(packet);
    }

    /** onWorldTimeUpdate. */
    public void method_11079(class_2761 packet) {
        handledPackets.add(packet);
    }
}
