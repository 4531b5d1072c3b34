// Stand-in for Minecraft 1.21.1's BakedModel (net.minecraft.client.render.model.BakedModel): quads per face and a particle sprite.
package net.minecraft;

import java.util.List;

public interface class_1087 {
    /** getQuads(state, face or null for unculled quads, random) */
    List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random);

    /** getParticleSprite */
    class_1058 method_4711();
}
