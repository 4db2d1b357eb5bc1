/*
 * Draws the source player's video frames on the wallpaper surface. On the GL surface it creates an
 * external OES texture with a SurfaceTexture and hands a Surface over it to the player; each frame
 * it updates the texture and draws it on a quad, scaled from the video size and rotation to the
 * screen size so that the video keeps its aspect and covers the screen (centre crop). The GLES 2.0
 * and 3.0 subclasses differ only in how the quad's vertex attributes are bound.
 */
package com.lge.rollablewallpaper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The synchronized setters and the synchronized blocks in onSurfaceCreated and onDrawFrame share
 * the instance lock. The GL thread running the renderer callbacks therefore never reads the
 * surface, player or MVP matrix while a setter is halfway through changing them.
 */
public abstract class GLWallpaperRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "GLWallpaperRenderer";

    /** x, y of a full-screen quad drawn as a triangle strip. */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Pairs with VERTICES corner by corner, with (0,0) at (-1,-1). The surface texture's transform
     * matrix maps these coordinates into the video frame in the shader.
     */
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final Context context;
    private final int vertexShaderId;
    private final int fragmentShaderId;

    /**
     * Direct, native-order buffers, which GL can read from client memory. Subclasses either point
     * attributes at them on each draw or copy them into buffer objects once.
     */
    protected final FloatBuffer vertexBuffer = toBuffer(VERTICES);
    protected final FloatBuffer textureCoordBuffer = toBuffer(TEXTURE_COORDS);
    /**
     * Only valid after onSurfaceCreated has linked the program. The subclass hooks read them, so
     * they must be looked up before setupVertexAttributes runs.
     */
    protected int positionHandle;
    protected int textureCoordHandle;

    private int program;
    private int textureId;
    private int mvpMatrixHandle;
    private int stMatrixHandle;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private SimpleExoPlayer player;

    /**
     * Starts as identity and stays identity until screen and video sizes are all non-zero.
     * Package-visible so tests can read the scale factors at indexes 0 and 5.
     */
    final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];
    private int screenWidth;
    private int screenHeight;
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;

    protected GLWallpaperRenderer(Context context, int vertexShaderId, int fragmentShaderId) {
        this.context = context;
        this.vertexShaderId = vertexShaderId;
        this.fragmentShaderId = fragmentShaderId;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    /** Makes the quad's vertex attributes ready once the program is linked. */
    protected abstract void setupVertexAttributes();

    /** Binds the quad's vertex attributes before each draw. */
    protected abstract void bindVertexAttributes();

    public synchronized void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        updateMvpMatrix();
    }

    public synchronized void setVideoSizeAndRotation(int width, int height, int rotation) {
        videoWidth = width;
        videoHeight = height;
        videoRotation = rotation;
        updateMvpMatrix();
    }

    public synchronized void setSourcePlayer(SimpleExoPlayer player) {
        this.player = player;
        // If the GL surface already exists, the new player gets its Surface at once. Otherwise
        // onSurfaceCreated hands it over once the Surface is built.
        if (surface != null) player.setVideoSurface(surface);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs again for every new GL context, rebuilding the program and attribute setup from
        // scratch.
        program = createProgram(readRaw(vertexShaderId), readRaw(fragmentShaderId));
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
        setupVertexAttributes();

        // External OES textures allow only linear or nearest filtering and clamp-to-edge wrapping,
        // which is what is set here.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Any Surface and SurfaceTexture from an earlier context are released and replaced. A
        // player that is already known is switched to the new Surface.
        synchronized (this) {
            if (surface != null) surface.release();
            if (surfaceTexture != null) surfaceTexture.release();
            surfaceTexture = new SurfaceTexture(textureId);
            surface = new Surface(surfaceTexture);
            if (player != null) player.setVideoSurface(surface);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only the viewport follows the GL surface size. The MVP scale changes only through
        // setScreenSize.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        bindVertexAttributes();
        synchronized (this) {
            // Latches the newest decoded frame into textureId on the GL thread. It relies on
            // onSurfaceCreated having built surfaceTexture, which GLSurfaceView runs before the
            // first draw.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
            // Uploaded inside the lock so a concurrent setScreenSize or setVideoSizeAndRotation
            // cannot be mid-rewrite of mvpMatrix.
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        }
        // stMatrix is only written a few lines above on this same thread, so it is uploaded
        // outside the lock.
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        // Four vertices as a strip give two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Scales the quad so that the rotated video covers the screen with its aspect kept: the side
     * that would fall short fills the screen and the other reaches past it.
     */
    private void updateMvpMatrix() {
        // Rebuilt from identity on each call, so earlier scales never accumulate.
        Matrix.setIdentityM(mvpMatrix, 0);
        if (screenWidth == 0 || screenHeight == 0 || videoWidth == 0 || videoHeight == 0) return;
        // At 90 or 270 degrees the picture's width and height swap, so the aspect is inverted. For
        // example, 1920x1080 turned 90 degrees gives 0.5625 rather than 1.778.
        boolean turned = videoRotation % 180 != 0;
        float videoAspect = turned ? (float) videoHeight / videoWidth : (float) videoWidth / videoHeight;
        float screenAspect = (float) screenWidth / screenHeight;
        // The wider of the two aspects decides which axis overreaches. For example, an unrotated
        // 1920x1080 video (1.778) on a 1080x2400 screen (0.45) scales x by about 3.95 and y by 1:
        // the height fills the screen and the sides are cropped.
        if (videoAspect > screenAspect) {
            Matrix.scaleM(mvpMatrix, 0, videoAspect / screenAspect, 1f, 1f);
        } else {
            Matrix.scaleM(mvpMatrix, 0, 1f, screenAspect / videoAspect, 1f);
        }
        // rotateM multiplies on the right, so vertices are turned by -videoRotation degrees about
        // z first and only then scaled along the screen axes.
        Matrix.rotateM(mvpMatrix, 0, -videoRotation, 0f, 0f, 1f);
    }

    private String readRaw(int rawId) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies 1 KiB at a time until read stops returning a positive count.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Any read failure becomes an unchecked exception thrown from onSurfaceCreated.
            throw new IllegalStateException("Cannot read shader " + rawId, e);
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged, and the program handle is returned either way.
        if (status[0] != GLES20.GL_TRUE) Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Likewise, a failed compile is only logged and the shader is still attached.
        if (status[0] != GLES20.GL_TRUE) Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to position 0 after the put so GL reads from the first float.
        buffer.put(values).position(0);
        return buffer;
    }
}
