/*
 * Starts the Cordova activity and loads its configured launch page once it is created.
 */
package pt.ralvitia.ralvitia;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class RalviTia extends CordovaActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
