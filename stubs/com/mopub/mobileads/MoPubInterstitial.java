// Stand-in for the MoPub SDK's interstitial (no registry serves the SDK): an ad network with no ads to
// show. load() is ready for any non-empty ad unit id; show() reports the ad shown, then dismissed,
// since there is nothing to display. No network.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
  public interface InterstitialAdListener {
    void onInterstitialLoaded(MoPubInterstitial interstitial);
    void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
    void onInterstitialShown(MoPubInterstitial interstitial);
    void onInterstitialClicked(MoPubInterstitial interstitial);
    void onInterstitialDismissed(MoPubInterstitial interstitial);
  }

  private String adUnitId_;
  private InterstitialAdListener listener_;
  private boolean ready_;

  public MoPubInterstitial(Activity activity, String adUnitId) {
    adUnitId_ = adUnitId;
  }

  public void setInterstitialAdListener(InterstitialAdListener listener) {
    listener_ = listener;
  }

  public void load() {
    InterstitialAdListener listener = listener_;
    if (adUnitId_ == null || adUnitId_.isEmpty()) {
      if (listener != null) {
        listener.onInterstitialFailed(this, MoPubErrorCode.NO_AD_UNIT_ID);
      }
    } else {
      ready_ = true;
      if (listener != null) {
        listener.onInterstitialLoaded(this);
      }
    }
  }

  public boolean isReady() {
    return ready_;
  }

  public void show() {
    InterstitialAdListener listener = listener_;
    if (ready_ && listener != null) {
      ready_ = false;
      listener.onInterstitialShown(this);
      listener.onInterstitialDismissed(this);
    }
  }

  public void destroy() {
    ready_ = false;
    listener_ = null;
  }
}
