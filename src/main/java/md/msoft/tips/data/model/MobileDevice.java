/*
 * Device details that each request class creates in its constructor.
 */
package md.msoft.tips.data.model;

public class MobileDevice {
    public int platform=1;
    public String osVersion;
    public String appVersion;
    public String deviceId;
}
