/*
 * Hosts the game on a SurfaceView whose GameThread runs a loop of input handling, processing and
 * drawing. Key and touch callbacks arrive on the UI thread and are appended to mMessages under
 * msgLock. The game thread copies each batch into mTmpMessages and dispatches it to Hub.Levels
 * outside the lock, then draws the scene, a pause or orientation screen, a debug info strip and a
 * volume overlay. A dialog is requested by sending DlgMsgHandler a Message whose arg1 is
 * LAUNCH_DIALOG_FROM_DRAW_THREAD and whose obj is a DialogMsgStruct; the chosen button comes back
 * to the queue as a QUERY_RESULT through doQueryVal. The thread starts when the surface is
 * created, but it only advances once go() sets mAllow and the window is visible; killThread clears
 * Hub.ThreadRun and joins the thread.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;
import evvadex.jewels.MenuLevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorListener;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GameProcessor extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Values of Message.arg1 that DlgMsgHandler acts on: EXIT_GAME_FROM_DRAW_THREAD exits the
	 * game, and LAUNCH_DIALOG_FROM_DRAW_THREAD shows the dialog described by Message.obj.
	 */
	public static final int EXIT_GAME_FROM_DRAW_THREAD = 2000;
	public static final int LAUNCH_DIALOG_FROM_DRAW_THREAD = 1000;
	
	/**
	 * Values of DialogMsgStruct.dialog_type, which choose the dialog that DlgMsgHandler builds.
	 */
	public static final int MESSAGE_BOX = 1;
	public static final int QUERY_BOX = 0;
	public static final int QUERY_TEXT_BOX = 2;

	/**
	* Pointer to the rendering and processing thread.
	*/
	private GameThread mThread = null;

	/**
	* Handle to the surface manager object we interact with
	*/
	private SurfaceHolder mHolder = null;

	/**
	* Message codes passed to the thread
	*/
	public static final int NONE = 0;

	/**
	 * Values of ControlMessage.message. A slot holding NONE counts as empty: flipMessages skips
	 * it, and clearNonDlgMessagesSafe writes NONE over discarded input.
	 */
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int TOUCH_UP = 3;
	public static final int TOUCH_DOWN = 4;
	public static final int TOUCH_MOVE = 5;
	public static final int TOUCH_CANCEL = 6;
	public static final int QUERY_RESULT = 7;
	public static final int BUTTON_UP = 8;
	public static final int BUTTON_DOWN = 9;
	public static final int ACCEL = 9;
	public static final int AXIS = 9;

	/**
	 * One queued input event; the meaning of the vals depends on message. Touches put x in val1
	 * and y in val2. Keys put the key code in val1 and the ALT/SHIFT/SYM bitmask in val2.
	 * QUERY_RESULT puts the button's code in val1, and val0 is 1 when a text answer was stored in
	 * lastQueryVal.
	 */
	public static class ControlMessage {
		public int message = 0;
		public int val0 = 0;
		public int val1 = 0;
		public int val2 = 0;
	}

	/**
	 * Payload carried in Message.obj for a dialog request: str1 is the prompt, str2 is the preset
	 * text for QUERY_TEXT_BOX, and val1 and val2 are the result codes returned by the positive and
	 * negative buttons.
	 */
	public static class DialogMsgStruct{
		public String str1 = "";
		public String str2= "";
		public int val1 = 0;
		public int val2 = 0;
		public int dialog_type = 0;
	}

	/**
	 * Built with the no-argument Handler constructor, so messages are handled on the looper of the
	 * thread that constructed this view, not on the game thread. Hub.DialogShown is set just
	 * before a dialog is shown, and each button listener clears it; while it is set, onTouchEvent
	 * drops touches.
	 */
	public Handler DlgMsgHandler = new Handler() {
		@Override
	    public void handleMessage(Message m) {
			if (m.arg1 == EXIT_GAME_FROM_DRAW_THREAD) Hub.ExitGame();

			if (m.arg1 == LAUNCH_DIALOG_FROM_DRAW_THREAD) {
				if (m.obj != null) {
					if (m.obj instanceof DialogMsgStruct) {
						DialogMsgStruct dlg_msg = (DialogMsgStruct)m.obj;
						
						AlertDialog.Builder dlgbldr = null;
						
						// An unknown dialog_type leaves dlgbldr null, so no dialog is shown.
						switch (dlg_msg.dialog_type) {
						   case QUERY_BOX:
							   dlgbldr = new AlertDialog.Builder(Hub.MainContext);
			                   dlgbldr.setIcon(R.drawable.alert_dialog_icon);
			                   dlgbldr.setTitle("Jewellust");
			                   dlgbldr.setMessage(dlg_msg.str1);
			                   // Copied into finals so that the anonymous button listeners can
			                   // capture them.
			                   final int yes_code = dlg_msg.val1;
			                   final int no_code = dlg_msg.val2;
			                   dlgbldr.setCancelable(false);
			                   dlgbldr.setPositiveButton("是", new DialogInterface.OnClickListener() {
			                       public void onClick(DialogInterface dialog, int whichButton){ 
			                    	 // The result is queued only while the thread still exists;
			                    	 // DialogShown is cleared either way.
			                    	 if (Hub.Processor.getThread() != null) 
			                    	   Hub.Processor.getThread().doQueryVal(yes_code, null);
			                    	   Hub.DialogShown = false;
			                       }
			                   });
			                   dlgbldr.setNegativeButton("否", new DialogInterface.OnClickListener() {  
			                       public void onClick(DialogInterface dialog, int whichButton){ 
			                    	   if (Hub.Processor.getThread() != null) 
				                    	   Hub.Processor.getThread().doQueryVal(no_code, null);
				                       Hub.DialogShown = false;
			                       }
			                   });
						   break;
						   case MESSAGE_BOX:
							   dlgbldr = new AlertDialog.Builder(Hub.MainContext);
			                   dlgbldr.setIcon(R.drawable.alert_dialog_icon);
			                   dlgbldr.setTitle("Jewellust");
			                   dlgbldr.setMessage(dlg_msg.str1);
			                   dlgbldr.setCancelable(false);
			                   final int ok_code = dlg_msg.val1;
			                   dlgbldr.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			                       public void onClick(DialogInterface dialog, int whichButton){ 
			                    	  if (Hub.Processor.getThread() != null) 
			                    	   Hub.Processor.getThread().doQueryVal(ok_code, null);
			                    	   Hub.DialogShown = false;
			                       }
			                   });
							   break;
						   case QUERY_TEXT_BOX:
							   dlgbldr = new AlertDialog.Builder(Hub.MainContext);
							   LayoutInflater factory = LayoutInflater.from(Hub.MainContext);
							   View textEntryView = null;
							   try {
								   textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
							   } catch (Exception e) {
								   e.printStackTrace();
							   }
							   TextView v1 = (TextView)textEntryView.findViewById(R.id.profilename_view);
							   final EditText e1 = (EditText)textEntryView.findViewById(R.id.profilename_edit);
							   // Keeps only ASCII letters, digits and underscore from each
							   // insertion, so typing "ab-c!" yields "abc". Once the field already
							   // holds 10 characters, each insertion is replaced by an empty
							   // string.
							   InputFilter[] alpha_numeric = {new InputFilter() {
								    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
								    	if (dest.toString().length() < 10) {
									    	String filtered = "";
									        for (int i = 0; i < source.length(); i++) {
									            char ch = source.charAt(i);
									            if (((ch>='A') && (ch<='Z')) || (ch=='_') || ((ch>='a') && (ch<='z')) ||
									            	((ch>='0') && (ch<='9'))) //only latin letters, digits and underscore allowed
									            	filtered += ch;
									        }
									        return filtered;
								    	} else return "";
								    }
								}};
							   e1.setFilters(alpha_numeric);
							   v1.setText(dlg_msg.str1);
							   e1.setText(dlg_msg.str2);
							   dlgbldr.setView(textEntryView);
							   dlgbldr.setIcon(R.drawable.alert_dialog_icon);
			                   dlgbldr.setTitle("Jewellust");
			                   dlgbldr.setCancelable(false);
			                   final int yes_code2 = dlg_msg.val1;
			                   final int no_code2 = dlg_msg.val2;
			                   dlgbldr.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                       public void onClick(DialogInterface dialog, int whichButton){ 
			                    	   if (Hub.Processor.getThread() != null) 
				                    	   Hub.Processor.getThread().doQueryVal(yes_code2, e1.getText().toString());
			                    	   Hub.DialogShown = false;
			                       }
			                   });
			                   dlgbldr.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
			                       public void onClick(DialogInterface dialog, int whichButton){ 
			                    	   if (Hub.Processor.getThread() != null) 
				                    	   Hub.Processor.getThread().doQueryVal(no_code2, null);
				                       Hub.DialogShown = false;
			                       }
			                   });
							   break;
						}
						if (dlgbldr != null) {
							Hub.DialogShown = true;
							dlgbldr.show();
						}
    					// Drops the payload reference once the dialog has been built.
    					m.obj = null;
					}
				}
			}
	    }
	};

	/**
	* Creates the view and its game thread.
	*
	* @param context 
	**/
	public GameProcessor(Context context) {
		super(context);

		setFocusable(true);
		setFocusableInTouchMode(true);
		mHolder = getHolder();
		mHolder.addCallback(this);

		// Set before the thread exists so that run's loop does not exit at once; mAllow stays
		// false until go() is called.
		Hub.ThreadRun = true;
		mThread = new GameThread(mHolder, Hub.MainContext);
		mThread.mAllow = false;
	}

	/**
	* Allows to launch the main game procedure
	* 
	*/
	public void go() {
		// Until this is set, run only sleeps in 100 ms steps, even when the surface is visible.
		mThread.mAllow = true;
	}

	/**
	* Call to obtain GameThread class
	* 
	*/
	public GameThread getThread() {
		return mThread;
	}

	/**
	* Overrides standard windows focus changing callback
	*
	* @param hasWindowFocus
	*/
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing focus stops both updates and drawing; run then idles in 100 ms sleeps until focus
		// returns.
		if (mThread != null) {
			if(!hasWindowFocus) {
				mThread.mVisible = false;
			} else {
				mThread.mVisible = true;
			}
		}
	}

	/**
	* Callback reaction to changing size of the surface.
	*/
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	/**
	* Callback to invoke when the Surface is created.
	*/
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so a later surface creation makes start throw
		// IllegalThreadStateException, which is caught and printed. The existing thread then
		// resumes through mVisible alone.
		if (mThread != null) {
			mThread.mVisible = true;

			try {
				mThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	* Callback to invoke when the Surface is destroyed.
	*/
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only hides the thread; it keeps looping and idles until the surface is visible again.
		if (mThread != null) {
			mThread.mVisible = false;
		}
	}

	/**
	* Allows to safely destroy the rendering thread.
	*/
	public void killThread() {
		if (mThread != null) {
			// Makes run's while loop exit after its current pass, which the join below waits for.
			Hub.ThreadRun = false;

			boolean bkill = true;
			while (bkill) {
				// An interrupt retries the join; any other exception is logged and the wait is
				// abandoned, but mThread is still cleared.
				try {
					mThread.join();
					bkill = false;
				} catch (InterruptedException e) {
				} catch (Exception e) {
					Hub.Log(e);
					break;
				}
			}

			mThread = null;
		}
	}

	/**
	* Standard callback to report on pressing a key.
	* 
	* @param keyCode The key code.
	* @param msg The KeyEvent object that defines the button action
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean res = false;

		// Returning false leaves the menu and call keys to the system.
		if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_CALL)) {
			res = false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK is consumed on press; its action happens in onKeyUp.
			res = true;
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Volume keys are always consumed, so the system volume does not change; the game
			// thread adjusts Hub.AudioVolume itself when it sees the KEY_DOWN.
			if (mThread != null) {
				if (!mThread.isPaused())
					mThread.doKeyDown(keyCode, msg);
			}
			
			res = true;
		} else {
			// While the game is paused, returning false leaves other keys to default handling.
			if (mThread == null) {
				res = false;
			} else {
				if (mThread != null) {
					if (mThread.isPaused()) 
						res = false;
					else 
						res = mThread.doKeyDown(keyCode, msg);
				} else 
					res = mThread.doKeyDown(keyCode, msg);
			}
		}

		return res;
	}

	/**
	* Standard callback to report on releasing a key.
	* 
	* @param keyCode The key code.
	* @param msg The KeyEvent object that defines the button action
	*/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean res = false;

		if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_CALL)) {
			res = false;
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Mirrors onKeyDown: volume key releases are queued unless the game is paused, and
			// they are consumed either way.
			if (mThread != null) {
				if (!mThread.isPaused())
					mThread.doKeyUp(keyCode, msg);
			}
			
			res = true;
		} else {
			if (mThread == null) {
				res = false;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// BACK opens a confirm dialog only when no dialog or fade is showing and the game
				// is running. Otherwise it just clears DialogShown and is still consumed.
				if (!Hub.DialogShown && !Hub.FadeShown && mThread != null && !mThread.isPaused()) {
					if (Hub.MainContext != null) {
						AlertDialog.Builder dlgbldr = new AlertDialog.Builder(Hub.MainContext);
		                dlgbldr.setIcon(R.drawable.alert_dialog_icon);
		                dlgbldr.setTitle("宝石欲望");
		                // In the "menu" level, confirming exits the game. Elsewhere, confirming
		                // sets userExit, saves, stops the looping sound, runs proceedWithFinal if
		                // the level is "final", resets the menu page and starts "menu".
		                if (Hub.Levels.getActiveGameName().equals("menu")) {
		                	dlgbldr.setMessage("退出游戏?");
		                    dlgbldr.setPositiveButton("是", new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int whichButton){ 
		                    	   Hub.DialogShown = false;
				                   Hub.ExitGame();
		                       }
		                    });
		                    dlgbldr.setNegativeButton("否", new DialogInterface.OnClickListener() {  
		                       public void onClick(DialogInterface dialog, int whichButton){ 
		                    	   Hub.DialogShown = false;
		                       }
		                    });
		                } else {
		                	dlgbldr.setMessage("退出到主菜单?");
		                    dlgbldr.setPositiveButton("是", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton){ 
		                     	   Hub.DialogShown = false;
				                   Hub.Game.getMainData().userExit = true;
				                   Hub.Game.saveAll();
				                   Hub.Sound.stopLoopSound();
				                   if (Hub.Levels.getActiveGameName().equals("final")) {
                                       Hub.Game.proceedWithFinal();
				                   }
                                   MenuLevel ml = (MenuLevel)Hub.Levels.get("menu");
                                   ml.resetPageNo();
				                   Hub.Game.startGameLevel("menu");
		                        }
		                     });
		                     dlgbldr.setNegativeButton("否", new DialogInterface.OnClickListener() {  
		                        public void onClick(DialogInterface dialog, int whichButton){ 
		                     	   Hub.DialogShown = false;
		                        }
		                     });
		                }
		                Hub.DialogShown = true;
		                dlgbldr.show();
					}
					res = true;
				} else {
					Hub.DialogShown = false;
					res = true;
				}
			} else {
				// doKeyUp returns false for codes outside 0..128 and during the input delay.
				res = mThread.doKeyUp(keyCode, msg);
			}
		}

		return res;
	}

	/**
	* Standard callback to report on touching the screen.
	* 
	* @param event MotionEvent object which contains all info about touching
	*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;

		if (mThread == null) {
			res = false;
		} else {
			// Touches are dropped and false is returned while the orientation screen, a fade or a
			// dialog is up, and while the game is paused.
			if (Hub.Orientation ||
				Hub.FadeShown || 
				Hub.DialogShown) res = false;
			else {
				if (mThread != null) {
					if (mThread.isPaused()) 
						res = false;
					else 
						res = mThread.doTouchEvent(event);
			  } else 
				  res = mThread.doTouchEvent(event);
			}
		}

		return res;
	}

	/**
	* Main thread of the engine.
	*/
	public static class GameThread extends Thread {
		/**
		 * Bit flags combined into val2 of KEY_DOWN and KEY_UP messages; for example, Alt with
		 * Shift gives 3.
		 */
		public static final int ALT_PRESSED = 1;
		public static final int SHIFT_PRESSED = 2;
		public static final int SYM_PRESSED = 4;

		/**
		 * mMode starts at 0, which is neither value, so isPaused is false until run sets
		 * STATE_RUNNING.
		 */
		public static final int STATE_PAUSE = 5;
		public static final int STATE_RUNNING = 4;

		/**
		 * Guards mMessages, mMessageIterator, lastQueryVal and the m_keys writes between the UI
		 * callbacks and the game loop.
		 */
		private Lock msgLock = new ReentrantLock();

		/**
		* The state of the game. One of RUNNING, PAUSE
		*/
		private int mMode = 0;

		/**
		* Indicate whether the surface has been created & is ready to draw
		*/
		boolean mVisible = false;

		/**
		* Show whether the thread is allowed to update
		*/
		private boolean mAllow = false;

		/**
		* show whether the thread has rotation status
		*/
		public boolean bRot = false;

		/**
		* Handle to the surface manager object we interact with
		*/
		private SurfaceHolder mSurfaceHolder = null;

		/**
		 * Double buffer: callbacks append to mMessages, and run copies the non-NONE entries into
		 * mTmpMessages under the lock, then dispatches them without holding it. Both arrays hold
		 * preallocated slots that are reused in place.
		 */
		private ControlMessage[] mMessages = null;
		private ControlMessage[] mTmpMessages = null;
		private int mMessageIterator = 0;
		private int mTmpMessageIterator = 0;

		private Sprite mPauseSprite = null;
		private Sprite mOrientSprite = null;

		//sound volume sprites
		private Sprite mSndBgSprite = null;
		private Sprite mSndOn = null;
		private Sprite mSndOff = null;
		private Sprite mSndProgress = null;

		//no msg delay 
		private float mNoMsgDelay = 0.0f;

		//last query box value
		private String lastQueryVal = "";

		private SensorListener sensLister = new OrientationListener(this);

		/**
		* Standard constructor
		*   without any modification
		* 
		* @param surfaceHolder The SurfaceHolder object that handles the SurfaceView object
		* @param context The application context (unused)
		*/
		public GameThread(SurfaceHolder surfaceHolder, Context context) {
			// Each array gets 100 slots allocated once here, so queuing an input event creates no
			// objects.
			mTmpMessages = new ControlMessage[100];
			mMessages = new ControlMessage[100];

			for (int n = 0; n < 100; n++) {
				mTmpMessages[n] = new ControlMessage();
				mMessages[n] = new ControlMessage();
			}

			mSurfaceHolder = surfaceHolder;

			// 129 entries cover key codes 0 to 128, the range that doKeyDown and doKeyUp accept.
			m_keys = new boolean[129];

			for (int n = 0; n < m_keys.length; n++)
				m_keys[n] = false;

			Hub.DialogShown = false;

			mDbgPaint = new Paint();
			mDbgPaint.setSubpixelText(true);
			mDbgPaint.setAntiAlias (true);
			mDbgPaint.setStrokeWidth(5.0f);
			mDbgPaint.setStrokeCap(Paint.Cap.ROUND);
			mDbgPaint.setTextSize(10.0f);
			mDbgPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
			mDbgPaint.setColor(Color.GREEN);

			// Centres the pause image on a 320 by 480 layout; for example, a 100x40 bitmap is
			// placed at (110, 220).
			mPauseSprite = new Sprite("pause", "img/common/pause.png");
			mOrientSprite = new Sprite("pause", "img/common/orient.png");
			mOrientSprite.setPos(167, 81);

			mPauseSprite.setPos((320 - mPauseSprite.getBitmap().getWidth()) / 2, (480 - mPauseSprite.getBitmap().getHeight()) / 2);

			//sound volume overlay sprites
			mSndBgSprite = new Sprite("snd_bg", "img/common/snd_bg.png");
			mSndOn = new Sprite("snd_bg", "img/common/ic_volume.png");
			mSndOff = new Sprite("snd_bg", "img/common/ic_volume_off.png");

			mSndProgress = new Sprite("snd_bg", "img/common/progress.png");

			mSndOn.setPos(135, 50);
			mSndOff.setPos(135, 50);
			mSndBgSprite.setPos(22, 23);
			mSndProgress.setPos(53, 114);

			mSndBgSprite.getPaint().setDither(true);
			mSndOn.getPaint().setDither(true);
			mSndOff.getPaint().setDither(true);
			mSndProgress.getPaint().setDither(true);
		}

		/**
		* Safely get last query value
		* 
		* @return String - last query value
		*/
		public String getLastQueryValue() {
			// Returns the text from the latest doQueryVal that carried one; a query answered
			// without text leaves the earlier value.
			msgLock.lock();
			String tmp_query_val = "";

			try {
				tmp_query_val = lastQueryVal;
			} finally {
				msgLock.unlock();
			}

			return tmp_query_val;
		}

		/**
		 * Fills the next free slot. Once all slots are used, further events are dropped until run
		 * drains the queue. Callers in this class hold msgLock around this call.
		 */
		final void addMessage(int message, int val1, int val2, int val0) {
			if (mMessageIterator <= mMessages.length - 1) {
				mMessages[mMessageIterator].message = message;
				mMessages[mMessageIterator].val1 = val1;
				mMessages[mMessageIterator].val2 = val2;
				mMessages[mMessageIterator].val0 = val0;
				mMessageIterator++;
			}
		}

		private void clearMessages() {
			mMessageIterator = 0;
		}

		/**
		* Clears all messages except query results in both message lists
		* and suspends input handling for a short delay.
		*/
		public void clearNonDlgMessagesSafe() {
			// Slots are set to NONE rather than removed, so the counts stay unchanged and the copy
			// and dispatch loops skip them. Dialog answers are kept so that a pending query still
			// gets its result.
			msgLock.lock();

			try {
				for (int n = 0; n < mMessageIterator; n++) {
					if (mMessages[n].message != QUERY_RESULT)
						mMessages[n].message = NONE; //clear all info except of msg_box/query_box results
				}

				for (int n = 0; n < mTmpMessageIterator; n++) {
					if (mTmpMessages[n].message != QUERY_RESULT)
						mTmpMessages[n].message = NONE; //clear all info except of msg_box/query_box results
				}

				// run counts this down by TimeQuantum each frame; until it reaches 0,
				// doTouchEvent, doKeyDown and doKeyUp reject input.
				mNoMsgDelay = 1.0f; //ignore input for one second
			} finally {
				msgLock.unlock();
			}
		}

		private void clearTmpMessages() {
			mTmpMessageIterator = 0;
		}

		/**
		 * Compacts while copying: for example, TOUCH_DOWN, NONE, TOUCH_UP become two entries. It
		 * must run under msgLock, and run calls clearMessages right after it.
		 */
		private void flipMessages() {
			mTmpMessageIterator = 0;
			for (int n = 0; n < mMessageIterator; n++) {
				if (mMessages[n].message != NONE) {
					mTmpMessages[mTmpMessageIterator].message = mMessages[n].message;
					mTmpMessages[mTmpMessageIterator].val1 = mMessages[n].val1;
					mTmpMessages[mTmpMessageIterator].val2 = mMessages[n].val2;
					mTmpMessages[mTmpMessageIterator].val0 = mMessages[n].val0;
					mTmpMessageIterator++;
				}
			}
		}

		public boolean doTouchEvent(MotionEvent event) {
			// Checked before the lock is taken; a rejected touch returns false.
			if (mNoMsgDelay > 0.0f) return false;

			msgLock.lock();

			int v = 0;

			try {
				// Any other action leaves v at NONE, which is queued but then dropped by
				// flipMessages.
				switch (event.getAction()) {
					case MotionEvent.ACTION_CANCEL:
						v = TOUCH_CANCEL;
						break;
					case MotionEvent.ACTION_DOWN:
						v = TOUCH_DOWN;
						break;
					case MotionEvent.ACTION_UP:
						v = TOUCH_UP;
						break;
					case MotionEvent.ACTION_MOVE:
						v = TOUCH_MOVE;
						break;
				}

				// Coordinates are truncated to whole pixels.
				addMessage(v, (int)event.getX(), (int)event.getY(), 0);
			} finally {
				msgLock.unlock();
			}

			return true;
		}

		// Key events to track
		private boolean[] m_keys; // Array that hold the keys that is being pressed

		// Is the key being pressed?
		public boolean getKeyStatus(int keyCode) {
			// Codes outside 0..128 read as not pressed.
			if ((keyCode >= 0) && (keyCode <= 128)) return m_keys[keyCode];
			else return false;
		}

		public boolean doKeyDown(int keyCode, KeyEvent event) {
			if (mNoMsgDelay > 0.0f) return false;

			// Out-of-range codes are neither recorded in m_keys nor queued, and the method returns
			// false.
			if ((keyCode >= 0) && (keyCode <= 128)) { //check gaming keys only
				msgLock.lock();
				try {
					m_keys[keyCode] = true;
					int shift_state = 0;
					if (event.isAltPressed()) shift_state |= ALT_PRESSED;
					if (event.isShiftPressed()) shift_state |= SHIFT_PRESSED;
					if (event.isSymPressed()) shift_state |= SYM_PRESSED;
					addMessage(KEY_DOWN, keyCode, shift_state, 0);
				} finally {
					msgLock.unlock();
				}
			} else return false;

			return true;
		}

		/**
		 * Not gated by mNoMsgDelay, so dialog answers are queued even during the input delay.
		 */
		public void doQueryVal(int value, String val) {
			msgLock.lock();
			try {
				if (val != null) {
					lastQueryVal = val;
					addMessage(QUERY_RESULT, value, 0, 1);
				} else addMessage(QUERY_RESULT, value, 0, 0);
			} finally {
				msgLock.unlock();
			}
		}

		public boolean doKeyUp(int keyCode, KeyEvent event) {
			if (mNoMsgDelay > 0.0f) return false;

			if ((keyCode >= 0) && (keyCode <= 128)) { //check gaming keys only
				msgLock.lock();
				try {
					m_keys[keyCode] = false;
					int shift_state = 0;
					if (event.isAltPressed()) shift_state |= ALT_PRESSED;
					if (event.isShiftPressed()) shift_state |= SHIFT_PRESSED;
					if (event.isSymPressed()) shift_state |= SYM_PRESSED;
					addMessage(KEY_UP, keyCode, shift_state, 0);
				} finally {
					msgLock.unlock();
				}
			} else return false;

			return true;
		}

		private Rect mSoundVolumeClipRect = new Rect();

		/**
		 * Advances the overlay sprites by the frame time, and draws them only while the colour
		 * effect on the background sprite is active, so the overlay disappears on its own.
		 */
		private void doDrawSoundVolume(Canvas canvas) {
			if (mSndBgSprite != null) {
				doProcessSoundVolume(Hub.TimeQuantum);

				if (mSndBgSprite.isColorActive()) {
					mSndBgSprite.draw(canvas);
					mSndOff.draw(canvas);
					mSndOn.draw(canvas);
					mSndProgress.draw(canvas);
				}
			}
		}

		private void doProcessSoundVolume(float quant) {
			if (mSndBgSprite != null) {
				mSndBgSprite.processBase(quant);
				mSndOff.processBase(quant);
				mSndOn.processBase(quant);
				mSndProgress.processBase(quant);
			}
		}

		/**
		 * Shows the muted or the normal icon and crops the progress bar to the volume share. The
		 * clip's right edge is the bar width times AudioVolume divided by the maximum music stream
		 * volume; for example, a 200 px bar at volume 5 of 15 gives 66.
		 */
		private void setupGraphicsForSoundVolume() {
			if (mSndBgSprite != null) {
				if (Hub.AudioVolume == 0) {
					mSndOff.setVisible(true);
					mSndOn.setVisible(false);
				}
				else {
					mSndOff.setVisible(false);
					mSndOn.setVisible(true);
				}

				mSoundVolumeClipRect.left = mSoundVolumeClipRect.top = 0;
				mSoundVolumeClipRect.right = (int)(((float)mSndProgress.getBitmap().getWidth() * Hub.AudioVolume) / Hub.Audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				mSoundVolumeClipRect.bottom = mSndProgress.getBitmap().getHeight();
				mSndProgress.setClipRect(mSoundVolumeClipRect.left, mSoundVolumeClipRect.top, mSoundVolumeClipRect.right, mSoundVolumeClipRect.bottom);

				// Starts colour effects on the background, the bar and the visible icon; the
				// overlay is drawn only while the background's effect is active.
				mSndBgSprite.setColor(1, 0, 0, 0);
				mSndBgSprite.setColor(0, 0, 0, 0, 1.5f, 2);
				mSndProgress.setColor(1, 0, 0, 0);
				mSndProgress.setColor(0, 0, 0, 0, 1.5f, 2);

				if (Hub.AudioVolume == 0) {
					mSndOff.setColor(1, 0, 0, 0);
					mSndOff.setColor(0, 0, 0, 0, 1.5f, 2);
				} else {
					mSndOn.setColor(1, 0, 0, 0);
					mSndOn.setColor(0, 0, 0, 0, 1.5f, 2);
				}
			}
		}

		private long _prev = 0;
		private float _quants = 0;
		
		/**
		 * Fixed prefixes are set in instance initialisers, and digits are written after them.
		 * These buffers are reused so that drawing the info strip needs no String allocation.
		 */
		private char[] fps_str = new char[17]; { fps_str[0] = 'f'; fps_str[1] = 'p'; fps_str[2] = 's'; fps_str[3] = ':'; fps_str[4] = ' '; }
		private char[] lev_str = new char[26]; { lev_str[0] = '|'; lev_str[1] = 'L'; }
		// free memory
		private char[] mem_str = new char[18]; { mem_str[0] = '|'; mem_str[1] = 'm'; mem_str[2] = 'e'; mem_str[3] = 'm'; mem_str[4] = ':'; mem_str[5] = ' '; }
		// total memory
		private char[] tot_mem_str = new char[18]; { tot_mem_str[0] = ' '; tot_mem_str[1] = 'f'; tot_mem_str[2] = 'r'; tot_mem_str[3] = 'o'; tot_mem_str[4] = 'm'; tot_mem_str[5] = ' '; }
		
		private char[] str_tmp = new char[20];
		private char[] str_tmp2 = new char[20];
		private char[] str_out = new char[200]; 
		private int str_out_len = 0;
		
		private Paint mDbgPaint;
		
		private void doDraw(Canvas canvas) {
			if ((canvas == null) || (Hub.Levels == null)) return;

			Hub.Levels.draw(canvas); //draw stuff

			if (Hub.ShowInfo) {
				// The text is rebuilt at most once per second, and the last built str_out is drawn
				// every frame.
				if ((Hub.CurTime - _prev) >= 1000) {
					float fps = 0;
					int cnt, cnt1;
					// Scaled by 100 so that two decimals survive the integer conversion; a
					// TimeQuantum of 0.016 gives 6250.
					if (Hub.TimeQuantum > 0.0f)  fps = (1.0f / Hub.TimeQuantum) * 100.0f;

					//draw info text
					
					cnt = Utils.IntConv((int)fps, str_tmp);
					// Inserts a point before the last two digits, so 6250 becomes "fps: 62.50"
					// with length cnt + 6 = 10. Values with fewer than three digits show "fps: 0".
					if (cnt >= 3) {
						for (int i = 5; i < cnt - 2 + 5;  i++) fps_str[i] = str_tmp[i - 5];
						fps_str[cnt - 2 + 5] = '.';
						fps_str[cnt - 2 + 5 + 1] = str_tmp[cnt - 2]; fps_str[cnt - 2 + 5 + 2] = str_tmp[cnt - 1];
						cnt1 = cnt + 5 + 1;
					} else {
						fps_str[5] = '0';
						cnt1 = 6;
					}
					
					
					// Builds "|L<level>/<first digit of crystals>|<R or H>|<score>", with R when
					// userExit is set. For example, level 3, 12 crystals, userExit set and score
					// 450 give "|L3/1|R|450", so cnt2 = 1 + 7 + 3 = 11.
					cnt = Utils.IntConv(Hub.Game.getProfileData().level, str_tmp);
					Utils.IntConv(Hub.Game.getProfileData().crystals, str_tmp2);
					for (int i = 2; i < cnt + 2;  i++) lev_str[i] = str_tmp[i - 2];
					lev_str[cnt + 2] = '/';
					lev_str[cnt + 2 + 1] = str_tmp2[0];
					lev_str[cnt + 2 + 2] = '|';
					if (Hub.Game.getMainData().userExit) 
						lev_str[cnt + 2 + 3] = 'R'; else lev_str[cnt + 2 + 3] = 'H'; 
					lev_str[cnt + 2 + 3 + 1] = '|';
					
					int cnts = Utils.IntConv(Hub.Game.getProfileData().score, str_tmp);
					for (int i = 0; i < cnts;  i++) lev_str[cnt + 2 + 4 + i + 1] = str_tmp[i];
					
					int cnt2 = cnt + 2 + 1 + 1 + 1 + 1 + cnts + 1;
					
					// Free and total heap in bytes, cast to int, written after "|mem: " and " from
					// ".
					cnt = Utils.IntConv((int)Runtime.getRuntime().freeMemory(), str_tmp);
					for (int i = 6; i < cnt + 6;  i++) mem_str[i] = str_tmp[i - 6];
					int cnt3 = cnt + 6;
					
					cnt = Utils.IntConv((int)Runtime.getRuntime().totalMemory(), str_tmp);
					for (int i = 6; i < cnt + 6;  i++) tot_mem_str[i] = str_tmp[i - 6];
					int cnt4 = cnt + 6;
					
					// Joins the four parts into str_out in order.
					for (int i = 0; i < cnt1;  i++) str_out[i] = fps_str[i];
					for (int i = 0; i < cnt2;  i++) str_out[i + cnt1] = lev_str[i];
					for (int i = 0; i < cnt3;  i++) str_out[i + cnt1 + cnt2] = mem_str[i];
					for (int i = 0; i < cnt4;  i++) str_out[i + cnt1 + cnt2 + cnt3] = tot_mem_str[i];
					str_out_len = cnt1 + cnt2 + cnt3 + cnt4;
					
					_prev = Hub.CurTime;
				}
				_quants += Hub.TimeQuantum;
				

				mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
				mDbgPaint.setStyle(Paint.Style.FILL);
				// Draws a translucent dark strip 12 px high across the top, with the text centred
				// at x 160.
				canvas.drawRect(0, 0, 320, 12, mDbgPaint);

				mDbgPaint.setColor(Color.GREEN);
				mDbgPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(str_out, 0, str_out_len, 160, 10, mDbgPaint);
			}

			doDrawSoundVolume(canvas);
		}

		/**
		 * The CallManager advances before the levels, and both use the same TimeQuantum.
		 */
		private void doProcess() {
			Hub.CallManager.process(Hub.TimeQuantum);
			Hub.Levels.process(Hub.TimeQuantum); //process levels
		}

		/**
		* Standard run loop for this thread.
		*/
		@Override
		public void run() {
			Hub.TimeQuantum = 0.0f;
			Hub.LastTime = System.currentTimeMillis();
			Hub.CurTime = Hub.LastTime;

			Canvas c;

			//Render threading section
			//Fixed FPS rendering under given device
			int delta = -1;
			// Target frame length in ms; for example, BaseFps 30 gives 33. A BaseFps of 0 or less
			// keeps -1, which disables frame capping.
			if (Hub.BaseFps > 0) delta = (int)(1000.0f / Hub.BaseFps);
			long sleep_time;

			if (!Hub.Game.isStarted()) Hub.Game.startGame();

			this.mMode = STATE_RUNNING;
			//~Render threading section
			while (Hub.ThreadRun) {
				if (mVisible && mAllow) {
					Hub.CurTime = System.currentTimeMillis();
					// Exponential smoothing of frame time: with TimerInertness 0.5, a previous
					// 0.02 s and 40 ms elapsed, TimeQuantum is 0.01 + 0.02 = 0.03. The clamp to
					// 0..0.1 s limits a long idle, during which LastTime is not updated, to at
					// most 0.1 s of game time in one frame.
					Hub.TimeQuantum = (Hub.TimerInertness * Hub.TimeQuantum) + (((Hub.CurTime - Hub.LastTime) / 1000.0f) * (1.0f - Hub.TimerInertness));
					if (Hub.TimeQuantum < 0.0f) Hub.TimeQuantum = 0.0f;
					if (Hub.TimeQuantum > 0.1f) Hub.TimeQuantum = 0.1f;
					Hub.LastTime = Hub.CurTime;

					if (mNoMsgDelay > 0.0f) {
						mNoMsgDelay -= Hub.TimeQuantum;
						if (mNoMsgDelay < 0.0f) mNoMsgDelay = 0.0f;
					}
					// While paused, messages are not drained. The frame is drawn dimmed with the
					// pause image, or the orientation screen is shown instead, and the loop sleeps
					// 50 ms while still holding the canvas.
					if (this.mMode == STATE_PAUSE) {
						c = null;
						try {
							c = mSurfaceHolder.lockCanvas(null);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (c != null) {
							synchronized(mSurfaceHolder) {
								if (Hub.Orientation) {
									mDbgPaint.setColor(Color.BLACK);
									mDbgPaint.setStyle(Paint.Style.FILL);
									c.drawRect(0, 0, 480, 480, mDbgPaint);
									mOrientSprite.draw(c);
								} else {
									doDraw(c);
									mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
									mDbgPaint.setStyle(Paint.Style.FILL);
									c.drawRect(0, 0, 320, 480, mDbgPaint);
									mPauseSprite.draw(c);
								}

								try {
									Thread.sleep(50);
								} catch (Exception e) {}
							}
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
					} else {
						//processing --begin--

						msgLock.lock();
						// Only the copy runs under the lock, which keeps UI callbacks blocked for
						// as short a time as possible.
						try {
							if (mMessageIterator > 0) {
								flipMessages();
								clearMessages();
							}
						} finally {
							msgLock.unlock();
						}

						if (mTmpMessageIterator != 0) {
							for (int n = 0; n < mTmpMessageIterator; n++) {
								if (mTmpMessages[n].message != NONE) {
									// Volume presses are handled here rather than by the levels.
									// Each press moves AudioVolume by one, clamped to
									// 0..AudioMaxVolume, then applies the volume, refreshes the
									// overlay and plays a sound.
									if ((mTmpMessages[n].message == KEY_DOWN) && 
										((mTmpMessages[n].val1 == KeyEvent.KEYCODE_VOLUME_UP) ||
										(mTmpMessages[n].val1 == KeyEvent.KEYCODE_VOLUME_DOWN))) {
											if (mTmpMessages[n].val1 == KeyEvent.KEYCODE_VOLUME_UP) Hub.AudioVolume++;
											else Hub.AudioVolume--;

											if (Hub.AudioVolume < 0) Hub.AudioVolume = 0;
											if (Hub.AudioVolume > Hub.AudioMaxVolume) Hub.AudioVolume = Hub.AudioMaxVolume;

											Hub.Sound.setOverallVolume(Hub.AudioVolume);
											setupGraphicsForSoundVolume();
											Hub.Sound.playSound(R.raw.cg_ding2);
									} else Hub.Levels.handle(mTmpMessages[n]); //process given message
								}
							}

							// The batch is reset and GUI messages are dispatched only on frames
							// that had queued messages.
							clearTmpMessages();
							Hub.Levels.dispatchAllGuiMessages();
						}

						doProcess();
						//processing --end--

						c = null;
						try {
							c = mSurfaceHolder.lockCanvas(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						//Canvas codes
						if (c != null) {
							synchronized (mSurfaceHolder) {
								if (Hub.Orientation) {
									mDbgPaint.setColor(Color.BLACK);
									mDbgPaint.setStyle(Paint.Style.FILL);
									c.drawRect(0, 0, 480, 480, mDbgPaint);
									mOrientSprite.draw(c);
								} else {
									doDraw(c);
								}
							}

							mSurfaceHolder.unlockCanvasAndPost(c);
						}
						//~Canvas codes

						//Fixed FPS
						if (delta != -1) {
							// Sleeps off the rest of the frame: with delta 33 and 10 ms of work,
							// it sleeps 23 ms. A frame over budget does not sleep.
							if ((System.currentTimeMillis() - Hub.CurTime) < delta) { //only process drawing if time is OK
								sleep_time = delta - (System.currentTimeMillis() - Hub.CurTime);
								if (sleep_time < 0) sleep_time = 0;
								try {
									Thread.sleep(sleep_time);
								} catch (InterruptedException e) {
								}
							}
						}
						//~Fixed FPS
					}
				} else { //is not visible, is not allowed, so restrain from continuous update - minimize CPU load
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
			}
		}

		/**
		* Resumes the game loop.
		*/
		public void unpause() {
			// Resetting LastTime keeps the paused span out of the next TimeQuantum.
			synchronized (mSurfaceHolder) {
				Hub.LastTime = System.currentTimeMillis();
				Hub.CurTime = Hub.LastTime;

				this.mMode = STATE_RUNNING;
			}
		}

		public boolean isPaused() {
			return (this.mMode == STATE_PAUSE);
		}

		/**
		* Pauses the physics update & animation.
		*/
		public void pause() {
			synchronized (mSurfaceHolder) {
				// Only a running thread switches to pause; TimeQuantum is zeroed so that any
				// reader sees no elapsed time.
				if (this.mMode == STATE_RUNNING) this.mMode = STATE_PAUSE;
				Hub.TimeQuantum = 0.0f;
			}
		}
	}
}
