/*
 * Starts RalviTia under Robolectric and checks two things: the web view loaded the launch page,
 * and the PluginManager's "FilePlugin" entry is a FilePlugin.
 */
package pt.ralvitia.ralvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenmetor.fileplugin.FilePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalviTiaTest {

    @Test
    public void startLoadsTheLaunchPageAndRegistersFilePlugin() {
        RalviTia activity = Robolectric.buildActivity(RalviTia.class).setup().get();

        assertEquals("https://localhost/index.html", shadowOf(RalviTiaLaunch.webView(activity)).getLastLoadedUrl());
        assertTrue(RalviTiaLaunch.filePlugin(activity) instanceof FilePlugin);
    }
}
