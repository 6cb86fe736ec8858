/*
 * Receives cumulative byte counts from ApkExtractor.extractZip during extraction.
 */
package cn.raltelio.market.util.common;

public interface ProgressCallback {
	public void onProgress(long progress);
}
