/*
 * Decodes image files into bitmaps on a worker thread. add() queues an ImageOptions entry keyed by
 * its URL and wakes the worker; execute() takes entries one at a time, decodes the file at the
 * option's path scaled to its width and height, and passes the result with the option and the
 * current redownload flag to the listener. When FileUtils.isFileEmpty reports the file empty, the
 * listener still runs, with a null bitmap. The queue is shared between callers of add() and the
 * worker, and every access to it holds this object's monitor.
 */
package cn.raltelio.market.util.result;

import android.content.Context;
import android.graphics.Bitmap;

import cn.raltelio.market.util.cache.OrderedCache;
import cn.raltelio.market.util.common.BitmapUtil;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.imagecache.ImageOptions;

public class BitmapLoader extends TaskThread {
    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(boolean redownload, ImageOptions imageOptions, Bitmap bitmap);
    }

    private OrderedCache<String, ImageOptions> queue = new OrderedCache<String, ImageOptions>();
    private OnBitmapLoadedListener listener;
    /**
     * Volatile because it is set from other threads and read by the worker; each callback gets the
     * value current at delivery, not the one when the entry was added.
     */
    private volatile boolean redownload = true;
    private Context context;

    public BitmapLoader(Context context) {
        this.context = context;
    }

    private synchronized void put(ImageOptions imageOptions) {
        queue.put(imageOptions.getUrl(), imageOptions);
    }

    /**
     * Takes the entry that removeLast returns. When the queue is empty, it waits for add() and
     * returns null, so execute loops and takes again; an interrupt while waiting is kept, so the
     * loop ends instead.
     */
    private synchronized ImageOptions take() {
        ImageOptions options = queue.removeLast();
        if (options == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        return options;
    }

    private synchronized boolean isEmpty() {
        return queue.size() <= 0;
    }

    @Override
    protected void execute() {
        while (!isInterrupted()) {
            ImageOptions task = take();
            if (task != null) {
                Bitmap bitmap = null;
                if (!FileUtils.isFileEmpty(task.getFilePath(context))) {
                    Bitmap temp = BitmapUtil.loadBitmap(task.getFilePath(context), task.getWidth(), task.getHeight());
                    // Landscape bitmaps of options with rotate set are turned by -90 degrees, and the
                    // unrotated source is recycled.
                    if (temp != null && task.isRotate() && temp.getWidth() > temp.getHeight()) {
                        bitmap = BitmapUtil.rotateBitmap(temp, -90);
                        temp.recycle();
                    } else {
                        bitmap = temp;
                    }
                }
                // Once the thread is interrupted the decoded bitmap is not delivered.
                if (listener != null && !isInterrupted()) {
                    listener.onBitmapLoaded(redownload, task, bitmap);
                }
            }
        }
    }

    /**
     * Synchronized so that put and notifyAll happen under the same monitor that take() waits on.
     */
    public synchronized void add(ImageOptions task) {
        put(task);
        if (!isEmpty())
            notifyAll();
    }

    public void setListener(OnBitmapLoadedListener listener) {
        this.listener = listener;
    }

    public void setRedownload(boolean redownload) {
        this.redownload = redownload;
    }

}
