/*
 * Each direction runs its own EMyState machine. Start on an idle side builds new thread objects
 * and starts them at maximum priority. Stop on a running side signals them and moves to stopping,
 * and that side's Stopped callback then returns it to idle. If Start arrived during stopping, the
 * callback instead restarts with the saved sample rate and context. Captured microphone buffers
 * reach the mic scheduler through IMicThread_Data. The speaker thread is built on the speaker
 * scheduler's queue, so the scheduler must exist first.
 */
package solredor.Media;

import android.content.Context;

import solredor.Media.Private.CMicPacketQueueAndSchedule;
import solredor.Media.Private.CMicThread;
import solredor.Media.Private.CSpeakerThread;
import solredor.Media.Private.CSpkPacketQueueAndSchedule;
import solredor.Media.Private.IMicThread;
import solredor.Media.Private.ISpeakerThread;

/**
 * Singleton that runs the microphone and speaker pipelines, each as a capture or playback thread
 * plus a scheduler thread, and tracks each with its own state. Start and Stop come from the
 * caller's thread and the stopped callbacks from the pipeline threads, so all four are
 * synchronized on this object.
 */
public class CMicSpeaker implements IMicThread, ISpeakerThread {

    private static CMicSpeaker m_cInstance = null;

	EMyState m_eMyMicState = EMyState.stateIdle; 
	EMyState m_eMySpkState = EMyState.stateIdle; 
	int m_iMicSampleRateHz;	// Save at that is the wrong thread anyway (Mic Thread != Thread calling Start)
	int m_iSpkSampleRateHz; // save as that is the wrong thread anyway (Spk Thread != Thread calling Start)
	/**
	 * Shared by both deferred restarts, so a later Start overwrites the context the other side
	 * will use.
	 */
	Context m_cContext = null;
	CSpeakerThread m_cSpeakerThread;
	CMicThread m_cMicThread;
	CMicPacketQueueAndSchedule m_cMicScheduler;// TX queue and sync signal
	CSpkPacketQueueAndSchedule m_cSpkScheduler;
	
	enum EMyState{
		stateIdle,
		stateRunning,
		stateStopping,
		/**
		 * Entered only when Start arrives while the old threads have not yet reported stopped.
		 */
		stateStoppingStarting,  // Wait for stop of other thread and then start
	}
	
	private CMicSpeaker(){ }
	
	public static CMicSpeaker Instance(){
		if (m_cInstance == null){
            m_cInstance = new CMicSpeaker();
        }
		
		return m_cInstance;			
	}
	
	public synchronized void Start(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, Context cContext){
		switch(m_eMyMicState){
		case stateIdle:
			m_cMicThread = new CMicThread(iMicrophoneSampleRateHz, cContext, this);
			
			// Frame size is the rate divided by 50, i.e. 20 ms of samples by integer division:
			// 8000 Hz gives 160 and 44100 Hz gives 882.
			m_cMicScheduler = new CMicPacketQueueAndSchedule(iMicrophoneSampleRateHz/50);
			Thread cThread = new Thread(m_cMicThread);
			cThread.setPriority(Thread.MAX_PRIORITY);
			cThread.start();
			
			Thread cSchedulerThread = new Thread(m_cMicScheduler);
			cSchedulerThread.setPriority(Thread.MAX_PRIORITY);
			cSchedulerThread.start();
			
			m_eMyMicState = EMyState.stateRunning;
			break;
			
		// New threads cannot start while the old ones still run, so the rate and context are saved
		// and IMicThread_Stopped does the start later.
		case stateStopping:
			m_iMicSampleRateHz = iMicrophoneSampleRateHz;
			m_cContext = cContext;
			m_eMyMicState = EMyState.stateStoppingStarting;
			break;
        // While running, Start does nothing. While a restart is already pending, a second Start
        // keeps the first saved rate.
        default:
            break;
		}
		
		switch(m_eMySpkState){
		case stateIdle:
			// The scheduler is created before the speaker thread because the thread is given the
			// scheduler's queue reference.
			m_cSpkScheduler = new CSpkPacketQueueAndSchedule(iSpeakerSampleRateHz/50, iSpeakerSampleRateHz);

			m_cSpeakerThread = new CSpeakerThread(iSpeakerSampleRateHz, m_cSpkScheduler.GetQueueRef(), cContext, this);

			Thread cSpkSchedulerThread = new Thread(m_cSpkScheduler);
			cSpkSchedulerThread.setPriority(Thread.MAX_PRIORITY);
			cSpkSchedulerThread.start();
			
			Thread cSpkThread = new Thread(m_cSpeakerThread);
			cSpkThread.setPriority(Thread.MAX_PRIORITY);
			cSpkThread.start();
			
			m_eMySpkState = EMyState.stateRunning;
			break;
			
		case stateStopping:
			m_iSpkSampleRateHz = iSpeakerSampleRateHz;
			m_cContext = cContext;
			m_eMySpkState = EMyState.stateStoppingStarting;
			break;
        default:
            break;
		}
	}
	
