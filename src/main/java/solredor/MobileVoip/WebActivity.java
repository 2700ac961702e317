/*
 * Shows the account web page in the Web tab. onCreate builds a WebView with JavaScript enabled and
 * a client that keeps link navigation inside it. onResume loads the page, adding the product
 * number when the user account supplies one. On Galaxy S handsets it instead requests the dialer
 * tab and hands the URL to an external viewer. onDestroy releases the WebView.
 */
package solredor.MobileVoip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.Media.PhoneSpecific;

public class WebActivity extends MobileApplicationActivity {

	private WebView webview;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_web);

        webview = (WebView) findViewById(R.id.WebViewWebBrowser);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setWebViewClient(new WebViewClient() {
        	
            @Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	    // Loading the URL in the same view and returning true keeps navigation inside this
        	    // WebView instead of passing the link to another app.
        	    view.loadUrl(url);
        	    return true;
        	}
        	
            @Override
        	public void onPageFinished(WebView view, String url) { 
			}
        });
	}

	/**
	 * Runs on every return to the activity, so the page is reloaded each time and any in-page
	 * navigation is lost.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		IUserAccount.WxxProduct	oWxxProduct = new IUserAccount.WxxProduct();
		
		// GetWxxProductNr fills oWxxProduct, and when it returns true the number goes into the
		// query: product number 12 gives myaccount.php?product=12. Otherwise the bare page is
		// used.
		if (UserAccount.getInstance().GetWxxProductNr(oWxxProduct)) {
			if (PhoneSpecific.isGalaxyS()) {
				// On Galaxy S phones the url is opened in the external browser
	        	getRunningApp().mTabControl.TryToSwitchToDailer();
				String sUrl = String.format("https://www.voipservice.example/mobile/myaccount.php?product=%d", oWxxProduct.wxxProductNr);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
				startActivity(myIntent);
			} else {		
				String sUrl = String.format("https://www.voipservice.example/mobile/myaccount.php?product=%d", oWxxProduct.wxxProductNr);
		        webview.loadUrl(sUrl);
			}
		}
		else {
			if (PhoneSpecific.isGalaxyS()) {
				// On Galaxy S phones the url is opened in the external browser
	        	getRunningApp().mTabControl.TryToSwitchToDailer();
				// String.format with no arguments returns the text unchanged here.
				String sUrl = String.format("https://www.voipservice.example/mobile/myaccount.php");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
				startActivity(myIntent);
			} else {		
		        webview.loadUrl("https://www.voipservice.example/mobile/myaccount.php");
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// destroy releases the WebView's internal state before the reference is dropped. The field
		// is not used again after this.
		webview.destroy();
		webview = null;
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription resultSubscription) {
	}

	
	@Override
	protected void saveVisibleState(Bundle state) {
		
	}

	@Override
	protected void restoreVisibleState(Bundle savedInstanceState) {
		
	}
}
