package com.zenmetor.fileplugin;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies a settings file into the app's files directory and returns its contents to JavaScript.
 */
public class FilePlugin extends CordovaPlugin {

    public static final String NATIVE_ACTION_STRING = "nativeAction";
    public static final String SUCCESS_PARAMETER = "success";

    CallbackContext cbContext;
    PluginResult res;
    Context appContext;
    SettingsFile se;

    public String result = null;
    public String setfile = null;
    public String setdownloadurl = null;
    public String base_path = null;

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param data     The exec() arguments.
     * @param callbackContext  The callback context used when calling back into JavaScript.
     * @return         Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        Log.d("FilePlugin", "Hello, this is a native function called from PhoneGap/Cordova!");
        cbContext = callbackContext;

        if (NATIVE_ACTION_STRING.equals(action)) {
			String resultType = null;
            try {
				String strjson = data.getString(0);
				JSONObject arg_object = new JSONObject(strjson); 
				Log.i("FilePlugin", "strjson="+strjson);
                // This value is overwritten on every path below, so only the "result" key of the
                // parsed argument decides success.
                resultType = data.get(0).toString();
				Log.i("resultType value ar", resultType);
				// A missing "result" key leaves resultType null, which fails the success check and
				// sends the error callback.
				if (arg_object.has("result")) resultType = arg_object.getString("result");
				else resultType = null;
				if (arg_object.has("file")) setfile = arg_object.getString("file");
				else setfile = null;
				if (arg_object.has("downloadurl")) setdownloadurl = arg_object.getString("downloadurl");
				else setdownloadurl = null;
				if (arg_object.has("base_path")) base_path = arg_object.getString("base_path");
				else base_path = null;

				// Log.i with a null message throws, which the catch below swallows; the fields set
				// above keep their values.
				Log.i("resultType value json", resultType);
				Log.i("setfile value", setfile);
				Log.i("setdownloadurl value", setdownloadurl);
				Log.i("base_path value", base_path);

            } catch (Exception e) {
                Log.d("FilePlugin", e.toString());
            }

            if (SUCCESS_PARAMETER.equals(resultType)) {
				Log.i("FilePlugin", "before settings file");
				se = new SettingsFile(cordova.getActivity().getApplicationContext());
				Log.i("FilePlugin", "after set object settings file");
				// The task keeps this call's values, so a second execute() call before it runs
				// changes neither which file is copied nor which is read.
				final SettingsFile settings = se;
				final String file = setfile, url = setdownloadurl, path = base_path;
				// Copying and reading run on Cordova's thread pool, off the UI thread, which may
				// not open network connections; one call at a time copies and reads.
				this.cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						synchronized (FilePlugin.this) {
							settings.copyFile(file, url, path);
							Log.i("FilePlugin", "after settings file");
							// An unreadable or missing file yields an empty string, still sent with
							// status OK.
							result = getFile(file);
							Log.i("FilePlugin result", result);
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
						}
					}
				});
                return true;
            } else {
                callbackContext.error("Oops, Error :(");
                return false;
            }
        }
        return false;
    }

	private String getFile(String filename) {
		// Same path as the File below, built only for the log line.
		String CompFileName = cordova.getActivity().getApplicationContext().getFilesDir().toString() + File.separator + filename;
		File file = new File(cordova.getActivity().getApplicationContext().getFilesDir().toString() + File.separator, filename);
		StringBuilder storedString = new StringBuilder();
		// The canonical check rejects names such as "../x" that resolve outside the files
		// directory.
		if (file.isFile() && isInFilesDir(file)) {
			Log.i("Plugin File", "GetFile Success " + filename + " Contents" + file.toString() + " Length=" + file.length() + " CompFileName=" + CompFileName);
			String strLine = "";
			try{
				Log.i("Plugin File", "Intry");
				FileInputStream fis = new FileInputStream(file);
				BufferedReader BufReader = new BufferedReader(new InputStreamReader(fis));
				Log.i("Plugin File", "Before while");
				// readLine drops line terminators, so each line gets its break back.
				while ((strLine = BufReader.readLine())!= null) {
					storedString.append(strLine).append('\n');
					Log.i("Plugin File", "strLine " + strLine);
				} 
				Log.i("Plugin File", "After while");
				BufReader.close();
				fis.close();
			} catch(Exception e) { }
			Log.i("Plugin File", "Inout Stream " + storedString.toString());
		} else {
			Log.i("Plugin File", "Error Success " + filename);
		}
		return storedString.toString();
	}

	private boolean isInFilesDir(File file) {
		try {
			String base = cordova.getActivity().getApplicationContext().getFilesDir().getCanonicalPath();
			// The trailing separator stops a sibling like "files2" from matching the "files"
			// prefix.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
