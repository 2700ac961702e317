/*
 * Shows contact names and numbers filtered by the search text. fillView queries for names
 * containing the filter, copies the rows into a new ContactAdapter while skipping repeated
 * name/number pairs, closes the cursor and sets the adapter on the list. Each text change refills
 * the list and shows or hides the clear button. Tapping a row stores its number as the selected
 * phone number and asks the tab control to switch to the dialer.
 */
package solredor.MobileVoip;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class ContactsActivity extends MobileApplicationActivity
{
	public static ContactsActivity instance;
	SpecialCursorAdapter adapter;
	private EditText mEditTextSearch;
	private ImageButton mImageButtonClear;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The static instance is set before super.onCreate runs.
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contacts);
		
		// The first fill uses an empty filter, which becomes "%%" and matches every non-empty
		// name.
		fillView("");
		
		mEditTextSearch = (EditText)this.findViewById(R.id.EditTextContactsSearch);
		mEditTextSearch.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				 // The clear button is visible only while the search text is non-empty; pressing
				 // it empties the text, which runs this listener again and hides the button.
				 if (s.length() > 0)
				 {
					 mImageButtonClear.setVisibility(View.VISIBLE);
				 }
				 else
				 {
					 mImageButtonClear.setVisibility(View.GONE);
				 }
				 fillView(s.toString());
			}});
		mImageButtonClear = (ImageButton)this.findViewById(R.id.ImageButtonContactsClear);
		mImageButtonClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				mEditTextSearch.setText("");
			}
		});
		mImageButtonClear.setVisibility(View.GONE);
	}
    
    private void fillView(String sFilter)
    {
    	CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();

    	// the filter text is passed as a selection argument
    	final String selection = cMCQInstance.getName() + " != '' and " +
    	    	   				 cMCQInstance.getName() + " like ? " + " and " +
    	                         cMCQInstance.getNumber() + " != ''";
    	// Example: the filter "an" becomes "%an%", which matches names containing "an" anywhere.
    	// Because it is bound as an argument, quotes in the filter do not alter the SQL.
    	final String[] selectionArgs = {"%" + sFilter + "%"};
    	String sName, sNumber;
    	String[] projection = {Contacts._ID,
    			cMCQInstance.getName(),
    			cMCQInstance.getNumber()
    	};

		Cursor c = managedQuery(cMCQInstance.getUri(), projection, selection, selectionArgs,
				cMCQInstance.getName() + "," + cMCQInstance.getNumber() + " ASC");

		String sPrevName = null;
		String sPrevNumber = null;
		ContactAdapter adapter = new ContactAdapter(this.getBaseContext());
        if (c.getCount() > 0)
        {
    	    while(c.moveToNext())
    		{
    			sName  =c.getString(c.getColumnIndex(cMCQInstance.getName()));
    			sNumber=c.getString(c.getColumnIndex(cMCQInstance.getNumber()));
    			
    			// Rows are sorted by name and then number, so identical pairs are adjacent and
    			// comparing each row with the previous one drops repeats. sPrevNumber is only read
    			// once sPrevName has been set.
    			if (sPrevName == null || (sPrevName.compareTo(sName) != 0 || sPrevNumber.compareTo(sNumber) != 0))
    			{
    				sPrevName = sName;
    				sPrevNumber = sNumber;
    				adapter.addContact(sName, sNumber);
    			}
    		}
        }
        // Every row is in the adapter now, so the cursor is closed rather than kept to the end
        stopManagingCursor(c);
        c.close();
        lv = (ListView)findViewById(R.id.ListViewContactsList);
    	lv.setAdapter(adapter);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The number is read from the tapped row's TextViewNumber view, not from the
				// adapter data.
				getRunningApp().mCallControl.SetSelectedPhoneNumber(((TextView)view.findViewById(R.id.TextViewNumber)).getText().toString());
				getRunningApp().mTabControl.TryToSwitchToDailer();
			}});
    }

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
	}

	@Override
	protected void saveVisibleState(Bundle bundle)
	{
	}
	
	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
	}
	
	private ListView lv;
}
