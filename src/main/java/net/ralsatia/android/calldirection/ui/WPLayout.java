/*
 * LinearLayout whose LayoutParams carry extra left and top offsets beside the usual width, height
 * and weight. WPLayout itself adds no measuring or placing logic and does not read those offsets.
 * Each LayoutParams constructor logs what it received.
 */
package net.ralsatia.android.calldirection.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WPLayout extends LinearLayout {
	
	private static final String TAG = "CallDir";

	public WPLayout(Context context) {
		super(context);
	}

	public WPLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public static class LayoutParams extends LinearLayout.LayoutParams {
	    /**
	     * Horizontal offset from the container
	     */
	    public int left;

	    /**
	     * Vertical offset from the container
	     */
	    public int top;

	    public LayoutParams(int width, int height) {
	        super(width, height);
	        
	        // The logged left and top are still 0 here, because this constructor never sets them.
	        Log.d(TAG,"WPLayout.LayoutParams.LayoutParams(width="+width+", height="+height+", left="+left+", top="+top+")");	        
	    }
	    
	    public LayoutParams(int width, int height, int left, int top) {
	        super(width, height);
	        
	        Log.d(TAG,"WPLayout.LayoutParams.LayoutParams(width="+width+", height="+height+", left="+left+", top="+top+")");	        
	    
	        this.left = left;
	        this.top = top;
	    }

	    /**
	     * Copies only what LinearLayout.LayoutParams copies; left and top start at 0 whatever the
	     * source type.
	     */
	    public LayoutParams(ViewGroup.LayoutParams source) {
	        super(source);

	        Log.d(TAG,"WPLayout.LayoutParams.LayoutParams(source="+source+")");	        
	    }
	    
	    public LayoutParams(Context context, AttributeSet attrs) {
	    // Attributes are parsed by LinearLayout.LayoutParams; left and top stay 0.
	    super(context, attrs);
	    }
	}
}
