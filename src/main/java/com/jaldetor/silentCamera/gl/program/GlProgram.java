/*
 * Holds a GL shader program built from vertex and fragment source strings, plus the attribute and
 * uniform handles that subclasses draw with. The constructor makes no GL calls; it only copies
 * fixed geometry into buffers. init runs onInit, which compiles and links on the thread with a
 * current GL context. Subclasses extend onInit and call runPendingOnDraw before drawing. destroy
 * clears the flag, deletes the program, then calls onDestroy.
 */
package com.jaldetor.silentCamera.gl.program;

import android.opengl.GLES20;

import com.jaldetor.silentCamera.gl.util.GlGeometry;
import com.jaldetor.silentCamera.gl.util.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

public class GlProgram {


    protected int program;

    // Raw Texture position [SurfaceTexture]
    protected FloatBuffer vertexBuffer;

    // Texture position
    protected FloatBuffer textureCoordBuffer;

    // Vertex Cordinate Position [Vertex Shader]
    protected int positionAttribute;

    // Texture Cordinate Position [Vertex Shader]
    protected int texCoordAttribute;

    // Texture [Fragment Shader]
    protected int inputTextureUniform;

    private final LinkedList<Runnable> runOnDraw;

    private final String vertexShader;
    private final String fragmentShader;

    protected boolean initialized;

    public GlProgram(final String vertexSource, final String fragmentSource) {
        runOnDraw = new LinkedList<>();
        vertexShader = vertexSource;
        fragmentShader = fragmentSource;

        // Four bytes per float. GL vertex pointers need direct buffers in native byte order.
        vertexBuffer = ByteBuffer.allocateDirect(GlGeometry.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinding after put makes reads start at the first float.
        vertexBuffer.put(GlGeometry.CUBE).position(0);

        textureCoordBuffer = ByteBuffer.allocateDirect(GlGeometry.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureCoordBuffer.put(GlGeometry.TEXTURE_COORDS).position(0);
    }

    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
        onDestroy();
    }

    public void init() {
        onInit();
    }

    protected void onInit() {
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        inputTextureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        positionAttribute = GLES20.glGetAttribLocation(program, "position");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        // This is set last, so isInitialized is true only once every lookup is done.
        initialized = true;
    }

    protected void runPendingOnDraw() {
        // Tasks run in insertion order until the queue is empty. A task that queues another one
        // runs it in the same pass.
        while (!runOnDraw.isEmpty()) {
            runOnDraw.removeFirst().run();
        }
    }

    protected void onDestroy() {}

    public boolean isInitialized() {
        return initialized;
    }
}
