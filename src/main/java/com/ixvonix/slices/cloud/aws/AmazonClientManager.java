/*
 * Keeps the device's identity and its temporary storage credentials in the given preferences, and
 * builds the S3 client from them. validateCredentials returns at once while the stored expiry lies
 * ahead. Otherwise it registers the device if it has no id yet, fetches new credentials, saves
 * them and drops the cached client. wipeCredentialsOnAuthError clears the credentials again when
 * the service rejects them. The filter and photo queries go to the server without checking
 * credentials.
 */
package com.ixvonix.slices.cloud.aws;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.ixvonix.slices.cloud.aws.tvmclient.AmazonTVMClient;
import com.ixvonix.slices.cloud.aws.tvmclient.GetFiltersRequest;
import com.ixvonix.slices.cloud.aws.tvmclient.GetFiltersResponse;
import com.ixvonix.slices.cloud.aws.tvmclient.GetFiltersResponseHandler;
import com.ixvonix.slices.cloud.aws.tvmclient.GetPhotosRequest;
import com.ixvonix.slices.cloud.aws.tvmclient.GetPhotosResponse;
import com.ixvonix.slices.cloud.aws.tvmclient.GetPhotosResponseHandler;
import com.ixvonix.slices.cloud.aws.tvmclient.GetTokenRequest;
import com.ixvonix.slices.cloud.aws.tvmclient.GetTokenResponse;
import com.ixvonix.slices.cloud.aws.tvmclient.GetTokenResponseHandler;
import com.ixvonix.slices.cloud.aws.tvmclient.RegisterDeviceRequest;
import com.ixvonix.slices.cloud.aws.tvmclient.Response;
import com.ixvonix.slices.cloud.aws.tvmclient.ResponseHandler;
import com.ixvonix.slices.model.FilterOption;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Talks to the picture server. Unless the server is on localhost, the device registers with the
 * token vending machine and keeps the vended credentials in the preferences until they expire.
 */
public class AmazonClientManager {
	private static final String TAG = "AmazonClientManager";
	private static final String UID = "uid";
	private static final String KEY = "key";
	private static final String ACCESS_KEY = "accessKey";
	private static final String SECRET_KEY = "secretKey";
	private static final String SECURITY_TOKEN = "securityToken";
	private static final String EXPIRATION_DATE = "expirationDate";

	private final SharedPreferences mSharedPreferences;
	private AmazonS3Client mS3Client = null;

	public AmazonClientManager(SharedPreferences settings) {
		mSharedPreferences = settings;
	}

	/**
	 * Built lazily from the stored credentials and cached until validateCredentials or
	 * wipeCredentialsOnAuthError sets it back to null.
	 */
	public synchronized AmazonS3Client s3() {
		if (mS3Client == null) {
			mS3Client = new AmazonS3Client(new BasicSessionCredentials(
					mSharedPreferences.getString(ACCESS_KEY, null),
					mSharedPreferences.getString(SECRET_KEY, null),
					mSharedPreferences.getString(SECURITY_TOKEN, null)));
			PropertyLoader properties = PropertyLoader.getInstance();
			mS3Client.setEndpoint((properties.useSSL() ? "https://" : "http://")
					+ properties.getEndpoint());
		}
		return mS3Client;
	}

	/**
	 * Gets fresh credentials when the kept ones are missing or expired, registering the device
	 * first if it has no id yet.
	 */
	public synchronized Response validateCredentials() {
		PropertyLoader properties = PropertyLoader.getInstance();
		String expiration = mSharedPreferences.getString(EXPIRATION_DATE, null);
		// The expiry is kept as milliseconds since the epoch in text; a stored "5000" read when
		// the clock is at 6000 counts as expired, and new credentials are fetched.
		if (expiration != null && Long.parseLong(expiration) > System.currentTimeMillis()) {
			return Response.SUCCESSFUL;
		}
		String uid = mSharedPreferences.getString(UID, null);
		String key = mSharedPreferences.getString(KEY, null);
		if (uid == null) {
			// A UUID without its dashes gives 32 hex characters, e.g.
			// "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567e89b12d3a456426614174000".
			uid = UUID.randomUUID().toString().replace("-", "");
			key = UUID.randomUUID().toString().replace("-", "");
			Response response = AmazonTVMClient.processRequest(new RegisterDeviceRequest(
					properties.getEndpoint(), properties.useSSL(), uid, key), new ResponseHandler());
			if (!response.requestWasSuccessful()) {
				Log.w(TAG, "Registration failed: " + response.getResponseMessage());
				return response;
			}
			// The id and key are saved only after the server accepted them, so a failed
			// registration keeps nothing and the next call starts over with new ones.
			mSharedPreferences.edit().putString(UID, uid).putString(KEY, key).commit();
		}
		// The key goes only to the reply handler, never into the request URL.
		Response response = AmazonTVMClient.processRequest(new GetTokenRequest(
				properties.getEndpoint(), properties.useSSL(), uid), new GetTokenResponseHandler(key));
		if (response.requestWasSuccessful()) {
			GetTokenResponse token = (GetTokenResponse) response;
			mSharedPreferences.edit().putString(ACCESS_KEY, token.getAccessKey())
					.putString(SECRET_KEY, token.getSecretKey())
					.putString(SECURITY_TOKEN, token.getSecurityToken())
					.putString(EXPIRATION_DATE, token.getExpirationDate()).commit();
			// Dropping the client makes the next s3() call build one with the new credentials.
			mS3Client = null;
		}
		return response;
	}

	public GetFiltersResponse getAllFilters() {
		PropertyLoader properties = PropertyLoader.getInstance();
		return (GetFiltersResponse) AmazonTVMClient.processRequest(new GetFiltersRequest(properties.getEndpoint(),
				properties.useSSL()), new GetFiltersResponseHandler());
	}

	public GetPhotosResponse getPhotos(ArrayList<FilterOption> filters) {
		PropertyLoader properties = PropertyLoader.getInstance();
		return (GetPhotosResponse) AmazonTVMClient.processRequest(new GetPhotosRequest(properties.getEndpoint(),
				properties.useSSL(), filters), new GetPhotosResponseHandler());
	}

	/**
	 * Drops the kept credentials when the service refused them, so the next check gets new ones.
	 */
	public synchronized void wipeCredentialsOnAuthError(AmazonServiceException ex) {
		// A 403 status or either error code counts as rejected credentials; any other service
		// error leaves them in place.
		if (ex.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN
				|| "ExpiredToken".equals(ex.getErrorCode())
				|| "InvalidAccessKeyId".equals(ex.getErrorCode())) {
			// Removing the expiry makes the next validateCredentials fetch a new token while
			// reusing the stored id and key, with no new registration.
			mSharedPreferences.edit().remove(ACCESS_KEY).remove(SECRET_KEY)
					.remove(SECURITY_TOKEN).remove(EXPIRATION_DATE).commit();
			mS3Client = null;
		}
	}
}
