/*
 * Lets the user drag an image up and down to choose the screen height of a window. The choice is
 * saved in private SharedPreferences as an absolute screen Y, together with the status bar height.
 * Touch handling is split between two listeners. The image's listener records the grab on
 * ACTION_DOWN and returns false, so the surrounding container's listener receives the gesture,
 * moves the image by changing its top margin and saves on ACTION_UP. Positions are stored as
 * screen Y while the image is placed by top margin, so mLayoutScreenTop converts between the two.
 * At start, and from the options menu, the image is placed from the stored value or from a
 * density-scaled default.
 */
package net.ralsatia.android.calldirection.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.ralsatia.android.calldirection.Constants;
import net.ralsatia.android.calldirection.GlobalState;
import net.ralsatia.android.calldirection.R;

public class WindowPosition extends Activity {

	public static final String TAG = "CallDir";
		    
	public static final String PREFS_PRIVATE = "PREFS_PRIVATE";	    
    /**
     * Both keys hold strings: the absolute screen Y of the window and the status bar height
     * measured when it was saved.
     */
    public static final String KEY_POSITION = "WINDOW_POSITION";
    public static final String KEY_STATUS_BAR_HEIGHT = "KEY_STATUS_BAR_HEIGHT";
    
	private static final int MENU_DEFAULT = Menu.FIRST;

    private SharedPreferences prefsPrivate;

    private ImageView mImage;
    /**
     * Non-null only between an image ACTION_DOWN and the container's ACTION_UP; the container
     * ignores events while it is null.
     */
    private View selected_item = null; 
    /**
     * Touch point inside the image at the moment of the grab, subtracted during moves so the image
     * does not jump to the finger.
     */
    private int offset_x = 0;
    private int offset_y = 0;
    private int currentX = 0;
    private int currentY = 0;
    /**
     * Left edge captured at the grab and reapplied on every move.
     */
    private int mLeft = 0;
    /**
     * Screen Y of the container's top, used to convert between top margin and absolute screen Y;
     * it is set from GlobalState, the post-layout runnable, each grab or setLayoutScreenY.
     */
    private int mLayoutScreenTop = 0;
    private int mStatusBarHeight = 0;
    private int mWindowScreenY = 0;
    private int mShared = 0;
	private View mLayout = null;
	private DisplayMetrics mMetrics = new DisplayMetrics();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        Log.i(TAG,"WindowPosition.onCreate");

        setContentView(R.layout.window_position);      
        
        mLayoutScreenTop = GlobalState.layoutScreenY;
        
        initMetrics();
        
        ViewGroup vg = (ViewGroup) findViewById(R.id.vg);
        
        mLayout = vg;
        
