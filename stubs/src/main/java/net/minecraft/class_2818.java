// Stand-in for Minecraft 1.21.1's WorldChunk (net.minecraft.world.chunk.WorldChunk): a 16-wide column of chunk sections over the world's height.
package net.minecraft;

public class class_2818 {
    private final class_1923 pos;
    private final int bottomSection;
    private final class_2826[] sections;

    public class_2818(class_1937 world, class_1923 pos) {
        this.pos = pos;
        this.bottomSection = world.method_32891();
        int count = Math.max(0, (world.method_31607() + world.method_31605() + 15 >> 4) - bottomSection);
        this.sections = new class_2826[count];
        for (int i = 0; i < count; i++) {
            sections[i] = new class_2826();
        }
    }

    public class_1923 getPos() {
        return pos;
    }

    /** getSectionArray: bottom section first. */
    public class_2826[] method_12006() {
        return sections;
    }

    /** State at world block x, y, z (x and z are taken within this chunk); air outside the height range. */
    public class_2680 getBlockState(int x, int y, int z) {
        int i = (y >> 4) - bottomSection;
        if (i < 0 || i >= sections.length) {
            return class_2246.field_10124.method_9564();
        }
        return sections[i].getBlockState(x, y, z);
    }

    /** Puts a state at world block x, y, z; returns the replaced state, or null outside the height range. */
    public class_2680 setBlockState(int x, int y, int z, class_2680 state) {
        int i = (y >> 4) - bottomSection;
        if (i < 0 || i >= sections.length) {
            return null;
        }
        return sections[i].setBlockState(x, y, z, state);
    }
}
