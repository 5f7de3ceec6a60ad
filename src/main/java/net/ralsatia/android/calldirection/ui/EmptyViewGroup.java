/*
 * Draws a rounded, coloured panel with centred text and hosts a single IconView child that shows a
 * drawable. The first onMeasure pass creates and adds the child, and onLayout then places it in a
 * fixed, density-scaled box. A call to setBgResource before that first measure only records the
 * resource, and the child picks it up when it is created. Sizes are written in density-independent
 * units and converted to pixels by the inner Metrics helper. setText changes the text or its
 * colour and requests a redraw.
 */
package net.ralsatia.android.calldirection.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.PaintDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import net.ralsatia.android.calldirection.R;

public class EmptyViewGroup extends ViewGroup {

	public static final String TAG = "CallDir";

	private int bgColor;
	private int textColor = Color.WHITE;
	private String text = "Call on top";
	private int height = 0;
	private int width = 0;
    private int bgResource = R.drawable.tmpl;
    /**
     * Null until the first onMeasure creates it; setBgResource checks for that case.
     */
    private IconView iconView = null;
    /**
     * Guards onMeasure so that repeated measure passes add the child only once.
     */
    private boolean first = true;
    private Paint paint = new Paint();
    private PaintDrawable mDrawable;
    private Metrics metrics;

	public EmptyViewGroup(Context context) {
		super(context);

        paint.setTextSize(10F);	        
        paint.setARGB(255, 255, 0, 144);
        paint.setColor(0xfff0f0f0);        
        
        mDrawable = new PaintDrawable();  
        
        metrics = new Metrics(context);
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public void setBgResource(int bgResource) {
		
		Log.i(TAG,"EmptyViewGroup.setBgResource((int)"+Integer.toHexString(bgResource)+");");
		
		this.bgResource = bgResource;
		
		// Before the first measure there is no child yet; the stored bgResource is handed to it
		// when onMeasure builds it.
		if (iconView == null) {
		
			Log.i(TAG,"EmptyViewGroup.setBgResource; IconView is null, returning");
			return;
		}
		
		Log.d(TAG,"EmptyViewGroup.setBgResource; setting to "+Integer.toHexString(bgResource)+" for IconView "+iconView.toString());
		
		iconView.setBgResource(bgResource);
			
		Log.i(TAG,"EmptyViewGroup.setBgResource; set to "+Integer.toHexString(bgResource)+" for IconView "+iconView.toString());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// Add a background to the View
		setBackgroundColor( bgColor );

		// Rounding corners on the background drawable		
        mDrawable.getPaint().setColor( bgColor );
        mDrawable.setCornerRadius(20);
        // The drawable is set after the colour, so the rounded PaintDrawable filled with bgColor
        // is the background that remains.
        setBackgroundDrawable( mDrawable );
		    	
    	TextPaint paint = new TextPaint();
    	// Converts a 10-unit text size to pixels with rounding, e.g. density 2.0 gives 20.5.
    	paint.setTextSize(10*getResources().getDisplayMetrics().density + 0.5f);
    	paint.setColor(textColor);
    	
        if (text == null) {
      
          	return;
        }
      
        StaticLayout staticLayout = null;
      
        try {
          	// Wraps and centres the text within 180 density-scaled units, e.g. 270 pixels at
          	// density 1.5 (180 × 1.5 + 0.5 = 270.5, truncated).
          	staticLayout = new StaticLayout(text,paint,metrics.scale(180), Layout.Alignment.ALIGN_CENTER,1,0,false);
        }
        catch (Exception e) {
      
         	Log.w(TAG, "EmptyViewGroup.onDraw; exception during new StaticLayout, "+e.toString());
            staticLayout = null;
        }
      
        if (staticLayout != null) {
      
        	canvas.translate(0,0);
        	staticLayout.draw(canvas);
      
        } else {
                    		
        	// Fallback when StaticLayout fails: a single line drawn with the field paint at a
        	// fixed 14-pixel size.
        	this.paint = new Paint();    
        	this.paint.setAntiAlias(true);        
        	this.paint.setTextSize(14f);	        
        	this.paint.setARGB(255, 255, 0, 144);
        	this.paint.setColor(textColor);

        	float textWidth = this.paint.measureText(text);

        	// Centres the line on the midpoint of the 180-unit width; at density 1 a 60-pixel-wide
        	// text starts at 90 − 30 = 60, with its baseline at y 15.
        	int x = metrics.scale(90)-Math.round(textWidth)/2;

        	canvas.drawText(text, x, 15, this.paint);
        }
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		Log.d(TAG,"EmptyViewGroup.onLayout((boolean)"+changed+", (int)"+l+", (int)"+t+", (int)"+r+", (int)"+b);
		
		if (changed) {
			
			Log.d(TAG,"EmptyViewGroup.onLayout; layout changed");
			
			// Places the child as a 50 × 50 unit square from (65, 20) to (115, 70), offset by this
			// view's own left and top.
			iconView.layout(metrics.scale(65) + l, metrics.scale(20) + t, l + metrics.scale(115), t + metrics.scale(70));
		}
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	int measuredWidth = getMeasuredWidth();
 		int measuredHeight = getMeasuredHeight();
 		
 		height = measuredHeight;
 		width = measuredWidth;
    	
    	Log.d(TAG,"EmptyViewGroup.onMeasure((int)"+widthMeasureSpec+", (int)"+heightMeasureSpec);
    	
		if (first) {
			
			first = false;
			
			// Passes the current bgResource, so a resource set before measuring still takes
			// effect.
			iconView = new IconView(this, metrics.scale(20), metrics.scale(20), metrics.scale(50), metrics.scale(50), bgResource);
			addView(iconView);
		}

    }
    
    public void setText(String displayText) {
    	
    	Log.d(TAG,"EmptyViewGroup.setText((String)"+displayText+");");
    	
    	text = displayText;
    	
    	invalidate();
    }
    
	public void setText(String displayText, int textColor) {
    	
    	Log.d(TAG,"EmptyViewGroup.setText((String)"+displayText+", (int)"+Integer.toHexString(textColor)+");");
    	
    	text = displayText;
    	this.textColor = textColor;
    	
    	invalidate();
    }
    
    // scale virtual pixels to real pixels
    class Metrics {
    	
    	private DisplayMetrics displayMetrics = new DisplayMetrics();
    	
    	public Metrics(Context context) {
    		
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(displayMetrics);
		}
    	
    	/**
    	 * Rounds to the nearest pixel by adding 0.5 before truncation, e.g. 65 at density 1.5
    	 * gives 97.5 + 0.5 = 98.
    	 */
    	public int scale (int pixels) {
    		
    		return (int) (pixels * displayMetrics.density + 0.5f);
    	}
    }
}
