package kd.bos.servicehelper.license;

/**
 * Stand-in for the host platform's licence service. There is no licence here, so it always
 * refuses: the licence type it gives is never blank.
 */
public class LicenseServiceHelper {

    public static String getLicenseType() {
        return "Unlicensed";
    }
}
