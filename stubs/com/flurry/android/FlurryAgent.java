// Stand-in for the Flurry analytics agent, which is not rebuilt here: it sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static class Builder {
		public Builder withLogEnabled(boolean logEnabled) {
			return this;
		}

		/**
		 * This stub ignores the key and starts nothing. The real build initializes the agent.
		 */
		public void build(Context context, String apiKey) {
		}
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
