/*
 * Draws either a multi-line string or an integer as text at the element's position. setText splits
 * the string on newlines into mTexts, while setIntValue writes the digits into a char buffer
 * through Utils.IntConv. mInt tells draw and getRealTextDimentions which of the two to use, and
 * the most recent setter wins. Both constructors configure the paint as non-antialiased serif at
 * size 10.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

public class Text extends GraphicElement 
{
    private String mText = null;
    /**
     * Lines of mText split on '\n'; empty lines are stored as a single space.
     */
    private String mTexts[] = null;
    
    /**
     * True after setIntValue, false after setText; selects the integer buffer or the string lines.
     */
    private boolean mInt      = false;
    private int mIntValSize   = 0;
    /**
     * Digits of the integer value; only the first mIntValSize chars are drawn or measured.
     */
    private char mIntBuf[]    = new char[32];
    /**
     * Reused for every text-bounds measurement.
     */
    private Rect rt           = new Rect();
        
    public Text(String name, int val_)
    {
        super(name);
        this.setIntValue(val_);
        
        getPaint().setSubpixelText(false);
        getPaint().setAntiAlias(false);
        getPaint().setTextSize(10);
        getPaint().setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public Text(String name, String text_)
    {
        super(name);
        this.setText(text_);
        
        getPaint().setSubpixelText(false);
        getPaint().setAntiAlias(false);
        getPaint().setTextSize(10);
        getPaint().setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public String getText() 
    {
        return mText;
    }

    /**
     * A first pass counts the newlines to size the array, and a second pass copies the segments.
     * For example, "ab\n\ncd\n" gives 4 lines: "ab", " ", "cd", " ". An empty string gives no
     * lines, so nothing is drawn.
     */
    public void setText(String text) 
    {
        mText = text;
        
        if (text.length() == 0)        
            mTexts = new String[0];        
        else 
        {
            if (text.length() != 0)
            {
                int n = 0;
                int start = 0;
                int cnt = 1;                                
                
                while(n != -1)
                {
                    n = text.indexOf('\n', start);
                    
                    if (n != -1)
                    {
                        cnt++;
                        start = n + 1;
                    }
                }
                
                start = 0;
                n = 0;
                
                mTexts = new String[cnt];
                cnt = 0;                                
                
                if (mTexts.length > 1)
                {
                    while(n != -1)
                    {
                        n = text.indexOf('\n', start);

                        if (n != -1)
                        {
                            // An empty segment between two newlines is stored as a single space.
                            if (n <= start)
                                mTexts[cnt] = " ";
                            else
                                mTexts[cnt] = text.substring(start, n);

                            cnt++;
                            start = n + 1;
                        }
                        else 
                        {
                            if (start < text.length())
                                mTexts[cnt] = text.substring(start, text.length());
                            else
                                mTexts[cnt] = " ";                            
                        }
                    }
                }
                else
                    mTexts[0] = text;                
            }
            else
                mTexts = new String[0];
        }

        mInt = false;
    }

    /**
     * IntConv returns how many chars it wrote, and that count becomes the drawn length.
     */
    public void setIntValue(int val_)
    {
        mIntValSize = Utils.IntConv(val_, mIntBuf);
        mInt = true;
    }

    public void setFontSize(float size)
    {
        getPaint().setTextSize(size);
    }

    public float getFontSize()
    {
        return getPaint().getTextSize();
    }   
    
    public void setFont(Typeface typeface)
    {
        getPaint().setTypeface(typeface);        
    }
    
    /**
     * An empty path leaves the current font unchanged.
     */
    public void setFontFromAsset(String font_path)
    {
        Typeface face = null;
        
        if (font_path.length() > 0)        
            face = Typeface.createFromAsset(Hub.MainContext.getAssets(), font_path);        
        
        if (face != null)
            setFont(face);        
    }
    
    public Typeface getFont()
    {
        return getPaint().getTypeface();
    }    
    
    /**
     * For string mode, the width is the widest line's tight bounds and the height is the sum of
     * each line's bounds. draw spaces lines by font spacing instead, so the measured height can
     * differ from the drawn span.
     */
    public void getRealTextDimentions(Point pt)
    {
        if (pt != null)
        {
            if (!mInt)
            {                
                int w = 0;
                int h = 0;
                for (int i = 0; i < mTexts.length; i++)
                {
                    getPaint().getTextBounds(mTexts[i], 0, mTexts[i].length(), rt);
                    
                    h += rt.height();
                    if (rt.width() > w) 
                        w = rt.width();
                }
                
                pt.x = w;
                pt.y = h;
            }
            else
            {
                getPaint().getTextBounds(mIntBuf, 0, mIntValSize, rt);
                pt.x = rt.width();
                pt.y = rt.height();
            }                
        }
    }
  
    /**
     * Text holds no loaded resources, so there is nothing to release.
     */
    @Override
    public void done() 
    {           
    }
    
    /**
     * Text is drawn directly with the paint, so there is no bitmap to return.
     */
    @Override
    public Bitmap getBitmap() 
    {
        return null;
    }    
    
    @Override
    public void draw(Canvas canvas)
    {               
        if (!isVisible())
            return;
        
        if (!isJustTranslateFlag())
        {                
            canvas.save();
            canvas.setMatrix(getMatrix());
            
            if (!mInt)
            {
                // Line i is drawn with its baseline at i times the font spacing, truncated to int.
                // For example, a spacing of 11.7 puts baselines at 0, 11 and 22.
                int n = (int)getPaint().getFontSpacing();
            
                for (int i = 0; i < mTexts.length; i++)
                {
                    canvas.drawText(mTexts[i], 0, i*n, getPaint());
                }
            }
            else
                canvas.drawText(mIntBuf, 0, mIntValSize, 0, 0, getPaint());
                        
            canvas.restore();
        }        
        else
        {                        
            if (!mInt)
            {
                int n = (int)getPaint().getFontSpacing();
            
                for (int i = 0; i < mTexts.length; i++)
                {
                    canvas.drawText(mTexts[i], getX(), getY() + (i*n), getPaint());
                }
            }
            else
                canvas.drawText(mIntBuf, 0, mIntValSize, getX(), getY(), getPaint());
        }          
    }       
}
