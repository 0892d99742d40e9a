/*
 * Places a named file in the app's files directory, either by downloading it from a URL or by
 * copying it from packaged assets. copyFile picks the source: a file already present is refreshed
 * from the URL only when a HEAD request returns 200, and a missing one comes from assets. Both
 * routes end in writeFile, which names the target, checks that it stays inside the files directory
 * and streams the bytes.
 */
package com.zenmetor.fileplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SettingsFile {
	protected Context context;
	private String targetBasePath;
	
	SettingsFile(Context newcontext) {
		context = newcontext;
		targetBasePath = "";
	}
	
	
	/**
	 * Compares canonical paths, so a name such as "../x" that resolves outside the files directory
	 * is rejected. The added separator also rejects the directory itself and any sibling that
	 * shares its prefix.
	 */
	private boolean isInFilesDir(String path) {
		if (path == null) return false;
		try {
			String base = context.getFilesDir().getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public String logString(String str) {
		context.getFilesDir().toString();
		Log.i("String=", str);
		return str;
	}
	
	public void copyFile(String filename, String url, String base_path) {
        File file = new File(context.getFilesDir().toString() + File.separator, filename);
		Boolean HasWrite;
		Boolean IsURL = false;
		
		if (file.isFile()) { 
			Log.i("tag","check copyFile() "+filename);
			// targetBasePath is appended to, not replaced, so on a reused instance each call
			// extends the prefix left by the one before.
			targetBasePath = targetBasePath + base_path;
			
            try {
                // The HEAD request only checks that the URL answers. Any status other than 200, or
                // a failure to connect, leaves the existing file untouched.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.i("tag", "No Connection ");

                } else {
					Log.i("tag", "Connected");
					IsURL = true;
					HasWrite = writeFile(targetBasePath, filename, url, IsURL);
					Log.i("tag",url+" Written "+HasWrite);
				}

            } catch (Exception e1) {
                e1.printStackTrace();
				
				Log.i("tag", "Exception Connected");
            }
			
		} else
		{
			Log.i("tag","no check copyFile() "+filename);
			// Missing files are read from assets under www/xml/, after any prefix that earlier
			// calls left.
			targetBasePath = targetBasePath + "www/xml/";
			HasWrite = writeFile(targetBasePath, filename, url, IsURL);
			Log.i("tag",filename+"Written"+HasWrite);
		}
		
	}

	/**
	 * Returns true only after every byte is copied and the output is closed. A failed open or a
	 * rejected target returns false with nothing written.
	 */
	boolean writeFile(String path, String filename, String url, Boolean IsURL) {

		AssetManager assetManager = context.getAssets();
		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		Boolean HasWrite = false;
		
		
		try {
			
			Log.i("tag", "copyFile() " + filename);
			if (IsURL) {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					in = con.getInputStream();
					Log.i("WriteFile", url +" stream opened");						
				} catch (Exception e) {
					Log.i("WriteFile", url +" stream Excpetion in open");
				}
			} else in = assetManager.open(path+filename);

			// A .jpg name loses its four-character extension, so "logo.jpg" is stored as "logo".
			if (filename.endsWith(".jpg")) {
				newFileName = context.getFilesDir().toString() + File.separator + filename.substring(0, filename.length() - 4);
			} else {
				newFileName = context.getFilesDir().toString() + File.separator + filename;
			}
			
		} catch (Exception e) {
			Log.e("tag", "Exception in read copyFile() of " + filename);
			Log.e("tag", "Exception in read copyFile() " + e.toString());
		}
		// newFileName stays null when opening the source threw first, and isInFilesDir treats null
		// as outside.
		if (!isInFilesDir(newFileName)) {
			Log.e("tag", "copyFile() target outside files directory: " + filename);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) { }
			}
			return HasWrite;
		}
		// A download that could not be opened leaves the existing file as it is.
		if (in == null) return HasWrite;
		try {
			out = new FileOutputStream(newFileName);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			HasWrite = true;
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + newFileName);
			Log.e("tag", "Exception in copyFile() " + e.toString());
			try { if (in != null) in.close(); } catch (IOException e2) { }
			try { if (out != null) out.close(); } catch (IOException e2) { }
		}
		
		return HasWrite;
	}
}
