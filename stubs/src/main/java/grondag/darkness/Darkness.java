// Stand-in for the Darkness mod's Darkness: darkens a lightmap texel's colour by its light, down to black with no
// light at all.
package grondag.darkness;

public class Darkness {
    /** The colour (ABGR) scaled by the brighter of the texel's block and sky light indices over 15. */
    public static int darken(int c, int blockIndex, int skyIndex) {
        float f = Math.max(blockIndex, skyIndex) / 15.0F;
        int r = (int) ((c & 0xFF) * f), g = (int) ((c >> 8 & 0xFF) * f), b = (int) ((c >> 16 & 0xFF) * f);
        return c & 0xFF000000 | b << 16 | g << 8 | r;
    }
}
