/*
 * Declares an interface with no constants and no methods.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public interface WarnObjTplConstants {
}
