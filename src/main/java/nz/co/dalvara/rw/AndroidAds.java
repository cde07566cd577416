/*
 * Connects a native ad object, whose handle is created in the constructor and kept in ads_, to a
 * MoPub interstitial. loadAd and showAd check their state, then post the real work to a Handler
 * and check the same state again when it runs. A failed load or a dismissal destroys the
 * interstitial, so the next loadAd builds a new one. A dismissal also tells the game through
 * adClosed. finalize frees the native handle and the interstitial.
 */
package nz.co.dalvara.rw;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class AndroidAds implements MoPubInterstitial.InterstitialAdListener {
  private long ads_;
  private Handler uiThread_;
  private Activity activity_;
  private RwGame game_;

  // MoPub
  private boolean mopub_enabled_;
  private String mopub_unit_id_;
  private MoPubInterstitial mopub_interstitial_;

  public AndroidAds(Activity activity, String mopubUnitId) {
    activity_ = activity;
    // A no-argument Handler is bound to the looper of the thread that runs this constructor, so
    // all interstitial work posted by loadAd and showAd runs on that thread.
    uiThread_ = new Handler();
    ads_ = create();

    // MoPub
    mopub_unit_id_ = mopubUnitId;
    mopub_enabled_ = true;
    mopub_interstitial_ = null;
  }

  public long ads() {
    return ads_;
  }

  public void setGame(RwGame game) {
    game_ = game;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      destroy(ads_);
    } finally {
      ads_ = 0;

      // MoPub
      releaseMoPub();
      super.finalize();
    }
  }

  public void loadAd() {
    // The outer check avoids posting needless work. The inner check repeats it because a queued
    // load may already have created an interstitial before this one runs.
    if (mopub_enabled_ && mopub_interstitial_ == null) {
      final MoPubInterstitial.InterstitialAdListener listener = this;
      uiThread_.post(new Runnable() {
        @Override
        public void run() {
          if (mopub_enabled_ && mopub_interstitial_ == null) {
            mopub_interstitial_ = new MoPubInterstitial(activity_, mopub_unit_id_);
            mopub_interstitial_.setInterstitialAdListener(listener);
            mopub_interstitial_.load();
          }
        }
      });
    }
  }

  // MoPub
  public void releaseMoPub() {
    if (mopub_interstitial_ != null) {
      mopub_interstitial_.destroy();
      mopub_interstitial_ = null;
    }
  }

  public boolean showAd() {
    // Returns true once a show is queued. If the ad stops being ready before the Runnable runs,
    // the inner check skips show() but the caller has still been told true.
    if (mopub_interstitial_ != null && mopub_interstitial_.isReady()) {
      uiThread_.post(new Runnable() {
        @Override
        public void run() {
          if (mopub_interstitial_ != null && mopub_interstitial_.isReady()) {
            mopub_interstitial_.show();
          }
        }
      });
      return true;
    }
    return false;
  }

  // MoPub
  @Override
  public void onInterstitialLoaded(MoPubInterstitial interstitial) {
  }

  @Override
  public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
    Log.e("AndroidAds", "Interstitial failed to load with error: " + errorCode.toString());
    // Nulling the field on failure lets a later loadAd build a fresh interstitial, because loadAd
    // only creates one while the field is null.
    releaseMoPub();
  }

  @Override
  public void onInterstitialShown(MoPubInterstitial interstitial) {
  }

  @Override
  public void onInterstitialClicked(MoPubInterstitial interstitial) {
  }

  @Override
  public void onInterstitialDismissed(MoPubInterstitial interstitial) {
    releaseMoPub();
    // setGame must have been called before any ad is dismissed, because game_ is dereferenced
    // here.
    game_.adClosed();
  }

  // Natives
  private native long create();
  private native void destroy(long ads);
}
