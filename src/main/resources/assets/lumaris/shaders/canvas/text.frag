#version 330 core

in vec2 vUv;
in vec4 vColor;

uniform sampler2D uFontAtlas;
uniform vec2 uAtlasSize;
uniform float uPxRange;

out vec4 fragColor;

float median(float r, float g, float b) {
    return max(min(r, g), min(max(r, g), b));
}

void main() {
    vec3 msdf = texture(uFontAtlas, vUv).rgb;
    // 0.5 is the outline; 0..1 spans -uPxRange..+uPxRange atlas pixels.
    float atlasDistance = (median(msdf.r, msdf.g, msdf.b) - 0.5) * 2.0 * uPxRange;
    // Screen pixels per atlas pixel, so the edge is anti-aliased over about one screen pixel.
    vec2 screenPerAtlas = 1.0 / (fwidth(vUv) * uAtlasSize);
    float screenDistance = atlasDistance * 0.5 * (screenPerAtlas.x + screenPerAtlas.y);
    float coverage = clamp(screenDistance + 0.5, 0.0, 1.0);
    fragColor = vec4(vColor.rgb, vColor.a * coverage);
}
