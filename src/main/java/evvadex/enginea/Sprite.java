/*
 * Wraps either one bitmap or a sequence of frames cut from a grid sheet as a drawable element.
 * Each constructor picks one build path: a blank bitmap, a whole image, a sub-rectangle, or frames
 * sliced row by row. Every image is loaded through Hub.ResManager, and the pivot is centred on the
 * loaded bitmap. mType then decides which storage getBitmap, draw, setCurFrame, getFramesCount and
 * done read, and done hands each loaded path back to the resource manager. draw uses either the
 * full element matrix or a plain translation, with an optional source clip rectangle.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Vector;

public class Sprite extends GraphicElement
{
    /**
     * Type codes stored in mType; every constructor path replaces NONE with SPRITE or SEQUENCE
     * before returning.
     */
    public static class EType
    {
        public final static int NONE       = 0;
        public final static int SPRITE     = 1;
        public final static int SEQUENCE   = 2;
    }
    
    /**
     * Selects the storage in use: mSingleHolder for SPRITE, mFrames for SEQUENCE. mFrames is
     * created only on the SEQUENCE path, which is why the sequence branches below use it without a
     * null check.
     */
    private int mType                       = EType.NONE;
    private BitmapHolder mSingleHolder      = null;
    private Vector<BitmapHolder> mFrames    = null;    
    /**
     * Index into mFrames; setCurFrame keeps it inside the list by taking a modulo.
     */
    private int mCurFrame                   = 0;
    /**
     * Source rectangle in bitmap pixels, initialised by the constructors to the size of the first
     * bitmap. draw reads it only while ClipRectExists is true.
     */
    private Rect mClipRect                  = new Rect(0, 0, 0, 0);
    public boolean ClipRectExists           = false;
    
    //OPTIMIZATION : preallocated objects
    protected Rect mClipRecTmp              = new Rect();
    
    /**
     * Pairs a bitmap with the resource path used to release it, plus the offset of that bitmap
     * inside the source image file.
     */
    private class BitmapHolder
    {
        public Bitmap bitmap     = null;
        public String path       = null;
        public int x             = 0;
        public int y             = 0;
        
        public BitmapHolder(Bitmap bitmap, String path, int x, int y)
        {
            this.bitmap = bitmap;
            this.path = path;
            this.x = x;
            this.y = y;
        }
    }
    
    /**
     * Creates an empty w×h bitmap with an empty path, so done has nothing to release for it; the
     * clip rectangle covers the whole bitmap.
     */
    public Sprite(String name, int w, int h, Bitmap.Config cfg)
    {
        super(name);        
        construct(w, h, cfg);
        
        mClipRect.bottom = h;
        mClipRect.right = w;
    }
    
    /**
     * If the load fails, the clip rectangle stays 0,0,0,0 and getBitmap returns null, so draw
     * skips this sprite.
     */
    public Sprite(String name, String fname)
    {
        super(name);
        constructWhole(fname, false);
        
        if (getBitmap() != null)
        {
            mClipRect.bottom = getBitmap().getHeight();
            mClipRect.right = getBitmap().getWidth();
        }
    }
    
    /**
     * mCurFrame is still 0 here, so the clip rectangle takes the size of frame 0.
     */
    public Sprite(String name, String fname, int frames_per_line, int frames_total)
    {
        super(name);
        constructMulti(fname, frames_per_line, frames_total, false);
        
        if (getBitmap() != null)
        {
            mClipRect.bottom = getBitmap().getHeight();
            mClipRect.right = getBitmap().getWidth();
        }
    }
    
    /**
     * Loads only the w×h area starting at sx,sy of the file.
     */
    public Sprite(String name, String fname, int sx, int sy, int w, int h)
    {
        super(name);        
        constructPart(fname, sx, sy, w, h, false);
        
        if (getBitmap() != null)
        {
            mClipRect.bottom = getBitmap().getHeight();
            mClipRect.right = getBitmap().getWidth();
        }
    }
    
    public Sprite(String name, String fname, int sx, int sy, int w, int h, boolean forced_opaque)
    {
        super(name);        
        
        constructPart(fname, sx, sy, w, h, forced_opaque);
        
        if (getBitmap() != null)
        {
            mClipRect.bottom = getBitmap().getHeight();
            mClipRect.right = getBitmap().getWidth();
        }
    }
    
    public Sprite(String name, String fname, int frames_per_line, int frames_total, boolean forced_opaque)
    {
        super(name);
        constructMulti(fname, frames_per_line, frames_total, forced_opaque);
        
        if (getBitmap() != null)
        {
            mClipRect.bottom = getBitmap().getHeight();
            mClipRect.right = getBitmap().getWidth();
        }
    }
    
    public Sprite(String name, String fname, boolean forced_opaque)
    {
        super(name);
        constructWhole(fname, forced_opaque);
        
        if (getBitmap() != null)
        {
            mClipRect.bottom = getBitmap().getHeight();
            mClipRect.right = getBitmap().getWidth();
        }
    }
    
    /**
     * An empty file name gives a 1×1 placeholder bitmap. If the load fails, mType is still SPRITE
     * but mSingleHolder stays null, which the readers below check for.
     */
    private void constructWhole(String fname, boolean forced_opaque)
    {
        if (fname.length() == 0)
        {
            construct(1, 1, Bitmap.Config.ARGB_8888);
        }
        else
        {
            mType = EType.SPRITE;
            Bitmap bmp = null;        
            
            ResourceManager.ImageResult bmp_res = Hub.ResManager.getImage(fname, forced_opaque);
            
            if ((bmp_res != null) && (bmp_res.bitmap != null))
            {
                bmp = bmp_res.bitmap;
                // Centres the pivot, e.g. a 64×48 image gets its pivot at 32,24.
                setPivot(bmp.getWidth()/2.0f, bmp.getHeight()/2.0f);
                mSingleHolder = new BitmapHolder(bmp, bmp_res.path, 0, 0);
            }
        }
    }
    
    private void construct(int w, int h, Bitmap.Config cfg)
    {
        mType = EType.SPRITE;  
        mSingleHolder = new BitmapHolder(Bitmap.createBitmap(w, h, cfg), "", 0, 0);
        setPivot(mSingleHolder.bitmap.getWidth()/2.0f, mSingleHolder.bitmap.getHeight()/2.0f);
    }
    
    /**
     * Same as constructWhole but loads the rectangle x,y,w,h of the file, and keeps x,y in the
     * holder.
     */
    private void constructPart(String fname, int x, int y, int w, int h, boolean forced_opaque)
    {
        if (fname.equals(""))
          construct(1, 1, Bitmap.Config.ARGB_8888);
        else
        {
            mType = EType.SPRITE;
            Bitmap bmp = null;
            
            ResourceManager.ImageResult bmp_res = Hub.ResManager.getImage(fname, x, y, w, h, forced_opaque);
            
            if ((bmp_res == null) || (bmp_res.bitmap == null))
                return;
            
            bmp = bmp_res.bitmap;

            setPivot(bmp.getWidth()/2.0f, bmp.getHeight()/2.0f);
            mSingleHolder = new BitmapHolder(bmp, bmp_res.path, x, y);
        }
    }
    
    /**
     * Slices the sheet into equal cells, row by row. For example, 4 frames per line and 10 in
     * total give ceil(10/4)=3 rows; a 256×96 image then gives 64×32 cells, and the third row stops
     * after two cells once v reaches 10.
     */
    private void constructMulti(String fname, int frames_per_line, int frames_total, boolean forced_opaque)
    {
        if (fname.length() == 0)
            construct(1, 1, Bitmap.Config.ARGB_8888);
        else
        {
            mType = EType.SEQUENCE;
            mFrames = new Vector<BitmapHolder>();

            // Invalid counts leave mFrames empty, so getFramesCount returns 0 and getBitmap
            // returns null.
            if ((frames_per_line <= 0) || (frames_total <= 0) || (frames_per_line > frames_total))            
            {
            }
            else
            {               
               Point pt = Hub.ResManager.getImageDimentions(fname);
               if (pt != null)
               {
                   int really_lines = (int)Math.ceil(frames_total / (double)frames_per_line);
            
                   // Both image dimensions must divide evenly by the column and row counts;
                   // otherwise the error is logged and no frames are built.
                   if ((pt.x % (frames_per_line) != 0) || (pt.y % (really_lines) != 0))
                   {
                       Hub.Log("Multisprite: wrong frame count (non-null reminder) with '"+fname+"'");
                   }
                   else
                   {                    
                       int y = 0;
                       int w = pt.x/frames_per_line;
                       int h = pt.y/really_lines;
                       int v = 0;
                       for (int j = 0; j < really_lines; j++)
                       {                                 
                            int x = 0;
                            for (int i = 0; i < frames_per_line; i++, v++)
                            {
                                // v counts frames across all rows, so the break stops a partly
                                // filled last row at frames_total.
                                if (v < frames_total)
                                {
                                    ResourceManager.ImageResult ir = Hub.ResManager.getImage(fname, x, y, w, h, forced_opaque);
                                    // Each frame is a separate getImage call, so done releases
                                    // every frame path one by one. A frame that fails to load
                                    // keeps its place with no bitmap, and draw skips it.
                                    mFrames.add(ir != null ? new BitmapHolder(ir.bitmap, ir.path, x, y) : new BitmapHolder(null, "", x, y));                                                                    
                                    x += w;
                                }
                                else
                                    break;                  
                            }
                            y += h;
                        }
                    }
                }
            }
            
            // The pivot comes from frame 0 only; if frame 0 has no bitmap, the pivot is not set
            // here.
            if (mFrames.size() > 0 && mFrames.get(0).bitmap != null)            
                setPivot(mFrames.get(0).bitmap.getWidth() / 2.0f, mFrames.get(0).bitmap.getHeight() / 2.0f);
        }
    }
    
    /**
     * Drops the bitmap reference before releasing its path. The single path is then emptied and
     * the frame list cleared, so a second call releases nothing again.
     */
    @Override
    public void done()
    {
        if (mType == EType.SPRITE)
        {
            if (mSingleHolder != null)
            {
                mSingleHolder.bitmap = null;
                
                if (mSingleHolder.path.length() > 0)
                {
                    Hub.ResManager.releaseImage(mSingleHolder.path);
                    mSingleHolder.path = "";
                }
            }
        }
        
        if (mType == EType.SEQUENCE)
        {
            for (int i = 0; i < mFrames.size(); i++)
            {
                mFrames.get(i).bitmap = null;
                Hub.ResManager.releaseImage(mFrames.get(i).path);
            }
            mFrames.clear();
        }
    }
    
    /**
     * In SEQUENCE mode this returns the current frame, and null when the list is empty or the
     * index is out of range.
     */
    @Override
    public Bitmap getBitmap()
    {
        if (mType == EType.SPRITE)
            return mSingleHolder != null ? mSingleHolder.bitmap : null;
                    
        if (mType == EType.SEQUENCE)
        {
            if (mFrames.size() == 0)
                return null;
            
            if ((mCurFrame >= 0) && (mCurFrame < mFrames.size()))         
                return mFrames.get(mCurFrame).bitmap;
            else
                return null;            
        }
        
        return null;
    }   
    
    /**
     * Does nothing when the element is hidden or there is no bitmap for the current state.
     */
    @Override
    public void draw(Canvas canvas)
    {
        if (!isVisible())
            return;
        
        Bitmap bmp = getBitmap();         
        
        if (bmp == null)
            return;
        
        // With a full transform, the element matrix positions the bitmap. The clip rectangle is
        // passed as both source and destination, so the visible part stays where it lies within
        // the bitmap.
        if (!isJustTranslateFlag())
        {                
            // save and restore keep this element's matrix from affecting later draws on the same
            // canvas.
            canvas.save();
            canvas.setMatrix(getMatrix());                    
            
            if (ClipRectExists)
                canvas.drawBitmap(bmp, mClipRect, mClipRect, getPaint());
            else
                canvas.drawBitmap(bmp, 0.0f, 0.0f, getPaint());
            
            canvas.restore();
        }        
        else
        {                               
            // In translate-only mode the clip is shifted by the truncated position, e.g. a clip of
            // 10,0,50,20 at x=100, y=30 gives a destination of 110,30,150,50.
            if (ClipRectExists)
            {
                mClipRecTmp.left = mClipRect.left + (int)getX();
                mClipRecTmp.top = mClipRect.top + (int)getY();
                mClipRecTmp.right = mClipRect.right + (int)getX();
                mClipRecTmp.bottom = mClipRect.bottom + (int)getY();
                
                canvas.drawBitmap(bmp, mClipRect, mClipRecTmp, getPaint());
            }
            else            
                canvas.drawBitmap(bmp, getX(), getY(), getPaint());            
        }        
    }

    public int getCurFrame()
    {
        return mCurFrame;
    }

    /**
     * Has no effect for a single sprite. For a sequence, the index wraps, e.g. 12 with 10 frames
     * becomes 2, while a negative value resets to 0.
     */
    public void setCurFrame(int curFrame)
    {
        if (mType == EType.SPRITE)
            return;
        
        if (mType == EType.SEQUENCE)
        {
            if ((mFrames.size() > 0) && (curFrame >= 0))            
                mCurFrame = curFrame % (mFrames.size());
            else            
                mCurFrame = 0;            
        }
    }
    
    /**
     * A single sprite counts as one frame only if its bitmap actually loaded.
     */
    public int getFramesCount()
    {
        if (mType == EType.SPRITE)
            return (mSingleHolder != null) && (mSingleHolder.bitmap != null) ? 1 : 0;
        
        if (mType == EType.SEQUENCE)
            return mFrames.size();
        
        return 0;
    }
    
    /**
     * Returns the live rectangle, so changes made through it affect draw directly.
     */
    public Rect getClipRect()
    {
        return mClipRect;
    }
    
    /**
     * Only turns clipping off; the rectangle keeps its values for a later setClipRect.
     */
    public void clearClipRect()
    {        
        ClipRectExists = false;
    }
    
    /**
     * Passing -1 for a side keeps that side's current value. The result is then clamped to 0 at
     * the left and top, and to getWidth()-1 and getHeight()-1 at the right and bottom.
     */
    public void setClipRect(int left, int top, int right, int bottom)
    {
        ClipRectExists = true;
        
        if (left != -1)
            mClipRect.left = left;
        if (top != -1)
            mClipRect.top = top;
        if (right != -1)
            mClipRect.right = right;
        if (bottom != -1)
            mClipRect.bottom = bottom;
        
        //Clamp to the sprite bounds
        if (mClipRect.left < 0)
            mClipRect.left = 0;
        if (mClipRect.top < 0)
            mClipRect.top = 0;
        if (mClipRect.right > this.getWidth() - 1)
            mClipRect.right = this.getWidth() - 1;        
        if (mClipRect.bottom > this.getHeight() - 1)
            mClipRect.bottom = this.getHeight() - 1;
    }    
}
