/*
 * Stand-in for Yandex sign-in, a sign-in service that is not rebuilt here: login grants a local
 * token at once, which the Yandex Disk stand-in (com.yandex.disk.rest.RestClient) accepts.
 */
package com.yandex.authsdk;

import android.content.Context;

import java.util.UUID;

public class YandexAuthSdk {
    public YandexAuthSdk(Context context) {
    }

    public String login() {
        return "local-" + UUID.randomUUID();
    }
}
