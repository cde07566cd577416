/*
 * Hosts the game in a translucent OpenGL view. The constructor configures EGL and installs a
 * GameRenderer. Each touch event is copied into reused pointer-id and coordinate arrays and
 * forwarded to the game with an action code. The game gets every pointer in the event, not only
 * the one that changed, and must read just the first pointerCount entries, since older values stay
 * in the arrays.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import nz.co.dalvara.rw.RwGame;

public final class GameSurfaceView extends GLSurfaceView {
    private RwGame game;

    private GameRenderer renderer;

    private int[] pointerIds;
    private float[] pointerCoords;

    public GameSurfaceView(Context context, RwGame game,
                             String assetPath, String savePath) {
        super(context);

        this.game = game;

        this.renderer = new GameRenderer(game, assetPath, savePath);

         // Holds 16 pointers; the arrays are reused for every event rather than allocated per
         // touch.
         pointerIds = new int[16];

         // two coordinates (x, y) per pointer
         pointerCoords = new float[32];

        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // GLSurfaceView requires the context factory and config chooser to be set before
        // setRenderer, which starts the GL thread.
        setEGLContextFactory(new EglContextFactory());

        // Uses 8 bits each for RGBA, so the translucent surface has an alpha channel, with a
        // 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        setRenderer(renderer);
    }

    // Input codes passed to the game: 4 = touch start, 5 = touch end, 2 = move, 7 = cancel.
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int pointerCount;

        pointerCount = 0;

        for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
            this.pointerIds[pointerCount] = event.getPointerId(pointerIndex);

            this.pointerCoords[(pointerCount * 2) + 0] = event.getX(pointerIndex);
            this.pointerCoords[(pointerCount * 2) + 1] = event.getY(pointerIndex);

            pointerCount += 1;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.game.input(4,
                                 this.pointerIds, this.pointerCoords, pointerCount);

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                this.game.input(4,
                                 this.pointerIds, this.pointerCoords, pointerCount);

                break;

            case MotionEvent.ACTION_MOVE:
                this.game.input(2,
                                 this.pointerIds, this.pointerCoords, pointerCount);

                break;

            // On up events Android still lists the lifting pointer, so its last position goes to
            // the game.
            case MotionEvent.ACTION_UP:
                this.game.input(5,
                                 this.pointerIds, this.pointerCoords, pointerCount);

                break;

            case MotionEvent.ACTION_POINTER_UP:
                this.game.input(5,
                                 this.pointerIds, this.pointerCoords, pointerCount);

                break;

            case MotionEvent.ACTION_CANCEL:
                this.game.input(7,
                                 this.pointerIds, this.pointerCoords, pointerCount);

                break;
        }

        // Returning true for every event, including actions with no case, keeps the view receiving
        // the rest of the gesture.
        return true;
    }
}
