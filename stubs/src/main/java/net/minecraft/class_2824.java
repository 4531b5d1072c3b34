// Stand-in for Minecraft 1.21.1's PlayerInteractEntityC2SPacket (net.minecraft.network.packet.c2s.play.PlayerInteractEntityC2SPacket): the client's use of an entity, for the mod to run without the game.
package net.minecraft;

public final class class_2824 implements class_2596<Object> {
    private final int entityId;
    private final boolean playerSneaking;
    private final class_1268 hand;

    private class_2824(int entityId, boolean playerSneaking, class_1268 hand) {
        this.entityId = entityId;
        this.playerSneaking = playerSneaking;
        this.hand = hand;
    }

    /** Right-click on {@code entity} with {@code hand}. */
    public static class_2824 method_34207(class_1297 entity, boolean playerSneaking, class_1268 hand) {
        return new class_2824(entity.method_5628(), playerSneaking, hand);
    }

    @Override
    public String toString() {
        return "PlayerInteractEntity[entity=" + entityId + ", interact " + hand + ", sneaking=" + playerSneaking + "]";
    }
}
