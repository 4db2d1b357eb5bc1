package com.lge.rollablewallpaper;

import android.content.Context;
import android.opengl.GLES20;

/**
 * The GLES 2.0 renderer: with no vertex array objects, the attributes are pointed at the quad's
 * client-side buffers before every draw.
 */
public class GLES20WallpaperRenderer extends GLWallpaperRenderer {
    public GLES20WallpaperRenderer(Context context, int vertexShaderId, int fragmentShaderId) {
        super(context, vertexShaderId, fragmentShaderId);
    }

    @Override
    protected void setupVertexAttributes() {
    }

    @Override
    protected void bindVertexAttributes() {
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
    }
}
