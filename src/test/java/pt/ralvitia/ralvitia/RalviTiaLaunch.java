package pt.ralvitia.ralvitia;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches RalviTia under Robolectric, prints the URL its web view loaded, then plays the page's
 * part, calling FilePlugin's nativeAction once per element of the JSON array -Dargs, as cordova.exec would.
 * Run with: mvn -q test -Dtest=RalviTiaLaunch -Dargs='[...]'
 */
@RunWith(RobolectricTestRunner.class)
public class RalviTiaLaunch {

    /** Records the PluginResult that the plugin sends back, where the page's callback would get it, and its thread. */
    public static class Callback extends CallbackContext {
        public PluginResult result;
        public Thread thread;
        /**
         * Only the first result releases await; any later one still overwrites result and thread.
         */
        private final CountDownLatch sent = new CountDownLatch(1);

        public Callback(CordovaWebView webView) {
            super("FilePlugin", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            // Kept so tests can check which thread sent the result.
            thread = Thread.currentThread();
            sent.countDown();
        }

        /** Waits for the result, which nativeAction sends from Cordova's thread pool. */
        public PluginResult await() throws InterruptedException {
            // The timeout's outcome is ignored; after 10 s this returns whatever is in result,
            // possibly null.
            sent.await(10, TimeUnit.SECONDS);
            return result;
        }
    }

    /** The web view that CordovaActivity sets as RalviTia's content view. */
    public static SystemWebView webView(RalviTia activity) {
        // Assumes the content view's first child is the SystemWebView.
        return (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The plugin that the activity's own PluginManager holds for "FilePlugin". */
    public static CordovaPlugin filePlugin(RalviTia activity) {
        return webView(activity).getCordovaWebView().getPluginManager().getPlugin("FilePlugin");
    }

    @Test
    public void launch() throws Exception {
        RalviTia activity = Robolectric.buildActivity(RalviTia.class).setup().get();
        System.out.println("loaded " + shadowOf(webView(activity)).getLastLoadedUrl());
        // Without -Dargs the array is empty and no calls are made.
        JSONArray calls = new JSONArray(System.getProperty("args", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            Callback callback = new Callback(webView(activity).getCordovaWebView());
            boolean returned = filePlugin(activity).execute("nativeAction",
                    new JSONArray().put(calls.get(i).toString()), callback);
            System.out.println("execute returned " + returned + "; "
                    + PluginResult.StatusMessages[callback.await().getStatus()] + ": " + callback.result.getStrMessage());
        }
    }
}
