/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.plugin;

/** The base of mobile form plugins. */
public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
