/*
 * Wraps the status code and body unchanged in a Response; subclasses override this.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

public class ResponseHandler {

    public Response handleResponse(int responseCode, String responseBody) {
        return new Response(responseCode, responseBody);
    }
}
