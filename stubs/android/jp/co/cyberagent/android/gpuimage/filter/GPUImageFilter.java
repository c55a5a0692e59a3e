// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage; OpenGL ES does not run here): keeps the filter it is given and shows/returns the image unfiltered.
package jp.co.cyberagent.android.gpuimage.filter;

import java.util.LinkedList;

/** The filter base that the app's filters extend; without OpenGL its shaders are kept but never compiled. */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    private final String vertexShader;
    private final String fragmentShader;
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private boolean isInitialized;
    private int outputWidth;
    private int outputHeight;

    public GPUImageFilter() { this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER); }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
        isInitialized = true;
        onInitialized();
    }

    public void onInit() { }

    public void onInitialized() { }

    public final void destroy() {
        isInitialized = false;
        onDestroy();
    }

    public void onDestroy() { }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public boolean isInitialized() { return isInitialized; }

    /** No GL program exists here. */
    public int getProgram() { return 0; }

    public int getOutputWidth() { return outputWidth; }

    public int getOutputHeight() { return outputHeight; }

    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }
}
