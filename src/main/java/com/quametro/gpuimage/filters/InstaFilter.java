package com.quametro.gpuimage.filters;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Base of the photo filters: a GPUImage filter whose fragment shader reads the pixel into
 * {@code rgb}, runs the subclass's colour code on it and writes it back clamped, alpha kept.
 * The colour code may use {@code textureCoordinate} (0..1) and the helpers lum(rgb),
 * contrast(rgb, k), saturate(rgb, s) and vignette(strength).
 */
public class InstaFilter extends GPUImageFilter {

    private static final String HEADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "mediump float lum(mediump vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
            + "mediump vec3 contrast(mediump vec3 c, mediump float k) { return (c - 0.5) * k + 0.5; }\n"
            + "mediump vec3 saturate(mediump vec3 c, mediump float s) { return mix(vec3(lum(c)), c, s); }\n"
            + "mediump float vignette(mediump float strength) {\n"
            + "  return 1.0 - strength * smoothstep(0.3, 0.85, distance(textureCoordinate, vec2(0.5)));\n"
            + "}\n";

    public InstaFilter(String colorCode) {
        super(NO_FILTER_VERTEX_SHADER, HEADER
                + "void main() {\n"
                + "  lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "  mediump vec3 rgb = color.rgb;\n"
                + colorCode + "\n"
                + "  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n"
                + "}\n");
    }
}
