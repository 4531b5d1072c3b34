#version 150

// Block shader for magic and phantom ship meshes. Vertices are ship-local (the ship transform is
// folded into ModelViewMat); lantern light from the crew is added to the block light here.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform int FogShape;

// Eight lights of (x, y, z, level) in the ship's rotated frame; the mesh sits half a block off it.
uniform float MagicLights[32];

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;
out vec3 localPos;
out vec3 localNormal;

void main() {
    vec3 pos = Position + ChunkOffset;
    vec4 view = ModelViewMat * vec4(pos, 1.0);
    gl_Position = ProjMat * view;

    vertexDistance = FogShape == 0 ? length(view.xyz) : max(length(view.xz), abs(view.y));

    // Block light drops one level per block from each light, as MagicLighting.atWorld does.
    float block = float(UV2.x) / 16.0;
    for (int i = 0; i < 8; i++) {
        vec3 light = vec3(MagicLights[i * 4], MagicLights[i * 4 + 1], MagicLights[i * 4 + 2]) + vec3(0.5, 0.0, 0.5);
        block = max(block, MagicLights[i * 4 + 3] - distance(Position, light));
    }
    vec2 uv = vec2(clamp(block, 0.0, 15.0) * 16.0, float(UV2.y));
    vertexColor = Color * texture(Sampler2, clamp(uv / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));

    texCoord0 = UV0;
    localPos = Position;
    localNormal = Normal;
}
