/*
 * Forwards the results of a ShoutcastInfoTask for one AudioItem to its owner. Info goes to
 * owner.showShoutcastInfo. On an error, the response HTML is stored in owner.lastBad7Html, but
 * only for the STREAM_DOWN and NOT_IN_FORM reasons.
 */
package com.elrerex.camilacabellosongs;

final class ShoutcastInfoListener implements ShoutcastInfoTask.Listener {

	private final Audio566762  owner;
	private final AudioItem item;

	ShoutcastInfoListener(Audio566762 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		owner.showShoutcastInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String errorHtml, int reason) {
		// remember the failed response for these error codes
		if (reason == ShoutcastInfoTask.STREAM_DOWN || reason == ShoutcastInfoTask.NOT_IN_FORM) {
			owner.lastBad7Html = errorHtml;
		}
	}
}
