/*
 * Shows the map screen: a "loop" marker slides from the previous map stop to the stop for the
 * current crystal count, then circles there, while markers k(crystals+1) to k7 bob in place. Stop
 * positions come from POSITIONS. Motion comes from the static callbacks in Generators, which the
 * graphic elements are given through setPosGen. Their phases and output arrays are static, so
 * every MapLevel shares them and they carry over between openings. A touch-up hands control back
 * through Hub.Game.proceedWithMap.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.GraphicElement;
import evvadex.enginea.Utils;

import android.graphics.Canvas;
import android.graphics.Point;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MapLevel extends BaseGameLevel{

    /**
     * The seven map stops, indexed by crystal count; the loop marker is placed 11 pixels right and
     * down of the chosen stop.
     */
    private static final Point[] POSITIONS = new Point[]{
    	new Point(124,377),
    	new Point(194,304),
    	new Point(37,278),
    	new Point(237,224),
    	new Point(45,147),
    	new Point(228,133),
    	new Point(134,81)
    };
	
	/**
	 * Each callback fills and returns the same array on every call, so a caller must read the
	 * result before calling that callback again.
	 */
	public static class Generators {
		
		/**
		 * Running time for colorGen, summed from every quant it is given.
		 */
		private static float cur_val  = 0f;
		private static float _cur_val1 = 0f;
		/**
		 * The seven marker phases start 0.2 apart, so markers k1 to k7 bob out of step instead of
		 * in unison.
		 */
		private static float cur_val1 = 0f;
		private static float cur_val2 = 0.2f;
		private static float cur_val3 = 0.4f;
		private static float cur_val4 = 0.6f;
		private static float cur_val5 = 0.8f;
		private static float cur_val6 = 1.0f;
		private static float cur_val7 = 1.2f;
		
		/**
		 * Advances the phase three radians per unit of quant and writes a point on a circle of
		 * radius 20: phase 0 gives (0, 20), phase π/2 gives (20, 0). The new phase is returned so
		 * the caller can store it for the next call.
		 */
		public static float _posGen(float quant, float egx, float egy, float root_val, float[] arr) {
			float cur_val = root_val + quant*3;
			
			arr[0] = 20*(float)Math.sin(cur_val);
			arr[1] = 20*(float)Math.cos(cur_val);
			
			return cur_val;
		}
		
		/**
		 * Advances the phase four radians per unit of quant and sets only the vertical offset,
		 * which swings between -9 and -1 (cos 0 gives -1); arr[0] keeps whatever the caller put
		 * there.
		 */
		public static float posGen(float quant, float egx, float egy, float root_val, float[] arr) {
			float cur_val = root_val + quant*4;
			
			arr[1] = -5 + 4*(float)Math.cos(cur_val);
			
			return cur_val;
		}
		
		private static float[] _arr = new float[]{0f,0f};
		private static float[] arr1 = new float[]{0f,0f};
		private static float[] arr2 = new float[]{0f,0f};
		private static float[] arr3 = new float[]{0f,0f};
		private static float[] arr4 = new float[]{0f,0f};
		private static float[] arr5 = new float[]{0f,0f};
		private static float[] arr6 = new float[]{0f,0f};
		private static float[] arr7 = new float[]{0f,0f};
		private static float[] carr = new float[]{0f,0f,0f,0f};
		
		/**
		 * Circles the loop marker; _arr is zeroed first and the phase lives in _cur_val1.
		 */
		public static GraphicElement.CallBack2Param _posGen1 = new GraphicElement.CallBack2Param(){
			@Override
			public float[] generate(float quant, float egx, float egy) {
				_arr[0] = 0f;
				_arr[1] = 0f;
				_cur_val1 = _posGen(quant, egx, egy, _cur_val1, _arr) ;
				return _arr;
			}
		};
		
		/**
		 * posGen1 to posGen7 are looked up by field name in openAfterResume, so renaming them
		 * breaks that lookup; each one owns its own arrN and cur_valN.
		 */
		public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param(){
			@Override
			public float[] generate(float quant, float egx, float egy) {
				arr1[0] = 0f;
				arr1[1] = 0f;
				cur_val1 = posGen(quant, egx, egy, cur_val1, arr1) ;
				return arr1;
			}
		};
		
		public static GraphicElement.CallBack2Param posGen2 = new GraphicElement.CallBack2Param(){
			@Override
			public float[] generate(float quant, float egx, float egy) {
				arr2[0] = 0f;
				arr2[1] = 0f;
				cur_val2 = posGen(quant, egx, egy, cur_val2, arr2) ;
				return arr2;
			}
		};
		
		public static GraphicElement.CallBack2Param posGen3 = new GraphicElement.CallBack2Param(){
			@Override
			public float[] generate(float quant, float egx, float egy) {
				arr3[0] = 0f;
				arr3[1] = 0f;
				cur_val3 = posGen(quant, egx, egy, cur_val3, arr3) ;
				return arr3;
			}
		};
		
		public static GraphicElement.CallBack2Param posGen4 = new GraphicElement.CallBack2Param(){
			@Override
			public float[] generate(float quant, float egx, float egy) {
				arr4[0] = 0f;
				arr4[1] = 0f;
				cur_val4 = posGen(quant, egx, egy, cur_val4, arr4) ;
				return arr4;
			}
		};
		
		public static GraphicElement.CallBack2Param posGen5 = new GraphicElement.CallBack2Param(){
			@Override
			public float[] generate(float quant, float egx, float egy) {
				arr5[0] = 0f;
				arr5[1] = 0f;
				cur_val5 = posGen(quant, egx, egy, cur_val5, arr5) ;
				return arr5;
			}
		};
		
		public static GraphicElement.CallBack2Param posGen6 = new GraphicElement.CallBack2Param(){
			@Override
			public float[] generate(float quant, float egx, float egy) {
				arr6[0] = 0f;
				arr6[1] = 0f;
				cur_val6 = posGen(quant, egx, egy, cur_val6, arr6) ;
				return arr6;
			}
		};
		
		public static GraphicElement.CallBack2Param posGen7 = new GraphicElement.CallBack2Param(){
			@Override
			public float[] generate(float quant, float egx, float egy) {
				arr7[0] = 0f;
				arr7[1] = 0f;
				cur_val7 = posGen(quant, egx, egy, cur_val7, arr7) ;
				return arr7;
			}
		};
		
		/**
		 * Passes r, g and b through and replaces alpha with a triangle wave of period 2 over the
		 * summed time. At 2.25 the integer part 2 is even, so alpha is 0.25; at 3.25 it is odd, so
		 * alpha is 1 - 0.25 = 0.75.
		 */
		public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param(){
			
			@Override
			public float[] generate(float quant, float a, float r, float g, float b) {
				carr[0] = a;
				carr[1] = r;
				carr[2] = g;
				carr[3] = b;
				cur_val += quant;
				int mod = (int)cur_val;
				if (mod % 2 == 0)
					carr[0] = (cur_val - mod);
				else
					carr[0] = (1 - (cur_val - mod));
				return carr;
			}
		};
	}
	
	@Override
	public void afterContLoad() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage cm) {
		switch (cm.message) {
			// TOUCH_UP leaves the map; false is returned either way.
			case GameProcessor.TOUCH_UP:
				Hub.Game.proceedWithMap();
				return false;
		}
		
		return false;
	}

	@Override
	public void loadData(ObjectInputStream ois) {
		
	}


	private void openAfterResume() {
		// Only crystal counts 0 to 6 have a map stop; any other count leaves every element as
		// loaded.
		if (!(0 <= Hub.Game.getProfileData().crystals && Hub.Game.getProfileData().crystals < 7))
			return;
		// setting loop position
		getElement("loop").setPos(POSITIONS[Math.max(Hub.Game.getProfileData().crystals - 1, 0)].x + 11, POSITIONS[Math.max(Hub.Game.getProfileData().crystals - 1, 0)].y + 11);
		// Starts one step back at the previous map point and moves to the current one over 1.3;
		// with crystals at 0 there is no previous point, so it starts on the first.
		getElement("loop").setPos(POSITIONS[Hub.Game.getProfileData().crystals].x + 11, POSITIONS[Hub.Game.getProfileData().crystals].y + 11, 1.3f);
		// The circling callback is cleared for the 1.3 slide, and the task below puts it back when
		// the slide ends.
		getElement("loop").setPosGen(null);
		
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				getElement("loop").setPosGen(Generators._posGen1);
			}
		}, 1.3f);
				
		// All markers are hidden first; the loop below then shows k7 down to k(crystals+1). For 2
		// crystals that is k3 to k7, and for 6 it is only k7.
		for (int i = 0; i < 7; i++) {
			getElement("k"+(i+1)).setVisible(false);
		}
		
		for (int i = 6; i >= Hub.Game.getProfileData().crystals; i--) {
			getElement("k"+(i+1)).setVisible(true);
			// Reads the Generators field named posGen1 to posGen7 by reflection, so each marker
			// gets its own phase.
			getElement("k"+(i+1)).setPosGen((GraphicElement.CallBack2Param)Utils.getStaticClassPropertyValue(Generators.class, "posGen" + (i+1)));
		}
		
		Hub.ResetTimer();
	}
	
	@Override
	public void process(float timeQuant) {
		
	}

	@Override
	public void saveData(ObjectOutputStream oos) {

	}
	
	@Override
	public void init() {
		// The map is rebuilt from the current crystal count every time the level starts.
		openAfterResume();
	}
}
