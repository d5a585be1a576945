package lanritec.ir.DataBase;

/**
 * Column names for bookmarked posts. One row per (post_id, type) pair.
 */
public class DbContract$BookMark {

    public static String TableName = "db_bookmark";
    public static String ID = "id";
    public static String POSTID = "post_id";
    public static String TYPE = "type";

}
