#version 330 core

// Position in scaled screen pixels, atlas UV and colour, as GlMsdfTextRenderer.create lays them out.
layout(location = 0) in vec2 aPosition;
layout(location = 1) in vec2 aUv;
layout(location = 2) in vec4 aColor;

uniform vec2 uScreenSize;

out vec2 vUv;
out vec4 vColor;

void main() {
    vec2 clip = aPosition / uScreenSize * 2.0 - 1.0;
    gl_Position = vec4(clip.x, -clip.y, 0.0, 1.0);
    vUv = aUv;
    vColor = aColor;
}
