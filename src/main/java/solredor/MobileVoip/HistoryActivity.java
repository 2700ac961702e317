/*
 * Shows up to 50 recent calls, resolved asynchronously through CallLogResolver, as a list in which
 * tapping a row sends the number to the dialer. The resolver delivers results to CallLogResolved,
 * which queues the array and posts updateListView to the UI thread, where fillView builds a fresh
 * adapter. mResolveSync guards the single pending call-log request, and mResolutionSync guards a
 * per-number cache of contact lookups that rows start while they are drawn. onDestroy cancels the
 * contact lookups first, then the call-log request and any queued list update.
 */
package solredor.MobileVoip;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class HistoryActivity extends MobileApplicationActivity implements CallLogResolver.CallLogReceiver, ContactsControl.ContactReceiver {
	// view
	private ListView lv;

	ProgressDialog m_cProgressDialog;
	/**
	 * Carries results from the resolver callback to the UI runnable. Each post is preceded by
	 * exactly one add, so take() finds an element waiting.
	 */
	private LinkedBlockingQueue <CallLogResolver.Call[]> mCallsQueue = new LinkedBlockingQueue <CallLogResolver.Call[]>();
	Object mResolveSync = new Object();
	/**
	 * Non-null only while a call-log request is pending. Null means no request, or a request
	 * already finished or cancelled.
	 */
	CallLogResolver.AsyncResolveRequest mAsyncResolveRequest = null;
	Handler mHandler = new Handler();

	/**
	 * called on activity creation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_history);
		m_cProgressDialog = null;
        // onResume also calls this right after onCreate. That second call finds the pending
        // request and does nothing, while later resumes start a fresh lookup.
        initiateResloveCalls();
	}

	/**
	 * onStart
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * onPause
	 */
	public void onPause() {
		super.onPause();
	}

	/**
	 * Resume the activity
	 */
	@Override
	public void onResume() {
		super.onResume();
        initiateResloveCalls();
	}

	protected void onDestroy() {
		super.onDestroy();
		stopResolving();
		// Holding the same lock as CallLogResolved means a result arriving now either posts before
		// removeCallbacks clears it, or sees the null request and is ignored.
		synchronized (mResolveSync) {
			if (mAsyncResolveRequest != null) {
				mAsyncResolveRequest.Cancel();
				mAsyncResolveRequest = null;
			}
			
			mHandler.removeCallbacks(updateListView);
			mHandler = null;
		}
	}

	/**
	 * onSetupReceivers - register receivers
	 */
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
	}

	private void initiateResloveCalls() {
		synchronized (mResolveSync) {
			if (mAsyncResolveRequest == null)
				mAsyncResolveRequest = CallLogResolver.instance.ResolveCallsAsync(this, 50);
		}
	}

	private Runnable updateListView = new Runnable() { 
		public void run() { 
			try {
				fillView(mCallsQueue.take());
			} catch (InterruptedException e) {
				Log.e("History", "exception", e);
			} 
		} 
	}; 
	
	/**
	 * Fill list view with phone numbers from log
	 * 
	 * @param calls
	 *            - calls 'array'
	 */
	private void fillView(CallLogResolver.Call[] calls) {
		// Row positions equal array indexes because callsArray is filled in array order, so the
		// click handler can index listCalls by pos.
		final CallLogResolver.Call[] listCalls = calls;
		
		final ArrayList<CallLogResolver.Call> callsArray = new ArrayList<CallLogResolver.Call>();
		
		for (CallLogResolver.Call c:calls)
			callsArray.add(c);

		// Each result set gets a new adapter, which replaces the list shown earlier.
		CallLogAdapter cAdapter = new CallLogAdapter(this, R.layout.historyrow, callsArray);

		lv = (ListView) findViewById(R.id.ListViewHistory);

		lv.setAdapter(cAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				CallLogResolver.Call call = listCalls[pos];
				getRunningApp().mCallControl.SetSelectedPhoneNumber(call.PhoneNumber);
				getRunningApp().mTabControl.TryToSwitchToDailer();
				
			}
		});
	}

	public void CallLogResolved(CallLogResolver.AsyncResolveRequest ref, CallLogResolver.Call[] calls) {
		synchronized (mResolveSync) {
			if (mAsyncResolveRequest != null) { // if not interrupted
				mCallsQueue.add(calls);
				mHandler.post(updateListView); 
				// Clearing the request lets the next onResume start a new resolution.
				mAsyncResolveRequest = null;
			}
		}
	}

	/**
	 * Per-number lookup state: the request while it is in flight, then the matches it returned.
	 */
	private class ContactResolution {
		public ContactsControl.Match[] Matches;
		public ContactsControl.AsyncResolveRequest ResolveRequest;
	}
	
	private final Object mResolutionSync = new Object();
	private Hashtable<String, ContactResolution> mMatchedContacts = new Hashtable<String, ContactResolution>();
	
	/**
	 * Returns the first match, or null when the number is unknown, its lookup is unfinished, it
	 * returned no matches, or the cache has been discarded.
	 */
	private ContactsControl.Match getMatch(String phoneNumber) {
		synchronized (mResolutionSync) {
			if (mMatchedContacts != null) {
				ContactResolution c = mMatchedContacts.get(phoneNumber);
				if (c != null) {
					if (c.Matches != null && c.Matches.length > 0) 
						return c.Matches[0];
				}
			}
		}
		
		return null;
	}
	
	/**
	 * getView calls this each time a row is drawn. With refresh false, a number already in the map
	 * returns at once, so each number is looked up only once. With refresh true, a new request
	 * starts only when none is in flight.
	 */
	private void startResolvingMatch(String phoneNumber, boolean refresh) {
		synchronized (mResolutionSync) {
			if (mMatchedContacts != null) {
				ContactResolution c = mMatchedContacts.get(phoneNumber);
				if (c == null) {
					c = new ContactResolution();
					mMatchedContacts.put(phoneNumber, c);
				} else if (!refresh) {
					return;
				}
				
				if (c.ResolveRequest == null) {
					c.ResolveRequest = ContactResolver.instance.ResolveContactAsync(this, phoneNumber);
				}
			}
		}
	}
	
	/**
	 * Cancels pending lookups, then clears and nulls the map. The null checks in getMatch,
	 * startResolvingMatch and ContactResolved then turn them into no-ops.
	 */
	private void stopResolving() {
		synchronized (mResolutionSync) {
			for (ContactResolution c : mMatchedContacts.values()) {
				if (c != null) {
					if (c.ResolveRequest != null) {
						c.ResolveRequest.Cancel();
						c.ResolveRequest = null;
					}
				}
				c.Matches = null;
			}
			mMatchedContacts.clear();
			mMatchedContacts = null;
		}
	}

	@Override
	public void ContactResolved(ContactsControl.AsyncResolveRequest ref, ContactsControl.Match[] contactMatches) {
		synchronized (mResolutionSync) {
			if (mMatchedContacts != null) {
				ContactResolution c = mMatchedContacts.get(ref.GetPhoneNumber());
				if (c != null) {
					if (c.ResolveRequest != null) {
						c.ResolveRequest = null;
					}
					c.Matches = contactMatches;
				}
			}
		}
	}
	
	public class CallLogAdapter extends ArrayAdapter<CallLogResolver.Call> {
		private static final String tag = "CallLogAdapter";

		private int textViewResourceId;
		private List<CallLogResolver.Call> calls;
		private TextView viewName;
		private TextView viewDuration;
		private TextView viewNumber;
		private TextView viewDate;
		private ImageView imageType;
		private LinearLayout linearLayoutRow;

		public CallLogAdapter(Context context, int textViewResourceId,
				List<CallLogResolver.Call> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			calls = objects;
		}

		public int getCount() {
			return (calls==null)?0:calls.size();
		}

		public CallLogResolver.Call getItem(int index) {
			return (calls==null)?null:calls.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(textViewResourceId, parent, false);
			}

			CallLogResolver.Call call = getItem(position);
			if (call != null) {
				viewName = (TextView) row.findViewById(R.id.history_row_name);
				viewDuration = (TextView) row.findViewById(R.id.history_row_duration);
				viewNumber = (TextView) row.findViewById(R.id.history_row_number);
				viewDate = (TextView) row.findViewById(R.id.history_row_ago);
				imageType = (ImageView) row.findViewById(R.id.history_row_icon_type);

				// Rows are recycled, so the duration is blanked here rather than left from a
				// previous call.
				viewDuration.setText("");
				
				if (call.Name != null && !call.Name.contentEquals(""))
					viewName.setText(call.Name);
				else
					viewName.setText("Private");
				
				// The values "", "-1" and "-2" produce a blank number and start no contact lookup.
				if (call.PhoneNumber != null && !call.PhoneNumber.contentEquals("") && !call.PhoneNumber.contentEquals("-2") &&  !call.PhoneNumber.contentEquals("-1")) {
					viewNumber.setText(call.PhoneNumber);
					startResolvingMatch(call.PhoneNumber, false);
				} else {
					viewNumber.setText("");
				}
				
				Date now = new Date();
				final long timeDiff = now.getTime() - call.Date.getTime();
				// Calls less than 24 hours old show a relative time. For example, a difference of
				// 7,500,000 ms gives hours 2 and mins 5, shown as "2 hours ago". A difference of
				// 45 minutes gives "45 mins ago", and anything under a minute gives "0 mins ago".
				if (timeDiff < 1000L * 60L * 60L * 24L) {
					final long hours = timeDiff / (1000L * 60L * 60L);
					final long mins = (timeDiff - 1000L * 60L * 60L * hours) / (1000L * 60L);

					String ago;
					
					if (hours > 0)
						ago = String.format("%d hour%s ago", hours, hours==1?"":"s");
					else
						ago = String.format("%d min%s ago", mins, mins==1?"":"s");
					
					viewDate.setText(ago);
				} else {
					viewDate.setText(call.Date.toLocaleString());
				}

				// Call types other than these three leave the image view as it was.
				switch (call.Type) {
				case CallLog.Calls.INCOMING_TYPE:
					imageType.setImageResource(R.drawable.sym_call_incoming);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					imageType.setImageResource(R.drawable.sym_call_outgoing);
					break;
				case CallLog.Calls.MISSED_TYPE:
					imageType.setImageResource(R.drawable.sym_call_missed);
					break;
				}
			}

			return row;
		}
	}

	@Override
	protected void saveVisibleState(Bundle outState) {
	}

	@Override
	protected void restoreVisibleState(Bundle savedInstanceState) {
	}
}
