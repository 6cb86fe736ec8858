package cn.raltelio.market.util.dialog;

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
			Process process = Runtime.getRuntime().exec("su");
			OutputStream os = process.getOutputStream();
			os.write("exit\n".getBytes());
			os.flush();
			os.close();
			return process.waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
