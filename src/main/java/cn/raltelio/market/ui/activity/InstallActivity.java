/*
 * Shows an install screen and starts a ZipInstallTask right away, using the package file path,
 * output directory and expected unpacked size from the launching intent.
 */
package cn.raltelio.market.ui.activity;

import android.os.Bundle;

import cn.raltelio.market.R;
import cn.raltelio.market.util.result.ZipInstallTask;
import cn.raltelio.market.util.ui.activity.BaseActivity;

public class InstallActivity extends BaseActivity {

	private void startInstall() {
		// getExtras returns null for an intent with no extras. getLong gives 0 when unZipSize is
		// absent.
		Bundle extras = getIntent().getExtras();
		String importPackageFileName = extras.getString("ImportFilePath");
		String strOutFileDictory = extras.getString("ExportPath");
		long importPackageFileSize = extras.getLong("unZipSize");
		new ZipInstallTask(this, importPackageFileName, strOutFileDictory, importPackageFileSize).execute();	
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
		startInstall();
    }
}
