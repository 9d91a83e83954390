/*
 * Opens the store page named by a string resource, picking the store by device type. Amazon
 * devices get an app-scheme link with a web fallback. Samsung devices get a looked-up link. All
 * other devices get a market scheme link with a Play web fallback.
 */
package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.widget.Toast;

public class Market123967 {
	public void runIntent(Context ctx) {
		final String linkExtension = ctx.getApplicationContext().getResources().getString(R.string.Market123967_sublink);
		if (MarketLinks.isAmazonDevice()) {
			String itemId = MarketLinks.getAmazonId(linkExtension);
			// An empty Amazon id shows a short toast instead of opening anything.
			if (itemId.length() > 0) {
				MarketLinks.openLink(ctx, "amzn://apps/" + itemId, "http://www.amazon.com/gp/mas/dl/"+itemId);
			} else {
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isSamsungDevice()) {
			String itemId = MarketLinks.getSamsungLink(ctx, linkExtension);
			// A null or empty Samsung link does nothing and shows no message.
			if (itemId != null && !itemId.equals("")) {
				MarketLinks.openLink(ctx, itemId, itemId);
			}
		} else {
			// Suffixes starting with details? or developer? go under the store's apps/ path;
			// others go directly under the store path.
			MarketLinks.openLink(ctx, "market://" + linkExtension,
					linkExtension.startsWith("details?") || linkExtension.startsWith("developer?") ? "http://play.google.com/store/apps/"+linkExtension : "http://play.google.com/store/"+linkExtension);
		}
	}
}
