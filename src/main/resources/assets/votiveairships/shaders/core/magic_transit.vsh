#version 150

// Sky cube around the camera: SkyView is the view rotation only, so the cube never moves.

in vec3 Position;

uniform mat4 SkyView;
uniform mat4 SkyProjection;

out vec3 direction;

void main() {
    direction = Position;
    vec4 pos = SkyProjection * SkyView * vec4(Position, 1.0);
    // On the far plane, behind everything.
    gl_Position = pos.xyww;
}
