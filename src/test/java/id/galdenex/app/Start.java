package id.galdenex.app;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric, the host here, creates, starts and resumes MainActivity, its GL view
 * draws a few frames and the activity is paused. The native core stand-in prints each call.
 */
public class Start {
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test public void run() {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            ViewGroup content = app.get().findViewById(android.R.id.content);
            GLSurfaceView.Renderer view = (GLSurfaceView.Renderer) content.getChildAt(0);
            view.onSurfaceCreated(null, null);
            view.onSurfaceChanged(null, content.getWidth(), content.getHeight());
            for (int i = 0; i < 3; i++) view.onDrawFrame(null);
            app.pause();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
