package tokens.versionx.tokens.Model;

/**
 * One row of the `dept` table: id, name, last token and colour as "#RRGGBB".
 */
public class Department {

    String id;
    String nm;
    String tkn;
    String clr;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getNm() {
        return nm;
    }

    public void setTkn(String tkn) {
        this.tkn = tkn;
    }

    public String getTkn() {
        return tkn;
    }

    public void setClr(String clr) {
        this.clr = clr;
    }

    public String getClr() {
        return clr;
    }
}