	public synchronized void Stop(){
		switch(m_eMyMicState){
		case stateRunning:
			m_cMicThread.Stop();
			m_cMicScheduler.Cancel();
			// The state stays at stopping until the thread calls IMicThread_Stopped; Start in the
			// meantime only schedules a restart.
			m_eMyMicState = EMyState.stateStopping;
			break;
			
		// Stop during a pending restart cancels the restart; the old threads are still finishing,
		// so their callback will end in idle.
		case stateStoppingStarting:
			m_eMyMicState = EMyState.stateStopping;
			break;
        default:
            break;
		}
		
		switch(m_eMySpkState){
		case stateRunning:
			m_cSpkScheduler.Cancel();
			m_cSpeakerThread.Stop();
			m_eMySpkState = EMyState.stateStopping;
			break;
			
		case stateStoppingStarting:
			m_eMySpkState = EMyState.stateStopping;
			break;
        default:
            break;
		}
	}
	
	@Override
	public synchronized void IMicThread_Stopped(){
		System.out.println("Mic stopped");
		switch(m_eMyMicState){
		// Reached when the threads end without Stop having been called.
		case stateRunning:
			m_eMyMicState = EMyState.stateIdle;
			break;
			
		case stateStopping:
			m_eMyMicState = EMyState.stateIdle;
			break;
			
		// The deferred start runs on the thread that reported stopping, while holding this
		// object's lock, using the values saved by Start.
		case stateStoppingStarting:
			m_cMicThread = new CMicThread(m_iMicSampleRateHz, m_cContext, this);
			
			m_cMicScheduler = new CMicPacketQueueAndSchedule(m_iMicSampleRateHz/50);
			Thread cThread = new Thread(m_cMicThread);
			cThread.setPriority(Thread.MAX_PRIORITY);
			cThread.start();
			
			Thread cSchedulerThread = new Thread(m_cMicScheduler);
			cSchedulerThread.setPriority(Thread.MAX_PRIORITY);
			cSchedulerThread.start();
			
			m_eMyMicState = EMyState.stateRunning;
			break;
        default:
            break;
		}
	}

	@Override
	public synchronized void ISpeakerThread_Stopped(){
		System.out.println("Spk stopped");
		switch(m_eMySpkState){
		case stateRunning:
			m_eMySpkState = EMyState.stateIdle;
			break;
			
		case stateStopping:
			m_eMySpkState = EMyState.stateIdle;
			break;
			
		// Same deferred restart as the mic side, again building the scheduler before the speaker
		// thread that uses its queue.
		case stateStoppingStarting:
			m_cSpkScheduler = new CSpkPacketQueueAndSchedule(m_iSpkSampleRateHz/50, m_iSpkSampleRateHz);
			m_cSpeakerThread = new CSpeakerThread(m_iSpkSampleRateHz, m_cSpkScheduler.GetQueueRef(), m_cContext, this);

			Thread cSpkSchedulerThread = new Thread(m_cSpkScheduler);
			cSpkSchedulerThread.setPriority(Thread.MAX_PRIORITY);
			cSpkSchedulerThread.start();
			
			Thread cSpkThread = new Thread(m_cSpeakerThread);
			cSpkThread.setPriority(Thread.MAX_PRIORITY);
			cSpkThread.start();

			m_eMySpkState = EMyState.stateRunning;
			break;
        default:
            break;
		}
	}

	@Override
	public void IMicThread_Data(short[] MicSample) {
	// Not synchronized; the buffer is passed to whichever mic scheduler the field holds at that
	// moment.
	m_cMicScheduler.Write(MicSample);		
	}
}
