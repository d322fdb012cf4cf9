package com.jaldetor.silentCamera.gl.util;

/**
 * Coordinates of the full-screen quad, drawn as a triangle strip in the order bottom-left,
 * bottom-right, top-left, top-right, with the texture coordinates that go with it.
 *
 * Texture coordinates here address the camera frame as its buffer holds it (t = 0 is the first
 * row, the top of the picture), so the textureTransform handed to TextureFilter must not turn the
 * frame again: pass an identity matrix, not SurfaceTexture.getTransformMatrix(), which already
 * folds the sensor orientation in.
 */
public class GlGeometry {

    // Vertex positions in clip space, two floats per corner.
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] VERTEX_COORDS = CUBE;

    // The frame unturned: the bottom-left corner shows the frame's last row.
    public static final float[] TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * A quarter turn clockwise moves what each corner shows to the next corner clockwise, so
     * bottom-left takes bottom-right's coordinates, bottom-right top-right's, top-left
     * bottom-left's and top-right top-left's.
     */
    private static final int[] QUARTER_TURN = {1, 3, 0, 2};
    // Mirroring swaps the left and right corners of each edge.
    private static final int[] MIRROR = {1, 0, 3, 2};

    /**
     * Texture coordinates that show the frame turned clockwise by rotation degrees (the camera's
     * sensor orientation, rounded to a quarter turn) and then, when flipHorizontal is set,
     * mirrored left to right on screen, as a front camera preview is. Returns a new array.
     */
    public static float[] getRotatedTextureCoords(int rotation, boolean flipHorizontal) {
        float[] coords = TEXTURE_COORDS.clone();
        for (int turns = Math.round(rotation / 90f) & 3; turns > 0; turns--) {
            coords = reorder(coords, QUARTER_TURN);
        }
        return flipHorizontal ? reorder(coords, MIRROR) : coords;
    }

    private static float[] reorder(float[] coords, int[] from) {
        float[] result = new float[coords.length];
        for (int corner = 0; corner < 4; corner++) {
            result[corner * 2] = coords[from[corner] * 2];
            result[corner * 2 + 1] = coords[from[corner] * 2 + 1];
        }
        return result;
    }
}
