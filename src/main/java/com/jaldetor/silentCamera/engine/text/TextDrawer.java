package com.jaldetor.silentCamera.engine.text;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.jaldetor.silentCamera.gl.util.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Draws text in GL from a font atlas. loadFont renders the printable ASCII characters of an
 * asset font into one alpha bitmap (needs no GL context); each character is then drawn as a
 * textured quad cut from it. Other characters are drawn as '?'.
 *
 * Positions are in the space of the mvpMatrix given to setColor, y up; the text's box starts at
 * x, y (its bottom-left corner) and is getTextWidth(text) wide and getTextHeight() high. Calls to
 * drawText and drawRotatedText between setColor and draw are batched. setColor and draw do the GL
 * work, so they run on the drawing thread with its context current; the atlas is uploaded there
 * on first use.
 */
public class TextDrawer {
    private static final char FIRST_CHAR = ' ';
    private static final char LAST_CHAR = '~';
    private static final int CHAR_COUNT = LAST_CHAR - FIRST_CHAR + 1;
    // x, y, z, u, v per vertex; six vertices (two triangles) per character
    private static final int FLOATS_PER_VERTEX = 5;
    private static final int FLOATS_PER_CHAR = 6 * FLOATS_PER_VERTEX;

    private static final String VERTEX_SHADER =
            "uniform mat4 mvpMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 texCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = mvpMatrix * position;\n" +
            "    vTexCoord = texCoord;\n" +
            "}\n";
    // Premultiplied output, for the GL_ONE, GL_ONE_MINUS_SRC_ALPHA blending set in setColor.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D atlas;\n" +
            "uniform vec4 color;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    float a = color.a * texture2D(atlas, vTexCoord).a;\n" +
            "    gl_FragColor = vec4(color.rgb * a, a);\n" +
            "}\n";

    private final AssetManager assets;

    // Layout, from loadFont
    private final float[] charWidths = new float[CHAR_COUNT];
    private float textHeight;
    private int cellWidth, cellHeight;
    private int padX, padY;
    private int atlasColumns;
    private Bitmap atlas;

    // GL state, made on the drawing thread
    private boolean glReady;
    private int program, textureId;
    private int mvpLocation, colorLocation, atlasLocation, positionLocation, texCoordLocation;

    // The batch
    private final float[] color = new float[4];
    private float[] mvpMatrix;
    private float[] vertices = new float[FLOATS_PER_CHAR * 32];
    private int vertexFloats;

    public TextDrawer(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Builds the atlas from the font asset file at size pixels, with padX and padY spare pixels
     * around each character cell. False when the font cannot be read.
     */
    public boolean loadFont(String file, int size, int padX, int padY) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(assets, file);
        } catch (RuntimeException e) {
            return false;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(0xffffffff);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float ascent = Math.abs(metrics.ascent);
        textHeight = (float) Math.ceil(ascent + Math.abs(metrics.descent));

        char[] chars = new char[CHAR_COUNT];
        for (int i = 0; i < CHAR_COUNT; i++) {
            chars[i] = (char) (FIRST_CHAR + i);
        }
        paint.getTextWidths(chars, 0, CHAR_COUNT, charWidths);
        float widest = 0;
        for (float width : charWidths) {
            widest = Math.max(widest, width);
        }

        this.padX = padX;
        this.padY = padY;
        cellWidth = (int) Math.ceil(widest) + 2 * padX;
        cellHeight = (int) textHeight + 2 * padY;
        // About as many pixels across as down, so large sizes stay within GL's texture limit.
        atlasColumns = (int) Math.ceil(Math.sqrt(CHAR_COUNT * (double) cellHeight / cellWidth));
        int rows = (CHAR_COUNT + atlasColumns - 1) / atlasColumns;
        atlas = Bitmap.createBitmap(atlasColumns * cellWidth, rows * cellHeight, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(atlas);
        for (int i = 0; i < CHAR_COUNT; i++) {
            // Baseline at the ascent below the top of the cell's inner (unpadded) area.
            canvas.drawText(chars, i, 1, cellLeft(i) + padX, cellTop(i) + padY + ascent, paint);
        }
        // A new atlas needs uploading.
        glReady = false;
        return true;
    }

    /** Height of a line of text: the font's ascent plus descent. */
    public float getTextHeight() {
        return textHeight;
    }

    /** Width of text as drawText lays it out. */
    public float getTextWidth(String text) {
        float width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidths[charIndex(text.charAt(i))];
        }
        return width;
    }

