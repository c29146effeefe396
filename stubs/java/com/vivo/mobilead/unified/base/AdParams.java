// Stand-in for the vivo ad SDK (com.vivo.mobilead): own code, written from the app's calls; not the
// vendor's code. What an ad is asked for: its position id and how it is shown.
package com.vivo.mobilead.unified.base;

public class AdParams {
	private final String positionId;
	private final int fetchTimeout;
	private final String appTitle;
	private final String appDesc;
	private final int splashOrientation;

	private AdParams(Builder builder) {
		positionId = builder.positionId;
		fetchTimeout = builder.fetchTimeout;
		appTitle = builder.appTitle;
		appDesc = builder.appDesc;
		splashOrientation = builder.splashOrientation;
	}

	public String getPositionId() {
		return positionId;
	}

	public static class Builder {
		private final String positionId;
		private int fetchTimeout;
		private String appTitle;
		private String appDesc;
		private int splashOrientation;

		public Builder(String positionId) {
			this.positionId = positionId;
		}

		// Milliseconds allowed for fetching the ad.
		public Builder setFetchTimeout(int fetchTimeout) {
			this.fetchTimeout = fetchTimeout;
			return this;
		}

		public Builder setAppTitle(String appTitle) {
			this.appTitle = appTitle;
			return this;
		}

		public Builder setAppDesc(String appDesc) {
			this.appDesc = appDesc;
			return this;
		}

		// 1 portrait, 2 landscape.
		public Builder setSplashOrientation(int splashOrientation) {
			this.splashOrientation = splashOrientation;
			return this;
		}

		public AdParams build() {
			return new AdParams(this);
		}
	}
}
