/* Stand-in for the VoIP core (org.linphone), which no registry serves: see README, stubs/. */
package org.linphone.mediastream.video;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The video windows: the GL view gets a plain renderer that clears it (no video is decoded here),
 * and the listener hears when each surface is ready or gone.
 */
public class AndroidVideoWindowImpl {
	public static interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView video;
	private final SurfaceView preview;
	private VideoWindowListener listener;

	public AndroidVideoWindowImpl(SurfaceView video, SurfaceView preview) {
		this.video = video;
		this.preview = preview;
	}

	public void setListener(VideoWindowListener l) {
		listener = l;
	}

	public void init() {
		if (video instanceof GLSurfaceView) {
			((GLSurfaceView) video).setRenderer(new GLSurfaceView.Renderer() {
				public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				}

				public void onSurfaceChanged(GL10 gl, int width, int height) {
					gl.glViewport(0, 0, width, height);
				}

				public void onDrawFrame(GL10 gl) {
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				}
			});
		}
		video.getHolder().addCallback(new Callback(true));
		preview.getHolder().addCallback(new Callback(false));
	}

	private class Callback implements SurfaceHolder.Callback {
		private final boolean rendering;

		Callback(boolean rendering) {
			this.rendering = rendering;
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (listener == null)
				return;
			if (rendering)
				listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, video);
			else
				listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, preview);
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (listener == null)
				return;
			if (rendering)
				listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			else
				listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
		}
	}
}
