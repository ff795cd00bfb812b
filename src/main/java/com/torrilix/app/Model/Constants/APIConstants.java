/*
 * Holds the API base address and the list endpoint, formed by appending a path to it.
 */
package com.torrilix.app.Model.Constants;

public class APIConstants {
    public static final String BASE_URL="https://affirmations.example/AffirmationApp/api/";
    public static final String GET_CHAPTERS=BASE_URL+"AffirmationListForMobile/";
}
