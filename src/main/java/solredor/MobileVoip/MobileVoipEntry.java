/*
 * Launcher activity that starts MobileVoip from onCreate and finishes itself the next time it is
 * resumed. A static counter of resumes drives this, and onDestroy resets it.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * this class is main entry point of application.
 *
 */
public class MobileVoipEntry extends Activity {

  private static int mResumed = 0;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    Intent starter = new Intent(this, MobileVoip.class);
    startActivity(starter);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mResumed++;
    // The first resume follows onCreate directly; a count of 2 means the user came back here after
    // MobileVoip, so this screen closes.
    if (mResumed > 1) {
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mResumed = 0;
    try {
      unregisterReceiver(mReceiver);
    } catch (IllegalArgumentException e) {
      // receiver was never registered
    }
  }

  BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  };
}
