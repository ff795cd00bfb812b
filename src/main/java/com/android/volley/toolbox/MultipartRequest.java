/*
 * Builds one POST whose body is a multipart entity holding a file part and a UTF-8 text part,
 * named "file" and "data" unless other names are given. Volley asks the request for the content
 * type and the body; the body is written whole into an in-memory buffer through the entity, so the
 * progress listener counts bytes copied into memory, not bytes sent on the network. The response
 * bytes are decoded with the charset named in the response headers and handed to the listener as a
 * string.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Model.CustomMultiPartEntity;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Posts one file part and one string part as multipart/form-data and delivers the response body
 * as a string. Progress of the body being written goes to the progress listener.
 */
public class MultipartRequest extends Request<String> {

    public static final String FILE_PART_NAME = "file";
    public static final String STRING_PART_NAME = "data";

    private final Response.Listener<String> listener;
    private final CustomMultiPartEntity entity;

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            File file, String stringPart, CustomMultiPartEntity.ProgressListener progressListener) {
        this(url, errorListener, listener, FILE_PART_NAME, file, STRING_PART_NAME, stringPart, progressListener);
    }

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            String filePartName, File file, String stringPartName, String stringPart,
                            CustomMultiPartEntity.ProgressListener progressListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        entity = new CustomMultiPartEntity(progressListener);
        entity.addPart(filePartName, new FileBody(file));
        entity.addPart(stringPartName, new StringBody(stringPart, ContentType.create("text/plain", "UTF-8")));
    }

    @Override
    public String getBodyContentType() {
        // The content type carries the boundary that this entity generates, so it has to come from
        // the same entity instance that writes the body; a fixed string would not match the body's
        // separators.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Every call writes the whole entity again, file contents included, so the progress
            // listener sees a new count starting from zero each time.
            entity.writeTo(body);
        } catch (IOException e) {
            // An IOException, such as one from an unreadable file, is passed on as
            // AuthFailureError because that is the only checked exception getBody may throw.
            throw new AuthFailureError("The multipart body could not be written", e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // When the headers name no charset, parseCharset returns Volley's default charset rather
        // than failing.
        String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)));
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
