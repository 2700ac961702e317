/*
 * Push stub: the wake-up id call always returns false without filling in the identifier, and
 * Cancel does nothing.
 */
package solredor.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

public class AppPushControl implements PushControl {
    @Override
    public boolean IWakeUpGetWakeUpId(IWakeUp.WakeUpIdentifier wakeUpResult) {
        return false;
    }

    @Override
    public void Cancel() {

    }
}
