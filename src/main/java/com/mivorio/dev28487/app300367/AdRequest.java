package com.mivorio.dev28487.app300367;

/**
 * One request for a banner ad, handed to AdBannerBase.loadAd.
 */
public final class AdRequest {
}
