/*
 * Gson envelope pairing a payload under "data" with an error model under "errorViewModel"; either
 * stays null when its key is absent.
 */
package com.torrilix.app.Model.CustomObjects;

import com.google.gson.annotations.SerializedName;

public class ServerResponseModel<DataClass> {
    @SerializedName("data")
    private DataClass data;
    @SerializedName("errorViewModel")
    private ServerResponseErrorModel error;

    public DataClass getData(){
        return data;
    }
    public ServerResponseErrorModel getError(){
        return error;
    }
}
