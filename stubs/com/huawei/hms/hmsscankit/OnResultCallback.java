// Stand-in for Huawei Scan Kit's result callback (Scan Kit can't be had here): see RemoteView.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
