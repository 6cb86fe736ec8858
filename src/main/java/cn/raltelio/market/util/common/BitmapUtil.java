/*
 * Static bitmap helpers: decode a file downsampled toward a requested size, rotate, round the
 * corners, and scale to a given width.
 */
package cn.raltelio.market.util.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtil {
	// ///////////////////////////////////////////////////////////////////

	/**
	 * 按需要的宽高采样读取图片，解码失败返回null
	 */
	public static Bitmap loadBitmap(String path, float reqWidth, float reqHeight) {
		// inSampleSize doubles while the decoded size still covers the requested size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Example: a 4000x3000 image requested at 1000x750 doubles to 2 (2000x1500 still covers
		// the request), then to 4 (1000x750 still covers it), then stops at 500x375, so the sample
		// size is 4.
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		// The doubling keeps the sample size a power of two, which the decoder applies exactly.
		return BitmapFactory.decodeFile(path, options);
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * 旋转图片，返回新图片
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The output grows to fit the rotated bounds, so a 90 degree turn swaps width and height;
		// passing true filters the pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * 圆角图片，圆角半径为宽度乘以ratio
	 */
	public static Bitmap roundCorners(Bitmap bitmap, float ratio) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The radius scales with width: width 200 and ratio 0.1 give a 20 pixel radius.
		float radius = bitmap.getWidth() * ratio;
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was drawn, so the corners
		// outside it stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * 按固定宽度等比缩放，返回新图片（宽度不大于0时返回副本）
	 */
	public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
		// createScaledBitmap hands back the source itself when the size is unchanged, and the
		// caller caches the result beside the source, so a copy is made instead.
		if (width <= 0 || width == bitmap.getWidth()) {
			return bitmap.copy(bitmap.getConfig(), false);
		}
		// The height keeps the aspect ratio: 400x300 at width 200 gives round(300*200/400) = 150.
		int height = Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