        vg.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent event) {
    
                Log.d(TAG,"WindowPosition-vg.onTouch; event is "+event);
               	
                // With no grab recorded, the container declines the event.
                if(selected_item == null) {
    
                    return false;
                }

                int x = 0;
                int y = 0;
                
                switch (event.getAction()) {
                
	                case MotionEvent.ACTION_DOWN: {
	                
	                    Log.d(TAG,"WindowPosition-vg.onTouch; ACTION_DOWN");
	                    
	                    break;
	                }
	                
	                case MotionEvent.ACTION_UP:
	                
	                    Log.d(TAG,"WindowPosition-vg.onTouch; ACTION_UP");

	                    mWindowScreenY = currentY + mLayoutScreenTop; 	// convert to screen Y (absolute y coordinate on screen)
	                    
	        		    // Example: a top margin of 300 with the container at screen Y 210 stores
	        		    // 510.
	        		    storeShared( mWindowScreenY );
	        		    
	                    selected_item = null;
	                    
	                    break;

	                case MotionEvent.ACTION_MOVE:
	                
	                    Log.d(TAG,"WindowPosition-vg.onTouch; ACTION_MOVE");

	                    // Event coordinates are relative to the container, so subtracting the grab
	                    // offset gives the image's new top-left.
	                    x = (int) event.getX() - offset_x;
	                    y = (int) event.getY() - offset_y;
	                    
	                    int maxX = getWindowManager().getDefaultDisplay().getWidth() - 200;
	                    int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

	                    // Keeps the image's bottom on screen: with screen height 1920, image
	                    // height 100 and container top 210, y is capped at 1610.
	                    if (y > screenHeight - selected_item.getHeight() - mLayoutScreenTop )
	                    	y = screenHeight - selected_item.getHeight() - mLayoutScreenTop;
	                    // The lowest allowed margin is minus the status bar height, letting the
	                    // image slide that far above the container's top.
	                    if (y < -mStatusBarHeight)
	                    	y = -mStatusBarHeight;	         
	                    
	                    // Only the vertical position is changed
	                    x = mLeft;
	                    
                        // A fresh LayoutParams on each move replaces the image's params, which
                        // requests a new layout with the new margin.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                              new ViewGroup.MarginLayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)
                                 );
                        
                 		lp.setMargins(x, y, 0, 0);
                        
                 		selected_item.setLayoutParams(lp);                 		
                 		
	                    currentX = x;
	                    currentY = y;
	                    
	                    break;
	                
	                default:
                	
	                    break;
                }
                
               	boolean result = true;
               	
               	// Returning true for every event, including ACTION_DOWN, keeps the container
               	// receiving the rest of the gesture.
               	Log.d(TAG,"WindowPosition-vg-onTouch; returning "+true);
                
                return result;
            }
        });
        
        mImage = (ImageView) findViewById(R.id.dragndrop_img);        
       
        mImage.setOnTouchListener(new View.OnTouchListener() {
        	
            @Override
            public boolean onTouch(View view, MotionEvent event) {
            
               Log.d(TAG,"WindowPosition-img-onTouch; event is "+event);
               
               boolean result = true;
               
                switch (event.getAction()) {
               	
	               	case MotionEvent.ACTION_DOWN:
	               	
	               		Log.d(TAG,"WindowPosition-img-onTouch; ACTION_DOWN");
	               		
	                    // Grab offset inside the image, in the image's own coordinates.
	                    offset_x = (int) event.getX();
	                    offset_y = (int) event.getY();
	                    
	                    // A press outside the image's height leaves result true and selected_item
	                    // unset, so the image consumes the press and no drag starts.
	                    if (offset_y  < 0 || offset_y > view.getHeight() ) {
	                    
	                    	Log.d(TAG,"WindowPosition-img-onTouch; outside area");
							
							break;
	                    }
	                    
	                    selected_item = view;
	                    mLeft = view.getLeft();
	                    // A release without a move stores the position the image already has.
	                    currentY = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
	                    
	                    int[] coord = new int[2];
	                    // Measures the container's screen position at each grab, so the save on
	                    // release uses the current value.
	                    mLayout.getLocationOnScreen(coord);

	                    mLayoutScreenTop = coord[1];

						Log.d(TAG,"WindowPosition-img-onTouch; mLayoutScreenTop = "+mLayoutScreenTop);
						
						// Declining the press hands it to the container, whose listener then gets
						// the following moves and the release.
						result = false;
	                    
	                    break;
	                case MotionEvent.ACTION_UP:
	                    Log.d(TAG,"WindowPosition-img-onTouch; ACTION_UP;");
	                    result = false;
	                    
	                    break;
	                    
	                case MotionEvent.ACTION_MOVE:
	                    Log.d(TAG,"WindowPosition-img-onTouch; ACTION_MOVE;");
	                    
						result = false;
						
						break;
						
	                default:
	                	
	                	result = false;
	                	
	                	break;
                }
                
            	Log.d(TAG,"WindowPosition-img-onTouch; returning "+result);
            	
                return result;
            }
        });

		Log.i(TAG,"WindowPosition.onCreate; testing mLayoutScreenTop = " + mLayoutScreenTop);
		Log.i(TAG,"WindowPosition.onCreate; testing mStatusBarHeight = " + mStatusBarHeight);
        
		// Places the image at once only when both the container top and the status bar height are
		// already known; otherwise it waits for layout.
		if (  (mLayoutScreenTop > 0)
			&&
			  (mStatusBarHeight > 0)) { 
        
		    String s = readShared();
		    
			Log.d(TAG,"WindowPosition.onCreate; Read window position "+s);

            // "NA" is readShared's marker for no saved position; the default is the status bar
            // height plus a density-scaled constant.
            if (s.equals("NA")) {
            	
            	mWindowScreenY = mStatusBarHeight + scale(Constants.DEFAULT_WINDOW_POSITION);
            } else {
                
        	    mWindowScreenY = Integer.parseInt(s);
            }
            
            LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
                    new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                 );
            
            // Converts screen Y back to a margin: a saved 510 with the container at 210 gives a
            // margin of 300.
            lp0.topMargin = mWindowScreenY - mLayoutScreenTop;
           
     	    lp0.gravity = Gravity.CENTER_HORIZONTAL;
     		
     		mImage.setLayoutParams(lp0);
     		
     		Log.d(TAG,"WindowPosition.onCreate; lp0.topMargin = "+lp0.topMargin);
     		Log.d(TAG,"WindowPosition.onCreate; mLayoutScreenTop = " + mLayoutScreenTop);
		} else {
    		
	        final View layoutView = findViewById(R.id.vg);
    		// post runs the block after the view is attached and laid out, when the window frame
    		// and view positions are available.
    		layoutView.post(new Runnable(){
	
		    	@Override
		    	public void run() {
			            
					Rect rectG = new Rect();
		    	    Window window = getWindow();
		    	    layoutView.getWindowVisibleDisplayFrame(rectG);
		    	    // The top of the visible display frame is where the area below the status bar
		    	    // starts.
		    	    mStatusBarHeight = rectG.top;	// Height between top and bottom of Status bar
			            
					// The top of the window's content view is taken as the container's screen top
					// from here on.
					mLayoutScreenTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
					
					// The gap between the content top and the status bar is only logged.
					int mActionBarHeight = mLayoutScreenTop - mStatusBarHeight;
			            
					Log.d(TAG,"WindowPosition-Runnable.run; mStatusBarHeight = " + mStatusBarHeight);
					Log.d(TAG,"WindowPosition-Runnable.run; mLayoutScreenTop = " + mLayoutScreenTop);
					Log.d(TAG,"WindowPosition-Runnable.run; titleBarHeight = " + mActionBarHeight);

				    String s = readShared();
				    
					Log.d(TAG,"WindowPosition.onCreate; Read window position "+s);

		            if (s.equals("NA")) {
		            	
		            	mWindowScreenY = mStatusBarHeight + scale(Constants.DEFAULT_WINDOW_POSITION);
		            } else {
		                
		        	    mWindowScreenY = Integer.parseInt(s);
		            }
		            
		            LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
		                    new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		                 );
		            
		            lp0.topMargin = mWindowScreenY - mLayoutScreenTop;
		           
		     	    lp0.gravity = Gravity.CENTER_HORIZONTAL;
		     		
		     		mImage.setLayoutParams(lp0);
			   	} 
	    	});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		// add the menu item that restores the default position
		menu.add(Menu.NONE, MENU_DEFAULT, Menu.NONE, R.string.menu_position_default).setIcon(
				android.R.drawable.ic_menu_revert);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		boolean result = true;
		
		switch (item.getItemId()) {
		
			case MENU_DEFAULT:
			
				// Resets to the default position, moves the image there and saves it at once,
				// without a drag.
				mWindowScreenY = mStatusBarHeight + scale(Constants.DEFAULT_WINDOW_POSITION);
				
	            LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
	                    new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	                 );
	            
	            lp0.topMargin = mWindowScreenY - mLayoutScreenTop;
	           
	     	    lp0.gravity = Gravity.CENTER_HORIZONTAL;
	     		
	     		mImage.setLayoutParams(lp0);
	     		
	    		storeShared( mWindowScreenY );
	     		
	     		Log.d(TAG,"WindowPosition.onMenuItemSelected; mWindowScreenY = "+mWindowScreenY);
	     		Log.d(TAG,"WindowPosition.onMenuItemSelected; mLayoutScreenTop = "+ mLayoutScreenTop );
	     		Log.d(TAG,"WindowPosition.onMenuItemSelected; lp0.topMargin = "+ lp0.topMargin);
				
				break;
				
			default:
				
				// Other items go to the Activity's default handling.
				result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}
 
	/**
	 * Lets a caller set the container's screen top; the next grab overwrites it with a measured
	 * value.
	 */
	public void setLayoutScreenY(int screenY) {
		
		mLayoutScreenTop = screenY;
	}
    
	private String readShared() {
    	
        // Read from the sharedPreferences private repository
        prefsPrivate = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
	    
	    // Returns "NA" when nothing has been saved yet.
	    String s = prefsPrivate.getString(KEY_POSITION, "NA");

	    return s;
    }
	
    private void storeShared(int screenY) {

        // Write to the sharedPreferences private repository
        prefsPrivate = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefsPrivate.edit();

        // Both values are saved as decimal strings, which onCreate parses back with
        // Integer.parseInt.
        String position = "" + screenY;
        String statusBarHeight = "" + mStatusBarHeight;
        
        Log.i(TAG,"WindowPosition.storeShared; storing shared preference WINDOW_POSITION to "+position);
        
        editor.putString(KEY_POSITION, position);
        
        Log.i(TAG,"WindowPosition.storeShared; storing shared preference KEY_STATUS_BAR_HEIGHT to "+statusBarHeight);

        editor.putString(KEY_STATUS_BAR_HEIGHT, statusBarHeight);
        
        // commit writes synchronously, so the values are stored before the next read.
        editor.commit();
    }
    
    private void initMetrics() {
    	
		((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(mMetrics);
	}
    
    // scale virtual pixels to real pixels
    private int scale (int pixels) {
    	
    	// Rounds to the nearest pixel: 100 units at density 3.0 gives 300.5, truncated to 300.
    	return (int) ((double) pixels * mMetrics.density + 0.5);
    }
}
