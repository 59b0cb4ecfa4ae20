/*
 * Static helpers for the automatic evaluation-key flow. Per-edition, per-version preference flags
 * and several "ejt." system properties decide whether an evaluation is needed or required.
 * fetchAutoKey POSTs a form-encoded request, with the activation key first and then the caller's
 * parameters, to the edition's trial endpoint through the install4j Downloader and returns the
 * response body as the key. markEvaluated records that the evaluation happened so needsEval
 * reports false afterwards unless the allow property is set.
 */
package com.welneria.framework.license;

import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.util.VersionInfo;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.install4j.runtime.installer.helper.content.HttpConnection;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public abstract class AutoEvalBase extends JPanel implements ActionListener {
	public final static String autoEvalAllowKey = "ejt.autoEvalAllow";
	public final static String autoEvalShowKey = "ejt.autoEvalShow";
	public final static String autoEvalFailKey = "ejt.autoEvalFail";
	public final static String repeatEvalKey = "ejt.repeatEval";
	private final static String activationKey = "YOUR_ACTIVATION_KEY";
	public static final String evalKey = "eval";

	public static boolean needsEval(String editionName, int majorVersion, int minorVersion) {
		Preferences prefs = prefsNode(editionName, majorVersion, minorVersion);
		// True when the allow property is set, or when markEvaluated has not yet stored the eval
		// flag for this edition and version.
		return Boolean.getBoolean(autoEvalAllowKey) || !prefs.getBoolean(evalKey, false);
	}

	public static void markEvaluated(String editionName, int majorVersion, int minorVersion) {
		Preferences prefs = prefsNode(editionName, majorVersion, minorVersion);
		prefs.putBoolean(evalKey, true);
	}

	public static Preferences prefsNode(String editionName, int majorVersion, int minorVersion) {
		// Edition "pro" with version 3.2 maps to the user node "/com/pro/v3.2", so each
		// major.minor pair is tracked separately.
		return Preferences.userRoot().node("/com/" + editionName + "/v" + majorVersion + "." + minorVersion);
	}

	public static boolean isAutoEvalRequired(boolean noLicenses) {
		// The repeat-evaluation property overrides every other condition and suppresses the
		// automatic evaluation.
		if (Boolean.getBoolean(repeatEvalKey))
			return false;

		return noLicenses || Boolean.getBoolean(autoEvalShowKey) || Boolean.getBoolean(autoEvalAllowKey);
	}

	public static String fetchAutoKey(String editionName, AutoEvalParamsBuilder paramsBuilder, int timeout) throws IOException {
		// try-with-resources closes the downloader on every return path, including the null
		// returns.
		try (Downloader downloader = new Downloader(timeout, null)) {
			try {
				downloader.connect(buildDownloadUrl(editionName), (HttpConnection conn) -> {
					// The request body is built inside the connect callback, so the parameters
					// builder runs only once a connection is being set up.
					byte[] bytes = buildRequestBody(paramsBuilder).getBytes(StandardCharsets.ISO_8859_1);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("User-Agent", userAgent());
					conn.setRequestProperty("Cache-Control", "no-cache");
					conn.setDoOutput(bytes);
				});
			} catch (UserCanceledException ignored) {
				// A cancellation by the user is reported as a null key rather than as an
				// exception.
				return null;
			}


			HttpConnection httpConnection = downloader.getConnection();
			// Any status other than 200 also yields null; only IOExceptions reach the caller.
			if (httpConnection.getResponseCode() != 200)
				return null;

			StringWriter keyWriter = new StringWriter();
			// The whole response body is read into a string without trimming, using the same
			// ISO-8859-1 charset as the request.
			try (InputStreamReader reader = new InputStreamReader(httpConnection.getInputStream(), StandardCharsets.ISO_8859_1)) {
				StreamUtil.copy(reader, keyWriter);
			}
			String keyString = keyWriter.toString();
			return keyString;
		}
	}

	private static String buildRequestBody(AutoEvalParamsBuilder paramsBuilder) {
		// LinkedHashMap keeps insertion order, so activationKey always comes first; if the builder
		// puts the same key again its value is replaced but its position stays first.
		Map<String, String> paramsMap = new LinkedHashMap<>();
		paramsMap.put("activationKey", activationKey);
		paramsBuilder.buildAutoEvalRequestParams(paramsMap);
		StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
			if (!stringBuilder.isEmpty())
				stringBuilder.append("&");
			stringBuilder.append(entry.getKey());
			stringBuilder.append("=");
			// Only values are URL-encoded, keys are appended as given: {activationKey=K, name=a b}
			// becomes "activationKey=K&name=a+b".
			stringBuilder.append(URLEncoder.encode(entry.getValue(), StandardCharsets.ISO_8859_1));
		}

		// Extra parameters from the system property are appended without encoding; the map always
		// holds activationKey, so the leading '&' always follows an existing pair.
		String extra = System.getProperty("ejt.autoEvalParameters");
		if (extra != null)
			stringBuilder.append('&').append(extra);
		return stringBuilder.toString();
	}

	public interface AutoEvalParamsBuilder {
		void buildAutoEvalRequestParams(Map<String, String> params);
	}

	private static String userAgent() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("vendor ");
		stringBuilder.append(VersionInfo.getVersion());
		stringBuilder.append(" ");
		// The JVM data-model property is reported as the bitness, for example "32" or "64", or
		// "na" when it is absent.
		String dataModel = System.getProperty("sun.arch.data.model");
		stringBuilder.append(dataModel != null ? dataModel : "na");
		return stringBuilder.toString();
	}

	private static String buildDownloadUrl(String editionName) {
		StringBuilder sb = new StringBuilder();
		// The "ejt.webLocal" property switches the base to a local server on port 8080; in both
		// cases the path is "download/<edition>/trial/autoKey".
		if (Boolean.getBoolean("ejt.webLocal")) {
			sb.append("http://localhost:8080/");
		} else {
			sb.append("https://www.vendor.example/");
		}
		sb.append("download/");
		sb.append(editionName);
		sb.append("/trial/autoKey");
		String downloadUrl = sb.toString();
		return downloadUrl;
	}

	private AutoEvalBase() { }

}
