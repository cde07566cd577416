/*
 * Launches the game activity with window focus and checks what the engine hears: the parts made at
 * launch, the renderer's callbacks, touches, and the lines for pause, stop and destroy. The test
 * thread calls the renderer directly, in place of a GL thread.
 */
package nz.co.dalvara.rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import unnamed.GameSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  private ActivityController<RwActivity> controller;
  private GameSurfaceView view;
  private GLSurfaceView.Renderer renderer;

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(RwActivity.class).setup().windowFocusChanged(true);
    view = ReflectionHelpers.getField(controller.get(), "gameView");
    renderer = ReflectionHelpers.getField(view, "renderer");
  }

  @Test
  public void launchMakesThePartsAndShowsTheView() {
    // Engine.lines("") takes every engine line except destroys. The four parts are made in this
    // order, and nothing reaches RwGame before the renderer runs.
    assertEquals(Arrays.asList("AndroidIoPolicy.create", "AndroidAds.create", "AndroidIap.create", "AndroidFacebook.create"),
        Engine.lines(""));
    assertTrue(((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0) == view);
  }

  @Test
  public void rendererCreatesOnFirstSizeThenResizesUpdatesDrawsAndRefreshes() {
    RwGame game = ReflectionHelpers.getField(controller.get(), "game");
    renderer.onSurfaceCreated(null, null);
    // A frame before any size produces nothing, since the expected lines start with create.
    renderer.onDrawFrame(null);
    // The first size creates the game at 800 by 480; the second size only resizes it.
    renderer.onSurfaceChanged(null, 800, 480);
    renderer.onSurfaceChanged(null, 480, 800);
    // This frame gives update, then draw.
    renderer.onDrawFrame(null);
    // A second surface creation, once the game exists, gives refresh.
    renderer.onSurfaceCreated(null, null);
    List<String> lines = Engine.lines("RwGame.");
    // Create passes the APK path, the files directory with a trailing slash and the first size,
    // then the handles of the IO policy, ads, IAP and Facebook parts.
    assertEquals("RwGame.create " + controller.get().getPackageResourcePath() + " "
        + controller.get().getFilesDir().getAbsolutePath() + "/ 800 480 " + game.ioPolicy.getNativePolicy() + " "
        + game.ads.ads() + " " + game.iap.iap() + " " + game.facebook.facebook(), lines.get(0));
    assertEquals("RwGame.resize 480 800", lines.get(1));
    // Only the start of the update line is checked.
    assertTrue(lines.get(2).startsWith("RwGame.update "));
    assertEquals(Arrays.asList("RwGame.draw", "RwGame.refresh"), lines.subList(3, 5));
  }

  // EGL10's classes load outside Robolectric's sandbox, with no EGL behind them: the context factory
  // can only be checked for.
  @Test
  public void viewAsksForATranslucent8888SurfaceThroughItsContextFactory() {
    assertEquals("EglContextFactory", ReflectionHelpers.getField(view, "mEGLContextFactory").getClass().getSimpleName());
    Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
    // The chooser asks for 8 alpha bits and a 16-bit depth buffer.
    assertEquals(8, (int) ReflectionHelpers.getField(chooser, "mAlphaSize"));
    assertEquals(16, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
    ShadowSurfaceView surface = (ShadowSurfaceView) Shadow.extract(view);
    // The view's holder was asked for a translucent pixel format.
    assertEquals(PixelFormat.TRANSLUCENT, surface.getFakeSurfaceHolder().getRequestedFormat());
  }

  @Test
  public void touchSendsEveryPointerWithItsCode() {
    MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    ids[0].id = 3;
    ids[1].id = 7;
    coords[0].x = 10;
    coords[0].y = 20;
    coords[1].x = 30;
    coords[1].y = 40;
    long now = SystemClock.uptimeMillis();
    // Pointer-down carries pointer index 1 in its upper bits; pointer-up carries index 0.
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL};
    for (int action : actions) {
      // Two pointers, meta and button state 0, precision 1 on both axes, and no device, edges,
      // source or flags; the view consumes each event.
      assertTrue(view.onTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
    }
    String pointers = " 2 3 10 20 7 30 40";
    // Down and pointer-down both give 4, move gives 2, pointer-up and up both give 5, and cancel
    // gives 7. After the code come the pointer count and each pointer's id, x and y: id 3 at 10,20
    // and id 7 at 30,40.
    assertEquals(Arrays.asList("RwGame.input 4" + pointers, "RwGame.input 4" + pointers, "RwGame.input 2" + pointers,
        "RwGame.input 5" + pointers, "RwGame.input 5" + pointers, "RwGame.input 7" + pointers), Engine.lines("RwGame.input"));
  }

  @Test
  public void pauseSavesAndDestroyDestroysAndUnbindsTheStore() {
    controller.pause();
    // Pause alone only saves.
    assertEquals(Arrays.asList("RwGame.save"), Engine.lines("RwGame."));
    controller.stop().destroy();
    assertEquals(Arrays.asList("RwGame.save", "RwGame.destroy"), Engine.lines("RwGame."));
    // Destroy unbinds exactly one service connection, the store's.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }
}
