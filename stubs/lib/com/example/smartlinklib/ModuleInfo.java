package com.example.smartlinklib;

/**
 * Stand-in for the SmartLink library's answer of a device (not served here): what the device
 * reported when it joined the network.
 */
public class ModuleInfo {

    private final String mid;
    private final String mac;
    private final String moduleIP;

    ModuleInfo(String mid, String mac, String moduleIP) {
        this.mid = mid;
        this.mac = mac;
        this.moduleIP = moduleIP;
    }

    public String getMid() {
        return mid;
    }

    /** What the device sends as its mac: "mac;uuid" for this app's devices. */
    public String getMac() {
        return mac;
    }

    public String getModuleIP() {
        return moduleIP;
    }
}
