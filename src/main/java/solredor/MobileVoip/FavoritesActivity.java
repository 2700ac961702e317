/*
 * Lists starred contacts that have both a name and a number, sorted by name, from the legacy
 * Contacts provider. Tapping a row hands that row's number to the call control and asks the tab
 * control to switch to the dialer. The static instance points at the most recently created
 * activity.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Shows favorites as contacts
 */
public class FavoritesActivity extends Activity {
	private ListView lv;
	public static FavoritesActivity instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_favorites);
		// The filter excludes contacts whose name or number is an empty string, and keeps only
		// those with starred = 1.
		String select = "(name != '' and number != '' and starred = 1)";

		// A managed query lets the activity manage the cursor's lifecycle together with its own.
		Cursor cursor = managedQuery(Contacts.People.CONTENT_URI, null, select, null,
				Contacts.People.NAME + " ASC");

		String[] displayFields = new String[] { Contacts.People.NAME, Contacts.People.NUMBER };
		int[] displayViews = new int[] { R.id.TextViewName, R.id.TextViewNumber };
		SpecialCursorAdapter adapter;

		adapter = new SpecialCursorAdapter(this, R.layout.row, cursor, displayFields, displayViews);

		lv = (ListView) findViewById(R.id.ListViewFavoritesList);

		lv.setAdapter(adapter);

		lv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// The number is read back from the row's TextView, which the adapter filled
					// from the NUMBER column, rather than from the cursor.
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						((MobileApplication) getApplication()).mCallControl.SetSelectedPhoneNumber(
								((TextView) view.findViewById(R.id.TextViewNumber)).getText()
										.toString());
						((MobileApplication) getApplication()).mTabControl.TryToSwitchToDailer();
					}
				});
	}
}
