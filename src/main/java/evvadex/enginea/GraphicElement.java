package evvadex.enginea;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Base of everything a level draws: a named element with its own Paint, a position, scale,
 * rotation and colour that can be set at once or changed over time, and optional generators that
 * drive them every frame. (x,y) is the top-left of the unscaled image; scale and rotation turn
 * about the pivot.
 */
public abstract class GraphicElement
{
    public interface CallBack1Param
    {
        /**
         * Returns the new absolute angle in [0]; cur_val is the angle before it.
         */
        public float[] generate(float quant, float cur_val);
    }

    /**
     * Returns the {dx,dy} offset added to the position for this frame.
     */
    public interface CallBack2Param
    {
        public float[] generate(float quant, float x, float y);
    }

    /**
     * Returns the whole colour {a,r,g,b} for this frame.
     */
    public interface CallBack4Param
    {
        public float[] generate(float quant, float a, float r, float g, float b);
    }

    /**
     * Names of the drawing modes, as a level XML's xref gives them; the index is the mode. 0..15
     * are the PorterDuff modes, 16 draws normally with no xfermode.
     */
    public static String[] ESpriteModesStrings = {"CLEAR", "SRC", "DST", "SRC_OVER", "DST_OVER",
        "SRC_IN", "DST_IN", "SRC_OUT", "DST_OUT", "SRC_ATOP", "DST_ATOP", "XOR", "DARKEN", "LIGHTEN",
        "MULTIPLY", "SCREEN", "NORMAL"};

    /**
     * Up to four values that are set at once or move to a target over a time along a curve:
     * 1 (and no mode) linear, 2 accelerating, 3 decelerating. None overshoots, and the last step
     * lands exactly on the target.
     */
    private static class TimedValue
    {
        public float[] cur     = new float[4];
        private float[] mFrom  = new float[4];
        private float[] mTo    = new float[4];
        private float mTime    = 0;
        private float mTotal   = 0;
        private int mMode      = 1;

        public TimedValue(float v0, float v1, float v2, float v3)
        {
            set(v0, v1, v2, v3);
        }

        public void set(float v0, float v1, float v2, float v3)
        {
            // Ends any running change, so later updates leave the value alone.
            mTotal = 0;
            cur[0] = v0;
            cur[1] = v1;
            cur[2] = v2;
            cur[3] = v3;
        }

        public void start(float v0, float v1, float v2, float v3, float time, int mode)
        {
            if (time <= 0)
            {
                set(v0, v1, v2, v3);
                return;
            }
            // A new change starts from the value as it is now, even half-way through another: a
            // turn from 45 to 0 is at 22.5 half-way.
            System.arraycopy(cur, 0, mFrom, 0, 4);
            mTo[0] = v0;
            mTo[1] = v1;
            mTo[2] = v2;
            mTo[3] = v3;
            mTime = 0;
            mTotal = time;
            mMode = mode;
        }

        public boolean isActive()
        {
            return mTotal > 0;
        }

        /**
         * Returns true when the value changed.
         */
        public boolean update(float quant)
        {
            if (mTotal <= 0)
                return false;

            mTime += quant;
            // The last step snaps to the target and ends the change, so float steps can neither
            // stop short of it nor pass it.
            if (mTime >= mTotal)
            {
                set(mTo[0], mTo[1], mTo[2], mTo[3]);
                return true;
            }

            float k = mTime / mTotal;
            // At half time mode 2 is a quarter of the way and mode 3 three quarters; any other
            // mode stays linear. Mode 2 from 0 to 100 over 1 s is at 6.25 after 0.25 s.
            if (mMode == 2)
                k = k * k;
            else if (mMode == 3)
                k = k * (2 - k);

            for (int i = 0; i < 4; i++)
                cur[i] = mFrom[i] + (mTo[i] - mFrom[i]) * k;
            return true;
        }
    }

    private String mName;
    private Paint mPaint                = new Paint();
    private Matrix mMatrix              = new Matrix();
    private TimedValue mPos             = new TimedValue(0, 0, 0, 0);
    private TimedValue mScale           = new TimedValue(1, 1, 0, 0);
    private TimedValue mRot             = new TimedValue(0, 0, 0, 0);
    private TimedValue mColor           = new TimedValue(1, 0, 0, 0);
    private float mGenX                 = 0;
    private float mGenY                 = 0;
    private float mPivotX               = 0;
    private float mPivotY               = 0;
    private float mZOrder               = -1;
    private boolean mVisible            = true;
    private CallBack1Param mRotGen      = null;
    private CallBack2Param mPosGen      = null;
    private CallBack4Param mColorGen    = null;

