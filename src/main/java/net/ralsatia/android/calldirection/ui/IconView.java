/*
 * Child panel for EmptyViewGroup that shows a drawable resource as its background. It takes its
 * context from the owning EmptyViewGroup, and the constructor applies the first resource through
 * setBgResource, the same method the parent calls later to swap the image.
 */
package net.ralsatia.android.calldirection.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.ViewGroup;

import net.ralsatia.android.calldirection.R;

public class IconView extends ViewGroup {

	public static final String TAG = "CallDir";
	
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int bgResource = R.drawable.tmpl;

	public IconView(EmptyViewGroup emptyViewGroup, int x, int y, int width, int height, int bgResource) {
		super(emptyViewGroup.getContext());

		paint.setColor(Color.YELLOW);
		
		setBgResource(bgResource);
	}
	
	/**
	 * Package-private so the parent can change the image; invalidate schedules a redraw with the
	 * new background.
	 */
	void setBgResource(int bgResource) {
		
		Log.d(TAG,"IconView.setBgResource; setting to "+Integer.toHexString(bgResource)+" for IconView "+toString());
		
		this.bgResource = bgResource;
		
		setBackgroundResource(bgResource);
		
		invalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		Log.d(TAG,"IconView.onLayout");
		
		if (changed) {
		
			Log.d(TAG,"IconView.onLayout; layout changed");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
        int left = 0;
        int top = 0;
        int right = getHeight();
        int bottom = getWidth();

        float[] lines = new float[] { left,top, right,bottom };
    }
}
