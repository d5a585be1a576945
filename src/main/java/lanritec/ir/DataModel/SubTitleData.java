/*
 * Carries a subtitle's name, address and language as three text fields with plain getters and
 * setters and no checks.
 */
package lanritec.ir.DataModel;

/**
 * Holds one subtitle of a movie. Every value is a String kept as given and null until set.
 */
public class SubTitleData {

    private String Name;
    private String Url;
    private String Lang;

    //get and  set
    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getLang() {
        return Lang;
    }

    public void setLang(String lang) {
        Lang = lang;
    }
}
