// Stand-in for Umeng share (not served by any registry): ShareAction hands off through a plain
// ACTION_SEND, so no activity result ever comes back to deliver.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing pending: shares are started without startActivityForResult.
    }
}
