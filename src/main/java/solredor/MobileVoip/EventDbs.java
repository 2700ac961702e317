/*
 * Records application events in a SQLite table through one background thread and passes each one
 * to registered listeners. Start creates the table and launches the worker. While started, Add
 * hands events to the worker's blocking queue, and the worker notifies a snapshot of the
 * listeners, inserts the row and trims old rows. Stop enqueues a marker event, so events queued
 * before it are still written before the worker closes its connection. GetEvents reads the newest
 * rows on the calling thread with its own connection.
 */
package solredor.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class EventDbs {
    private ArrayList<EventsListener> mListeners = new ArrayList<EventsListener>();
    private AddWorker mAddWorker = new AddWorker();
    /**
     * Null before Start and after Stop; Add drops events while it is null, and Start does nothing
     * while it is set.
     */
    private Thread mAddThread = null;
    private Context mContext;
    private final String MY_DATABASE_NAME = "scydoDbs";
    private final String MY_DATABASE_TABLE = "events";

    public interface EventsListener {
        void OnEvent(Event event);
    }

    /**
     * Shared instance; the public constructor still allows others, each with its own worker.
     */
    public static final EventDbs instance = new EventDbs();

    public EventDbs() {
    }

    /**
     * Until this has stored the context, Add does nothing and GetEvents returns an empty list,
     * because GetEventDbs needs mContext.
     */
    public void Start(Context context) {
        if( mAddThread == null ) {
            mContext = context;

            // Ensure that the table is created ...
            SQLiteDatabase db = null;
            try {
                db = GetEventDbs();
                // whn holds the Date in milliseconds and type holds EventType.getId; a failure
                // here is printed and the worker is started anyway.
                db.execSQL("CREATE TABLE IF NOT EXISTS "
                      + MY_DATABASE_TABLE
                      + " (id INTEGER PRIMARY KEY AUTOINCREMENT, whn TIMESTAMP, type INTEGER, info VARCHAR );");
            } catch (Throwable t) {
                System.out.print(t.toString());
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable t) {
                    }
                }
            }

            mAddThread = new Thread(mAddWorker);
            // Running again from here, so the events of this start are kept after a Stop
            mAddWorker.mRunning = true;
            mAddThread.start();
        }
    }

    /**
     * Returns at once; the worker drains the events queued before the marker, then closes the
     * database on its own thread.
     */
    public void Stop() {
        mAddWorker.Stop();
        mAddThread = null;
    }

    /**
     * Each id is what goes into the type column, so existing ids must stay unchanged for stored
     * rows to parse back.
     */
    public enum EventType {
        Application(0),
        Connectivity(1),
        Phone(2),
        User(3),
        Creation(4),
        VoipOut(5),
        P2P(6),
        C2DM(7),
        VCCB(8),
        Unspecified(404);

        private final int id;

        EventType(int i) { id = i; }

        public int getId() { return id; }

        /**
         * Any id without a constant, e.g. 9 or -1, maps to Unspecified rather than failing.
         */
        public static EventType parse(int i) {
            EventType retval;
            switch (i) {
                case 0: retval = Application;    break;
                case 1: retval = Connectivity;   break;
                case 2: retval = Phone;          break;
                case 3: retval = User;           break;
                case 4: retval = Creation;       break;
                case 5: retval = VoipOut;        break;
                case 6: retval = P2P;            break;
                case 7: retval = C2DM;           break;
                case 8: retval = VCCB;           break;

                default: retval = Unspecified;   break;
            }
            return retval;
        }

        /**
         * Gives a three-letter tag per id, with "???" for Unspecified.
         */
        public String abbriviation() {
            String retval;
            switch (id) {
                case 0: retval = "APP";              break;
                case 1: retval = "CON";              break;
                case 2: retval = "PHN";              break;
                case 3: retval = "USR";              break;
                case 4: retval = "CRT";              break;
                case 5: retval = "VOP";              break;
                case 6: retval = "P2P";              break;
                case 7: retval = "C2D";              break;
                case 8: retval = "VCB";              break;

                default: retval = "???";             break;
            }
            return retval;
        }
    }

    public void Add(EventType type, String info) {
        Add(new Event(type, info));
    }

    public void Add(Date whn, EventType type, String info) {
        Add(new Event(whn, type, info));
    }

    /**
     * Events are dropped while no worker thread is set, and the worker also drops null events.
     */
    public void Add(Event event) {
        if(mAddThread != null) {
            mAddWorker.Add(event);
        }
    }

    /**
     * mRunning is read by Add on callers' threads and written by run on the worker thread.
     */
    private class AddWorker implements Runnable {
        private LinkedBlockingQueue<Event> mQueue = new LinkedBlockingQueue<Event>();
        private boolean mRunning = true;
        /**
         * run compares by identity, so no real event can be taken for the marker; its type parses
         * to Application and its When is null.
         */
        final public Event mStopEvent = new Event(null, 0, null);

        public void Add(Event event) {
            if (event != null) {
                if (mRunning) {
                    mQueue.add(event);
                }
            }
        }

        /**
         * Bypasses the mRunning check, so the marker is queued behind any pending events.
         */
        public void Stop() {
            mQueue.add(mStopEvent);
        }

        public void run() {
            SQLiteDatabase db = null;
            try {
                // One connection is opened for the whole loop and closed in finally, whatever ends
                // the loop.
                db = GetEventDbs();
                mRunning = true;
                int c = 0;
                while (mRunning) {
                    // Blocks until an event or the stop marker arrives.
                    Event e = mQueue.take();

                    if (e == mStopEvent) {
                        mRunning = false;
                        continue;
                    }

                    Debug.Trace(this, "run - %s, %s, %s", e.When.toLocaleString(), e.Type, e.Info);
                    // Listeners run on this thread before the insert, from a copy taken under the
                    // lock, so they can add or remove listeners without disturbing this loop.
                    EventsListener[] listeners = GetCurrentListeners();
                    for (EventsListener listener : listeners) {
                        listener.OnEvent(e);
                    }

                    ContentValues values = new ContentValues();
                    // When is stored as epoch milliseconds, and GetEvents rebuilds the Date from
                    // it.
                    values.put("whn", e.When.getTime());
                    values.put("type", e.Type.getId());
                    values.put("info", e.Info);

                    long rowId = db.insert(MY_DATABASE_TABLE, null, values);
                    c++;

                    // Every 50 inserts, keep only the last 100 rows
                    if( c > 50 ) {
                        // Removes rows whose rowid is more than 100 below the new one: with rowId
                        // 500, rows below 400 go and rows 400 to 500 stay. Because c must exceed
                        // 50, trimming runs on every 51st insert.
                        int deleted = db.delete(MY_DATABASE_TABLE, "rowid < " + Long.toString(rowId - 100), null);
                        c = 0;

                        Debug.Trace(this, "run - deleting %d logs old than %d", deleted, (rowId - 100));
                    }
                }

            } catch (Throwable e) {
                // Any failure, including one thrown by a listener, ends the worker; with mRunning
                // false, later events are dropped by Add.
                Debug.Trace(this, "run - EXCEPTION CAUGHT: %s", e.toString());
                mRunning = false;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        private int getLastRowId(SQLiteDatabase db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT MAX(rowid) FROM " + MY_DATABASE_TABLE, null);
                if (!cursor.moveToFirst()) {
                    return 0;
                }
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Opens the database by name, creating it if needed; each caller closes what it opens.
     */
    private SQLiteDatabase GetEventDbs() {
        return mContext.openOrCreateDatabase(MY_DATABASE_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
    }

    /**
     * Non-static inner class, so each Event is tied to an EventDbs; Id stays ID_UNKNOWN until the
     * event is read back from the table.
     */
    public class Event {
        public static final int ID_UNKNOWN = -1;

        public Date When;
        public EventType Type;
        public String Info;
        public int Id;

        public Event(EventType type, String info) {
            setValues(ID_UNKNOWN, new Date(), type, info);
        }

        public Event(Date when, EventType type, String info) {
            setValues(ID_UNKNOWN, when, type, info);
        }

        public Event(int id, Date when, EventType type, String info) {
            setValues(id, when, type, info);
        }

        /**
         * Used when reading rows, turning the stored type id back into an EventType.
         */
        public Event(int id, Date when, int type, String info) {
            setValues(id, when, EventType.parse(type), info);
        }

        public Event(Date when, int type, String info) {
            setValues(ID_UNKNOWN, when, EventType.parse(type), info);
        }

        private void setValues(int id, Date when, EventType type, String info) {
            Id = id;
            When = when;
            Type = type;
            Info = info;
        }
    }

    public void AddListener(EventsListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void RemoveListener(EventsListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Copies under the same lock that AddListener and RemoveListener take, so the worker iterates
     * a stable array.
     */
    private EventsListener[] GetCurrentListeners() {
        synchronized (mListeners) {
            EventsListener[] retval = new EventsListener[mListeners.size()];
            retval = mListeners.toArray(retval);
            return retval;
        }
    }

    /**
     * Returns up to count events, newest first by id, or an empty list on any error.
     */
    public ArrayList<Event> GetEvents(int count) {
        ArrayList<Event> retval = new ArrayList<Event>();

        SQLiteDatabase myDB = null;
        try {
            myDB = GetEventDbs();

            // ORDER BY and LIMIT ride in the table argument because query appends it after FROM;
            // for example, count 20 gives "events ORDER BY id desc LIMIT 20;".
            String qry = MY_DATABASE_TABLE + " ORDER BY id desc LIMIT " + Integer.toString(count) + ";";

            Cursor c = myDB.query(qry, null, null, null, null, null, null);
            int id_idx = c.getColumnIndex("id");
            int when_idx = c.getColumnIndex("whn");
            int type_idx = c.getColumnIndex("type");
            int info_idx = c.getColumnIndex("info");

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(id_idx);
                        long when = c.getLong(when_idx);
                        int type = c.getInt(type_idx);
                        String info = c.getString(info_idx);

                        retval.add(new Event(id, new Date(when), type, info));

                    } while (c.moveToNext());
                }
                c.close();
            }

        } catch (Throwable t) {
            // Any rows read before the failure are discarded.
            retval = new ArrayList<Event>();

        } finally {
            if (myDB != null) {
                myDB.close();
            }
        }

        return retval;
    }
}
