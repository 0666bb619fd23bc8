// Stand-in for Amazon Mobile Ads' Ad: the ad a listener is told about.
package com.amazon.device.ads;

public interface Ad {
}
