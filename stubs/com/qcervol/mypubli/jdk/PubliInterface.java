/*
 * Stand-in for the ads library's call-back interface (an ads service is not rebuilt here): only
 * the members this app implements with @Override or that AppParams calls.
 */
package com.qcervol.mypubli.jdk;

public interface PubliInterface {
	void onHandle(AppParams sender, String action, String value);

	void onRewardedVideo(int status);

	void onRewardedStatus(int status);
}
