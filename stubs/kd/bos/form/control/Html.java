/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public String getContent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
        record("setContent", content);
    }
}
