package kd.bos.entity;

/**
 * Stand-in for the host platform's app metadata: the cloud an app belongs to.
 */
public class AppInfo {

    private final String cloudId;

    public AppInfo(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudId() {
        return cloudId;
    }
}
