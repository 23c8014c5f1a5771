/*
 * Draws the splash logo centered on a solid background and records splash state on GameActivity:
 * file name, scale, color, first draw time and a drawn flag. The constructor picks the bitmap by
 * width, onDraw scales and centers it, and detaching recycles it.
 */
package com.dalletor.hexblockspuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;

import com.dalletor.common.Utils;

public class SplashView extends View {
	Bitmap splash = null;
	Matrix logoMtx = new Matrix();

	private final GameActivity activity;
	int width;
	int height;

	public SplashView(GameActivity activity, Context context, int width, int height) {
		super(context);
		this.activity = activity;
		this.width = width;
		this.height = height;
		try {
			int resource;
			if (width >= 600) { // LOGO BIG
				resource = R.drawable.logo_600;
				activity.splashFileName = "logo_600.png";
				// Integer division: width 1000 gives 1, width 1500 gives 2, and widths 600 to 899
				// give 0, which is raised to 1.
				activity.splashScale = (width - 300) / 600;
				if (activity.splashScale < 1)
					activity.splashScale = 1;
			} else {
				resource = R.drawable.logo_300;
				activity.splashFileName = "logo_300.png";
				activity.splashScale = 1;
			}
			splash = BitmapFactory.decodeResource(getResources(), resource);
			
			activity.splashColor =  Color.rgb(69, 75, 138);
			this.setBackgroundColor(activity.splashColor);
			
		} catch (Throwable t) {
			Utils.printException(t);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			Utils.printDebug("SplashView.onDetachedFromWindow()");
			super.onDetachedFromWindow();
			// After recycling, the bitmap can't be drawn, so the view must not draw again once
			// detached.
			if (splash != null)
				splash.recycle();
		}
		catch (Throwable t){
			Utils.printException(t);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// A value of 0 means the view has not drawn yet, so only the first draw is
			// timestamped.
			if(activity.splashViewStart== 0)
				activity.splashViewStart = System.currentTimeMillis();

			super.onDraw(canvas);

			if (splash != null) {

				logoMtx.setScale(activity.splashScale, activity.splashScale);
				// Centering uses the size passed to the constructor, not the measured size. For
				// example, width 1200 with a 600 px bitmap at scale 1 gives an x offset of 300.
				logoMtx.postTranslate((width - splash.getWidth() * activity.splashScale) * 0.5f, (height - splash.getHeight() * activity.splashScale) * 0.5f);

				canvas.drawBitmap(splash, logoMtx, null);
			}

			// This is set even when the bitmap failed to decode.
			activity.isSplashDrawn = true;
		}catch(Throwable t){
			Utils.printException(t);
		}
	}

}
