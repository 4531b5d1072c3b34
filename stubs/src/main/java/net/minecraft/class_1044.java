// Stand-in for Minecraft 1.21.1's AbstractTexture (net.minecraft.client.texture.AbstractTexture): hands out a texture id; no GL texture behind it.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1044 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private int glId = -1;

    /** getGlId: assigned on first use, as the game generates it lazily. */
    public int method_4624() {
        if (glId == -1) glId = NEXT_ID.getAndIncrement();
        return glId;
    }
}
