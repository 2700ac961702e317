package solredor.MobileVoip;

import java.util.Date;

/**
 * Writes calls into the device call log; type is a CallLog.Calls type (1 incoming, 2 outgoing,
 * 3 missed).
 */
public interface CallLogger {
	/**
	 * A null name is left out of the entry.
	 */
	void InsertCallLogCall(Date date, int type, String label, String number, String name);
}
