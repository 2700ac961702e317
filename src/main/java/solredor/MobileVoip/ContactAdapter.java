/*
 * Lists contacts from two parallel lists that addContact keeps the same length, so a position
 * indexes the name and the number alike. getItem returns the number, not the name, and getView
 * reuses a recycled row when there is one.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of contact names and numbers, one row each.
 */
public class ContactAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<String> mNumbers = new ArrayList<String>();

	public ContactAdapter(Context context)
	{
		mContext = context;
	}

	public void addContact(String name, String number)
	{
		mNames.add(name);
		mNumbers.add(number);
	}

	public int getCount()
	{
		return mNames.size();
	}

	public Object getItem(int position)
	{
		// Returns the number, so a click handler gets the number to dial.
		return mNumbers.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// A row is inflated only when there is no recycled view. Both texts are set every time, so
		// a reused row never shows stale data.
		if (row == null)
		{
			row = LayoutInflater.from(mContext).inflate(R.layout.row, parent, false);
		}
		((TextView) row.findViewById(R.id.TextViewName)).setText(mNames.get(position));
		((TextView) row.findViewById(R.id.TextViewNumber)).setText(mNumbers.get(position));
		return row;
	}
}
