package com.mivorio.dev452380.app449667;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

@SuppressWarnings({"UnusedDeclaration"})
public class Googleplay_1614433094_2e9003326a {
	// Each branch opens a store app URI, with a web page as fallback. In the default branch,
	// sublinks starting details? or developer? use the http store/apps/ path. A dev? sublink uses
	// https store/apps/, and anything else uses store/.
	public void runIntent(Context context) {

		// Open the Android market link given by the sublink parameter.
		// If this is an Amazon install then we expect sublink to be the ASIN.
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		String sublink = res.getString(R.string.Googleplay_1614433094_2e9003326a_sublink);
		if (MarketLinks.isAmazon()) {
			// This is an Amazon install, so we expect an ASIN, not a Google Play GUID.
			String asin = MarketLinks.amazonPath(sublink);
			// An empty ASIN shows a toast instead of opening anything.
			if (asin.length() > 0) {
				MarketLinks.openLink(context, "amzn://apps/"+asin, "http://www.amazon.com/gp/mas/dl/"+asin);

			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isOtherStore()) {
			// Another store: resolve the sublink to that store's link.
			String link = MarketLinks.storeLink(context, sublink);
			// A null or empty store link does nothing, and no toast is shown.
			if (link != null && !link.equals("")) {
				MarketLinks.openLink(context, link, link);
			}
		} else {
			// Default to Google Play, with the web store as fallback.
			MarketLinks.openLink(context, "market://"+sublink,
						(sublink.startsWith("details?")||sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/"))+sublink);
			
		}

	}
}
