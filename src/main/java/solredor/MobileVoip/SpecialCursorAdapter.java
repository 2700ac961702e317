package solredor.MobileVoip;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Cursor adapter for the contact lists: binds the given columns to the given row views.
 */
public class SpecialCursorAdapter extends SimpleCursorAdapter
{
	/**
	 * Adds nothing to SimpleCursorAdapter; from and to pair columns with views index by index.
	 */
	public SpecialCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to)
	{
		super(context, layout, cursor, from, to);
	}
}
