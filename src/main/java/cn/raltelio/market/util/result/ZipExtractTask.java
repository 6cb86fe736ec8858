/*
 * Extracts the zip packages of download tasks on a worker thread. execute() takes queued tasks,
 * first requiring free external space of at least the app size times 1024, then extract() writes
 * entries under the storage root and adds the written bytes to the app's unzipped size. A finished
 * extraction sets zip status 1, stores it through DownloadDao and broadcasts the app under action
 * 5; low space or any exception broadcasts a message under action 6 and marks the app
 * zip-cancelled. The app's zip-cancelled flag is checked between entries and after each buffer, so
 * setting it stops extraction part-way.
 */
package cn.raltelio.market.util.result;

import android.content.Context;
import android.content.Intent;

import cn.raltelio.market.R;
import cn.raltelio.market.data.database.DownloadDao;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.cache.OrderedCache;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.download.task.AppDownloadTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * A worker that extracts downloaded zip packages under the storage root. Tasks come from add(),
 * keyed by data link.
 */
public class ZipExtractTask extends TaskThread {
    private Context context;
    /**
     * Pending tasks keyed by data link, guarded by this object's monitor in put, take, isEmpty and
     * add.
     */
    private OrderedCache<String, AppDownloadTask> queue = new OrderedCache<String, AppDownloadTask>();

    public ZipExtractTask(Context context) {
        this.context = context;
    }

    private void extract(AppDownloadTask task) throws IOException {
        // Entry names are decoded as GBK.
        ZipFile zipFile = new ZipFile(task.getDataPath(context), "GBK");
        Enumeration zipEnum = zipFile.getEntries();
        while (zipEnum.hasMoreElements() && !task.getApp().isZipCancelled()) {
            ZipEntry entry = (ZipEntry) zipEnum.nextElement();
            String name = entry.getName();
            String path = SystemInfo.getStorageRootPath(context) + "/" + name;
            // Entries whose resolved path leaves the storage root are skipped entirely; for
            // example, a name of ../x under root /sdcard gives /sdcard/../x, which resolves to /x.
            if (!isInsideRoot(SystemInfo.getStorageRootPath(context), path)) {
                continue;
            }
            if (entry.isDirectory()) {
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                // The path always holds a slash from the concatenation above, so i is never -1 and
                // folder is the entry's parent directory.
                int i = path.lastIndexOf("/");
                String folder = path.substring(0, i);
                File parent = new File(folder);
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                File f;
                // An entry ending in .apk in any letter case is redirected to the task's file path
                // instead of its own location.
                if (name.toLowerCase().endsWith(".apk")) {
                    f = new File(task.getFilePath(context));
                } else {
                    f = new File(path);
                }
                // An entry whose target already has the same size counts as extracted
                long size = FileUtils.getFileSize(f);
                if (size == entry.getSize()) {
                    task.getApp().addUnzippedSize(entry.getSize());
                    continue;
                }
                // Entries inside a folder are written to f, chosen above. Top-level entries are
                // written only if they end in ".apk", and go to the task's file path. Other
                // top-level files are skipped.
                if (name.contains("/")) {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
                    BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                    byte[] buf = new byte[1024];
                    // Bytes are counted as they are written; on cancel the loop stops after the
                    // current buffer, leaving a partial file. FileOutputStream truncates, so a
                    // later run whose size check does not match rewrites that file from the start.
                    int len = bis.read(buf);
                    while (len != -1) {
                        bos.write(buf, 0, len);
                        task.getApp().addUnzippedSize(len);
                        len = bis.read(buf);
                        if (task.getApp().isZipCancelled()) {
                            break;
                        }
                    }
                    bos.close();
                    bis.close();
                } else {
                    // This test needs more than four characters, so a top-level entry named
                    // exactly .apk is not written.
                    if (name.length() > 4 && ".apk".equalsIgnoreCase(name.substring(name.length()-4, name.length()))) {
                        String pathStr = task.getFilePath(context);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pathStr));
                        BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                        byte[] buf = new byte[1024];
                        int len = bis.read(buf);
                        while (len != -1) {
                            bos.write(buf, 0, len);
                            task.getApp().addUnzippedSize(len);
                            len = bis.read(buf);
                            if (task.getApp().isZipCancelled()) {
                                break;
                            }
                        }
                        bos.close();
                        bis.close();
                    }
                }
            }
        }
        zipFile.close();
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; a null or empty root counts
     * as /. The separator is appended before the prefix test so that /sdcard2/a is not treated as
     * inside /sdcard.
     */
    private static boolean isInsideRoot(String root, String path) throws IOException {
        String base = new File(root == null || root.length() == 0 ? "/" : root).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private synchronized boolean put(AppDownloadTask task) {
        return queue.put(task.getDataLink(), task);
    }

    /**
     * Same wait pattern as BitmapLoader.take: a null return after waking makes execute loop and
     * take again, and a kept interrupt ends the loop.
     */
    private synchronized AppDownloadTask take() {
        AppDownloadTask task = queue.removeLast();
        if (task == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        return task;
    }

    private synchronized boolean isEmpty() {
        return queue.size() <= 0;
    }

    @Override
    protected void execute() {
        while (!isInterrupted()) {
            AppDownloadTask task = take();
            if (task != null) {
                // The app size is scaled by 1024 before comparing; for a size of 2048, at least
                // 2,097,152 must be available. A task failing this is dropped, not re-queued.
                if (DeviceUtils.getAvailableExternalSize(context) < task.getApp().getSize() * 1024L) {
                    task.getApp().setZipCancelled(true);
                    Intent intent = new Intent(BroadcastReceiverHelper.buildAction(context, 6));
                    intent.putExtra("extra_object",
                            context.getString(R.string.sd_unzip_prompt));
                    context.sendBroadcast(intent);
                    continue;
                }
                try {
                    extract(task);
                    // A cancelled task ends without a broadcast. Zip status 1 is stored and
                    // broadcast under action 5 only when extraction finished.
                    if (!task.getApp().isZipCancelled()) {
                        task.getApp().setZipStatus(1);
                        DownloadDao.updateDownloadStatus(context, task.getApp());
                        Intent intent = new Intent(BroadcastReceiverHelper.buildAction(context, 5));
                        intent.putExtra("extra_object", task.getApp());
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    // Any exception, including an IOException from opening the zip, marks the app
                    // both cancelled and failed after the message is sent.
                    Intent intent = new Intent(BroadcastReceiverHelper.buildAction(context, 6));
                    intent.putExtra("extra_object",
                            context.getString(R.string.sd_unzip_exception_prompt));
                    context.sendBroadcast(intent);

                    task.getApp().setZipCancelled(true);
                    task.getApp().setZipFailed(true);
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * A task whose data link is still queued is ignored; once the worker has taken it, the same
     * link can be added again.
     */
    public synchronized void add(AppDownloadTask task) {
        if (!queue.contains(task.getDataLink())) {
            put(task);
            if (!isEmpty())
                notifyAll();
        }
    }

}
