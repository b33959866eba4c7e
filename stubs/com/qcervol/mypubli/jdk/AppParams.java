/*
 * Plain stand-in for the ads library (an ads service is not rebuilt here): it shows no ads, keeps
 * the settings and extras the app stores in it, and answers the calls the app makes.
 */
package com.qcervol.mypubli.jdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppParams {

	private final Activity activity;
	private final Map<String, Object> settings = new LinkedHashMap<String, Object>();
	private final Map<String, Integer> extras = new LinkedHashMap<String, Integer>();

	public AppParams(Activity activity, String packageName) {
		this.activity = activity;
		settings.put("package", packageName);
	}

	public void setAdmobId(String appId, String bannerId, String popupId, String rewardedId) {
		settings.put("admob", appId + " " + bannerId + " " + popupId + " " + rewardedId);
	}

	public void setStartAppId(String id) {
		settings.put("startApp", id);
	}

	public void setDefaultBanner(int banner) {
		settings.put("banner", banner);
	}

	public void setDefaultInterstitial(int interstitial) {
		settings.put("interstitial", interstitial);
	}

	public void setDefaultPopup(int popup, int every, int seconds) {
		settings.put("popup", popup + " " + every + " " + seconds);
	}

	public void setDefaultPosition(int position) {
		settings.put("position", position);
	}

	public void setSurface(Object top, Object bottom) {
		settings.put("surface", top != null || bottom != null);
	}

	public void setAppLanguage(String language) {
		settings.put("language", language);
	}

	public void setDeveloper(String developer) {
		settings.put("developer", developer);
	}

	public void setSelfPromotion(String selfPromotion) {
		settings.put("selfPromotion", selfPromotion);
	}

	public void setCookiesMessage(int cookiesMessage) {
		settings.put("cookies", cookiesMessage);
	}

	public boolean isSelfPromotion() {
		Object selfPromotion = settings.get("selfPromotion");
		return selfPromotion != null && !selfPromotion.toString().isEmpty();
	}

	public void putExtra(String name, int value) {
		extras.put(name, value);
	}

	/** 0 for an extra never put. */
	public int getIntExtra(String name) {
		Integer value = extras.get(name);
		return value == null ? 0 : value;
	}

	public boolean isDebug() {
		return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public String getCountry() {
		return activity.getResources().getConfiguration().locale.getCountry();
	}

	/** No interstitial to show: the exit is reported as completed at once. */
	public void exit() {
		((PubliInterface) activity).onHandle(this, "INTERTITIAL_COMPLITED", null);
	}

	/** The developer's page in the store. */
	public void showHomePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + Uri.encode(String.valueOf(settings.get("developer")))));
		activity.startActivity(intent);
	}

	public void showVariables() {
		Log.i("AppParams", settings + " extras " + extras);
	}

	public void init() {
	}

	public void initPublicitat() {
	}

	public void showPopup() {
	}

	public void destroy() {
	}
}
