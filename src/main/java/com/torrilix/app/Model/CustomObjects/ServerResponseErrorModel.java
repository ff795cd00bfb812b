package com.torrilix.app.Model.CustomObjects;

import com.google.gson.annotations.SerializedName;

/**
 * The "errorViewModel" of a server response: a code and a message.
 */
public class ServerResponseErrorModel {
    @SerializedName("errorCode")
    private int errorCode;
    @SerializedName("errorMessage")
    private String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + " - " + errorMessage;
    }
}
