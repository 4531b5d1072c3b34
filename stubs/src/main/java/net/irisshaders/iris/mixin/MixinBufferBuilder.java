// Stand-in for Iris's mixin on the game's BufferBuilder: makes it a BlockSensitiveBufferBuilder, keeping the block
// the next vertices belong to.
package net.irisshaders.iris.mixin;

import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;
import net.minecraft.class_287;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = class_287.class, remap = false)
public class MixinBufferBuilder implements BlockSensitiveBufferBuilder {
    @Unique
    private int iris$block = -1;
    @Unique
    private byte iris$renderType, iris$blockEmission;
    @Unique
    private int iris$localPosX, iris$localPosY, iris$localPosZ;

    /**
     * In this stub beginBlock only stores these values, whereas Iris writes them into the extended
     * vertex data of the vertices that follow.
     */
    @Override
    public void beginBlock(int block, byte renderType, byte blockEmission, int localPosX, int localPosY, int localPosZ) {
        iris$block = block;
        iris$renderType = renderType;
        iris$blockEmission = blockEmission;
        iris$localPosX = localPosX;
        iris$localPosY = localPosY;
        iris$localPosZ = localPosZ;
    }

    @Override
    public void endBlock() {
        iris$block = -1;
    }
}
