/*
 * Holds one record's values as a mutable bean: each field has a paired setter and getter that
 * store and return the value unchanged, with no validation, conversion or calls between members.
 */
package tokens.versionx.tokens.Model;

/**
 * No constructor is declared, so the implicit no-argument one leaves the string fields null and
 * the numeric fields zero until their setters run.
 */
public class Counter {

    public void setDtStr(String dtStr) {
        this.dtStr = dtStr;
    }

    public String getDtStr() {
        return dtStr;

    }

    /**
     * Fields have package access, so code in this package can read or write them without going
     * through the accessors.
     */
    String dtStr;
    int deptId;
    String clr;
    int logId;
    String viNm;
    String vizKey;
    /**
     * Stored independently of dtStr, so setting one never updates the other.
     */
    long dt;
    String id;
    String nm;
    String tkn;

    public void setDeptId(int deptId) {
        this.deptId = deptId;
    }

    public int getDeptId() {
        return deptId;
    }

    public void setClr(String clr) {
        this.clr = clr;
    }

    public String getClr() {
        return clr;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public int getLogId() {
        return logId;
    }

    public void setViNm(String viNm) {
        this.viNm = viNm;
    }

    public String getViNm() {
        return viNm;
    }

    public void setVizKey(String vizKey) {
        this.vizKey = vizKey;
    }

    public String getVizKey() {
        return vizKey;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public long getDt() {
        return dt;
    }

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
    public String getTkn() {
        return tkn;
    }

    public void setTkn(String tkn) {
        this.tkn = tkn;
    }
    /**
     * Like the other string fields, this starts null, and its setter accepts null.
     */
    String img;
    public void setImg(String img) {
        this.img = img;
    }
    public String getImg() {
        return img;
    }


}
