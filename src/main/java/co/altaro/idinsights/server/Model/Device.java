/*
 * Holds a device's type, name and MAC address; the shorter constructors fill each omitted field
 * with the text "unknown".
 */
package co.altaro.idinsights.server.Model;

public class Device {
    private String type;
    private String name;
    private String macAddress;

    public Device(String type, String name, String macAddress) {
        this.type = type;
        this.name = name;
        this.macAddress = macAddress;
    }

    public Device(String type, String name) {
        this(type, name, "unknown");
    }

    public Device(String type) {
        this(type, "unknown", "unknown");
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
