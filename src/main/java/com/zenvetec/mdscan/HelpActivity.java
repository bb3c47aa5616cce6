/*
 * Shows one bundled HTML help page in a WebView, choosing a language-specific asset folder from
 * the device locale and falling back to the default folder and then to index.html. Scroll position
 * survives recreation through the static fields: onSaveInstanceState records a fraction,
 * onRestoreInstanceState arms a flag, and the client's onPageFinished applies the fraction once.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A simple activity to show help text
 */
public class HelpActivity extends Activity
{
	WebView webView;
	/**
	 * Static so the values outlive activity recreation. scrollRatio is a fraction of content
	 * height less the view's top offset.
	 */
	static float scrollRatio;
	/**
	 * Set on restore and cleared by the first finished page load, so the saved fraction is applied
	 * only once.
	 */
	static boolean restoreScroll = false;

	private class HelpWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if(restoreScroll)
			{
				restoreScroll = false;

				// Waits 300 ms before scrolling; for example, top 0, content height 2000 and ratio
				// 0.25 scroll to y 500.
				view.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						float range = (webView.getContentHeight() - webView.getTop());
						float webviewpos = range * scrollRatio;
						int scrollToY = Math.round(webView.getTop() + webviewpos);
						webView.scrollTo(0, scrollToY);
					}
				}, 300);
			}

			super.onPageFinished(view, url);


		}
	}

	/** A help URL is valid when its page ships among the assets. */
	private boolean isHelpPage(String url)
	{
		try
		{
			// Opening the asset proves the file exists; any exception, such as a missing file,
			// makes the page invalid.
			getAssets().open(url.substring("file:///android_asset/".length())).close();
			return URLUtil.isValidUrl(url);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private float getScrollFraction(WebView webView)
	{
		float top = webView.getTop();
		float bottom = webView.getContentHeight();
		float position = webView.getScrollY();
		// Example: top 0, scrollY 500, content height 2000 gives 0.25.
		return (position - top) / (bottom - top);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documents_webview);
		webView = (WebView) findViewById(R.id.homeWebView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new HelpWebViewClient());
		String pageName = getIntent().getStringExtra("com.zenvetec.MDScan.helppage");
		String language = getResources().getConfiguration().locale.getLanguage();
		String country = getResources().getConfiguration().locale.getCountry();
		// Later matches overwrite earlier ones, and country CN overrides every language, so zh_CN
		// gives "-zh-rCN".
		String lang = "";

		if(language.equals("ar"))
		{
			lang = "-ar";
		}

		if(language.equals("tr"))
		{
			lang = "-tr";
		}

		if(language.equals("pl"))
		{
			lang = "-pl";
		}

		if(language.equals("ru"))
		{
			lang = "-ru";
		}

		if(language.equals("it"))
		{
			lang = "-it";
		}

		if(language.equals("de"))
		{
			lang = "-de";
		}

		if(language.equals("es"))
		{
			lang = "-es";
		}

		if(language.equals("fr"))
		{
			lang = "-fr";
		}

		if(language.equals("pt"))
		{
			lang = "-pt";
		}

		if(language.equals("ja"))
		{
			lang = "-ja";
		}

		if(language.equals("ko"))
		{
			lang = "-ko";
		}

		if(language.equals("uk"))
		{
			lang = "-uk";
		}
		if(language.equals("zh"))
		{
			lang = "-zh";
		}
		if(country.equals("CN"))
		{
			lang = "-zh-rCN";
		}
		
		// If the page is missing in the localized folder, the default folder is tried even when
		// that folder has its own index.html.
		if(!isHelpPage("file:///android_asset/help" + lang + "/" + pageName))
		{
			lang = "";
		}
		if(!isHelpPage("file:///android_asset/help" + lang + "/" + pageName))
		{
			pageName = "index.html";
		}
		// Nothing is loaded when even the default index.html is absent.
		if(isHelpPage("file:///android_asset/help" + lang + "/" + pageName))
		{
			webView.loadUrl("file:///android_asset/help" + lang + "/" + pageName);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		scrollRatio = getScrollFraction(webView);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
		// Only arms the flag, because the fraction cannot be applied until the reloaded page has
		// finished.
		restoreScroll = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}
