/*
 * Turns the launcher icons of installed apps, activities and unopened APK files into Bitmaps at
 * the launcher's large-icon density. One lazily built instance per process holds the
 * PackageManager, the target density and the icon size. Lookups by ComponentName, ResolveInfo,
 * ActivityInfo, package name or ApplicationInfo all end in getFullResIcon(Resources, int). A
 * lookup that finds no resources or no icon id gets the cached system default icon instead. APK
 * icons are loaded from the archive and scaled to the standard app icon size.
 */
package com.squareup.picasso;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

public class AppIconLoader {
	private final PackageManager pm;
	/**
	 * Pixel side length taken from the platform app_icon_size dimension; only getApkIcon scales to
	 * it.
	 */
	private final int size;
	/**
	 * Launcher large-icon density, passed to every getDrawableForDensity call so icons come out at
	 * the launcher's resolution rather than the screen's.
	 */
	private final int dpi;
	/**
	 * Built on first use and then reused; getFullResIcon(ComponentName) also compares results
	 * against this exact reference to spot a fallback.
	 */
	private Bitmap defaultAppIcon;
	
	/**
	 * Volatile so the double-checked locking in with() never hands out a partly built instance.
	 */
	private static volatile AppIconLoader singleton = null;
	
	/**
	 * Only the first call's context matters; its application context is kept so that no Activity
	 * is held by the singleton.
	 */
	public static AppIconLoader with(Context context){
		if (context == null) {
	      throw new IllegalArgumentException("context == null");
	    }
	    if (singleton == null) {
	      synchronized (AppIconLoader.class) {
	        if (singleton == null) {
	          singleton = new AppIconLoader(context.getApplicationContext());
	        }
	      }
	    }
	    return singleton;
	}
	
	/**
	 * Stays true once set, so the Picasso singleton is installed at most once per process.
	 */
	private static boolean registered;

	/**
	 * Makes Picasso.with(context) serve pkg:, cmp: and apk: URIs; App.init calls it before Picasso
	 * is first used.
	 */
	public static synchronized void registerWithPicasso(Context context) {
		if (!registered) {
			Picasso.setSingletonInstance(new Picasso.Builder(context).addRequestHandler(new AppIconRequestHandler(context)).build());
			registered = true;
		}
	}

	private AppIconLoader(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The dimension is a float in pixels and is truncated, not rounded.
		size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		dpi = am.getLauncherLargeIconDensity();
		pm = context.getPackageManager();
	}
	
	public Bitmap getFullResDefaultActivityIcon() {
		if(null == defaultAppIcon){
			defaultAppIcon = drawableToBitmap(Resources.getSystem().getDrawableForDensity(android.R.mipmap.sym_def_app_icon, dpi));
		}
		return defaultAppIcon;
	}
	
	public Bitmap getFullResIcon(ActivityInfo info) {
		Resources res = null;
		try {
			// A NameNotFoundException leaves res null, which leads to the default icon below.
			res = pm.getResourcesForApplication(info.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore
		}
		if (res != null) {
			int iconId = info.icon;
			// Zero means the activity sets no icon of its own; the default icon is returned here,
			// not the app icon.
			if (iconId != 0) {
				return getFullResIcon(res, iconId);
			}
		}
		return getFullResDefaultActivityIcon();
	}
	
	public Bitmap getFullResIcon(ApplicationInfo info) {
		Resources res = null;
		try {
			res = pm.getResourcesForApplication(info.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore
		}
		if (res != null) {
			int iconId = info.icon;
			if (iconId != 0) {
				return getFullResIcon(res, iconId);
			}
		}
		return getFullResDefaultActivityIcon();
	}
	
	/**
	 * Example: for an activity without its own icon, the ActivityInfo path returns defaultAppIcon,
	 * and the reference check sends the lookup on to the package icon. If the package is unknown,
	 * bm keeps its previous value, which is null when the activity did not resolve.
	 */
	public Bitmap getFullResIcon(ComponentName componentName){
		Intent loadIntent = new Intent();
		loadIntent.setComponent(componentName);
		ResolveInfo resolveInfo = pm.resolveActivity(loadIntent, 0);
		Bitmap bm = null;
		if (resolveInfo != null) {
			bm = getFullResIcon(resolveInfo);
		}
		if (null == bm || bm == defaultAppIcon) {
			try {
				bm = getFullResIcon(componentName.getPackageName());
			} catch (PackageManager.NameNotFoundException e) {
				// Ignore
			}
		}
		return bm;
	}
	
	public Bitmap getFullResIcon(ResolveInfo info) {
		return getFullResIcon(info.activityInfo);
	}
	
	public Bitmap getFullResIcon(Resources resources, int iconId) {
		Drawable d = null;
		try {
			d = resources.getDrawableForDensity(iconId, dpi, null);
		} catch (Resources.NotFoundException e) {
			// A stale or wrong icon id yields the default icon rather than an exception.
			return getFullResDefaultActivityIcon();
		}
		return drawableToBitmap(d);
	}
	
	public Bitmap getFullResIcon(String packageName) throws PackageManager.NameNotFoundException{
		return getFullResIcon(pm.getApplicationInfo(packageName, 0));
	}
	
	public Bitmap getApkIcon(ApplicationInfo info){
		Bitmap bm = drawableToBitmap(info.loadIcon(pm));
		if(null == bm) {
			return getFullResDefaultActivityIcon();
		}else{
			return Bitmap.createScaledBitmap(bm, size, size, false);
		}
	}
	
	public Bitmap getApkIcon(String apkPath){
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
		if(null != packageInfo){
			// Pointing both source paths at the archive lets loadIcon read the icon from the APK's
			// own resources.
			packageInfo.applicationInfo.sourceDir = apkPath;
			packageInfo.applicationInfo.publicSourceDir = apkPath;
			return getApkIcon(packageInfo.applicationInfo);
		}else{
			// Null signals that the archive could not be parsed.
			return null;
		}
	}
	
	private Bitmap drawableToBitmap(Drawable drawable) {
		if(drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}else if(drawable instanceof PictureDrawable) {
			PictureDrawable pd = (PictureDrawable) drawable;
			Bitmap bitmap = Bitmap.createBitmap(pd.getIntrinsicWidth(), pd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawPicture(pd.getPicture());
			return bitmap;
		}
		// Other drawables are drawn at their intrinsic size. Sizes of zero or less are raised to
		// 1, because createBitmap rejects them.
		int width = drawable.getIntrinsicWidth();
		width = width > 0 ? width : 1;
		int height = drawable.getIntrinsicHeight();
		height = height > 0 ? height : 1;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}
}
