/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It serves a plain test
 * ad for every request and answers on the main thread after the call that asked.
 */
package com.google.ads.mediation.admob;

/** Names the AdMob network whose extras a request carries. */
public class AdMobAdapter {
}
