package lanritec.ir.DataBase;

/**
 * Column names for the single settings row. Every column is Text, so flags and choices are stored
 * as strings.
 */
public class DbContract$Options {
    public static String TableName = "db_options";

    public static String NAME = "name";
    public static String EMAIL = "email";
    public static String HASH = "hash";
    public static String DLMusic = "dl_music";
    public static String DLMovie = "dl_movie";
    public static String UserCountry = "user_country";
    public static String Theme = "theme";
    public static String AutoPlayNext = "auto_play_next";

}
