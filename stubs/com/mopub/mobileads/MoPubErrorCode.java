// Stand-in for the MoPub SDK's error code (no registry serves the SDK): the one error its
// interstitial stand-in reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
  NO_AD_UNIT_ID
}