    /**
     * Starts a batch drawn in the colour r, g, b, a (0..1) through mvpMatrix, which is kept by
     * reference until draw.
     */
    public void setColor(float r, float g, float b, float a, float[] mvpMatrix) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
        this.mvpMatrix = mvpMatrix;
        vertexFloats = 0;
        if (!glReady) {
            setUpGl();
        }
    }

    /** Adds text with its box's bottom-left corner at x, y. */
    public void drawText(String text, float x, float y) {
        drawRotatedText(text, x, y, 0f, 0f);
    }

    /**
     * Adds text turned angleDeg counter-clockwise (y up) about its box's bottom-left corner, which
     * is put at x, y, z.
     */
    public void drawRotatedText(String text, float x, float y, float z, float angleDeg) {
        if (atlas == null) {
            return;
        }
        double angle = Math.toRadians(angleDeg);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float penX = 0;
        for (int i = 0; i < text.length(); i++) {
            int c = charIndex(text.charAt(i));
            // The cell reaches padX and padY beyond the character's own box on each side.
            float left = penX - padX, right = left + cellWidth;
            float bottom = -padY, top = bottom + cellHeight;
            float u0 = cellLeft(c) / (float) atlas.getWidth();
            float u1 = (cellLeft(c) + cellWidth) / (float) atlas.getWidth();
            // Bitmap rows are uploaded top first, so the cell's top is its smaller v.
            float v0 = cellTop(c) / (float) atlas.getHeight();
            float v1 = (cellTop(c) + cellHeight) / (float) atlas.getHeight();
            ensureRoom();
            addVertex(x, y, z, cos, sin, left, bottom, u0, v1);
            addVertex(x, y, z, cos, sin, right, bottom, u1, v1);
            addVertex(x, y, z, cos, sin, left, top, u0, v0);
            addVertex(x, y, z, cos, sin, left, top, u0, v0);
            addVertex(x, y, z, cos, sin, right, bottom, u1, v1);
            addVertex(x, y, z, cos, sin, right, top, u1, v0);
            penX += charWidths[c];
        }
    }

    /** Draws the batch started by setColor. */
    public void draw() {
        if (vertexFloats == 0 || mvpMatrix == null) {
            return;
        }
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertexFloats * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(vertices, 0, vertexFloats);

        GLES20.glUseProgram(program);
        // Blending is per context: the encoder's context has it off unless set here.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(atlasLocation, 0);
        GLES20.glUniform4fv(colorLocation, 1, color, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        int stride = FLOATS_PER_VERTEX * 4;
        buffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, stride, buffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        buffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, stride, buffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexFloats / FLOATS_PER_VERTEX);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        vertexFloats = 0;
    }

    private void setUpGl() {
        if (atlas == null) {
            return;
        }
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mvpLocation = GLES20.glGetUniformLocation(program, "mvpMatrix");
        colorLocation = GLES20.glGetUniformLocation(program, "color");
        atlasLocation = GLES20.glGetUniformLocation(program, "atlas");
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "texCoord");

        // The atlas is not a power of two in size: no mipmaps, clamped edges.
        textureId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        // Rows of an ALPHA_8 bitmap are not 4-byte aligned for every width.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, atlas, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        glReady = true;
    }

    private static int charIndex(char c) {
        return (c >= FIRST_CHAR && c <= LAST_CHAR ? c : '?') - FIRST_CHAR;
    }

    private int cellLeft(int index) {
        return (index % atlasColumns) * cellWidth;
    }

    private int cellTop(int index) {
        return (index / atlasColumns) * cellHeight;
    }

    private void ensureRoom() {
        if (vertexFloats + FLOATS_PER_CHAR > vertices.length) {
            vertices = Arrays.copyOf(vertices, vertices.length * 2);
        }
    }

    // Turns the corner (dx, dy) about the box's origin, then moves it to x, y, z.
    private void addVertex(float x, float y, float z, float cos, float sin,
                           float dx, float dy, float u, float v) {
        vertices[vertexFloats++] = x + dx * cos - dy * sin;
        vertices[vertexFloats++] = y + dx * sin + dy * cos;
        vertices[vertexFloats++] = z;
        vertices[vertexFloats++] = u;
        vertices[vertexFloats++] = v;
    }
}
