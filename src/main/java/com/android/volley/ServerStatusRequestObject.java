package com.android.volley;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

/**
 * A JSON request whose listener gets the HTTP status code of the response instead of its body.
 * The body sent is the given string, or else the given JSON object.
 */
public class ServerStatusRequestObject extends JsonRequest<Integer> {

    public ServerStatusRequestObject(int method, String url, JSONObject jsonRequest, String requestBody,
                                     Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody != null ? requestBody : (jsonRequest == null ? null : jsonRequest.toString()),
                listener, errorListener);
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.statusCode, HttpHeaderParser.parseCacheHeaders(response));
    }
}
