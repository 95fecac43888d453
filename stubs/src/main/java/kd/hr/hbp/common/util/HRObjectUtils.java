/*
 * Stand-in for the HR platform's object utilities, handed on to commons-lang3.
 */
package kd.hr.hbp.common.util;

public class HRObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
