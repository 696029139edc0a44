/*
 * Holds the details of an app upgrade as public fields: version and build, link and app URLs,
 * source, remark, status and forced flag. toString prints every field, with string values in
 * single quotes, for logging.
 */
package cn.com.zenvifen.nsh.model;

public class HUpgradeAppArgs {
    public String version;
    public int build;
    public String linkUrl;
    public int source;
    public String remark;
    public int versionStatus;
    public int isForced;
    public String appUrl;

    @Override
    public String toString() {
        return "HUpgradeAppArgs{" +
                "version='" + version + '\'' +
                ", build=" + build +
                ", linkUrl='" + linkUrl + '\'' +
                ", source=" + source +
                ", remark='" + remark + '\'' +
                ", versionStatus=" + versionStatus +
                ", isForced=" + isForced +
                ", appUrl='" + appUrl + '\'' +
                '}';
    }
}
