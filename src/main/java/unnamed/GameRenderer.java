/*
 * Runs the game on the GL thread. The game is created on the first surface size report, resized on
 * later reports, refreshed when the surface is recreated, and updated with elapsed seconds and
 * drawn each frame. GLSurfaceView calls onSurfaceCreated and then onSurfaceChanged before any
 * frame. The started flag keeps frames from touching the game until create has run.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import nz.co.dalvara.rw.RwGame;

final class GameRenderer implements GLSurfaceView.Renderer {
    private RwGame game;

    private String assetPath;
    private String savePath;

    private int width;
    private int height;

    private boolean started;

    private long lastFrameTime;

    GameRenderer(RwGame game,
                 String assetPath, String savePath) {
        this.game = game;

        this.assetPath = assetPath;
        this.savePath = savePath;

        this.width = 0;
        this.height = 0;

        this.started = false;

        this.lastFrameTime = 0;
    }

    @Override
    public final void onDrawFrame(GL10 notUsed) {
        if (this.started) {
            long now;

            float deltaTime;

            now = System.nanoTime();

            // Converts nanoseconds to seconds: frames 16,666,667 ns apart give a delta of about
            // 0.0167.
            deltaTime = (now - this.lastFrameTime) / 1e9f;

            this.lastFrameTime = now;

            this.game.update(deltaTime);
            this.game.draw();
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 notUsed, int width, int height) {
        this.width = width;
        this.height = height;

        // The native handles from the game's ioPolicy, ads, iap and facebook objects are read and
        // passed to create only on the first size report.
        if (!this.started) {
            long ioPolicy, ads, iap, facebook;

            ioPolicy = this.game.ioPolicy.getNativePolicy();
            ads = this.game.ads.ads();
            iap = this.game.iap.iap();
            facebook = this.game.facebook.facebook();

            this.game.create(this.assetPath, this.savePath,
                              this.width, this.height,
                              ioPolicy, ads, iap, facebook);

            this.started = true;
        } else {
            this.game.resize(width,height);
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 notUsed, EGLConfig config) {
        if (this.started) {
            this.game.refresh();
        }

        // Resetting the timestamp here keeps the first frame after the surface is recreated from
        // counting the time the surface was gone.
        this.lastFrameTime = System.nanoTime();
    }
}
