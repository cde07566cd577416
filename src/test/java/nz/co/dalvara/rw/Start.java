/*
 * Runs the game once through launch, rendering, rotation, a touch and teardown, with nothing
 * asserted: its value lies in the engine lines it prints.
 */
package nz.co.dalvara.rw;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// Starts the game in its host: Robolectric plays Android, this run plays the GL thread. The engine's
// lines print to the console (tag "engine").
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void play() {
    ActivityController<RwActivity> controller = Robolectric.buildActivity(RwActivity.class).setup();
    controller.windowFocusChanged(true);
    GLSurfaceView view = ReflectionHelpers.getField(controller.get(), "gameView");
    GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "renderer");
    renderer.onSurfaceCreated(null, null);
    // Three frames at 1280 by 720, then a portrait size and a new surface.
    renderer.onSurfaceChanged(null, 1280, 720);
    for (int frame = 0; frame < 3; frame++) {
      renderer.onDrawFrame(null);
    }
    renderer.onSurfaceChanged(null, 720, 1280);
    renderer.onSurfaceCreated(null, null);
    long now = SystemClock.uptimeMillis();
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    for (int i = 0; i < actions.length; i++) {
      // One finger at y 200, moving across x 100, 110 and 120 from down to up.
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 100 + 10 * i, 200, 0));
    }
    // Runs anything left on the main looper before the full teardown.
    shadowOf(Looper.getMainLooper()).idle();
    controller.pause().stop().destroy();
  }
}
