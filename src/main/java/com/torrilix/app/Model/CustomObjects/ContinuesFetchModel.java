/*
 * Gson model for one page of a paged list, holding the items under "data" plus the page and record
 * counts. Keys missing from the JSON leave the ints at 0 and the list null.
 */
package com.torrilix.app.Model.CustomObjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public  class ContinuesFetchModel<DataClass> {
    @SerializedName("data")
    private List<DataClass> dataList;
    @SerializedName("totalPage")
    private int totalPage;
    @SerializedName("currentIndex")
    private int currentIndex;
    @SerializedName("totalRecords")
    private int totalRecords;

    public List<DataClass> getDataList(){
        return dataList;
    }
    public int getTotalPage(){
        return totalPage;
    }
    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getTotalRecords() {
        return totalRecords;
    }
}
