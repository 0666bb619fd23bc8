// Stand-in for Amazon Mobile Ads' AdTargetingOptions: the app sets no option.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
