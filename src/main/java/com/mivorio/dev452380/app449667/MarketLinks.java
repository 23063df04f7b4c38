/*
 * Holds the compile-time store choice and its tests. It builds and opens store links by asking the
 * PackageManager whether any activity resolves a VIEW intent for them.
 */
package com.mivorio.dev452380.app449667;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Store links: which store this build is for, and opening a link in it.
final class MarketLinks {
	enum Store { GOOGLE_PLAY, AMAZON, OTHER }

	static final Store STORE = Store.GOOGLE_PLAY;

	private MarketLinks() {
	}

	static boolean isAmazon() {
		return STORE == Store.AMAZON;
	}

	static boolean isOtherStore() {
		return STORE == Store.OTHER;
	}

	// The part of an Amazon app link after amzn://apps/, for the ASIN given as sublink.
	static String amazonPath(String sublink) {
		// An empty sublink yields an empty path rather than a bare query; "B00X" gives
		// "android?asin=B00X".
		return sublink.length() == 0 ? "" : "android?asin=" + sublink;
	}

	// The store link for the sublink when an installed store app handles it, else null.
	static String storeLink(Context context, String sublink) {
		String link = "market://" + sublink;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The intent is only resolved, not started, so the caller can use another link when no
		// installed app handles market links.
		return intent.resolveActivity(context.getPackageManager()) != null ? link : null;
	}

	// Views uri, or fallbackUrl when no app handles uri.
	static void openLink(Context context, String uri, String fallbackUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			// Only the intent's data is swapped, and the fallback URI is started without a resolve
			// check of its own.
			intent.setData(Uri.parse(fallbackUrl));
		}
		// NEW_TASK lets this be called with a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
