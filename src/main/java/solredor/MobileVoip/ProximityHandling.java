package solredor.MobileVoip;

import android.hardware.SensorEvent;

/**
 * Decides whether the screen should hide during a call, based on a proximity reading.
 */
public class ProximityHandling {
	
    /**
     * Returns true when the object is judged near. For sensors with maximum range 1, only the
     * reading 1 counts.
     */
    public static boolean HideMe (SensorEvent sEv) {

    	boolean bvalue = false;

		// Phone A669.... documentation for "GP2AP", not sure what a distance of
		// 1 actually means.
    	if(sEv.sensor.getMaximumRange()==1) {
			// String.matches needs the whole name to equal "GP2AP", not just contain it.
			if(sEv.sensor.getName().matches("GP2AP")) {
				// For this sensor a reading of 1 means near. For other sensors with range 1, it
				// means far.
				bvalue  = (sEv.values[0] == 1);
			}
			else {
				bvalue  = !(sEv.values[0] == 1);
			}
    	}
    	else {	
    		// For other sensors, readings up to half the maximum range count as near. For example,
    		// with maximum range 5, a reading of 2.5 hides the screen.
    		boolean bIsInsideView = sEv.values[0] > (sEv.sensor.getMaximumRange()/2);
    		bvalue = !bIsInsideView;
    	}

    	return bvalue;
    	
	}
}
