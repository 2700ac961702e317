/*
 * Reads the device call log and writes calls into it. Start stores the context that both paths
 * use. ResolveCallsAsync runs each read on its own thread, and mRunningThreads holds that thread
 * from its start until run calls stopped. Stop cancels every pending request and clears the map.
 * InsertCallLogCall writes one row on the caller's thread.
 */
package solredor.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton that reads the device call log, each request on its own thread, and writes the
 * calls made in this application into it.
 */
public class CallLogResolver implements CallLogger
{
	/**
	 * An eager single instance; the private constructor leaves this as the only one.
	 */
	public final static CallLogResolver instance = new CallLogResolver();

	private CallLogResolver()
	{}

	/**
	 * Null until Start. Before Start, a read fails on it inside run, and an insert fails on it
	 * inside its try; each failure is only traced.
	 */
	private Context mContext = null;
	/**
	 * Maps each request to its thread and is locked on itself. The thread is kept only as the
	 * value of the entry.
	 */
	private HashMap<AsyncResolveRequest, Thread> mRunningThreads = new HashMap<AsyncResolveRequest, Thread>();

	public static class Call
	{
		public String Name;
		public String PhoneNumber;
		public Date Date;
		public int Type;
	}

	public interface CallLogReceiver
	{
		public void CallLogResolved(AsyncResolveRequest req, Call[] calls);
	}

	public interface AsyncResolveRequest extends Runnable
	{
		public void Cancel();
	}

	/**
	 * Must be called before any request, because the requests use this context.
	 */
	public void Start(Context context)
	{
		mContext = context;
	}

	/**
	 * The receiver is always called from the request's own thread, after this method returned.
	 */
	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver, int max)
	{
		AsyncResolveRequest request = new AsyncResolver(callbackReceiver, max);
		// The entry is put before the thread starts and under the same lock that stopped takes, so
		// a fast run can never remove its entry before it exists.
		synchronized (mRunningThreads)
		{
			Thread requestThread = new Thread(request);
			mRunningThreads.put(request, requestThread);
			requestThread.start();
		}
		return request;
	}

	private void stopped(AsyncResolveRequest asyncResolveRequest)
	{
		synchronized (mRunningThreads)
		{
			mRunningThreads.remove(asyncResolveRequest);
		}
	}

	public void Stop()
	{
		synchronized (mRunningThreads)
		{
			// Cancel only drops the receivers. The threads run on and later call stopped, whose
			// remove then finds nothing.
			for (AsyncResolveRequest request : mRunningThreads.keySet())
			{
				request.Cancel();
			}
			mRunningThreads.clear();
		}
	}

	@Override
	public void InsertCallLogCall(Date date, int type, String label, String number, String name)
	{
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		// A null name leaves the cached name column unset.
		if (name != null)
		{
			values.put(CallLog.Calls.CACHED_NAME, name);
		}
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date.getTime());
		// The duration is always written as 0, whatever the call lasted.
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, label);
		try
		{
			mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		}
		catch (Throwable t)
		{
			Debug.Trace(this, "InsertCallLogCall - Throwable caught: %s", t.toString());
		}
	}

	public class AsyncResolver implements AsyncResolveRequest
	{
		private CallLogReceiver mCallLogReceiver;
		private int mMax;
		private Object mSync = new Object();

		public AsyncResolver(CallLogReceiver receiver, int max)
		{
			mCallLogReceiver = receiver;
			mMax = max;
		}

		/**
		 * Cancelling only drops the receiver; the read runs on and its result is discarded.
		 */
		public void Cancel()
		{
			synchronized (mSync)
			{
				mCallLogReceiver = null;
			}
		}

		public void run()
		{
			try
			{
				// The read runs outside the lock. The receiver is taken under mSync, so a Cancel
				// made during the read drops the result.
				Call[] calls = readCalls();
				CallLogReceiver receiver;
				synchronized (mSync)
				{
					receiver = mCallLogReceiver;
				}
				if (receiver != null)
				{
					receiver.CallLogResolved(this, calls);
				}
			}
			catch (Throwable t)
			{
				Debug.Trace(this, "run - Caught: %s", t.toString());
			}

			// This runs after success or failure alike, so the request always leaves
			// mRunningThreads.
			CallLogResolver.instance.stopped(this);
		}

		/**
		 * The newest mMax calls, newest first.
		 */
		private Call[] readCalls()
		{
			List<Call> calls = new ArrayList<Call>();
			String[] projection = { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE };
			// The query is sorted by date, newest first. The cursor may be null, and then an empty
			// array is returned.
			Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE + " DESC");
			if (cursor != null)
			{
				// The size is checked before moveToNext, so no row beyond mMax is read. A max of 0
				// or less gives an empty array.
				while (calls.size() < mMax && cursor.moveToNext())
				{
					Call call = new Call();
					call.Name = cursor.getString(0);
					call.PhoneNumber = cursor.getString(1);
					call.Date = new Date(cursor.getLong(2));
					call.Type = cursor.getInt(3);
					calls.add(call);
				}
				cursor.close();
			}
			return calls.toArray(new Call[calls.size()]);
		}
	}
}
