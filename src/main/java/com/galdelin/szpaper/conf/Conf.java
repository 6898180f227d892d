package com.galdelin.szpaper.conf;

import com.galdelin.szpaper.BuildConfig;

import java.util.regex.Pattern;

/**
 * App settings.
 */
public class Conf {

	/**
	 * Backend address that HttpUtils posts to. A setting, not a fixed host: the system property
	 * "szpaper.server" points it at another server, e.g. the stand-in on this machine.
	 */
	public static String SERVER_URL = System.getProperty("szpaper.server",
			"http://127.0.0.1:8080/szpaper/api");

	/**
	 * A video in article HTML, e.g. {@code <video src="...">} or {@code <embed src=...>}: group 1
	 * is the tag name, group 2 the video address.
	 */
	public static final Pattern PATTERN_VIDEO = Pattern.compile(
			"<(video|embed)\\b[^>]*?\\ssrc\\s*=\\s*[\"']?([^\"'\\s>]+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * True in a debug build, which uses the test hosts.
	 */
	public static boolean isTest() {
		// Fixed when the app is built: true in a debug build and false in a release build.
		return BuildConfig.DEBUG;
	}
}
