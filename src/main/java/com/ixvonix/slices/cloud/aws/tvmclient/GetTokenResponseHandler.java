/*
 * Turns a token service reply into a GetTokenResponse. A 200 body is unwrapped with the key given
 * at construction, and four fields are read from the result. Any exception while doing so becomes
 * a 500 response carrying the exception's message. Any other status passes through with its code
 * and raw body.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

import java.net.HttpURLConnection;

public class GetTokenResponseHandler extends ResponseHandler {
    private final String key;

    public GetTokenResponseHandler(String key) {
        this.key = key;
    }

    @Override
    public Response handleResponse(int responseCode, String responseBody) {
        GetTokenResponse response;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                // Only a 200 body goes through AESEncryption.unwrap; the extracted fields are read
                // from its output, not from the raw body.
                String json = AESEncryption.unwrap(responseBody, key);

                String accessKey = Utilities.extractElement(json, "accessKey");
                String secretKey = Utilities.extractElement(json, "secretKey");
                String securityToken = Utilities.extractElement(json, "securityToken");
                String expirationDate = Utilities.extractElement(json, "expirationDate");

                response = new GetTokenResponse(accessKey, secretKey, securityToken,
                        expirationDate);

            } catch (Exception exception) {
                response = new GetTokenResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        exception.getMessage());
            }
        } else {
            // Non-200 bodies are kept unchanged, for example an error text returned with a 403.
            response = new GetTokenResponse(responseCode, responseBody);
        }
        return response;
    }
}
