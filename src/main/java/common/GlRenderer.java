package common;

import android.opengl.GLSurfaceView;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Reads the GPU's vendor, renderer and version once its surface is created and reports them once. */
public class GlRenderer implements GLSurfaceView.Renderer {
    public interface Callback {
        void onGpuInfo(Map<String, String> gpuInfo);
    }

    private final Callback callback;
    private boolean reported;

    public GlRenderer(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (reported) {
            return;
        }
        reported = true;
        Map<String, String> gpuInfo = new HashMap<>();
        gpuInfo.put("vendor", gl.glGetString(GL10.GL_VENDOR));
        gpuInfo.put("renderer", gl.glGetString(GL10.GL_RENDERER));
        gpuInfo.put("version", gl.glGetString(GL10.GL_VERSION));
        callback.onGpuInfo(gpuInfo);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {}

    @Override
    public void onDrawFrame(GL10 gl) {}
}
