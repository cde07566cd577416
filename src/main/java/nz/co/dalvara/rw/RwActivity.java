/*
 * Hosts the game. Native libraries load when the class loads. onCreate builds the services in
 * dependency order: I/O policy, ads, billing and Facebook, then the RwGame that takes them, then
 * links ads back to the game before creating the GameSurfaceView. Pausing pauses the view and
 * saves the game. The view resumes only once the activity is both resumed and focused. Destroying
 * pauses the view, destroys the game and unbinds billing. Activity results are routed by request
 * code to billing or Facebook.
 */
package nz.co.dalvara.rw;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

import unnamed.GameSurfaceView;

public class RwActivity extends Activity {
  private boolean hasFocus;

  private AndroidAds ads;
  private AndroidIap iap;
  private AndroidIoPolicy ioPolicy;
  private AndroidFacebook facebook;
  private RwGame game;
  private GameSurfaceView gameView;

  static {
    // The C++ runtime library is loaded before the game library that uses it.
    System.loadLibrary("gnustl_shared");
    System.loadLibrary("rw_android");
  }

  /**
   * Uses smallestScreenWidthDp via reflection when that field exists. Otherwise it divides the
   * shorter display side by the density: 720x1280 pixels at density 2.0 gives 720/2 = 360 dp.
   */
  private int getScreenWidthDp() {
    int screenWidthDp;
    try {
      Field f = Configuration.class.getDeclaredField("smallestScreenWidthDp");
      screenWidthDp = (Integer) f.get(getResources().getConfiguration());
    } catch (Exception ex) {
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      screenWidthDp = Math.round(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density);
    }
    return screenWidthDp;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == AndroidIap.REQUEST) {
      iap.finishPurchase(requestCode, resultCode, data);
    } else {
      facebook.onActivityResult(this, requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Screens of 500 dp or more get the tablet ad unit, and smaller ones get the phone unit.
    String mopubUnitId = (getScreenWidthDp() >= 500) ? "YOUR_MOPUB_TABLET_AD_UNIT_ID" : "YOUR_MOPUB_PHONE_AD_UNIT_ID";

    hasFocus = false;
    ioPolicy = new AndroidIoPolicy(this);
    ads = new AndroidAds(this, mopubUnitId);
    iap = new AndroidIap(this);
    facebook = new AndroidFacebook(this, savedInstanceState);
    game = new RwGame(ioPolicy, ads, iap, facebook);
    // The ads object needs the game before any dismissal, because onInterstitialDismissed calls
    // game_.adClosed().
    ads.setGame(game);
    gameView = new GameSurfaceView(getApplication(), game, getPackageResourcePath(), getFilesDir().getAbsolutePath() + "/");
    setContentView(gameView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The view is paused before the game is destroyed.
    gameView.onPause();
    game.destroy();
    iap.unbind();
  }

  @Override
  protected void onPause() {
    super.onPause();
    gameView.onPause();
    game.save();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resuming waits for window focus. If focus has not arrived yet, onWindowFocusChanged resumes
    // the view when it does.
    if (hasFocus) {
      gameView.onResume();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    facebook.onSaveInstanceState(outState);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    this.hasFocus = hasFocus;
    if (hasFocus) {
      gameView.onResume();
    }
  }
}
