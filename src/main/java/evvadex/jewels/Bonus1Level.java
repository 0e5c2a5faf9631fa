/*
 * Runs a bonus puzzle in which the player taps five buttons in the cyclic order of a pattern
 * picked by the profile's crystal count. handle maps each touch to a button, fades it in and, 0.3
 * s later, checks it with testValue. A wrong tap fades out the other lit buttons, and five taps in
 * order call win. win stops the looping lightning effect, slides in the panel with the keys
 * already earned, animates the new key into its slot on a fixed timeline, and finally calls
 * Hub.Game.proceedWithBonus1.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.GraphicElement;
import evvadex.enginea.R;
import evvadex.enginea.Sprite;
import evvadex.enginea.SpriteAnimation;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class Bonus1Level extends BaseGameLevel{
	
	/**
	 * Touch areas matched in order, so index i lights "but"+(i+1) and counts as value i+1 in
	 * testValue.
	 */
	private static final Rect[] BUTTONS = new Rect[]{
		new Rect( 80,336,150,387),
		new Rect(162,336,236,387),
		
		new Rect(10,386,113,464),
		new Rect(112,386,207,464),
		new Rect(207,386,311,464),
	};
	
	/**
	 * Key slot positions on the panel in its raised position, indexed by key number minus one.
	 */
	private static final Point[] CRISTALS = new Point[]{
		new Point( 78,372),
		new Point(138,372),
		new Point(199,372),
		
		new Point( 47,427),
		new Point(108,427),
		new Point(170,427),
		new Point(230,426),
	};
	
	private static final Point PLACE = new Point(123,128);
	private static final Point PLACE_STATIC = new Point(121,129);
	
	// 7 patterns (0, 1, 2, 3, 4, 5, 6)
	private static final int[][] PATTERNS = new int[][] {

		new int[] {2, 4, 1, 5, 3},
		new int[] {2, 1, 4, 3, 5},
		new int[] {4, 1, 2, 5, 3},
		new int[] {5, 4, 2, 3, 1},
		new int[] {1, 3, 2, 5, 4},
		new int[] {1, 2, 3, 4, 5},
		new int[] {5, 4, 3, 2, 1},
	};
	
	/**
	 * Subtracted from a slot position so the moving static key ends where the full key is then
	 * placed at the slot itself.
	 */
	private static final Point FINAL_OFF = new Point(17,17);
	
	/**
	 * Static, so it is replaced on each openAfterResume; it holds values 1..5, each exactly once.
	 */
	private static int[] curPattern = null;
	/**
	 * iter counts correct taps after the first (-1 means no tap yet), and off is the pattern index
	 * of the first tap.
	 */
	private int iter = -1;
	private int off = 0;

	private boolean lightning_on = false;

	private Sprite[] lightning = new Sprite[4];
	
	public void afterContLoad() {
	}
	
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}
	
	/**
	 * Always returns false, so the message is never consumed.
	 */
	public boolean handle(GameProcessor.ControlMessage msg) {
		
		// DEBUG ONLY
		if(Hub.DebugKeysAvailable){
			if(msg.message == GameProcessor.KEY_DOWN && msg.val1 == KeyEvent.KEYCODE_2){
				win();
			}
		}
		if(msg.message == GameProcessor.TOUCH_DOWN){
			
			
			int n = -1;
			for(int i = 0; i < BUTTONS.length; i++){
				if(BUTTONS[i].contains(msg.val1, msg.val2)){
					n = i;
					break;
				}
			}
			
			if(n == -1)
				return false;
			
			// A button already lit is ignored, so each one counts once until a wrong tap hides it.
			if(getElement("but"+(n+1)).isVisible())
				return false;
			
			// test value
			final int m = n + 1;

			final GraphicElement ge = getElement("but"+(n+1));
			ge.setVisible(true);
			// Starts the button fully transparent and fades it to full alpha over 0.3 s, the same
			// delay as the check below.
			ge.setColor(0.f, 0.f, 0.f, 0.f);
			ge.setColor(1.f, 0.f, 0.f, 0.f, 0.3f);

			Hub.Sound.playSound(R.raw.b1_press);

			final BaseGameLevel level = this;

			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					if(testValue(m)){
						if(iter == 4)
							win();
					}else{

						// On a wrong tap every other lit button fades out over 0.3 s and is hidden
						// afterwards; the tapped one stays lit because testValue took it as the
						// new first tap.
						for(int n = 0; n < 5; n++){
							final GraphicElement ge = getElement("but"+(n+1));
							if(ge.isVisible() &&
									(n+1) != m){
								
								ge.setColor(1.f, 0.f, 0.f, 0.f);
								ge.setColor(0.f, 0.f, 0.f, 0.f, 0.3f);

								Hub.CallManager.addInlineTask(level, new Runnable() {
										@Override
										public void run() {
											ge.setVisible(false);
										}
									}, 0.3f);
							}
						}
					}
				};
			}, 0.3f);
			
		}
		
		return false;
	}

	/**
	 * All delays below count from this call, so the panel, key animation, crossfade and level exit
	 * run as one timeline ending after about 4.23 s.
	 */
	public void win(){
		Hub.Sound.playSound(R.raw.s_win);
		lightning_on = false;

		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				// Moves the panel from its start at y 480 up to y 332, a rise of 148, which is why
				// the earned keys start 148 px below their slots and slide up with it.
				getElement("panel").setPos(0.f, 332.f, 0.7f, 3);

				// Shows the keys won before, at most six.
				int n = Hub.Game.getProfileData().crystals;
				if(n >= 7)
					n = 6;

				for(int i = 0; i < n; i++){
					GraphicElement ge = getElement("fk"+(i+1));
					if(ge != null){
						ge.setVisible(true);
						ge.setPos(CRISTALS[i].x, CRISTALS[i].y + 148);
						ge.setPos(CRISTALS[i].x, CRISTALS[i].y, 0.7f, 3);
					}
				}

			}
		}, 0.5f);

		// index of the key being won, capped at 7
		int v1 = Hub.Game.getProfileData().crystals + 1;
		if(v1 > 7)v1 = 7;

		final int v = v1;
		final BaseGameLevel level = this;

		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {

				final SpriteAnimation keyAnim = ((SpriteAnimation)getElement("k"+v));
				final Sprite altKey = ((Sprite)getElement("ak"+v));

				// Delay until the key animation reaches frame 9, one fifteenth of a second per
				// frame left, e.g. frame 3 gives 0.4 s.
				float tm = (9- keyAnim.getCurFrame())/15.f;

				Hub.CallManager.addInlineTask(level, new Runnable() {
					@Override
					public void run() {
						keyAnim.play(9, 12, 10, 1, 1);
					}
				}, tm);

				// After the last loop has played, the static key replaces the animation at
				// PLACE_STATIC and then slides to its slot.
				Hub.CallManager.addInlineTask(level, new Runnable() {
					@Override
					public void run() {
						altKey.setVisible(true);
						keyAnim.setVisible(false);

						altKey.setPos(PLACE_STATIC.x, PLACE_STATIC.y);
					}
				}, tm + 0.4f);

				Hub.CallManager.addInlineTask(level, new Runnable() {
					@Override
					public void run() {
						altKey.setPos(CRISTALS[v-1].x - FINAL_OFF.x,
								CRISTALS[v-1].y - FINAL_OFF.y,
								0.7f, 3);
					}
				}, tm + 0.5f + 0.3f);

			}
		}, 1.2f);

		final Sprite altKey = ((Sprite)getElement("ak"+v));
		final Sprite fullKey = ((Sprite)getElement("fk"+v));

		// Crossfade over 0.2 s: the static key fades out while the full key fades in at the exact
		// slot position.
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				// make transition from static key to full
				altKey.setColor(1.f, 0.f, 0.f, 0.f);
				altKey.setColor(0.f, 0.f, 0.f, 0.f, 0.2f);

				fullKey.setVisible(true);
				fullKey.setPos(CRISTALS[v-1].x ,
						CRISTALS[v-1].y);
				fullKey.setColor(0.f, 0.f, 0.f, 0.f);
				fullKey.setColor(1.f, 0.f, 0.f, 0.f, 0.2f);
			}
		}, 3.1333334f);

		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				Hub.Game.proceedWithBonus1();
			}
		}, 4.2333336f);
	}
	
	/**
	 * The pattern is a cycle, so the first tap fixes the starting index and each later tap must
	 * match the entry after it, wrapping round. E.g. with {2,4,1,5,3}, tapping 1 sets off = 2;
	 * then 5, 3, 2, 4 are expected at indexes 3, 4, 0, 1, and after the fourth match iter is 4.
	 */
	public boolean testValue(int n){
		
		if(iter == -1){
			// find the position of n in the pattern
			for(int i = 0; i < 5; i++){
				 if(n == curPattern[i])
					 off = i;
			}
			iter++;
			return true;
		}else{
			
			int ind = (off+iter+1)%5;
			// A mismatch does not just reset: the wrong value becomes the new first tap with iter
			// 0, and false is returned.
			if(curPattern[ind] != n){
				iter = -1;
				for(int i = 0; i < 5; i++){
					 if(n == curPattern[i])
						 off = i;
				}
				iter++;
				return false;
			}else{
				iter++;
				return true;
			}
		}
	}
	
	public void loadData(ObjectInputStream loadStream) {
	}
	
	/**
	 * Resets the screen for the key being won: v is crystals + 1 capped at 7, and fk1..fkv are
	 * hidden, fkv included, because fkv is revealed later by win.
	 */
	private void openAfterResume(){

		for(int i = 0; i < 5; i++){
			getElement("but"+(i+1)).setVisible(false);
		}
		
		int v = Hub.Game.getProfileData().crystals + 1;
		if(v > 7)v = 7;
		
		for(int i = 0; i < v; i++){
			getElement("fk"+(i+1)).setVisible(false);
		}

		getElement("k"+v).setVisible(false);
		getElement("ak"+v).setVisible(false);

		getElement("k"+v).setVisible(true);
		getElement("k"+v).setPos(PLACE.x, PLACE.y);
		((SpriteAnimation)getElement("k"+v)).play(0, 8, 15, 1, 0);

		for(int i = 0; i < 4; i++){
			lightning[i] = ((Sprite)getElement("lightning"+(i+1)));
			lightning[i].setVisible(true);
			lightning[i].setColor(0.f, 0.f, 0.f, 0.f);
		}

		// Parks the panel at y 480 so that win can slide it up to 332.
		getElement("panel").setPos(0.f, 480.f);
		
		iter = -1;
		off = 0;

		// A count outside 0..6 uses the last pattern, as load uses the same element set as case 6
		// for counts it does not list.
		if(Hub.Game.getProfileData().crystals >= 0 && Hub.Game.getProfileData().crystals <= 6)
			curPattern = PATTERNS[Hub.Game.getProfileData().crystals];
		else
			curPattern = PATTERNS[6];

		lightning_on = true;
		lightningProcess();
	}

	/**
	 * Reschedules itself by name after 0.7 to 1.7 s while lightning_on is set; win clears the
	 * flag, so the next scheduled call adds no more tasks.
	 */
	public void lightningProcess(){

		if(lightning_on) {

			for (int i = 0; i < 4; i++) {

				final Sprite sp = lightning[i];

				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {

						// Picks a random frame 0..3, then flashes the sprite to full alpha and
						// fades it out over 0.3 s, each sprite after its own random 0.3 to 0.7 s
						// delay.
						int f = (int) (Math.random() * 32000 % 4);
						sp.setCurFrame(f);
						sp.setColor(1.f, 0.f, 0.f, 0.f);
						sp.setColor(0.f, 0.f, 0.f, 0.f, 0.3f);
					}
				}, 0.3f + 0.4f * (float) Math.random());
			}

			Hub.CallManager.addTask(this, "lightningProcess",  0.7f + 1.f * (float) Math.random());
		}
	}

	@Override 
	public void process(float time){
	}
	@Override
	public void saveData(ObjectOutputStream saveStream) {
	}
	@Override
	public void init() {

		Hub.Sound.playSound(R.raw.otb_gamestart);
		openAfterResume();
	}
	@Override
	public void load(String file_name) throws XmlPullParserException {
		
		String[] arr = null;
		// Each crystal count loads the five buttons, the panel, the lightning sprites, the
		// animation k and static key ak for key count + 1, and full keys fk1 up to that number,
		// matching the names openAfterResume and win look up; counts not listed load the seventh
		// key's set.
		switch(Hub.Game.getProfileData().crystals){
		
		case 0:
			arr = new String[]{
					   "bg",
					   "but1",
					   "but2",
					   "but3",
					   "but4",
					   "but5",
					   "panel",
					   "k1",
					   "lightning1",
					   "lightning2",
					   "lightning3",
					   "lightning4",
					   "fk1",
					   "ak1"
			};
			break;
		case 1:
			arr = new String[]{
					   "bg",
					   "but1",
					   "but2",
					   "but3",
					   "but4",
					   "but5",
					   "panel",
					   "k2",
					   "lightning1",
					   "lightning2",
					   "lightning3",
					   "lightning4",
					   "fk1",
					   "fk2",
					   "ak2"
			};
			break;
		case 2:
			arr = new String[]{
					   "bg",
					   "but1",
					   "but2",
					   "but3",
					   "but4",
					   "but5",
					   "panel",
					   "k3",
					   "lightning1",
					   "lightning2",
					   "lightning3",
					   "lightning4",
					   "fk1",
					   "fk2",
					   "fk3",
					   "ak3"
			};
			break;
		case 3:
			arr = new String[]{
					   "bg",
					   "but1",
					   "but2",
					   "but3",
					   "but4",
					   "but5",
					   "panel",
					   "k4",
					   "lightning1",
					   "lightning2",
					   "lightning3",
					   "lightning4",
					   "fk1",
					   "fk2",
					   "fk3",
					   "fk4",
					   "ak4"
			};
			break;
		case 4:
			arr = new String[]{
					   "bg",
					   "but1",
					   "but2",
					   "but3",
					   "but4",
					   "but5",
					   "panel",
					   "k5",
					   "lightning1",
					   "lightning2",
					   "lightning3",
					   "lightning4",
					   "fk1",
					   "fk2",
					   "fk3",
					   "fk4",
					   "fk5",
					   "ak5"
			};
			break;
		case 5:
			arr = new String[]{
					   "bg",
					   "but1",
					   "but2",
					   "but3",
					   "but4",
					   "but5",
					   "panel",
					   "k6",
					   "lightning1",
					   "lightning2",
					   "lightning3",
					   "lightning4",
					   "fk1",
					   "fk2",
					   "fk3",
					   "fk4",
					   "fk5",
					   "fk6",
					   "ak6"
			};
			break;
		case 6:
			arr = new String[]{
					   "bg",
					   "but1",
					   "but2",
					   "but3",
					   "but4",
					   "but5",
					   "panel",
					   "k7",
					   "lightning1",
					   "lightning2",
					   "lightning3",
					   "lightning4",
					   "fk1",
					   "fk2",
					   "fk3",
					   "fk4",
					   "fk5",
					   "fk6",
					   "fk7",
					   "ak7"
			};
			break;
		default:
			arr = new String[]{
					   "bg",
					   "but1",
					   "but2",
					   "but3",
					   "but4",
					   "but5",
					   "panel",
					   "k7",
					   "lightning1",
					   "lightning2",
					   "lightning3",
					   "lightning4",
					   "fk1",
					   "fk2",
					   "fk3",
					   "fk4",
					   "fk5",
					   "fk6",
					   "fk7",
					   "ak7"
			};
			break;
		}
		if(arr != null)
			load(file_name, arr);
	}

}
