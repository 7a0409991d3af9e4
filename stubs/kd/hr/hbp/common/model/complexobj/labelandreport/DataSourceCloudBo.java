/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

/** A group of business objects offered as a data source. */
public class DataSourceCloudBo {
    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
