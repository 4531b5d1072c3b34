// Stand-in for Minecraft 1.21.1's ShapeContext (net.minecraft.block.ShapeContext): the context a shape query is made in; only the entity-less one exists here.
package net.minecraft;

public interface class_3726 {
    /** The context of no entity. */
    static class_3726 method_16194() {
        return Absent.INSTANCE;
    }

    /** The single entity-less context. */
    enum Absent implements class_3726 {
        INSTANCE
    }
}
