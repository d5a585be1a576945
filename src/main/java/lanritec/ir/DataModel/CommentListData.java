/*
 * Carries one comment between parsing and display, with a plain getter and setter per field and no
 * checks or conversion, so callers handle null and format Time themselves.
 */
package lanritec.ir.DataModel;

/**
 * Holds one comment row. Type "reply" marks a reply to another comment; every value is a String
 * kept as given and null until set.
 */
public class CommentListData {

    /**
     * Id is kept as text even when numeric, so comparisons on it are string comparisons.
     */
    private String Id;
    private String Ic_name;
    private String Name;
    private String Comment;
    private String Time;
    private String Type;

    //get and  set
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getIc_name() {
        return Ic_name;
    }

    public void setIc_name(String ic_name) {
        Ic_name = ic_name;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
