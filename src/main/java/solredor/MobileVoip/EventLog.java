/*
 * Shows the event log as a list of recent events from EventDbs, each row coloured by its event
 * type. onCreate asks EventDbs for 100 events, registers this activity as a listener and binds the
 * adapter to that same list. OnEvent may run on any thread, so it posts an EventUpdater to
 * mHandler, and the updater prepends the event on the UI thread. onDestroy unregisters the
 * listener and nulls the adapter and the handler, so events that arrive late are dropped.
 */
package solredor.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EventLog extends ListActivity implements EventDbs.EventsListener {
	/**
	 * The adapter is given this same list object, so an insertion here changes what the adapter
	 * counts and draws.
	 */
	private ArrayList<EventDbs.Event> events = new ArrayList<EventDbs.Event>();
	private EventArrayAdapter mListAdapter;
	/**
	 * A Handler created with no arguments binds to the looper of the thread that builds the
	 * activity, which is the UI thread, so posted runnables run there.
	 */
	Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// init views
		EditText et = new EditText(EventLog.this);
		int textSize = et.getText().length();
		et.setSelection(textSize);

		events = EventDbs.instance.GetEvents(100);
		EventDbs.instance.AddListener(this);

		mListAdapter = new EventArrayAdapter(this, R.layout.eventrow, events);
		setListAdapter(mListAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventDbs.instance.RemoveListener(this);
		mListAdapter = null;
		mHandler = null;
	}

	/**
	 * Callback from EventDbs. Posting instead of touching the list directly keeps every change to
	 * the adapter's list on the UI thread.
	 */
	@Override
	public void OnEvent(EventDbs.Event event) {
		// Read once, as onDestroy may clear it on the UI thread meanwhile
		Handler handler = mHandler;
		if (handler != null)
			handler.post(new EventUpdater(event));
	}

	private class EventUpdater implements Runnable {

		private EventDbs.Event mEvent;

		public EventUpdater(EventDbs.Event event) {
			mEvent = event;
		}

		public void run() {
			// onDestroy sets mListAdapter to null, so updates still queued at that point are
			// skipped. Inserting at index 0 keeps the newest event at the top.
			if (mListAdapter != null) {
				events.add(0, mEvent);
				mListAdapter.notifyDataSetChanged();
				getListView().invalidate();
			}
		}

	}

	public class EventArrayAdapter extends ArrayAdapter<EventDbs.Event> {
		private static final String tag = "EventArrayAdapter";

		private int textViewResourceId;
		private Context context;
		private List<EventDbs.Event> events;
		private TextView viewWhen;
		private TextView viewType;
		private TextView viewInfo;
		private LinearLayout linearLayoutRow;

		public EventArrayAdapter(Context context, int textViewResourceId,
				List<EventDbs.Event> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.context = context;
			this.events = objects;
		}

		public int getCount() {
			// A null list reports zero rows instead of failing.
			return (this.events == null)?0:this.events.size();
		}

		public EventDbs.Event getItem(int index) {
			return (this.events == null)?null:this.events.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(textViewResourceId, parent, false);
			}

			// If getItem returns null, the row is returned unfilled, whether it is newly inflated
			// or recycled.
			EventDbs.Event event = getItem(position);
			if (event != null) {
				viewWhen = (TextView) row.findViewById(R.id.event_when);
				viewType = (TextView) row.findViewById(R.id.event_type);
				viewInfo = (TextView) row.findViewById(R.id.event_info);
				linearLayoutRow = (LinearLayout) row.findViewById(R.id.event_row);
				// Types not named in the switch keep a black background with white text. For
				// example, C2DM rows get a green background and black text so the text stays
				// readable.
				int bgColor = Color.BLACK;
				int txColor = Color.WHITE;
				
				switch (event.Type) {
				case User:
					bgColor = Color.MAGENTA;
					break;
					
				case C2DM:
					bgColor = Color.GREEN;
					txColor = Color.BLACK;
					break;

				case VCCB:
					bgColor = Color.BLUE;
					break;
					
				case P2P:
					bgColor = Color.DKGRAY;
					break;

				case Connectivity:
					bgColor = Color.CYAN;
					txColor = Color.BLACK;
					break;

					
				case Application:
					bgColor = Color.RED;
					break;
					
				}
				
				linearLayoutRow.setBackgroundColor(bgColor);
				viewWhen.setText(event.When.toLocaleString());
				viewWhen.setTextColor(txColor);
				viewType.setText(event.Type.abbriviation());
				viewType.setTextColor(txColor);
				viewInfo.setText(event.Info);
				viewInfo.setTextColor(txColor);
			}

			return row;
		}
	}	
}
