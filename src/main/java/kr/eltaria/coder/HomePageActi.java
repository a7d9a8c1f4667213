/*
 * Shows a web page in a WebView with JavaScript enabled and keeps link navigation inside that
 * view. The back key steps through the view's history before falling back to normal back handling.
 */
package kr.eltaria.coder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HomePageActi extends Activity
{
	WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.homepage);
	    this.webView = (WebView)findViewById(R.id.webview);

	    this.webView.getSettings().setJavaScriptEnabled(true);

	    this.webView.loadUrl("http://www.homepage.example");
	    this.webView.setWebViewClient(new LocalWebViewClient());
	}

	private final class LocalWebViewClient extends 
		WebViewClient {

	    /**
	     * Loading the url itself and returning true keeps each clicked link in this WebView
	     * instead of handing it to another app.
	     */
	    @Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	        view.loadUrl(url);
	        return true;
	    }
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Steps back through the page history; only when no history is left does the key reach the
	    // activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
	        this.webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
