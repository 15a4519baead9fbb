// Stand-in for the Huawei push SDK's message (the SDK and its push server can't be had here).
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
