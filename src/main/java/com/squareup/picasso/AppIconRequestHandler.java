/*
 * Adds pkg:, cmp: and apk: URIs to Picasso, answering each with a bitmap from the shared
 * AppIconLoader. canHandleRequest picks requests by scheme. load then takes the scheme-specific
 * part as a package name, as "package/class" or as an APK path. Every failure returns null instead
 * of throwing.
 */
package com.squareup.picasso;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

class AppIconRequestHandler extends RequestHandler {
	private final AppIconLoader iconLoader;
	
	AppIconRequestHandler(Context context) {
		iconLoader = AppIconLoader.with(context);
	}
	
	@Override 
	public boolean canHandleRequest(Request request) {
		String scheme = request.uri.getScheme();
		return ("pkg".equals(scheme) || "cmp".equals(scheme) || "apk".equals(scheme));
	}
	
	@Override 
	public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
		final Uri uri = request.uri;
		final String scheme = uri.getScheme();
		Bitmap bitmap = null;
		// A switch on a null String throws, but canHandleRequest only admits these three schemes,
		// so scheme is non-null here.
		switch (scheme) {
		case "apk":
			// The encoded part is used as is, so percent escapes in the path are not decoded.
			String apkPath = request.uri.getEncodedSchemeSpecificPart();
			bitmap = iconLoader.getApkIcon(apkPath);
			if(null != bitmap) {
				return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
			}
			break;
		case "cmp":
			String componentName = request.uri.getEncodedSchemeSpecificPart();
			// Input with more or fewer than two slash-separated parts is skipped and yields null.
			String[] names = componentName.split("/");
			if(names.length == 2) {
				ComponentName cn = new ComponentName(names[0], names[1]);
				bitmap = iconLoader.getFullResIcon(cn);
				if (null != bitmap) {
					return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
				}
			}
			break;
		case "pkg":
			String packageName = request.uri.getEncodedSchemeSpecificPart();
			try {
				bitmap = iconLoader.getFullResIcon(packageName);
				if (null != bitmap) {
					return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			break;
		}
		
		// Returning null means Picasso receives no bitmap for this request.
		return null;
	}
}
