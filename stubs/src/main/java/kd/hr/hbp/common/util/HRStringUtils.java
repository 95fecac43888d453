/*
 * Stand-in for the HR platform's string utilities, handed on to commons-lang3.
 */
package kd.hr.hbp.common.util;

public class HRStringUtils extends org.apache.commons.lang3.StringUtils {
}
