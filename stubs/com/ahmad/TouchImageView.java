// Stands in for com.ahmad.TouchImageView, which no registry serves: an ImageView that shows a bitmap
// fitted (aspect kept, centred) into the given display size.
package com.ahmad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	public TouchImageView(Context context) {
		super(context);
	}

	public void setImage(Bitmap bm, int displayWidth, int displayHeight) {
		float scale = Math.min((float) displayWidth / bm.getWidth(), (float) displayHeight / bm.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((displayWidth - bm.getWidth() * scale) / 2, (displayHeight - bm.getHeight() * scale) / 2);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		setImageBitmap(bm);
	}
}
