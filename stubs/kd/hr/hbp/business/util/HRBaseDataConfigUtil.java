/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.util;

public class HRBaseDataConfigUtil {

    /** Whether the form's base data goes through audit: set per form as system property "hrbasedata.audit.<formId>". */
    public static boolean getAudit(String formId) {
        return Boolean.getBoolean("hrbasedata.audit." + formId);
    }
}
