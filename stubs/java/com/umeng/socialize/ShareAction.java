// Stand-in for Umeng share (not served by any registry): shares a web page as text through ACTION_SEND
// to the target app, if it is installed.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Sends the page's title, description and URL as plain text through ACTION_SEND, unlike Umeng,
 * which shares through the platform SDKs; the thumbnail is dropped, and onResult fires once the
 * target app opens rather than after the share succeeds.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /** Runs on the calling thread; the callbacks are made on it too. */
    public void share() {
        if (platform == null) {
            throw new IllegalStateException("setPlatform was not called");
        }
        String pkg = targetPackage(platform);
        if (listener != null) {
            listener.onStart(platform);
        }
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (listener != null) {
                listener.onError(platform, new Throwable(pkg + " is not installed"));
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(pkg);
        if (web != null) {
            if (web.getTitle() != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
            }
            intent.putExtra(Intent.EXTRA_TEXT, joinText(web.getDescription(), web.getUrl()));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(platform, e);
            }
            return;
        }
        if (listener != null) {
            listener.onResult(platform);
        }
    }

    private static String targetPackage(SHARE_MEDIA platform) {
        switch (platform) {
            case QQ:
                return "com.tencent.mobileqq";
            case WEIXIN:
            // Moments shares go to the same chat share as WEIXIN here, while Umeng posts them to
            // the timeline.
            case WEIXIN_CIRCLE:
            default:
                return "com.tencent.mm";
        }
    }

    private static String joinText(String description, String url) {
        boolean hasDescription = description != null && description.length() > 0;
        boolean hasUrl = url != null && url.length() > 0;
        if (hasDescription && hasUrl) {
            return description + "\n" + url;
        }
        return hasDescription ? description : (hasUrl ? url : "");
    }
}
