/*
 * Stand-in for the platform's licence server. It always refuses: it licenses no person
 * certificates at all.
 */
package kd.bos.license;

public class LicenseServiceHelper {

    /** How many person certificates the licence grants. */
    public static int getPersonCertCount() {
        return 0;
    }
}
