/*
 * Names the local database's tables and columns in one place, so callers such as Home hand
 * DbContract constants to DataBase instead of literal strings.
 */
package lanritec.ir.DataBase;

public class DbContract {

    /**
     * Column names for bookmarked posts. One row per (post_id, type) pair.
     */
    public static class BookMark {

        public static String TableName = "db_bookmark";
        public static String ID = "id";
        public static String POSTID = "post_id";
        public static String TYPE = "type";

    }

    /**
     * Column names for followed artists. One row per artist_id.
     */
    public static class Follow {

        public static String TableName = "db_follow";
        public static String ID = "id";
        public static String ARTISTID = "artist_id";

    }

    /**
     * Column names for liked posts, keyed like bookmarks by (post_id, type).
     */
    public static class Like {

        public static String TableName = "db_like";
        public static String ID = "id";
        public static String POSTID = "post_id";
        public static String TYPE = "type";

    }

    /**
     * Column names for the single settings row. Every column is Text, so flags and choices are stored
     * as strings.
     */
    public static class Options {
        public static String TableName = "db_options";

        public static String NAME = "name";
        public static String EMAIL = "email";
        /**
         * Holds the login hash that Home saves after a successful login.
         */
        public static String HASH = "hash";
        /**
         * Holds out or in as written by Home's settings sheet; DLMovie holds the same values.
         */
        public static String DLMusic = "dl_music";
        public static String DLMovie = "dl_movie";
        /**
         * Home writes iran or foreign here, day, night or darkblue for Theme, and yes or no for
         * AutoPlayNext.
         */
        public static String UserCountry = "user_country";
        public static String Theme = "theme";
        public static String AutoPlayNext = "auto_play_next";

    }
}
