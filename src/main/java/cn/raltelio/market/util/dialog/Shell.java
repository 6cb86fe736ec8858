/*
 * Starts su as a child process with standard error merged into standard output and feeds it the
 * commands followed by exit; root counts as available when an empty session exits with 0.
 */
package cn.raltelio.market.util.dialog;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Root 权限检测
 */
public class Shell {
	/**
	 * 能运行su并正常退出时返回true，su不存在或被拒绝时返回false。
	 */
	public static boolean isRootAvailable() {
		try {
			return su("").waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 启动su并写入命令（每条以换行结尾），最后写入exit。
	 */
	static Process su(String commands) throws IOException {
		Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
		OutputStream os = process.getOutputStream();
		os.write((commands + "exit\n").getBytes());
		os.flush();
		os.close();
		return process;
	}
}
