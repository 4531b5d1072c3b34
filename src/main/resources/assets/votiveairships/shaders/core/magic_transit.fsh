#version 150

// Transit veil: Amount fades in a tinted veil with rings streaming along TravelDirection; Realm
// replaces the sky with the realm's own dusk.

uniform float Amount;
uniform float Realm;
uniform float Time;
uniform vec3 TravelDirection;

in vec3 direction;

out vec4 fragColor;

void main() {
    vec3 dir = normalize(direction);
    float ahead = dot(dir, normalize(TravelDirection));
    float rings = 0.5 + 0.5 * sin(acos(clamp(ahead, -1.0, 1.0)) * 14.0 - Time * 3.0);

    vec3 veil = mix(vec3(0.22, 0.1, 0.45), vec3(0.55, 0.8, 1.0), 0.5 + 0.5 * ahead) * (0.8 + 0.4 * rings);
    vec3 realm = mix(vec3(0.05, 0.03, 0.12), vec3(0.25, 0.15, 0.45), clamp(dir.y * 0.5 + 0.5, 0.0, 1.0));

    float veilAlpha = clamp(Amount, 0.0, 1.0) * (0.6 + 0.4 * rings);
    vec3 color = mix(realm, veil, Realm > 0.5 ? clamp(Amount, 0.0, 1.0) : 1.0);
    fragColor = vec4(color, clamp(max(Realm, veilAlpha), 0.0, 1.0));
}
