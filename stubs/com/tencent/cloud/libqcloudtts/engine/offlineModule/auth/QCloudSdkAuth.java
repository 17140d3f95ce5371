// Stand-in for Tencent's licence check and licence server, which can't be had here: it always
// refuses, online and offline.
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

import android.content.Context;

public class QCloudSdkAuth {

    public QCloudOfflineAuthInfo doAnthString(Context context, String lic, String sign, String licPk) {
        return new QCloudOfflineAuthInfo(AuthErrorCode.OFFLINE_AUTH_REFUSED);
    }

    public QCloudOfflineAuthInfo doAnthOnline(Context context, boolean refresh, String secretId, String secretKey,
                                              String token, String licKey, String licPk) {
        return new QCloudOfflineAuthInfo(AuthErrorCode.OFFLINE_AUTH_REFUSED);
    }
}
