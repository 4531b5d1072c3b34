// Stand-in for Sodium's LevelSlice: the chunk-meshing view of the world, answering block states by coordinates.
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class LevelSlice {
    private final class_1922 level;

    public LevelSlice(class_1922 level) {
        this.level = level;
    }

    public class_2680 getBlockState(int x, int y, int z) {
        return this.level.method_8320(new class_2338(x, y, z));
    }
}
