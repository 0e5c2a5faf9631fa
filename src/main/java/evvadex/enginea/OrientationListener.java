/*
 * Turns orientation and accelerometer readings into AXIS and ACCEL messages on a GameThread's
 * queue. A reading is queued only while the thread is visible and only when its whole-number part
 * has changed.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import android.hardware.SensorListener;
import android.hardware.SensorManager;

class OrientationListener implements SensorListener {
    final GameProcessor.GameThread gameThread;
    /**
     * Whole-number parts of the last orientation reading that was queued.
     */
    private int last_v1;
    private int last_v2;
    private int last_v3;
    
    /**
     * Whole-number parts of the last accelerometer reading that was queued.
     */
    private int last_v1_;
    private int last_v2_;
    private int last_v3_;
    

    OrientationListener(GameProcessor.GameThread gameThread) {
        this.gameThread = gameThread;
        last_v1 = 0;
        last_v2 = 0;
        last_v3 = 0;
        
        last_v1_ = 0;
        last_v2_ = 0;
        last_v3_ = 0;
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    public void onSensorChanged(int sensor, float[] values) {
        if (gameThread.mVisible) {
        	if (sensor == SensorManager.SENSOR_ORIENTATION) {
	            if ((last_v1 != (int)values[0]) || (last_v2 != (int)values[1]) || (last_v3 != (int)values[2])) {
	            	// values[1] and values[2] go into val1 and val2, and values[0] goes into val0.
	            	gameThread.addMessage(GameProcessor.AXIS, (int)values[1], (int)values[2], (int)values[0]);
	            	Hub.Log("ORIENTATION: " + (int)values[0] + ", " + (int)values[1] + ", " + (int)values[2]);
	            	last_v1 = (int)values[0];
					last_v2 = (int)values[1];
					last_v3 = (int)values[2];
	            }
        	} 

        	if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
				float v1 = (values[0]*1.0f);
				float v2 = (values[1]*1.0f);
				float v3 = (values[2]*1.0f);
				
				// The change check uses the unscaled whole part, while the queued values are
				// scaled by 10 and truncated. A reading of 9.81 queues 98, and a later 9.95 queues
				// nothing because both truncate to 9.
				if ((last_v1_ != (int)v1) || (last_v2_ != (int)v2) || (last_v3_ != (int)v3)) {
					gameThread.addMessage(GameProcessor.ACCEL, (int)(v2*10), (int)(v3*10), (int)(v1*10));
					Hub.Log("ACCEL: " + v1 + ", " + v2 + ", " + v3);
					last_v1_ = (int)values[0];
					last_v2_ = (int)values[1];
					last_v3_ = (int)values[2];
				}
        	}
        }
    }
}
