package com.ixvonix.slices.cloud.aws.tvmclient;

public class RestRequest extends Request {
    protected final String mEndpoint;
    protected final boolean mUseSSL;

    public RestRequest(String endpoint, boolean useSSL) {
        mEndpoint = endpoint;
        mUseSSL = useSSL;
    }

    @Override
    public String buildRequestUrl() {
        StringBuilder builder = new StringBuilder(mUseSSL ? "https://"
                : "http://");
        builder.append(mEndpoint);
        builder.append("/");
        builder.append("rest/");

        return builder.toString();
    }
}
