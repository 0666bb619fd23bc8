// Stand-in for Google Analytics' Logger: nothing is logged here, so the level is not kept.
package com.google.android.gms.analytics;

public class Logger {
	public void setLogLevel(int level) {
	}

	public static class LogLevel {
		public static final int VERBOSE = 0;
		public static final int INFO = 1;
		public static final int WARNING = 2;
		public static final int ERROR = 3;
	}
}
