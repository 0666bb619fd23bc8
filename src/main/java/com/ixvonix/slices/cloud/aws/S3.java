package com.ixvonix.slices.cloud.aws;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

/**
 * Gives access to a shared S3 client instance.
 */
public class S3 {
	private final static String TAG = "S3";
	private static final String AWS_CREDENTIALS_FILE_NAME = "AWScredentials";

	/**
	 * One instance is shared by every caller; the S3 client and its manager are static, so all
	 * callers also share the same client.
	 */
	private static final S3 INSTANCE = new S3();
	/**
	 * The "factory" client manager
	 */
	private static AmazonClientManager mClientManager = null;

	/**
	 * AWS S3 client instance
	 */
	private static AmazonS3Client s3Client = null;
	
	private S3(){}
	
	/**
	 * Returns instance of S3 object
	 * @param context activity showing S3 data
	 * @return S3 object
	 */
	public static S3 getInstance(final Context context) {
		// The client is built only on the first call. Later calls ignore their context and keep
		// the first client.
		if (s3Client == null) {
			SharedPreferences prefs = context.getSharedPreferences(AWS_CREDENTIALS_FILE_NAME,
            		Context.MODE_PRIVATE);
			
			mClientManager = new AmazonClientManager(prefs);
			s3Client = mClientManager.s3();
		}
	    
		return INSTANCE;
	}

	/**
	 * Download the object from S3 and collects it to OutputStream object.
	 * 
	 * @param bucketName name of bucket.
	 * @param objectName name of object.
	 * @param output where to copy the data.
	 * @return true on success, false on error
	 */
	public static boolean getDataForObject(String bucketName,
										 String objectName,
										 OutputStream output) 
	{
		boolean ret = false;
	    try {
	        // Retrieve an object from Amazon S3.
	        S3Object object = s3Client.getObject(bucketName, objectName);
	        // Copy the object's content to the output stream, then release its connection.
	        ret = read(object.getObjectContent(), output);
	        object.close();
	    } catch (AmazonServiceException ase) {
	    	// Service errors are handed to the client manager so it can react to authentication
	    	// failures, and the method then returns false.
	    	mClientManager.wipeCredentialsOnAuthError(ase);
	    } catch (IOException e) {
	    	Log.e(TAG, "Error in closing the object - " + e);
	    }
	    return ret;
	}
	
	/**
	 * Copy data from S3 bucket's object to OutputStream object.
	 * @param inputStream content of the bucket's object.
	 * @param output OutputStream object for collecting the data.
	 * @return true on success, false on error
	 */
	protected static boolean read(InputStream inputStream,
    		  					  OutputStream output) {
    	
		boolean ret = false;
    	try {
	    	BufferedInputStream in = new BufferedInputStream(inputStream);
	    	BufferedOutputStream out = new BufferedOutputStream(output, 8 * 1024);

            int nextByte;

	        while(true) {
	            if ( (nextByte = in.read()) == -1 ) {
	                break;
                }
	            out.write(nextByte);
	        }
	        // Without this flush, bytes still held in the 8 KB buffer would never reach output.
	        out.flush();
	        ret = true;
    	} catch (Exception e) {
    		Log.e(TAG, "Error in downloadBitmap - " + e);
    	}

        return ret;
    }

	/**
	 * Returns a pre-signed URL to the named picture that expires in one hour.
	 */
	public String getPreSignedURL(final String picName){
		
    	ResponseHeaderOverrides override = new ResponseHeaderOverrides();
    	// Makes the signed URL's response carry Content-Type image/jpeg.
    	override.setContentType("image/jpeg");

    	// Expiry is one hour from now.
    	final Date expiration = (new Date((System.currentTimeMillis()) + DateUtils.HOUR_IN_MILLIS));
    	
    	// The pictures lie in the bucket's slices-for-test folder.
    	GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("demomixme", 
    																			"slices-for-test/" + picName);
    	urlRequest.setExpiration(expiration);
    	urlRequest.setResponseHeaders(override);
	
    	URL url = s3Client.generatePresignedUrl(urlRequest);
    	String ret = null;

    	try {
			ret = url.toURI().toString();
		} catch (URISyntaxException e) {
			ret = e.getMessage();
			e.printStackTrace();
		}
    	return ret;
	}
	
	
}
