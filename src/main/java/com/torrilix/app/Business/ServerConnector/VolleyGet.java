/*
 * Builds Volley requests of several kinds and hands each to the queue held by
 * ApplicationController, so results reach callers only through the listeners they pass. Authorized
 * variants override getHeaders to take the controller's headers, add the session cookie and set
 * Referer to the request URL, while unauthorized ones keep Volley's default headers. The login
 * request gathers every Set-Cookie header from its reply and passes them to the controller, whose
 * cookie the authorized requests then add. Errors while building a request are logged and
 * swallowed, and images share one lazily built loader with a small in-memory cache.
 */
package com.torrilix.app.Business.ServerConnector;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.torrilix.app.Business.ApplicationController;
import com.android.volley.Model.CustomMultiPartEntity;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerStatusRequestObject;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.MultipartRequest;
import com.android.volley.toolbox.StringRequest;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyGet {
    private static VolleyGet instance = null;
    private static ImageLoader imageLoader=null;

    /**
     * Creates the one instance on the first call, and every later call returns that same object.
     */
    public static VolleyGet getInstance() {
        if (instance == null) {
            instance = new VolleyGet();
        }
        return instance;
    }

    /**
     * Parses the body string into a JSONObject before building the request, and a null body sends
     * none. If the string is not valid JSON, the constructor throws, the catch only logs it and
     * nothing is queued, so neither listener is ever called.
     */
    public void makeJsonObjectRequestAuthorized(int methodType, String urlLink, String json,
                                                Response.Listener<JSONObject> response,
                                                Response.ErrorListener errorListener) {
        try {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(methodType, urlLink, json == null ? null : new JSONObject(json),
                    response, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    // Volley calls getHeaders at send time, so the controller is asked for headers
                    // and the cookie then, not when the request is queued.
                    Map<String, String> params = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    // Set last, so it replaces any Referer in the controller's headers with this
                    // request's own URL.
                    params.put("Referer", getUrl());
                    return params;
                }
            };
            // Queuing is what starts the network call; the response or a network error arrives
            // later through the listeners, not through the catch below.
            ApplicationController.getInstance().addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeJsonObjectRequest()", e.getMessage(), e.getStackTrace());
        }

    }

    /**
     * Same as the authorized JSON object call but with no getHeaders override, so no session
     * cookie or Referer is added.
     */
    public void makeJsonObjectRequestUnauthorized(int methodType, String urlLink, String json,
                                                  Response.Listener<JSONObject> response,
                                                  Response.ErrorListener errorListener) {
        try {
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(methodType, urlLink, json == null ? null : new JSONObject(json),
                    response, errorListener);
            ApplicationController.getInstance().addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makePreLoginRequestForJSONObject()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * JSON array version of the authorized object call: the body string must parse as a JSONArray,
     * and a null body sends none.
     */
    public void makeJsonArrayRequestAuthorized(int methodType, String urlLink, String json,
                                               Response.Listener<JSONArray> response,
                                               Response.ErrorListener errorResponse) {
        try {
            JsonArrayRequest req = new JsonArrayRequest(methodType, urlLink, json == null ? null : new JSONArray(json), response, errorResponse) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeJsonArrayRequest()", e.getMessage(), e.getStackTrace());
        }

    }

    /**
     * The body is parsed with JSONArray, so a malformed string is only logged and nothing is sent.
     */
    public void makeJsonArrayRequestUnauthorized(int methodType, String urlLink, String object,
                                                 Response.Listener<JSONArray> response,
                                                 Response.ErrorListener errorListener) {
        try {
            JsonArrayRequest jsonArrayReq = new JsonArrayRequest(methodType, urlLink, object == null ? null : new JSONArray(object), response, errorListener);
            ApplicationController.getInstance().addToRequestQueue(jsonArrayReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makePreLoginRequestForString()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * The listener receives an Integer rather than a parsed body. The JSON string goes to
     * ServerStatusRequestObject as is, with null as the third argument, so it is not parsed or
     * checked here.
     */
    public void makeStatusCodeRequestAuthorized(int methodType, String urlLink, String json,
                                                Response.Listener<Integer> response,
                                                Response.ErrorListener errorListener) {
        try {
            ServerStatusRequestObject jsonObjReq = new ServerStatusRequestObject(methodType, urlLink, null, json,
                    response, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeStatusCodeRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    public void makeStatusCodeRequestUnauthorized(int methodType, String urlLink, String json,
                                                  Response.Listener<Integer> response,
                                                  Response.ErrorListener errorListener) {
        try {
            ServerStatusRequestObject jsonObjReq = new ServerStatusRequestObject(methodType,
                    urlLink, null, json, response, errorListener);
            ApplicationController.getInstance().addToRequestQueue(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makePreLoginStatusCodeRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * A JSON object request with no session headers of its own, whose parsing step also hands the
     * reply's headers and cookies to the controller.
     */
    public void makeLoginRequest(int methodType, String urlLink, String json,
                                 Response.Listener<JSONObject> response, Response.ErrorListener errorListener) {

        try {
            JsonObjectRequest loginReq = new JsonObjectRequest(methodType, urlLink, json == null ? null : new JSONObject(json), response,
                    errorListener) {
                // Volley runs this before delivering the result, so the cookies reach the
                // controller before the listener sees the login response.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Collect every Set-Cookie header so the session cookie can be picked out
                    Map<String, String> cookieStore = new HashMap<>();
                    int cookieNo = 0;
                    // Reads allHeaders because Volley's headers map keeps only one value per name,
                    // while a reply can carry several Set-Cookie lines.
                    for (int i = 0; i < response.allHeaders.size(); i++) {
                        String key = response.allHeaders.get(i).getName();
                        String value = response.allHeaders.get(i).getValue();
                        // Header names are case-insensitive, so the match accepts any header name
                        // that contains "set-cookie" in any case.
                        if (key.toLowerCase(Locale.ROOT).contains("set-cookie")) {
                            // Keys are the running count as strings in header order: with two
                            // Set-Cookie headers, the first goes under "0" and the second under
                            // "1", so none overwrites another.
                            cookieStore.put("" + cookieNo, value);
                            cookieNo = cookieNo + 1;
                        }
                    }
                    ApplicationController.getInstance().setHeaders(response.headers);
                    ApplicationController.getInstance().checkSessionCookie(cookieStore);
                    // A non-JSON body still becomes a parse error for errorListener, even though
                    // the headers and cookies were already passed on.
                    return super.parseNetworkResponse(response);

                }
            };
            ApplicationController.getInstance().addToRequestQueue(loginReq);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeLoginRequest()", e.getMessage(), e.getStackTrace());
        }

    }


    /**
     * A string request with session headers and no body. The listener is a raw type, so its result
     * type is not checked here.
     */
    public void makeStringRequestAuthorized(int methodType, String urlLink, Response.Listener response,
                                            Response.ErrorListener errorListener) {
        try {
            StringRequest req = new StringRequest(methodType, urlLink, response, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(req);

        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeStringResponse()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Uploads one file plus one string part through the MultipartRequest constructor that takes no
     * part names, and the server's reply reaches responseHandler as a String.
     */
    public void uploadFile(String url, File uploadFile, final String stringPart, Response.ErrorListener errorHandler, Response.Listener<String> responseHandler, CustomMultiPartEntity.ProgressListener listener) {
        try {
            MultipartRequest req = new MultipartRequest(url, errorHandler, responseHandler, uploadFile, stringPart, listener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(req);

        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeStringResponse()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Like uploadFile, but the caller names both the file part and the string part.
     */
    public void makeMultiPartRequest(String url, String filePartName, File uploadFile,String stringPartName,
                                     String stringPart, Response.ErrorListener errorHandler,
                                     Response.Listener<String> responseHandler,CustomMultiPartEntity.ProgressListener listener) {
        try {
            MultipartRequest req = new MultipartRequest(url, errorHandler, responseHandler, filePartName,
                    uploadFile,stringPartName,stringPart,listener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(params);
                    params.put("Referer", getUrl());
                    return params;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(req);

        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeStringResponse()", e.getMessage(), e.getStackTrace());
        }
    }
    /**
     * Sends no session headers. Volley's ImageRequest decodes the reply to a Bitmap scaled to fit
     * maxWidth and maxHeight, where 0 means no limit on that side.
     */
    public void makeImageRequest(String url, Response.Listener response,int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
                                 Response.ErrorListener errorListener){
        try{
            ImageRequest req=new ImageRequest(url, response, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
            ApplicationController.getInstance().addToRequestQueue(req);
        }catch (Exception e){
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeImageRequest", e.getMessage(), e.getStackTrace());
        }
    }

    private LruCache<String, Bitmap> cache=null;
    public ImageLoader getImageLoader() {
        if(imageLoader==null) {
            if (cache == null) {
                // sizeOf is not overridden, so each entry counts as 1 and the cache holds at most
                // 25 bitmaps, evicting the least recently used when a 26th is added.
                cache = new LruCache<>(25);
            }
            // Built on the first call and then reused; it uses the controller's queue and checks
            // this cache before fetching.
            imageLoader = new ImageLoader(ApplicationController.getInstance().getRequestQueue(), new ImageLoader.ImageCache() {

                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                    cache.put(key, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
