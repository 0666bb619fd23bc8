package com.ixvonix.slices.cloud.aws;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server settings, read from AwsCredentials.properties shipped beside this class.
 */
public class PropertyLoader {
	private static PropertyLoader INSTANCE = null;

	private final String mEndpoint;
	private final boolean mUseSSL;
	private final boolean mIsOnLocalhost;

	private PropertyLoader(Properties properties) {
		mEndpoint = properties.getProperty("endpoint");
		mUseSSL = Boolean.parseBoolean(properties.getProperty("useSSL"));
		mIsOnLocalhost = Boolean.parseBoolean(properties.getProperty("isOnLocalhost"));
	}

	public static synchronized PropertyLoader getInstance() {
		if (INSTANCE == null) {
			Properties properties = new Properties();
			try {
				InputStream in = PropertyLoader.class.getResourceAsStream("AwsCredentials.properties");
				properties.load(in);
				in.close();
			} catch (IOException e) {
				throw new IllegalStateException("AwsCredentials.properties unreadable", e);
			}
			INSTANCE = new PropertyLoader(properties);
		}
		return INSTANCE;
	}

	/**
	 * @return host:port of the server
	 */
	public String getEndpoint() {
		return mEndpoint;
	}

	public boolean useSSL() {
		return mUseSSL;
	}

	/**
	 * @return true when the server needs no credentials from the token vending machine
	 */
	public boolean isOnLocalhost() {
		return mIsOnLocalhost;
	}
}
