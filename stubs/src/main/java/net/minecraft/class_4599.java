// Stand-in for Minecraft 1.21.1's BufferBuilderStorage (net.minecraft.client.render.BufferBuilderStorage): owns the entity vertex consumer provider.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598(new class_9799(786432));

    /** getEntityVertexConsumers */
    public class_4597.class_4598 method_23000() {
        return entityVertexConsumers;
    }
}
