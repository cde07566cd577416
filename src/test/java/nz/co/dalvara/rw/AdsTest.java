/*
 * Drives the game's interstitial wrapper against the stubbed MoPub interstitial, reading its
 * private fields by reflection: one test loads, shows and closes an ad, the other checks that a
 * failed load frees its interstitial and that the next load tries again.
 */
package nz.co.dalvara.rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  private RwActivity activity;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(RwActivity.class).setup().get();
  }

  @Test
  public void oneInterstitialLoadsShowsAndClosesTheAd() {
    AndroidAds ads = ReflectionHelpers.getField(activity, "ads");
    ads.loadAd();
    // The stub's load() completes at once, so a false here shows that the wrapper's load waits for
    // the main looper.
    assertFalse(ads.showAd());
    shadowOf(Looper.getMainLooper()).idle();
    MoPubInterstitial interstitial = ReflectionHelpers.getField(ads, "mopub_interstitial_");
    assertNotNull(interstitial);
    ads.loadAd();
    shadowOf(Looper.getMainLooper()).idle();
    // Loading again while an ad is ready keeps the same interstitial.
    assertSame(interstitial, ReflectionHelpers.getField(ads, "mopub_interstitial_"));
    assertTrue(ads.showAd());
    // The stub's show() reports shown and then dismissed within the call, so the engine hears
    // exactly one adClosed and the wrapper drops its interstitial.
    assertEquals(1, Engine.lines("RwGame.adClosed").size());
    assertNull(ReflectionHelpers.getField(ads, "mopub_interstitial_"));
  }

  @Test
  public void failedInterstitialIsReleasedAndTheNextLoadTriesAgain() {
    // An empty ad unit id makes the stub's load() fail with NO_AD_UNIT_ID.
    AndroidAds ads = new AndroidAds(activity, "");
    ads.loadAd();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ReflectionHelpers.getField(ads, "mopub_interstitial_"));
    ads.loadAd();
    shadowOf(Looper.getMainLooper()).idle();
    // Each failed load logs one line, so a second line shows the second loadAd tried again.
    assertEquals(2, ShadowLog.getLogsForTag("AndroidAds").size());
    assertFalse(ads.showAd());
  }
}