    public GraphicElement(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

    public Paint getPaint()
    {
        return mPaint;
    }

    public abstract void draw(Canvas canvas);

    public abstract Bitmap getBitmap();

    public abstract void done();

    /**
     * Per-frame hook of the subclasses, called by processBase.
     */
    public void process(float timeQuant)
    {
    }

    /**
     * Advances the timed changes and runs the generators by the frame time, then calls process.
     */
    public void processBase(float timeQuant)
    {
        // Timed changes run first, so the generators get this frame's values.
        mPos.update(timeQuant);
        mScale.update(timeQuant);
        mRot.update(timeQuant);
        // The Paint is only touched when the colour changed.
        if (mColor.update(timeQuant))
            applyColor();

        if (mPosGen != null)
        {
            // The offset is kept apart from the timed position and the generator gets the position
            // without it, so offsets never build up across frames.
            float[] d = mPosGen.generate(timeQuant, mPos.cur[0], mPos.cur[1]);
            mGenX = d[0];
            mGenY = d[1];
        }
        if (mRotGen != null)
            mRot.set(mRotGen.generate(timeQuant, mRot.cur[0])[0], 0, 0, 0);
        if (mColorGen != null)
        {
            float[] c = mColorGen.generate(timeQuant, mColor.cur[0], mColor.cur[1], mColor.cur[2], mColor.cur[3]);
            // setColor clamps the generated colour and ends any timed colour change.
            setColor(c[0], c[1], c[2], c[3]);
        }

        process(timeQuant);
    }

    public void setPos(float x, float y)
    {
        mPos.set(x, y, 0, 0);
    }

    public void setPos(float x, float y, float time)
    {
        setPos(x, y, time, 1);
    }

    public void setPos(float x, float y, float time, int mode)
    {
        mPos.start(x, y, 0, 0, time, mode);
    }

    public float getX()
    {
        return mPos.cur[0] + mGenX;
    }

    public float getY()
    {
        return mPos.cur[1] + mGenY;
    }

    public float getXBeforeGen()
    {
        return mPos.cur[0];
    }

    public float getYBeforeGen()
    {
        return mPos.cur[1];
    }

    /**
     * Null removes the generator and its offset.
     */
    public void setPosGen(CallBack2Param gen)
    {
        mPosGen = gen;
        if (gen == null)
        {
            mGenX = 0;
            mGenY = 0;
        }
    }

    public void setScale(float sx, float sy)
    {
        mScale.set(sx, sy, 0, 0);
    }

    public void setScale(float sx, float sy, float time)
    {
        setScale(sx, sy, time, 1);
    }

    public void setScale(float sx, float sy, float time, int mode)
    {
        mScale.start(sx, sy, 0, 0, time, mode);
    }

    /**
     * Degrees; a timed turn runs through the numbers, so 720 to 0 spins twice.
     */
    public void setRot(float deg)
    {
        mRot.set(deg, 0, 0, 0);
    }

    public void setRot(float deg, float time)
    {
        mRot.start(deg, 0, 0, 0, time, 1);
    }

    public float getRot()
    {
        return mRot.cur[0];
    }

    /**
     * The generator returns the new absolute angle.
     */
    public void setRotGen(CallBack1Param gen)
    {
        mRotGen = gen;
    }

    public void setPivot(float x, float y)
    {
        mPivotX = x;
        mPivotY = y;
    }

    /**
     * Scales and rotates about the pivot, then moves the element's top-left to getX, getY.
     */
    public Matrix getMatrix()
    {
        // The Matrix is reused: each call overwrites the one returned before. With pivot (0,0),
        // position (13,68) and scale (294,308), point (1,1) maps to (307,376).
        mMatrix.setScale(mScale.cur[0], mScale.cur[1], mPivotX, mPivotY);
        // Rotation follows scaling about the same pivot: scale 2 about (1,1) takes (0,0) to
        // (-1,-1), 90 degrees to (3,-1), and position (13,68) gives (16,67).
        mMatrix.postRotate(mRot.cur[0], mPivotX, mPivotY);
        mMatrix.postTranslate(getX(), getY());
        return mMatrix;
    }

    public boolean isJustTranslateFlag()
    {
        // Exact comparisons hold after a timed change, since its last step lands on the target.
        return mScale.cur[0] == 1 && mScale.cur[1] == 1 && mRot.cur[0] == 0;
    }

    public boolean isTransformActive()
    {
        // Colour is not counted here; isColorActive covers it.
        return mPos.isActive() || mScale.isActive() || mRot.isActive();
    }

    /**
     * Components run from 0 to 1 and are clamped. Alpha fades a bitmap; Text takes the whole
     * colour.
     */
    public void setColor(float a, float r, float g, float b)
    {
        mColor.set(clamp(a), clamp(r), clamp(g), clamp(b));
        applyColor();
    }

    public void setColor(float a, float r, float g, float b, float time)
    {
        setColor(a, r, g, b, time, 1);
    }

    public void setColor(float a, float r, float g, float b, float time, int mode)
    {
        mColor.start(clamp(a), clamp(r), clamp(g), clamp(b), time, mode);
        // With a time of zero or less the new colour is already in cur and shows at once;
        // otherwise the current one is applied again.
        applyColor();
    }

    public void setColorGen(CallBack4Param gen)
    {
        mColorGen = gen;
    }

    public boolean isColorActive()
    {
        return mColor.isActive();
    }

    private static float clamp(float v)
    {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private void applyColor()
    {
        // Truncates: 0.5 gives 127, not 128.
        mPaint.setARGB((int)(mColor.cur[0] * 255), (int)(mColor.cur[1] * 255), (int)(mColor.cur[2] * 255), (int)(mColor.cur[3] * 255));
    }

    /**
     * Modes 0..15 set that PorterDuff xfermode on the Paint; 16, or any other value, draws
     * normally.
     */
    public void setMode(int mode)
    {
        // 16 is NORMAL, which has no PorterDuff.Mode constant, so only 0..15 go through valueOf.
        if (mode >= 0 && mode < 16)
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.valueOf(ESpriteModesStrings[mode])));
        else
            mPaint.setXfermode(null);
    }

    public void setZOrder(float z)
    {
        mZOrder = z;
    }

    public float getZOrder()
    {
        return mZOrder;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    /**
     * Size of the current bitmap, unscaled; 0 without one.
     */
    public int getWidth()
    {
        Bitmap bmp = getBitmap();
        return bmp != null ? bmp.getWidth() : 0;
    }

    public int getHeight()
    {
        Bitmap bmp = getBitmap();
        return bmp != null ? bmp.getHeight() : 0;
    }
}
