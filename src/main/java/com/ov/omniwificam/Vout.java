/*
 * GL renderer for one channel. OVWIFICamJNI.initVout attaches it, and onSurfaceChanged sets an
 * orthographic projection in pixels and records the surface size. Each onDrawFrame copies the
 * current frame from native code into a texture and draws it as a quad. The public display fields
 * are changed from outside and read on the GL thread: setting chgdispmode or IsPan makes the next
 * frame recompute its rectangle through getDrawRect.
 */
package com.ov.omniwificam;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders one channel: each frame is pulled from the native layer as RGB565 and drawn as a
 * texture in the rectangle that the display mode, zoom and pan give.
 */
public class Vout implements GLSurfaceView.Renderer {
	// 0 best fit, 1 stretched, 2 original size, 3 zoomed
	public int dispmode = 0;
	/**
	 * Starts true so that the first drawn frame computes its rectangle; it is cleared after each
	 * recompute.
	 */
	public boolean chgdispmode = true;
	public float zoomscale = 1.0f;
	public float zoomedscale = 1.0f;
	/**
	 * The scale that fits the whole frame inside the surface; it stays 0 until a surface size is
	 * known.
	 */
	public float bestRatio = 0;
	public float lastxoff = 0, lastyoff = 0;
	/**
	 * Pan offsets in surface pixels; getDrawRect adds both pairs to the centred position.
	 */
	public float mxoffset = 0, myoffset = 0;
	public boolean IsPan = false;
	public boolean IsTriVga = false;
	public int surfaceWidth = 0;
	public int surfaceHeight = 0;
	public int channel = 0;

	private OVWIFICamJNI OVJNI = null;
	private int frameWidth = 640;
	private int frameHeight = 480;
	private byte[] frameBuf;
	private int[] texture = new int[1];
	/**
	 * The allocated texture size, a power of two in each direction that is at least the frame
	 * size; it is reset to 0 for a new surface so the next draw allocates again.
	 */
	private int texWidth, texHeight;
	private RectF drawRect = new RectF();
	/**
	 * Direct buffers in native byte order, as GL client arrays need; each holds four x,y pairs and
	 * is refilled every frame.
	 */
	private FloatBuffer vertices = floatBuffer(8);
	private FloatBuffer texCoords = floatBuffer(8);

	public Vout(Context context) {
	}

	public void setJNI(OVWIFICamJNI jni) {
		OVJNI = jni;
	}

	public void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
		IsTriVga = (width == 1920 && height == 480);
		updateBestRatio();
	}

	public void setSurfaceSize(int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		updateBestRatio();
	}

	private void updateBestRatio() {
		// Example: a 1280*720 surface and a 640*480 frame give min(2.0, 1.5) = 1.5, so the frame
		// fills the height and is 960 wide.
		if (surfaceWidth > 0 && surfaceHeight > 0)
			bestRatio = Math.min((float) surfaceWidth / frameWidth, (float) surfaceHeight / frameHeight);
		// Set even while the surface size is unknown, so that a new frame size is still picked up
		// on the next draw.
		chgdispmode = true;
	}

	/** The rectangle, in surface pixels, that the frame is drawn into. */
	public RectF getDrawRect() {
		// Stretched mode fills the whole surface and ignores zoom and pan.
		if (dispmode == 1)
			return new RectF(0, 0, surfaceWidth, surfaceHeight);
		float scale;
		if (dispmode == 0)
			scale = bestRatio;
		else if (dispmode == 2)
			scale = 1.0f;
		else
			scale = zoomedscale * zoomscale;
		float w = frameWidth * scale;
		float h = frameHeight * scale;
		// Centres the scaled frame and then shifts it by the pan. Example: with a 1280*720 surface
		// and best fit 1.5 the frame is 960*720, so left is (1280-960)/2 = 160 and top is 0 before
		// the offsets.
		float left = (surfaceWidth - w) / 2 + lastxoff + mxoffset;
		float top = (surfaceHeight - h) / 2 + lastyoff + myoffset;
		return new RectF(left, top, left + w, top + h);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		texWidth = texHeight = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top is height and bottom is 0, so y grows downward and vertex coordinates are surface
		// pixels, like those of getDrawRect.
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		setSurfaceSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (OVJNI == null)
			return;
		// Two bytes for each RGB565 pixel; the buffer is reallocated only when the frame size
		// changes.
		int size = frameWidth * frameHeight * 2;
		if (frameBuf == null || frameBuf.length != size)
			frameBuf = new byte[size];
		// A negative return means there is no frame, so the screen stays cleared and the texture
		// is not touched.
		if (OVJNI.nativeGetVBuffer(channel, frameBuf, 0, frameWidth, frameHeight) < 0)
			return;

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		// The texture only grows and never shrinks, and each side is rounded up to a power of two.
		// For 640*480, highestOneBit(639) = 512 shifted gives 1024, and highestOneBit(479) = 256
		// gives 512; a side of 512 stays 512.
		if (texWidth < frameWidth || texHeight < frameHeight) {
			texWidth = Integer.highestOneBit(frameWidth - 1) << 1;
			texHeight = Integer.highestOneBit(frameHeight - 1) << 1;
			// Allocates storage with no data; glTexSubImage2D then uploads each frame into its
			// top-left corner.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, texWidth, texHeight, 0,
					GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
		}
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight,
				GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, ByteBuffer.wrap(frameBuf));

		// The rectangle is recomputed only on request, so a change to zoom, pan or mode must set
		// one of these flags to take effect.
		if (chgdispmode || IsPan) {
			drawRect = getDrawRect();
			chgdispmode = false;
			IsPan = false;
		}
		// The vertices go top-left, top-right, bottom-left, bottom-right, which a triangle strip
		// draws as two triangles covering the rectangle.
		vertices.put(new float[] { drawRect.left, drawRect.top, drawRect.right, drawRect.top,
				drawRect.left, drawRect.bottom, drawRect.right, drawRect.bottom }).position(0);
		// The texture coordinates cover only the used part of the larger texture, e.g. 640/1024 =
		// 0.625 across and 480/512 = 0.9375 down.
		float u = (float) frameWidth / texWidth, v = (float) frameHeight / texHeight;
		texCoords.put(new float[] { 0, 0, u, 0, 0, v, u, v }).position(0);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private static FloatBuffer floatBuffer(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
