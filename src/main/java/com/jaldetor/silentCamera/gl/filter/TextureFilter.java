/*
 * Draws an external OES texture onto the current target as a four-vertex triangle strip, using
 * shader sources read from raw resources. Call init first: it compiles the program, looks up the
 * textureTransform uniform and turns on blending. setTextureTransform supplies the matrix that
 * each drawTexture call uploads. drawTexture then binds the texture to unit 0, feeds two floats
 * per vertex from each buffer, draws, and disables the attribute arrays.
 */
package com.jaldetor.silentCamera.gl.filter;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.jaldetor.silentCamera.R;
import com.jaldetor.silentCamera.gl.program.GlProgram;
import com.jaldetor.silentCamera.gl.util.GlUtil;

import java.nio.FloatBuffer;

/**
 * OpenGL Texture Processing
 *
 */

public class TextureFilter extends GlProgram {

    private float[] textureTransform;
    private int textureTransformLocation;

    public TextureFilter(Context ctx) {
        super(GlUtil.readRawResource(ctx, R.raw.default_vertex),
                GlUtil.readRawResource(ctx, R.raw.default_fragment));
    }

    //transform Matrix 조정
    public void setTextureTransform(float[] textureTransform) {
        // The array reference is kept, so caller changes show at the next draw. It must hold at
        // least 16 floats before drawTexture runs.
        this.textureTransform = textureTransform;
    }

    @Override
    protected void onInit() {
        super.onInit();
        textureTransformLocation = GLES20.glGetUniformLocation(program, "textureTransform");
        GLES20.glGetUniformLocation(program, "singleStepOffset");
        GLES20.glGetUniformLocation(program, "params");
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending adds the source as is and scales the destination by one
        // minus source alpha. This stays set on the context for later draws.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public int drawTexture(int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        runPendingOnDraw();

        // glUseProgram and the pending tasks have already run here. An uninitialized program
        // returns -1 and draws nothing.
        if (!isInitialized()) {
            return -1;
        }

        // Update Raw Texture position [SurfaceTexture]
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttribute);

        // Link texture Cordinate variable [Vertex Shader]
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);

        // Update texture Matrix [Vertex Shader]
        GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, textureTransform, 0);

        // Draw Texture [SurfaceTexture to Vertex Shader]
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(inputTextureUniform, 0);
        // Four vertices make two triangles, so each buffer needs at least 8 floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // disable vertex cordinate
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
        return 1;
    }
}
