package lanritec.ir.DataBase;

/**
 * Column names for liked posts, keyed like bookmarks by (post_id, type).
 */
public class DbContract$Like {

    public static String TableName = "db_like";
    public static String ID = "id";
    public static String POSTID = "post_id";
    public static String TYPE = "type";

}
