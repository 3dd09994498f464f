/*
 * Makes a touch target act on how long it is held. A short press opens the log list when
 * LogUtil.logAvailable is true, or the home screen otherwise. A press held past 5 seconds flips
 * LogUtil.logAvailable, vibrates and cancels the redirect. On each press a background thread posts
 * a time check to the listener's Handler every 100 ms until the press ends or the check fires. The
 * touch callback and that thread coordinate through shared boolean fields. Callers attach the view
 * listener from getOnTouchListener().
 */
package by.dalviria.dayaz.android.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

public class ClickListener {
	
	private Handler handler = new Handler();
	private Context context;
	private boolean cancelThread;
	private boolean redirect;
	private boolean threadRunning;
	private Vibrator vibrator;
	
	public ClickListener(Context context) {
		this.context = context;
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				redirect = true;
				threadRunning = false;
				cancelThread = false;
				// startTime is static, so every ClickListener instance shares one press start
				// time.
				startTime = System.currentTimeMillis();
				handleDown();
				// Returning true on ACTION_DOWN claims the gesture, so ACTION_UP is delivered to
				// this listener.
				ret = true;
				break;
			case MotionEvent.ACTION_UP:
				handleUp();
				// getTime clears redirect when a long press toggles logging, so that release opens
				// nothing.
				if(redirect) {
					if(LogUtil.logAvailable){
						ActivityStarter.startLogListActivity(context);
					} else {
						ActivityStarter.startHomeActivity(context);
					}
				}
				ret = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				// The press ends without a release, as when a parent takes the gesture: polling
				// stops and nothing opens.
				handleUp();
				break;
			}
			return ret;
		}
	};
	
	public View.OnTouchListener getOnTouchListener() {
		return this.onTouchListener;
	}

	private void handleDown() {
		// ACTION_DOWN has just reset threadRunning to false, so a new polling thread starts on
		// every press.
		if(!threadRunning) {
			startThread();
		}
	}
	
	private void startThread() {
		Thread thread = new Thread() {
			
			public void run() {
				threadRunning = true;
				// The loop ends only when cancelThread is set, which happens on release, on
				// cancel, or when the 5-second check fires. Each pass posts getTime to the
				// Handler's thread and then sleeps 100 ms.
				while (!cancelThread) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							getTime();
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new RuntimeException("RuntimeException", e);
					}
				}
			}
			
		};
		thread.start();
		
	}

	private void handleUp() {
		cancelThread = true;
	}
	
	static long startTime;

	// a press held longer than 5 seconds toggles log availability instead of redirecting
	private void getTime() {
		Long time = System.currentTimeMillis() - startTime;
		// For example, a press starting at t=0 is checked at about 100 ms, 200 ms and so on. The
		// first check after 5000 ms toggles the flag once and sets cancelThread, so checks already
		// posted do nothing.
		if(time > 5000 && !cancelThread) {
			redirect = false;
			if(LogUtil.logAvailable) {
				LogUtil.logAvailable = false;
			} else {
				LogUtil.logAvailable = true;
			}
			vibrator.vibrate(300);
			cancelThread = true;
			threadRunning = false;
		}
	}

}
