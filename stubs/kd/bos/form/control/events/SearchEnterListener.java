/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
