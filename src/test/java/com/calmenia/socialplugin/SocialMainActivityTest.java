/*
 * Robolectric tests that call SocialMainActivity.CallSharePost on a device faked by UnityHost and
 * check the one intent it starts. The asserted intents show index 0 going to Facebook, 1 to
 * Twitter and 2 to LINE. start resets FileProvider, installs the given packages, launches the app
 * and can write a screenshot. share then calls the plugin and takes exactly one started intent.
 * Because the screenshot path comes from the current activity, the device and launch must come
 * before any file work.
 */
package com.calmenia.socialplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SocialMainActivityTest {

    private Activity activity;

    private Activity start(boolean picture, String... installed) throws Exception {
        // Each test gets its own files folder, but FileProvider keeps the paths of the first one.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is opened by reflection and read with a null
        // receiver.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // device turns on Robolectric's activity checking, so an intent that no registered filter
        // matches makes startActivity throw, and that is what drives the plugin's fallbacks.
        UnityHost.device(installed);
        activity = UnityHost.start();
        // The screenshot file lives in the launched activity's files folder, so it can only be
        // written after start.
        if (picture) {
            Files.write(UnityHost.screenshot().toPath(), new byte[] {1, 2, 3});
        }
        return activity;
    }

    private Intent share(int index) {
        SocialMainActivity.CallSharePost(index, "hi there", "https://example.com/game",
                UnityHost.screenshot().getPath(), "123");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A second started intent would mean the plugin launched both an app and its fallback.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return started;
    }

    @Test
    public void launcherStartsSocialMainActivityAsCurrentActivity() throws Exception {
        Activity started = start(false);
        assertEquals(SocialMainActivity.class, started.getClass());
        // This proves UnityPlayer.currentActivity was set while the activity was set up.
        assertSame(started, UnityPlayer.currentActivity);
    }

    @Test
    public void sharesPictureToTheNetworksApp() throws Exception {
        start(true, "com.twitter.android");
        Intent send = share(1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals("hi there", send.getStringExtra(Intent.EXTRA_TEXT));
        // The authority and the files segment come from the app's FileProvider setup; the name is
        // the screenshot written in start.
        assertEquals(Uri.parse("content://com.calmenia.lfscake.fileprovider/files/screenshot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The flags must be exactly the read grant, so any extra flag fails the test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        assertEquals("image/*", send.getType());
    }

    @Test
    public void fallsBackToTheWebPage() throws Exception {
        // Facebook's app is absent, so its SEND throws even though another network's app is there.
        start(true, "com.twitter.android");
        Intent feed = share(0);
        assertEquals(Intent.ACTION_VIEW, feed.getAction());
        assertEquals("https://www.facebook.com/dialog/feed?app_id=123&link=https://example.com/game"
                + "&display=popup&redirect_uri=https://www.facebook.com", feed.getDataString());

        // Twitter's app is there, but the picture is missing.
        UnityHost.screenshot().delete();
        Intent tweet = share(1);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The text is URL-encoded, so the space in hi there becomes a plus.
        assertEquals("http://twitter.com/intent/tweet?text=hi+there", tweet.getDataString());
    }

    @Test
    public void sharesToLineOrOpensItsStorePage() throws Exception {
        start(false);
        // No package is installed, so the line scheme has no handler and only the store's market
        // filter matches.
        Intent store = share(2);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.naver.line.android", store.getDataString());

        // This registers the LINE package on the running device without relaunching, and each
        // installed package handles the line scheme.
        UnityHost.device("jp.naver.line.android");
        Intent line = share(2);
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/text/hi+there", line.getDataString());
    }

    @Test
    public void isAppInstalledAsksThePackageManager() throws Exception {
        start(false, "com.twitter.android");
        assertTrue(SocialMainActivity.isAppInstalled(activity, "com.twitter.android"));
        assertFalse(SocialMainActivity.isAppInstalled(activity, "jp.naver.line.android"));
    }
}
