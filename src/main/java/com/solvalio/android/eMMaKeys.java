package com.solvalio.android;

import java.util.Arrays;

/**
 * Constant value keys for internal usage
 */
public class eMMaKeys extends eMMaServerKeys {
    

	/**
	 * Extends the inherited reserved set with these local keys.
	 */
	public eMMaKeys() {
		//Add here other "reserved" keys
		String localReservedKeys[] = { "emma_referrer_id", "emma_device_id", "emma_build", "longitude", "latitude", "emma_city", "emma_country", "emma_state", "emma_geolocation" };
		addReservedKeys(Arrays.asList(localReservedKeys));
	}
	
}
