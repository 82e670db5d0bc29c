/*
 * Fakes the Unity host on a Robolectric device: it registers apps and their intent filters with
 * the shadow package manager, launches the app's launcher activity and locates the game's
 * screenshot. The tests call device, start and screenshot in that order, because screenshot reads
 * UnityPlayer.currentActivity, which the launch sets. run drives one share from system properties.
 * It prints every started intent, then whether each package is installed.
 */
package com.calmenia.socialplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start example: does the Unity host's part on a Robolectric device, then shares as the game
 * does. Not named like a test, so it runs only when asked for (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /** A device with a browser, the store and each of the given packages installed. */
    static void device(String... installed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, startActivity throws ActivityNotFoundException for an intent
        // no registered filter resolves.
        shadowOf(app).checkActivities(true);
        app(new ComponentName("com.android.browser", "Browser"), Intent.ACTION_VIEW, null, "http", "https");
        app(new ComponentName("com.android.vending", "Store"), Intent.ACTION_VIEW, null, "market");
        for (String pkg : installed) {
            // Each package gets one Main activity that takes image SEND and line-scheme VIEW, so
            // any installed package also answers line links.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            app(main, Intent.ACTION_SEND, "image/*");
            app(main, Intent.ACTION_VIEW, null, "line");
        }
    }

    private static void app(ComponentName activity, String action, String type, String... schemes) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The IfNotPresent form lets device run again on the same app without adding a duplicate
        // activity.
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity only resolves filters that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null type leaves a scheme-only filter, as used for the browser and store.
        if (type != null) {
            filter.addDataType(type);
        }
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(activity, filter);
    }

    /** Starts the activity that the launcher intent of the app's package names. */
    static Activity start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // This needs the app's manifest to declare a launcher activity, or launch is null.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs onCreate through onResume, so whatever the activity does when it is created
        // has happened before it is returned.
        return Robolectric.buildActivity(main, launch).setup().get();
    }

    /** Where the game keeps its screenshot. */
    static File screenshot() {
        return new File(UnityPlayer.currentActivity.getFilesDir(), "screenshot.png");
    }

    private static String[] list(String name) {
        String value = System.getProperty(name, "");
        // This splits on commas, so "a,b" gives two names, and an unset or empty property gives no
        // names rather than one empty name.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    @Test
    public void run() throws Exception {
        String[] installed = list("installed");
        device(installed);
        Activity activity = start();
        File picture = new File(System.getProperty("picture", ""));
        // When the property is unset or names no regular file, nothing is copied and the plugin
        // sees whatever screenshot exists.
        if (picture.isFile()) {
            Files.copy(picture.toPath(), screenshot().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The index defaults to 0, and a value that is not a number throws NumberFormatException
        // here.
        SocialMainActivity.CallSharePost(Integer.parseInt(System.getProperty("index", "0")),
                System.getProperty("text", ""), System.getProperty("uri", ""), screenshot().getPath(),
                System.getProperty("appid", ""));
        Intent started;
        // This drains the queue, so both an app's SEND and a fallback would be printed.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            Uri stream = started.getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("started " + started.getAction() + " data=" + started.getData()
                    + " package=" + started.getPackage() + " type=" + started.getType()
                    + " text=" + started.getStringExtra(Intent.EXTRA_TEXT) + " stream=" + stream
                    + " flags=" + started.getFlags());
        }
        // This reports the installed packages first, then the extra names listed in the check
        // property.
        for (String[] packages : new String[][] {installed, list("check")}) {
            for (String pkg : packages) {
                System.out.println("installed " + pkg + ": " + SocialMainActivity.isAppInstalled(activity, pkg));
            }
        }
    }
}
