/*
 * Installs and uninstalls packages either through the system installer screen or silently, by
 * piping a pm command into su through Shell.su. Both silent paths share runAsRoot, which collects
 * pm's merged output and returns null when su cannot be run. installApkSilently turns that text
 * into a return code: it finds the failure name after "Failure [" and looks it up in the two name
 * tables, whose index gives the code.
 */
package cn.raltelio.market.util.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * 安装/卸载APK
 */
public class ApkUtils {
	// pm 输出的失败名称，下标 i 对应返回码 -(i + 1)
	private static final String[] INSTALL_FAILED = { "INSTALL_FAILED_ALREADY_EXISTS",
			"INSTALL_FAILED_INVALID_APK", "INSTALL_FAILED_INVALID_URI",
			"INSTALL_FAILED_INSUFFICIENT_STORAGE", "INSTALL_FAILED_DUPLICATE_PACKAGE",
			"INSTALL_FAILED_NO_SHARED_USER", "INSTALL_FAILED_UPDATE_INCOMPATIBLE",
			"INSTALL_FAILED_SHARED_USER_INCOMPATIBLE", "INSTALL_FAILED_MISSING_SHARED_LIBRARY",
			"INSTALL_FAILED_REPLACE_COULDNT_DELETE", "INSTALL_FAILED_DEXOPT",
			"INSTALL_FAILED_OLDER_SDK", "INSTALL_FAILED_CONFLICTING_PROVIDER",
			"INSTALL_FAILED_NEWER_SDK", "INSTALL_FAILED_TEST_ONLY",
			"INSTALL_FAILED_CPU_ABI_INCOMPATIBLE", "INSTALL_FAILED_MISSING_FEATURE",
			"INSTALL_FAILED_CONTAINER_ERROR", "INSTALL_FAILED_INVALID_INSTALL_LOCATION",
			"INSTALL_FAILED_MEDIA_UNAVAILABLE", "INSTALL_FAILED_VERIFICATION_TIMEOUT",
			"INSTALL_FAILED_VERIFICATION_FAILURE", "INSTALL_FAILED_PACKAGE_CHANGED",
			"INSTALL_FAILED_UID_CHANGED" };
	// 下标 i 对应返回码 -(i + 100)
	private static final String[] PARSE_FAILED = { "INSTALL_PARSE_FAILED_NOT_APK",
			"INSTALL_PARSE_FAILED_BAD_MANIFEST", "INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION",
			"INSTALL_PARSE_FAILED_NO_CERTIFICATES", "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES",
			"INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING", "INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME",
			"INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID", "INSTALL_PARSE_FAILED_MANIFEST_MALFORMED",
			"INSTALL_PARSE_FAILED_MANIFEST_EMPTY", "INSTALL_FAILED_INTERNAL_ERROR" };

	/**
	 * 通过root静默安装，阻塞到pm结束。返回1成功；-1…-24、-100…-110为pm的失败码；
	 * 不认识的失败返回0；su无法运行或被拒绝（pm未执行）返回-1000000。
	 */
	public static int installApkSilently(Context context, String apkPath) {
		// The path is wrapped in double quotes so that a path with spaces reaches pm as one
		// argument; -r lets pm replace a package that is already installed.
		String out = runAsRoot("pm install -r \"" + apkPath + "\"");
		if (out == null) {
			return -1000000;
		}
		// Success anywhere in the merged output counts, and it is checked before any failure text
		// is parsed.
		if (out.contains("Success")) {
			return 1;
		}
		// 如 "Failure [INSTALL_FAILED_ALREADY_EXISTS]" 或 "Failure [INSTALL_FAILED_ALREADY_EXISTS: ...]"
		int start = out.indexOf("Failure [");
		if (start < 0) {
			return -1000000;
		}
		// Skips the 9 characters of "Failure [" and cuts at the first ], colon or whitespace.
		// "Failure [INSTALL_FAILED_OLDER_SDK]" gives INSTALL_FAILED_OLDER_SDK at index 11, so -12;
		// INSTALL_PARSE_FAILED_NO_CERTIFICATES would be index 3 of the second table, so -103.
		String name = out.substring(start + 9).split("[\\]:\\s]")[0];
		int i = Arrays.asList(INSTALL_FAILED).indexOf(name);
		if (i >= 0) {
			return -(i + 1);
		}
		i = Arrays.asList(PARSE_FAILED).indexOf(name);
		return i >= 0 ? -(i + 100) : 0;
	}

	/**
	 * 调用系统安装界面，路径为null时不做处理。
	 */
	public static void installApk(Context context, String apkPath) {
		if (apkPath == null) {
			return;
		}
		// FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, such as
		// the application context.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 通过root静默卸载，成功返回1；其他值由调用方打开系统卸载界面。
	 */
	public static int uninstallApkSilently(Context context, String packageName) {
		String out = runAsRoot("pm uninstall " + packageName);
		// An su failure (null) and any output without Success both give 0.
		return out != null && out.contains("Success") ? 1 : 0;
	}

	/**
	 * 以su执行命令并返回输出（含错误输出），su无法运行时返回null。
	 */
	private static String runAsRoot(String command) {
		try {
			Process process = Shell.su(command + "\n");
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// All output is read to end of stream before waitFor, so the process is not left
			// blocked on a full pipe while this thread waits for it to exit.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			reader.close();
			process.waitFor();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
