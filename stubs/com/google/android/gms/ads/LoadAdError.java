// Stand-in for Google Mobile Ads (not served at the version the app calls): called members only.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
