/*
 * Names the SQLite database file, its schema version, and the table and column names that DBHelper
 * and the query code rely on, such as Position for lookups by position.
 */
package com.torrilix.app.Model.DatabaseAccess;

public class DBConstants {

    public static final String DB_NAME = "Quotes";

    public static final int DB_VERSION = 1;

    public static final String CHAPTER_TABLE_NAME = "ChapterDetails";

    public static final String CHAPTER_ID = "Id";

    public static final String CHAPTER_SERVER_ID = "ServerId";

    public static final String CHAPTER_TITLE = "Title";

    public static final String CHAPTER_AUTHOR = "Author";

    public static final String CHAPTER_POSITION = "Position";
}
