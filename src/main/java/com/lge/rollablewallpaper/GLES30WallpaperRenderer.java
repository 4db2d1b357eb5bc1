/*
 * Keeps the quad in GPU buffer objects behind one vertex array object. setupVertexAttributes runs
 * once the program is linked; it uploads both attribute arrays and records their pointers in the
 * vertex array object. bindVertexAttributes then only rebinds that object before each draw.
 */
package com.lge.rollablewallpaper;

import android.content.Context;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

/**
 * The GLES 3.0 renderer: the quad is uploaded to buffer objects once, a vertex array object
 * records its attributes, and each draw only binds it.
 */
public class GLES30WallpaperRenderer extends GLWallpaperRenderer {
    private int vertexArray;

    public GLES30WallpaperRenderer(Context context, int vertexShaderId, int fragmentShaderId) {
        super(context, vertexShaderId, fragmentShaderId);
    }

    @Override
    protected void setupVertexAttributes() {
        // Slot 0 receives the vertex array name and slots 1 and 2 the two buffer names, all from
        // one array.
        int[] ids = new int[3];
        GLES30.glGenVertexArrays(1, ids, 0);
        GLES30.glGenBuffers(2, ids, 1);
        vertexArray = ids[0];
        GLES30.glBindVertexArray(vertexArray);
        uploadAttribute(ids[1], positionHandle, vertexBuffer);
        uploadAttribute(ids[2], textureCoordHandle, textureCoordBuffer);
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    private static void uploadAttribute(int buffer, int handle, FloatBuffer data) {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffer);
        // Sizes are in bytes at four per float, so a quad's eight floats take 32 bytes. The zero
        // passed to glVertexAttribPointer below is an offset into this bound buffer, not client
        // memory.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, data.capacity() * 4, data, GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(handle);
        GLES30.glVertexAttribPointer(handle, 2, GLES30.GL_FLOAT, false, 0, 0);
    }

    @Override
    protected void bindVertexAttributes() {
        GLES30.glBindVertexArray(vertexArray);
    }
}
