/*
 * Holds the four Java service wrappers and declares the native game entry points. create receives
 * their native handles as longs. The public fields keep the wrappers reachable, so their
 * finalizers cannot free those handles while the game is alive.
 */
package nz.co.dalvara.rw;

public class RwGame {
  public AndroidIoPolicy ioPolicy;
  public AndroidAds ads;
  public AndroidIap iap;
  public AndroidFacebook facebook;

  RwGame(AndroidIoPolicy ioPolicy, AndroidAds ads, AndroidIap iap, AndroidFacebook facebook) {
    this.ioPolicy = ioPolicy;
    this.ads = ads;
    this.iap = iap;
    this.facebook = facebook;
  }

  public native void create(String apkPath, String dataPrefix, int width, int height,
                            long ioPolicy, long ads, long iap, long facebook);
  public native void refresh();
  public native void destroy();

  public native void resize(int width, int height);
  public native void update(float dt);
  public native void draw();
  public native void save();

  public native void adClosed();
  public native void input(int type, int[] ints, float[] floats, int count);
}
