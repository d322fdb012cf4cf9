package com.jaldetor.silentCamera.gl.util;

import static com.jaldetor.silentCamera.gl.util.GlGeometry.getRotatedTextureCoords;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// Corners in strip order: bottom-left, bottom-right, top-left, top-right; t = 0 is the frame's top row.
public class GlGeometryTest {

    @Test
    public void turnsTheFrameClockwiseByTheSensorOrientation() {
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, getRotatedTextureCoords(0, false), 0f);
        // The frame's left column (s = 0) comes to the top of the screen.
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, getRotatedTextureCoords(90, false), 0f);
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, getRotatedTextureCoords(180, false), 0f);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, getRotatedTextureCoords(270, false), 0f);
        assertArrayEquals(getRotatedTextureCoords(270, false), getRotatedTextureCoords(-90, false), 0f);
    }

    @Test
    public void frontCameraIsMirroredLeftToRightOnScreen() {
        // The usual front sensor (270): the left and right corners swap what they show.
        assertArrayEquals(new float[]{0, 1, 0, 0, 1, 1, 1, 0}, getRotatedTextureCoords(270, true), 0f);
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, getRotatedTextureCoords(0, true), 0f);
    }
}
