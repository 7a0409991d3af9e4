/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        getListeners().add(listener);
    }
}
