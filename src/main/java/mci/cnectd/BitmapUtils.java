/*
 * Makes rounded-corner copies of images by drawing a scaled bitmap through a rounded-rectangle
 * mask onto a new transparent ARGB_8888 canvas.
 */
package mci.cnectd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {

	/**
	 * Returns a new bitmap of exactly width x height holding src scaled to fit, with its corners
	 * rounded by cornerRadius pixels (the corners are transparent).
	 */
	public static Bitmap resizeBitmapWithRoundedEdges(Bitmap src, int width, int height, float cornerRadius) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		RectF rect = new RectF(0, 0, width, height);
		// The rounded rectangle is drawn first as an opaque mask. SRC_IN then keeps source pixels
		// only where the mask is, which leaves the corners transparent.
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The whole source is mapped onto the whole output, so the aspect ratio is not kept: a
		// 200x100 source drawn to 50x50 is squeezed horizontally.
		canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), rect, paint);
		return output;
	}
}
