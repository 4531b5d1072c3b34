#version 150

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

// Clip plane across the ship's local z: MagicKeep +1 keeps z >= MagicCutZ, -1 keeps z <= MagicCutZ,
// 0 keeps everything. MagicGlow lights a rim along the cut while the ship has a route.
uniform float MagicCutZ;
uniform float MagicKeep;
uniform float MagicGlow;

// Phantom form change: a front grows from PhantomWaveOrigin (heights count 0.72). Side +1 draws the
// after copy inside the front, side -1 the before copy outside it.
uniform float PhantomWaveActive;
uniform float PhantomWaveSide;
uniform float PhantomWaveRadius;
uniform vec3 PhantomWaveOrigin;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
in vec3 localPos;
in vec3 localNormal;

out vec4 fragColor;

void main() {
    float cut = (localPos.z - MagicCutZ) * MagicKeep;
    if (cut < 0.0) discard;

    float rim = 0.0;
    if (PhantomWaveActive > 0.5) {
        // The block this fragment belongs to, measured from its mid-height like the block entities.
        vec3 cell = floor(localPos - localNormal * 0.01);
        vec3 d = vec3(cell.x, cell.y + 0.5, cell.z) - PhantomWaveOrigin;
        d.y *= 0.72;
        float reach = length(d) - PhantomWaveRadius;
        if (PhantomWaveSide > 0.5 && reach > 0.0) discard;
        if (PhantomWaveSide < -0.5 && reach <= 0.0) discard;
        rim = 1.0 - smoothstep(0.0, 1.0, abs(reach));
    }

    vec4 color = texture(Sampler0, texCoord0);
    if (color.a < 0.1) discard;
    color *= vertexColor * ColorModulator;

    float glow = MagicKeep != 0.0 ? MagicGlow * (1.0 - smoothstep(0.0, 1.5, cut)) : 0.0;
    color.rgb = mix(color.rgb, vec3(0.55, 0.8, 1.0), clamp(glow * 0.6 + rim * 0.5, 0.0, 1.0));

    float fog = vertexDistance <= FogStart ? 0.0
        : vertexDistance < FogEnd ? smoothstep(FogStart, FogEnd, vertexDistance) : 1.0;
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
