#version 150

// Fog box around a phantom ship: the view ray is rebuilt from depth and the stretch of it that runs
// inside the yawed box (Center, HalfSize, camera-relative) thickens the fog. Output is
// premultiplied (blend ONE, ONE_MINUS_SRC_ALPHA).

uniform sampler2D DepthSampler;
uniform mat4 InverseViewProjection;

uniform float Time;
uniform float Daylight;
uniform float Yaw;
uniform float Density;
uniform float Mist;
uniform float WaterLevel;
uniform float Wake;
uniform float Transform;
uniform vec3 Center;
uniform vec3 HalfSize;

in vec2 texCoord;

out vec4 fragColor;

// Camera-relative world position to box-local, undoing the yaw.
vec3 toLocal(vec3 p) {
    vec3 d = p - Center;
    float c = cos(Yaw);
    float s = sin(Yaw);
    return vec3(d.x * c + d.z * s, d.y, -d.x * s + d.z * c);
}

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    vec4 world = InverseViewProjection * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    vec3 end = world.xyz / world.w;

    // A wake is a low, flat sheet at the water.
    vec3 box = HalfSize * vec3(1.0, mix(1.0, 0.35, Wake), 1.0);
    vec3 o = toLocal(vec3(0.0));
    vec3 e = toLocal(end);
    vec3 dir = e - o;
    vec3 inv = 1.0 / mix(dir, vec3(1e-6), lessThan(abs(dir), vec3(1e-6)));
    vec3 t0 = (-box - o) * inv;
    vec3 t1 = (box - o) * inv;
    vec3 lo = min(t0, t1);
    vec3 hi = max(t0, t1);
    float enter = max(max(max(lo.x, lo.y), lo.z), 0.0);
    float leave = min(min(min(hi.x, hi.y), hi.z), 1.0);
    if (leave <= enter) discard;

    float inside = (leave - enter) * length(end);
    vec3 mid = o + dir * (0.5 * (enter + leave));
    // Soft walls, a slow drift and a mist layer that hugs the water.
    vec3 edge = (box - abs(mid)) / max(box, vec3(0.001));
    float soft = smoothstep(0.0, 0.25, min(min(edge.x, edge.y), edge.z));
    float drift = 0.85 + 0.15 * sin(mid.x * 0.35 + Time * 0.6) * sin(mid.z * 0.3 - Time * 0.4);
    float mist = Mist * exp(-max(mid.y - WaterLevel, 0.0) * 0.5);

    float thickness = inside * (Density * 0.12 + mist * 0.08) * drift * soft * (1.0 - Transform);
    float alpha = 1.0 - exp(-thickness);
    vec3 color = vec3(0.62, 0.66, 0.72) * Daylight;
    fragColor = vec4(color * alpha, alpha);
}
