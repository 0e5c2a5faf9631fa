/*
 * Loads assets through the application's AssetManager: XML documents parsed into DOM trees, raw
 * file descriptors, and bitmaps kept in a cache keyed by path. Each cached bitmap has a reference
 * count. A getImage hit adds one and releaseImage removes one. When the count reaches zero the
 * bitmap is dropped, but the entry keeps its size and offset, so a later request decodes the asset
 * again into the same entry. Sub-images are cropped from a full decode and cached under a key
 * built from the path and the clamped rectangle. Callers must pass that key back to releaseImage.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class ResourceManager {
	
	public static class ImageResult {
		public Bitmap bitmap = null;
		public String path;
	}

	private static ResourceManager mObj = null;

	private ResourceManager() {
	}

	/**
	 * Creates the single instance on first use and returns the same one until DeInit clears it;
	 * the bitmap cache goes with the instance.
	 */
	public static ResourceManager Init() {
		if (mObj != null) {
			return mObj;
		} else {
			mObj = new ResourceManager();
			return mObj;
		}
	}
	
	public static void DeInit() {
		mObj = null;
	}

	private static class Resource {

		protected int counter_ = 0;

		/**
		 * The count starts at 1 for the reference held by the caller whose request caused the
		 * load; resetCounter followed by addRef gives that same 1 when an entry is reloaded.
		 */
		public Resource() {
			counter_ = 1;
		}

		public int getCounter() {
			return counter_;
		}

		public void addRef() {
			counter_++;
		}
		
		public void resetCounter() {
			counter_ = 0;
		}

		public void release() {
			counter_--;
		}
	}

	/**
	 * Cache entry for one decoded bitmap. x_ and y_ hold the top-left offset of a cropped
	 * sub-image, or 0,0 for a whole image. w_ and h_ are read from the first bitmap and kept after
	 * the bitmap is dropped, so getImageDimentions can answer from the cache.
	 */
	private static class BitmapResource extends Resource {

		public BitmapResource(Bitmap bitmap) {
			init(bitmap, 0, 0);
		}

		public BitmapResource(Bitmap bitmap, int x, int y) {
			init(bitmap, x, y);
		}

		private void init(Bitmap bitmap, int x, int y) {
			bitmap_ = bitmap;
			if (bitmap_ != null) {
				w_ = bitmap_.getWidth();
				h_ = bitmap_.getHeight();
			}
			x_ = x;
			y_ = y;
		}

		/**
		 * A replacement bitmap is expected to match the size recorded at construction, so a
		 * reloaded asset keeps the entry's dimensions.
		 */
		public void setBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				assert (bitmap.getWidth() == w_);
				assert (bitmap.getHeight() == h_);
				bitmap_ = bitmap;
			} else
				bitmap_ = null;
		}

		public int getW() {
			return w_;
		}

		public int getH() {
			return h_;
		}

		public int getX() {
			return x_;
		}

		public int getY() {
			return y_;
		}

		public Bitmap getBitmap() {
			return bitmap_;
		}

		/**
		 * When the count reaches zero, only the bitmap reference is cleared; the entry stays in
		 * bitmaps_ for reuse.
		 */
		public void release() {
			super.release();
			if (getCounter() == 0)
				setBitmap(null);
		}

		private Bitmap bitmap_;
		private int w_ = 0;
		private int h_ = 0;
		private int x_ = 0;
		private int y_ = 0;
	}

	/**
	 * A whole image is keyed by its plain asset path, a sub-image by path#x.y.w.h.
	 */
	private TreeMap<String, BitmapResource> bitmaps_ = new TreeMap<String, BitmapResource>();

	/**
	 * Returns null and logs when the asset cannot be opened or parsed; otherwise closes the stream
	 * and returns the parsed document.
	 */
	public Document getXml(String file_name) {
		AssetManager assetManager = Hub.MainContext.getResources().getAssets();
		InputStream ims = null;
		try {
			ims = assetManager.open(file_name);
		} catch (IOException e) {
			Hub.LogError("Error reading file: " + file_name);
			return null;
		}

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
		}

		Document doc = null;
		try {
			doc = docBuilder.parse(ims);
		} catch (Exception e) {
			Hub.LogError("Error parsing xml: " + file_name);
			return null;
		}

		try {
			ims.close();
		} catch (Exception e1) {
		}
		return doc;
	}

	public ImageResult getImage(String path) {
		return getImage(path, false);
	}

	/**
	 * A cached entry whose bitmap is still held is returned with one more reference. An entry
	 * whose bitmap was released is refilled by decoding the asset again. An entry with a non-zero
	 * offset makes this return null without decoding.
	 */
	public ImageResult getImage(String path, boolean hint_not_transparent) {

		BitmapResource br = null;

		if (bitmaps_.containsKey(path)) {
			br = bitmaps_.get(path);
			if (br.getX() > 0 || br.getY() > 0)
				return null;

			if (br.getBitmap() != null) {
				br.addRef();
				ImageResult ret = new ImageResult();
				ret.bitmap = br.getBitmap();
				ret.path = path;
				return ret;
			}
		}

		AssetManager assetManager = Hub.MainContext.getResources().getAssets();
		InputStream ims = null;
		try {
			ims = assetManager.open(path);
		} catch (IOException e) {
			Hub.LogError("Error reading file: " + path);
			return null;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();

		// With the hint, 16-bit RGB_565 is requested. Otherwise the extension decides: "tiles.JPG"
		// gives ext "JPG" and RGB_565, "icon.png" gives ARGB_8888, and a path with no dot gives an
		// empty ext and ARGB_8888.
		if (hint_not_transparent)
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
		else {
			int pos = path.lastIndexOf('.');
			String ext = "";
			if (pos > -1)
				ext = path.substring(pos + 1);

			if (ext.equalsIgnoreCase("bmp")
					|| ext.equalsIgnoreCase("jpeg")
					|| ext.equalsIgnoreCase("jpg")) {

				opt.inPreferredConfig = Bitmap.Config.RGB_565;
			} else {
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		}

		Bitmap bmp = BitmapFactory.decodeStream(ims, null, opt);
		if (bmp == null) {
			Hub.LogError("Error decoding file: " + path);
		}
		// The copy makes the returned bitmap RGB_565 whatever config the decoder produced.
		if (bmp != null && hint_not_transparent)
			bmp = bmp.copy(Bitmap.Config.RGB_565, false);

		try {
			ims.close();
		} catch (IOException e) {
		}

		if (bmp == null) {
			return null;
		} else {
			// A reloaded entry gets the new bitmap and its count set back to 1. A first load
			// creates an entry whose constructor already counts 1.
			if (br != null) {
				br.bitmap_ = bmp;
				br.resetCounter();
				br.addRef();
			} else {
				br = new BitmapResource(bmp);
				bitmaps_.put(path, br);
			}
		}

		if (br != null) {
			ImageResult ret = new ImageResult();
			ret.bitmap = br.getBitmap();
			ret.path = path;
			return ret;
		} else
			return null;
	}

	/**
	 * An openFd failure leaves at null, which is logged and returned as null.
	 */
	public FileDescriptor getRawFile(String path) {
		AssetManager assetManager = Hub.MainContext.getResources().getAssets();
		AssetFileDescriptor at = null;
		try {
			at = assetManager.openFd(path);
		} catch (IOException e) {
		}

		if (at == null) {
			Hub.LogError("Error reading file: " + path);
			return null;
		} else
			return at.getFileDescriptor();

	}

	/**
	 * A cached path is answered from its stored width and height without decoding, even after its
	 * bitmap was released; an entry with an offset gives null. An uncached asset is read
	 * bounds-only and is not added to the cache.
	 */
	public Point getImageDimentions(String path) {
		Point d = null;
		if (bitmaps_.containsKey(path)) {
			BitmapResource br = bitmaps_.get(path);
			if (br.getX() > 0 || br.getY() > 0)
				d = null;
			else
				d = new Point(br.getW(), br.getH());
		} else {
			AssetManager assetManager = Hub.MainContext.getResources()
					.getAssets();
			InputStream ims = null;
			try {
				ims = assetManager.open(path);
			} catch (IOException e) {
				Hub.LogError("Error reading file: " + path);
				return null;
			}
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(ims, null, opt);
			try {
				ims.close();
			} catch (IOException e) {
			}
			// A bounds-only decode that cannot read the image leaves both out sizes at 0, so zero
			// marks failure.
			if (opt.outHeight == 0 || opt.outWidth == 0) {
				Hub.LogError("Error parsing file: " + path);
				d = null;
			} else {
				d = new Point(opt.outWidth, opt.outHeight);
			}
		}
		return d;
	}

	public ImageResult getImage(String path, int x_, int y_, int w_, int h_) {
		return getImage(path, x_, y_, w_, h_, false);
	}

	/**
	 * Returns a w-by-h region at (x, y) of the asset. Negative arguments become 0, and width and
	 * height are cut at the image edge. On a 50x40 image, a request for (0, 0, 64, 64) becomes
	 * 50x40, which is the whole image, so it is stored under the plain path.
	 */
	public ImageResult getImage(String path, int x_, int y_, int w_, int h_,
			boolean hint_not_transparent) {
		BitmapResource br = null;

		int x = (x_ > 0) ? x_ : 0;
		int y = (y_ > 0) ? y_ : 0;
		int w = (w_ > 0) ? w_ : 0;
		int h = (h_ > 0) ? h_ : 0;

		String path_with_x = path + "#" + x + "." + y + "." + w + "." + h;
		String path_final = "";
		boolean is_the_whole = false;
		// Only a zero offset can match the whole-image entry. If the clamped request is smaller
		// than that image, br is cleared so the sub-image key is tried next.
		if (x == 0 && y == 0) {
			if (bitmaps_.containsKey(path)) {
				br = bitmaps_.get(path);
				path_final = path;
				if (x + w > br.getW())
					w = br.getW() - x;
				if (y + h > br.getH())
					h = br.getH() - y;
				path_with_x = path + "#" + x + "." + y + "." + w + "." + h;
				if (br.getW() == w && br.getH() == h) {
					is_the_whole = true;
					if (br.getBitmap() != null) {
						br.addRef();
						ImageResult ret = new ImageResult();
						ret.bitmap = br.getBitmap();
						ret.path = path;
						return ret;
					}
				} else {
					br = null;
					path_final = "";
				}
			}
		}

		// If this entry's bitmap was released, br stays set, so the bounds pass below is skipped
		// and the new decode refills this entry.
		if (br == null && bitmaps_.containsKey(path_with_x)) {
			br = bitmaps_.get(path_with_x);
			path_final = path_with_x;
			is_the_whole = false;
			if (br.getBitmap() != null) {
				br.addRef();
				ImageResult ret = new ImageResult();
				ret.bitmap = br.getBitmap();
				ret.path = path_with_x;
				return ret;
			}
		}

		AssetManager am = Hub.MainContext.getResources().getAssets();
		InputStream ims = null;
		try {
			ims = am.open(path);
		} catch (IOException e) {
			Hub.LogError("Error reading file: " + path);
			return null;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();

		if (hint_not_transparent)
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
		else {
			int pos = path.lastIndexOf('.');
			String ext = "";
			if (pos > -1)
				ext = path.substring(pos + 1);

			if (ext.equalsIgnoreCase("bmp")
					|| ext.equalsIgnoreCase("jpeg")
					|| ext.equalsIgnoreCase("jpg")) {

				opt.inPreferredConfig = Bitmap.Config.RGB_565;
			} else {
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		}

		// Only the bounds are read here, so the clamped size and final key are known before a full
		// decode. That read consumes the stream, so the asset is opened again for the pixels.
		if (br == null) {
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(ims, null, opt);
			if (opt.outHeight == 0 || opt.outWidth == 0) {
				Hub.LogError("Error parsing file: " + path);
				try {
					ims.close();
				} catch (IOException e) {
				}
				return null;
			} else {
				if (x + w > opt.outWidth)
					w = opt.outWidth - x;
				if (y + h > opt.outHeight)
					h = opt.outHeight - y;
				path_with_x = path + "#" + x + "." + y + "." + w + "." + h;
				// A request covering the full image from (0,0) is stored under the plain key, any
				// other under the sub key. Either key may already hold a live bitmap, which is
				// then returned without a full decode.
				if (opt.outWidth == w && opt.outHeight == h && x == 0 && y == 0) {
					is_the_whole = true;
					path_final = path;
				} else {
					is_the_whole = false;
					path_final = path_with_x;
				}
				if (bitmaps_.containsKey(path_final)) {
					br = bitmaps_.get(path_final);
					if (br.getBitmap() != null) {
						try {
							ims.close();
						} catch (IOException e) {
						}
						br.addRef();
						ImageResult ret = new ImageResult();
						ret.bitmap = br.getBitmap();
						ret.path = path_final;
						return ret;
					}
				}
			}
			try {
				ims.close();
				ims = am.open(path);
			} catch (IOException e) {
				Hub.LogError("Error reading file: " + path);
				return null;
			}
		}

		opt.inJustDecodeBounds = false;
		Bitmap bmp = null;
		// A sub-image is cut from a full decode with createBitmap. The hint converts a result to
		// RGB_565 only when it is in another config.
		if (!is_the_whole) {
			Bitmap bmp_tmp = BitmapFactory.decodeStream(ims, null, opt);
			if (bmp_tmp != null) {
				bmp = Bitmap.createBitmap(bmp_tmp, x, y, w, h);
				if (bmp != null && hint_not_transparent
						&& !bmp.getConfig().equals(Bitmap.Config.RGB_565))
					bmp = bmp.copy(Bitmap.Config.RGB_565, false);
			}
		} else {
			bmp = BitmapFactory.decodeStream(ims, null, opt);
			if (bmp != null && hint_not_transparent
					&& !bmp.getConfig().equals(Bitmap.Config.RGB_565))
				bmp = bmp.copy(Bitmap.Config.RGB_565, false);
		}

		try {
			ims.close();
		} catch (IOException e) {
		}

		if (bmp == null) {
			Hub.LogError("Error parsing file: " + path);
			return null;
		} else {
			// An existing entry is refilled and its count set back to 1. A new entry records the
			// crop offset, which the offset checks in getImage and getImageDimentions read.
			if (br != null) {
				assert (x == br.getX());
				assert (y == br.getY());
				br.setBitmap(bmp);
				br.resetCounter();
				br.addRef();
			} else {
				br = new BitmapResource(bmp, x, y);
				bitmaps_.put(path_final, br);
			}
		}

		ImageResult ret = new ImageResult();
		ret.bitmap = br.getBitmap();
		ret.path = path_final;
		return ret;
	}

	/**
	 * Takes the ImageResult.path that getImage returned, because a sub-image is counted under its
	 * own key; an unknown key is ignored.
	 */
	public void releaseImage(String path) {
		if (bitmaps_.containsKey(path)) {
			BitmapResource br = bitmaps_.get(path);
			br.release();
		}
	}
} // ress manager
