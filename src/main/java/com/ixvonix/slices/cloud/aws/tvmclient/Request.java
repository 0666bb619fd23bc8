/*
 * Base for requests: subclasses build the URL, and setJsonOutputParam is a hook on the connection
 * that does nothing unless overridden.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public abstract class Request {

	public abstract String buildRequestUrl();

	public void setJsonOutputParam(HttpURLConnection connection) throws ProtocolException, IOException{
	  //do nothing by default
	}
}
