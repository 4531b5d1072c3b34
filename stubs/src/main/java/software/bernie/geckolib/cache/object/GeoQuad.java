// Stand-in for GeckoLib 4's GeoQuad: one face of a cube, four vertices and the outward normal.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
    /**
     * Builds a quad from four corners given counter-clockwise as seen from outside (top-right,
     * top-left, bottom-left, bottom-right) and the face's texture rectangle in pixels.
     */
    public static GeoQuad build(GeoVertex[] corners, double u1, double v1, double u2, double v2,
                                float texWidth, float texHeight, boolean mirror, Vector3f normal) {
        if (mirror) {
            double swap = u1;
            u1 = u2;
            u2 = swap;
        }
        float uA = (float) (u1 / texWidth), uB = (float) (u2 / texWidth);
        float vA = (float) (v1 / texHeight), vB = (float) (v2 / texHeight);
        return new GeoQuad(new GeoVertex[] {
                corners[0].withUVs(uB, vA),
                corners[1].withUVs(uA, vA),
                corners[2].withUVs(uA, vB),
                corners[3].withUVs(uB, vB)
        }, normal);
    }
}
