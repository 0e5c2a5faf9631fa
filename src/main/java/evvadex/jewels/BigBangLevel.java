/*
 * Shows the big-bang bonus screen: it picks an animation and element set from the profile's bang
 * value, fills a vertical indicator in proportion to the profile score, and shows the score as
 * text. load chooses which named elements come from the level file, afterContLoad then adds an
 * offscreen sprite and sets up the indicator and label, and init calls openAfterResume to set the
 * text, the clip height and the animation. Any touch moves the game on through
 * Hub.Game.proceedWithBigBang.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.GraphicElement;
import evvadex.enginea.Sprite;
import evvadex.enginea.SpriteAnimation;
import evvadex.enginea.Text;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class BigBangLevel extends BaseGameLevel {
	
	public static class Generators {
		private static float cur_val = 0.f;

		private static float[] arr = {0.f, 0.f, 0.f, 0.f};

		/**
		 * Shared callback whose state lives in the static cur_val and arr, so every element using
		 * it advances the same counter and gets back the same array instance.
		 */
		public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param() {

			@Override
			public float[] generate(float quant, float alpha, float red,
					float green, float blue) {
				arr[0] = alpha;
				arr[0] = red;
				arr[0] = green;
				arr[0] = blue;

				// cur_val grows by twice the time step, and entry 0 becomes a triangle wave in
				// 0..1: rising on even integer parts, falling on odd ones, e.g. cur_val 2.25 gives
				// 0.25 and 3.25 gives 0.75.
				cur_val += 2 * quant;
				int n = ((int)cur_val);
				if (n % 2 == 0)
					arr[0] = cur_val - n;
				else
					arr[0] = 1.f - (cur_val - n);

				return arr;
			}
		};

	}
	
	
	/**
	 * Offscreen 320x480 ARGB bitmap used only when draw_vscr is set; draw skips it in its element
	 * loop so it is never drawn into itself.
	 */
	private Sprite mScreen = null;

	/**
	 * With draw_vscr off, draw paints straight onto the given canvas and redraw_content has no
	 * effect.
	 */
	private boolean draw_vscr = false;
	private boolean redraw_content = true;
	
	/**
	 * Expects "indicator" and "label" to have been loaded by load, since getElement is
	 * dereferenced without a null check.
	 */
	public void afterContLoad() {

		mScreen = new Sprite("screen_bmp", 320, 480, Bitmap.Config.ARGB_8888);
		addElement(mScreen);

		getElement("indicator").setColorGen(Generators.colorGen);
		// make subpixel rendering
		getElement("label").getPaint().setSubpixelText(true);
		getElement("label").getPaint().setAntiAlias(true);
		getElement("label").getPaint().setDither(true);
	}

	/**
	 * In offscreen mode the real canvas is cleared to black, the elements are painted into
	 * mScreen's bitmap, and that bitmap is then drawn onto the real canvas as one sprite.
	 */
	public void draw(Canvas canvas) {

		Canvas c = canvas;
		if (draw_vscr) {
			canvas.drawRGB(0, 0, 0);
			// draw in temporary canvas
			c = new Canvas(mScreen.getBitmap());
		}
		if(redraw_content || !draw_vscr) {
			for (int n = 0; n < getGraphicElementsArray().length; n++) {
				if (mGraphicElementsArray[n] != mScreen)
					mGraphicElementsArray[n].draw(c);
			}
		}
		if (draw_vscr)
			mScreen.draw(canvas);
	}

	public boolean handle(GameProcessor.ControlMessage msg) {
		// TOUCH_DOWN moves the game on; the message is never consumed.
		if(msg.message == GameProcessor.TOUCH_DOWN){
			Hub.Game.proceedWithBigBang();
		}
		return false;
	}

	public void loadData(ObjectInputStream loadStream) {
		// NONE LOADED
	}

	private void openAfterResume() {

		((Text)getElement("label")).setText(""+Hub.Game.getProfileData().score);
		float delta = 45;
		float cell_height1 = 142;
		float cell_height2 = 152;

		// len is the number of indicator pixels shown from the bottom: 0 below 3000 points, 45 at
		// 3000 plus 142 px per 3000 points up to 6000, then 152 px per further 3000, e.g. 4500
		// gives 45 + 1500*142/3000 = 116 and 7500 gives 45 + 142 + 76 = 263; the clip rect runs
		// from height - len to height.
		float len = 0.f;
		if(Hub.Game.getProfileData().score >= 3000 &&
				Hub.Game.getProfileData().score < 6000){

			float score_h = cell_height1 / 3000;
			len = delta + (Hub.Game.getProfileData().score - 3000)*score_h;
		}
		if(Hub.Game.getProfileData().score >= 6000){

			float score_h = cell_height2 / 3000;
			len = delta + cell_height1 + (Hub.Game.getProfileData().score - 6000)*score_h;
		}

		((Sprite)getElement("indicator")).
		setClipRect(0,
				getElement("indicator").getHeight() - (int)len,
				getElement("indicator").getWidth(),
				getElement("indicator").getHeight());

		// Must match the names chosen in load; a bang value other than 0, 1 or 2 plays no
		// animation.
		switch(Hub.Game.getProfileData().bang){
		case 0:
			((SpriteAnimation)getElement("big_bang")).play(15, 1, 0);
			break;
		case 1:
			((SpriteAnimation)getElement("big_bang_extra")).play(15, 1, 0);
			break;
		case 2:
			((SpriteAnimation)getElement("big_bang_super")).play(15, 1, 0);
			break;
		}
	}

	@Override
	public void process(float time) {
	}

	@Override
	public void saveData(ObjectOutputStream saveStream) {
		// NONE SAVED
	}

	@Override
	public void init() {

		openAfterResume();
	}

	@Override
	public void load(String file_name) throws XmlPullParserException {

		// Each bang value loads bg, its own big_bang animation, the indicator and the label; any
		// other value leaves arr null and nothing is loaded.
		String[] arr = null;

		switch(Hub.Game.getProfileData().bang){
		case 0:
			arr = new String[]{
					"bg",
					"big_bang",
					"indicator",
					"label"
			};
			break;
		case 1:
			arr = new String[]{
					"bg",
					"big_bang_extra",
					"indicator",
					"label"
			};
			break;
		case 2:
			arr = new String[]{
					"bg",
					"big_bang_super",
					"indicator",
					"label"
			};
			break;
		}

		if(arr != null)
			load(file_name, arr);
	}

}
