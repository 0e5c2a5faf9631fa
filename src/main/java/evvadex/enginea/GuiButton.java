/*
 * A sprite-backed button that draws a state-dependent frame with a text label on top and
 * auto-releases a short time after it is pressed. update relies on the GuiElement hit test, then
 * sets pressed and starts mTime. process counts mTime down, clears pressed and raises
 * mJustUnpressed, which isJustUnpressed reports once. draw picks frame 1 while pressed, frame 2
 * when disabled and more than two frames exist, otherwise frame 0, and makes the text alpha follow
 * the sprite paint.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

public class GuiButton extends GuiElement {
	
	private boolean pressed = false;
	private String mText = null;
	private Paint mTextPaint = null;
	private Point mOffset = new Point(0,0);
	/**
	 * Added to mOffset while pressed; the default (0,1) moves the label down one pixel so it looks
	 * pushed in.
	 */
	private Point mBias = new Point(0,1);
	/**
	 * Time left before the press ends, in the same units as timeQuant; zero means the button is
	 * idle.
	 */
	private float mTime = 0.0f;
	public boolean mJustUnpressed = false;
	
	/**
	 * Reads and clears the flag, so each release is reported to only the first caller.
	 */
	public boolean isJustUnpressed() {
		if(mJustUnpressed)
		{
			mJustUnpressed = false;
			return true;
		}
		
		return false;
	}
	
	public GuiButton(String name, String fname, int frames_per_line, int frames_total, String text_) {
		super(name, fname, frames_per_line, frames_total);
		
		mText = text_;	
		
		mTextPaint = new Paint();
		mTextPaint.setSubpixelText(true);
		mTextPaint.setAntiAlias(true);
		
		mTextPaint.setTextSize(10);
        mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL)); 
        
        // Opaque white text by default.
        setTypeColor(1, 1, 1, 1);
	}
	
	
	@Override
	public void draw(Canvas canvas){
		   if(!isVisible())
			return;
			// The first branch draws at the origin under the sprite's full matrix; the other skips
			// the matrix and adds getX/getY to every coordinate.
			if(!isJustTranslateFlag()) {
				canvas.save();
			
				canvas.setMatrix(getMatrix());
			
				Bitmap bmp = null;
				if(getBitmap() != null) {
					if(!pressed) {
						if(!isEnabled() && getFramesCount() > 2)
							setCurFrame(2);
						else
							setCurFrame(0);
						bmp = getBitmap();
						// The current frame goes back to 0 after the bitmap is fetched, so the
						// stored frame stays 0 outside draw.
						setCurFrame(0);
					}
					else {
						setCurFrame(1);
						bmp = getBitmap();
						setCurFrame(0);
					}
					
					if(bmp != null)
						if(ClipRectExists)
							canvas.drawBitmap(bmp, getClipRect(),  getClipRect(), getPaint());
						else
							canvas.drawBitmap(bmp, 0, 0, getPaint());
				}
				// Text alpha tracks the sprite paint, halved when disabled, e.g. 200 becomes 100;
				// it is set only when it differs.
				int alpha = getPaint().getAlpha();
				if(isEnabled()) {
					if(mTextPaint.getAlpha() != alpha)
						mTextPaint.setAlpha(alpha);
				}
				else {
					if(mTextPaint.getAlpha() != (alpha / 2) )
						mTextPaint.setAlpha(alpha / 2);
				}
				
				
				if(mText != null)
				{
					if(!pressed) {
						canvas.drawText(mText, mOffset.x, mOffset.y, mTextPaint);
					}
					else {				
						canvas.drawText(mText, mOffset.x + mBias.x, mOffset.y + mBias.y, mTextPaint);
					}
				}
				
				canvas.restore();
			}
			else {
				if(getBitmap() != null) {
					Bitmap bmp = null;
					if(!pressed) {
						if(!isEnabled() && getFramesCount() > 2)
							setCurFrame(2);
						else
							setCurFrame(0);
						bmp = getBitmap();
						setCurFrame(0);
					}
					else {
						setCurFrame(1);
						bmp = getBitmap();
						setCurFrame(0);
					}
					
					if(bmp != null) {
						if(ClipRectExists) {
							// The clip rect is in sprite-local coordinates, so the destination is
							// shifted by the position, e.g. left 10 at x 50 gives 60, while the
							// source stays local.
							mClipRecTmp.left = getClipRect().left + (int)getX();
							mClipRecTmp.top = getClipRect().top + (int)getY();
							mClipRecTmp.right = getClipRect().right + (int)getX();
							mClipRecTmp.bottom = getClipRect().bottom + (int)getY();
							canvas.drawBitmap(bmp, getClipRect(), mClipRecTmp, getPaint());
						}
						else
							canvas.drawBitmap(bmp, getX(), getY(), getPaint());
					}		
				}
				int alpha = getPaint().getAlpha();
				if(isEnabled()) {
					if(mTextPaint.getAlpha() != alpha)
						mTextPaint.setAlpha(alpha);
				}
				else {
					if(mTextPaint.getAlpha() != (alpha / 2) )
						mTextPaint.setAlpha(alpha / 2);
				}
				
				if(mText != null)
				{
					if(!pressed) {
						canvas.drawText(mText, getX() + mOffset.x, getY() + mOffset.y, mTextPaint);
					}
					else {				
						canvas.drawText(mText, getX() + mOffset.x + mBias.x, getY() + mOffset.y + mBias.y, mTextPaint);
					}
				}
			}
	}
	
	@Override
	public boolean update(GameProcessor.ControlMessage msg) {
		
		// super.update is true only when the button is enabled and visible and a TOUCH_DOWN falls
		// inside its rectangle.
		boolean res = super.update(msg);
		if(!res)
			return false;
		else {
			if(msg.message == GameProcessor.TOUCH_DOWN) {
				// A touch while already pressed returns false and does not restart the timer.
				if(pressed == false) {
					pressed = true;
					mTime = 0.3f;
					return true;
				}			
			}		
			return false;
		}
	}
	
	public String getText() {
		return mText;
	}
	
	public void setText(String text) {
		mText = text;
	}
	
	public Point getOffset() {
		return mOffset;
	}
	
	public void setOffset(int offsetX, int offsetY){
		mOffset.x = offsetX;
		mOffset.y = offsetY;
	}
	
	
	public void setTextSize(float size){
		mTextPaint.setTextSize(size);
	}
	
	public float getTextSize() {
		return mTextPaint.getTextSize();
	}
	
	public void setTypeface(Typeface typeface){
		mTextPaint.setTypeface(typeface);
	}
	
	public void setTypefaceFromAsset(String font_path) {
		Typeface face = null;
		
		// An empty path leaves the current typeface unchanged.
		if(font_path.length() > 0) {
			face = Typeface.createFromAsset(Hub.MainContext.getAssets(), font_path);
		}
		
		if(face != null) {
			setTypeface(face);
		}
	}
	
	public Typeface getTypeFace() {
		return mTextPaint.getTypeface();
	}
	
	public void setTypeColor(float a_, float r_, float g_, float b_) {
		// Each channel in 0..1 is scaled to 0..255 and clamped, e.g. 0.5 gives 127 and 1.2 gives
		// 306, clamped to 255.
		int a = (int)(a_ * 255);
		if(a > 255)
			a = 255;
		if(a < 0)
			a = 0;
		
		int r = (int)(r_ * 255);
		if(r > 255)
			r = 255;
		if(r < 0)
			r = 0;
		
		int g = (int)(g_ * 255);
		if(g > 255)
			g = 255;
		if(g < 0)
			g = 0;
		
		int b = (int)(b_ * 255);
		if(b > 255)
			b = 255;
		if(b < 0)
			b = 0;
		
		mTextPaint.setARGB(a, r, g, b);
	}
	
	public void setTypeColor(int color) {
		mTextPaint.setColor(color);	
	}
	
	public void getTypeColor(float[] ret_val) {
		// A buffer shorter than four leaves it untouched; otherwise it receives a, r, g, b in
		// 0..1.
		if(ret_val.length < 4) {
			return;
		}
		
		int color = mTextPaint.getColor();
		ret_val[0] = Color.alpha(color) / 255.0f;
		ret_val[1] = Color.red(color) / 255.0f;
		ret_val[2] = Color.green(color) / 255.0f;
		ret_val[3] = Color.blue(color) / 255.0f;
	}
	
	public Point getBias() {
		return mBias;
	}
	
	public void setBias(int biasX, int biasY) {
		mBias.x = biasX;
		mBias.y = biasY;
	}
	
	@Override
	public void process(float timeQuant) {
		super.process(timeQuant);
		
		// With mTime 0.3 and steps of 0.2 it goes to 0.1, then -0.1, which is clamped to 0 and
		// releases the button on the second step.
		if(mTime != 0) {
			mTime -= timeQuant;
			if(mTime <= 0) {
				mTime = 0;
				pressed = false;
				mJustUnpressed = true;
			}
		}
	}

}
