// Stand-in for Iris's ImmediateState: whether vertices are built in Iris's extended vertex format.
package net.irisshaders.iris.vertices;

public class ImmediateState {
    public static boolean renderWithExtendedVertexFormat;
}
