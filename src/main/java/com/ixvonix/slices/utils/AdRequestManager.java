/*
 * Each instance builds one ad request when it is created, marking the emulator and each listed
 * device id as a test device. getAdRequestObj returns that same request on every call.
 */
package com.ixvonix.slices.utils;

import com.google.android.gms.ads.AdRequest;

public class AdRequestManager {
	AdRequest adRequest = new AdRequest.Builder()
	 .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	.addTestDevice("2F912CDDC21EE55E66AD8B7B568D2BD0")
	.addTestDevice("A1046AC2844B41559A9D3371B022D743")
	.addTestDevice("EEF597A7C8B0DE3A10F15A025B29B285")
	.addTestDevice("0EB1D78079775D6E1DF4ADE0B812330F")
	.addTestDevice("912EE550274824765913642E21FED9E8")
	.addTestDevice("EFA0E4E2AC7084C66EDA299D9C52E46B")
	.addTestDevice("BA297AC3CDDF116B422154958B50654E")
    .build();
	
	public AdRequest getAdRequestObj(){
		return adRequest;
	}
}
