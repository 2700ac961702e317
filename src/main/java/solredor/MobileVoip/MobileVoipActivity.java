package solredor.MobileVoip;

import android.os.Bundle;

/**
 * Tab activity that builds its tabs through buildTabs after setting the main layout.
 */
public class MobileVoipActivity extends MobileApplicationTabActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Must follow setContentView so the tab host from the layout exists.
        buildTabs();
    }
}
