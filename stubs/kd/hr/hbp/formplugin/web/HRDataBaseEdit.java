/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The HR base layer's edit plugin: the form plugin base as it is. */
public class HRDataBaseEdit extends AbstractFormPlugin {
}
