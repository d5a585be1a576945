package lanritec.ir.DataBase;

/**
 * Column names for followed artists. One row per artist_id.
 */
public class DbContract$Follow {

    public static String TableName = "db_follow";
    public static String ID = "id";
    public static String ARTISTID = "artist_id";

}
