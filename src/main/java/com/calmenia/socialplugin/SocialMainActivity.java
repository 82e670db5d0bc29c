/*
 * Extends the Unity player activity with a static share routine that uses the current Unity
 * activity as its context. CallSharePost picks a target by index. Index 2 fires a custom-scheme
 * intent and returns at once. Indices 0 and 1 set a package name and a web share URL, then try an
 * ACTION_SEND intent carrying the text and an image exposed through a FileProvider. A missing file
 * or an unhandled intent falls back to opening the web URL. isAppInstalled stands alone and
 * answers by querying PackageManager.
 */
package com.calmenia.socialplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SocialMainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * An index other than 0, 1 or 2 leaves pkgName and sSharePostUrl null, so the send intent is
     * not limited to one package.
     */
    public static void CallSharePost(int index, String postText, String uri, String filePath, String appid) {
        boolean bFailFileAttach;
        String pkgName = null;
        String sSharePostUrl = null;
        // Read once per call; it is the context for FileProvider and for every startActivity
        // below.
        Activity pActivity = UnityPlayer.currentActivity;
        switch (index) {
            case 0:
                pkgName = "com.facebook.katana";
                // The caller's uri and appid are inserted into the link as given.
                sSharePostUrl = String.format("https://www.facebook.com/dialog/feed?app_id=%s&link=%s&display=popup&redirect_uri=https://www.facebook.com", appid, uri);
                break;
            case 1:
                pkgName = "com.twitter.android";
                try {
                    // Encoding turns spaces into '+' and escapes reserved characters, so "a b&c"
                    // becomes "a+b%26c". If it throws, sSharePostUrl stays null.
                    sSharePostUrl = String.format("http://twitter.com/intent/tweet?text=%s", URLEncoder.encode(postText, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Intent lineIntent = new Intent();
                    lineIntent.setAction(Intent.ACTION_VIEW);
                    // When no app handles this scheme, startActivity throws
                    // ActivityNotFoundException, which leads to the store page below.
                    lineIntent.setData(Uri.parse("line://msg/text/" + URLEncoder.encode(postText, "utf-8")));
                    if (pActivity != null) {
                        pActivity.startActivity(lineIntent);
                    }
                    // This case never reaches the file-attachment path, whatever filePath holds.
                    return;
                } catch (ActivityNotFoundException ex) {
                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                    marketLaunch.setData(Uri.parse("market://details?id=jp.naver.line.android"));
                    if (pActivity != null) {
                        pActivity.startActivity(marketLaunch);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }
        try {
            File shareFile = new File(filePath);
            if (shareFile.exists()) {
                // The authority is the running package name plus ".fileprovider", so it must match
                // the provider declared for this app.
                Uri fileUri = FileProvider.getUriForFile(pActivity, pActivity.getPackageName() + ".fileprovider", shareFile);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setPackage(pkgName);
                shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // The flag grants read permission on the content URI so the receiving app can open
                // the image.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");
                if (pActivity != null) {
                    pActivity.startActivity(shareIntent);
                }
                bFailFileAttach = false;
            } else {
                bFailFileAttach = true;
            }
        } catch (ActivityNotFoundException e) {
            // Reached when the chosen package has no activity for ACTION_SEND, for example when
            // that app is not installed.
            bFailFileAttach = true;
        }
        // Without an image or the target app, open the web share page instead
        if (bFailFileAttach) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sSharePostUrl));
            if (pActivity != null) {
                pActivity.startActivity(webIntent);
            }
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, which maps to false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
