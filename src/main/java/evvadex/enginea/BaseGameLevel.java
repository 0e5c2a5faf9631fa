/*
 * Keeps a level's graphic elements, read from an XML layout or added at run time, and turns
 * touches and button releases into queued GUI events for the derived level. Elements live in a
 * TreeMap keyed by name and in an array sorted by ascending Z order. Drawing, processing and event
 * indices all use that array, so it is rebuilt after every load or addElement. Each frame, input
 * goes through handleBase and processBase advances all elements, queues BUTTON_UP for released
 * buttons, delivers the queue to handle and then runs process.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseGameLevel {
	/**
	 * Shared by every level; it orders elements by ascending getZOrder, so lower Z comes first in
	 * the array and drawAll draws it first.
	 */
	private static GraphicElementsZComparator compare_obj = new GraphicElementsZComparator();
	protected boolean						mContLoaded = false;
	/**
	 * Fixed queue of six reusable slots; once all six hold events, addMessage drops further ones
	 * until clearMessages resets the count. handle receives these same objects, and their contents
	 * are overwritten when the next event is queued.
	 */
	private GameProcessor.ControlMessage 	mEvents[] = {new GameProcessor.ControlMessage(), new GameProcessor.ControlMessage(),
		new GameProcessor.ControlMessage(), new GameProcessor.ControlMessage(), 
		new GameProcessor.ControlMessage(), new GameProcessor.ControlMessage()};
	private int 							mEventsIterator = 0;
	
	public class GuiEvent {
		public int num = -1;
		public int msg = 0;
	}
	
	//TreeMap gives access by name; the plain array, rebuilt when elements are added
	//and sorted by Z order, is used for iteration
	protected TreeMap<String, GraphicElement>	mGraphicElements = null;
	protected GraphicElement[]					mGraphicElementsArray = null;
	
	public BaseGameLevel () {
		mGraphicElements = new TreeMap<String, GraphicElement>();
		mGraphicElementsArray = new GraphicElement[0];
	}

	/**
	 * The queued message carries the element's position in mGraphicElementsArray in val0, not its
	 * name; getElement(int) or checkElementName map it back.
	 */
	private void addMessage(int msg, int num) {
		if (mEventsIterator <= (mEvents.length-1)) { 
			mEvents[mEventsIterator].val0 = num;
			mEvents[mEventsIterator].message = msg;
			mEventsIterator++;
		}
	}
	
	private void clearMessages() {
		mEventsIterator = 0;
	}
	
	public void resortArray() {
		if (mGraphicElements.size()>0) {
			Arrays.sort(mGraphicElementsArray, compare_obj);
		}
	}
	
	/**
	 * Copies the map values in key order, then sorts by Z. Arrays.sort on objects is stable, so
	 * equal Z keeps name order: b (Z 1), a (Z 1), c (Z 0) become c, a, b.
	 */
	private void updateArray() {
		mGraphicElementsArray = new GraphicElement[mGraphicElements.size()];
		int n;
		if (mGraphicElements.size()>0) {
			n = 0;
			for (Map.Entry<String, GraphicElement> e : mGraphicElements.entrySet()) {
				mGraphicElementsArray[n++] = e.getValue();
			}
		}
		Arrays.sort(mGraphicElementsArray, compare_obj);
	}
	
	/**
	 * TOUCH_DOWN is offered to every GuiElement; each one that reports an update queues BUTTON_DOWN
	 * carrying its array index. The queued events are only delivered later by
	 * dispatchAllGuiMessages(), while the original message goes to handle() right away.
	 */
	public boolean handleBase(GameProcessor.ControlMessage msg) {
		if (msg.message == GameProcessor.TOUCH_DOWN && mGraphicElements.size()>0) {
			GraphicElement ge = null;
			// Every GuiElement is offered the touch, so overlapping elements can each queue
			// BUTTON_DOWN with their own index n.
			for (int n=0; n<mGraphicElementsArray.length; n++) {
				ge = mGraphicElementsArray[n];
				if (ge instanceof GuiElement) {
					if (msg.message == GameProcessor.TOUCH_DOWN && ((GuiElement)ge).update(msg)) {
						addMessage(GameProcessor.BUTTON_DOWN, n);
					}
				}
			}
		}
		return handle(msg);
	}
	
	public void setAllGuiEnabled(boolean v) {
		for (int n=0; n<mGraphicElementsArray.length; n++) {
			if (mGraphicElementsArray[n] instanceof GuiElement) {
				((GuiElement)mGraphicElementsArray[n]).setEnabled(v);
			}
		}
	}
	
	public void dispatchAllGuiMessages() {
		for (int n=0; n<mEventsIterator; n++) {
			handle(mEvents[n]);
		}
		clearMessages();
	}
	
	/**
	 * Order matters: elements are processed first so isJustUnpressed reflects this frame, then
	 * button releases queue BUTTON_UP with their array index, then all queued GUI events are
	 * dispatched, and only then the derived process().
	 */
	public void processBase(float time_quant) {
		//processing all objects
		int n;
		for (n=0; n<mGraphicElementsArray.length; n++) {
			mGraphicElementsArray[n].processBase(time_quant);
		}
		//processing buttons outputs
		if (mGraphicElements.size()>0) {
			GraphicElement ge = null;
           	for (n=0; n<mGraphicElementsArray.length; n++) {
    			ge = mGraphicElementsArray[n];
    			if (ge instanceof GuiButton && ((GuiButton)ge).isJustUnpressed()) {
    				addMessage(GameProcessor.BUTTON_UP, n);
    			}
    		}
			dispatchAllGuiMessages();
		}
		//calling derived version
		process(time_quant);
	}

	/**
	 * Returns def for null, empty or unparsable text; "12a" gives def and "-3" gives -3.
	 */
	private int intFromStr(String v, int def) {
		int ret = def;
		if (v != null && (v.length()!=0)) {
			try {
				ret = Integer.parseInt(v);
			} catch (Exception e) {}
		}
		return ret;
	}
	
	/**
	 * Parses base 16 into a long, so an eight-digit colour such as FF00FF00 fits without overflow;
	 * def on null, empty or bad input.
	 */
	private long hexIntFromStr(String v, long def) {
		long ret = def;
		if (v != null && (v.length()!=0)) {
			try {
				ret = Long.parseLong(v, 16);
			} catch (Exception e) {}
		}
		return ret;
	}

	private float floatFromStr(String v, float def) {
		float ret = def;
		if (v!=null && (v.length()!=0)) {
			try {
				ret = Float.parseFloat(v);
			} catch (Exception e) {}
		}
		return ret;
	}
	
	/**
	 * Only element children of the root are read, so text and comment nodes are skipped.
	 * last_zOrder starts at 0 and is threaded through loadFromElement, which gives elements
	 * without an order attribute consecutive Z values in document order.
	 */
	public void load(String file_name) throws XmlPullParserException {
		Document doc = Hub.ResManager.getXml(file_name);
		NodeList lst = doc.getDocumentElement().getChildNodes();
		int last_zOrder = 0;
		for (int n=0; n<lst.getLength(); n++) {
			Node node = lst.item(n);
			if (node instanceof Element) {
				Element el = (Element) lst.item(n);
				last_zOrder = loadFromElement(el, last_zOrder);
			}
		}
		// The array is rebuilt before afterContLoad so the derived level already sees the loaded
		// elements through getElement(int) and drawAll.
		updateArray();
		afterContLoad();
		mContLoaded = true;
		System.gc();
	}

	/**
	 * Loads only root children whose name attribute is in pics_to_load. The caller's array is
	 * sorted in place first because binarySearch needs sorted input.
	 */
	public void load(String file_name, String[] pics_to_load) throws XmlPullParserException {
		Arrays.sort(pics_to_load);
		Document doc = Hub.ResManager.getXml(file_name);
		NodeList lst = doc.getDocumentElement().getChildNodes();
		int last_zOrder = 0;
		for (int n=0; n<lst.getLength(); n++) {
			Node node = lst.item(n);
			if (node instanceof Element) {
				Element el = (Element) lst.item(n);
				String name = el.getAttribute("name");
				if (Arrays.binarySearch(pics_to_load, name)>=0) {
					last_zOrder = loadFromElement(el, last_zOrder);
				}
			}
		}
		updateArray();
		afterContLoad();
		mContLoaded = true;
		System.gc();
	}

	/**
	 * Builds one element from a sprite, animation, button or text tag, stores it under its name
	 * and returns the running Z counter. Other tags and a missing name leave both the map and the
	 * counter unchanged.
	 */
	public int loadFromElement(Element el, int last_zOrder) throws XmlPullParserException {
		int zOrd, x, y, w, h, posx, posy, offx, offy;
		boolean opaque;
		GraphicElement sp = null;
		if (el.getTagName().equals("sprite") || el.getTagName().equals("animation") ||
				el.getTagName().equals("button") || el.getTagName().equals("text")) {
			String name = el.getAttribute("name");
			String src = el.getAttribute("path");
			opaque = false;
			if (el.getAttribute("opaque").equals("true")) opaque = true;
			zOrd = intFromStr(el.getAttribute("order"), -1);
			String caption = el.getAttribute("caption");
			String align = el.getAttribute("text_align");
			if (name.length()>0) {
				x = intFromStr(el.getAttribute("x"), -1);
				y = intFromStr(el.getAttribute("y"), -1);
				w = intFromStr(el.getAttribute("w"), -1);
				h = intFromStr(el.getAttribute("h"), -1);
				posx = intFromStr(el.getAttribute("pos_x"), 0);
				posy = intFromStr(el.getAttribute("pos_y"), 0);
				
				int line = -1;												
				int all = -1;
				// -1 marks a missing frame attribute; a frame-based constructor is chosen only
				// when both frames_per_line and frames_total are present.
				if (el.hasAttribute("frames_per_line")) {
					line = intFromStr(el.getAttribute("frames_per_line"), -1);
				}
				if (el.hasAttribute("frames_total")) {
					all = intFromStr(el.getAttribute("frames_total"), -1);
				}

				float size = -1;
				// Long.MAX_VALUE marks an absent colour. The later (int) cast keeps the low 32
				// bits as ARGB.
				long color = Long.MAX_VALUE;
				String font_path;
				size = floatFromStr(el.getAttribute("size"), -1);
				color = hexIntFromStr(el.getAttribute("color"), Long.MAX_VALUE);
				font_path = el.getAttribute("font");
				
				if (el.getTagName().equals("button") && src.length()>0) {
					if (line != -1 && all != -1) {
						sp = new GuiButton(name, src, line, all, caption);
					} else { //load single length
						sp = new GuiButton(name, src, 1, 1, caption);
					}
					offx = intFromStr(el.getAttribute("offset_x"), 0);
					offy = intFromStr(el.getAttribute("offset_y"), 0);
					if (color != Long.MAX_VALUE) {
						((GuiButton)sp).setTypeColor((int)color);
					}
					if (size != -1) {
						((GuiButton)sp).setTextSize(size);
					}
					((GuiButton)sp).setOffset(offx, offy);
					((GuiButton)sp).setTypefaceFromAsset(font_path);
				}
				if (el.getTagName().equals("text")) {
					sp = new Text(name, caption);
					if (color != Long.MAX_VALUE) {
						((Text)sp).setColor(Color.alpha((int)color)/255.0f, Color.red((int)color)/255.0f, Color.green((int)color)/255.0f, Color.blue((int)color)/255.0f);
					}
					if (size != -1) {
						((Text)sp).setFontSize(size);
					}
					((Text)sp).setFontFromAsset(font_path);
				}
				// An animation needs both frame counts, otherwise sp stays null and nothing is
				// stored. A sprite without them uses the x, y, w, h region when all four are
				// given, and the whole image otherwise.
				if ((el.getTagName().equals("animation") || el.getTagName().equals("sprite")) && src.length()>0) {
					if (line != -1 && all != -1) {
						if (el.getTagName().equals("animation")) sp = new SpriteAnimation(name, src, line, all, opaque); 
						if (el.getTagName().equals("sprite")) sp = new Sprite(name, src, line, all, opaque);
					} else {
						if (el.getTagName().equals("sprite")) {
							if (x != -1 && y != -1 && w != -1 && h != -1) {
								sp = new Sprite(name, src, x, y, w, h, opaque);
							} else {
								sp = new Sprite(name, src, opaque);
							}
						}
					}
				}
				if (sp != null) {
					if (align.length()>0) {
						if (align.equals("LEFT")) sp.getPaint().setTextAlign(Paint.Align.LEFT);
						if (align.equals("CENTER")) sp.getPaint().setTextAlign(Paint.Align.CENTER);
						if (align.equals("RIGHT")) sp.getPaint().setTextAlign(Paint.Align.RIGHT);
					}
					sp.setPos(posx, posy);
					// An explicit order is used as is and leaves the counter alone. Without one,
					// three elements loaded from a start of 0 get Z 0, 1 and 2, and the method
					// returns 3.
					if (Float.compare(zOrd, -1) != 0) {
						sp.setZOrder(zOrd);
					} else { //no explicit order: take the next running Z order
						sp.setZOrder(last_zOrder++);
					}
					String xref = el.getAttribute("xref");
					if (xref.length()>0) {
						// Mode 16 is used when xref matches none of ESpriteModesStrings; a match
						// uses its index.
						int mode = 16;
						int exist = -1;
						for (int i=0; i<GraphicElement.ESpriteModesStrings.length; i++) {
							if (xref.equals(GraphicElement.ESpriteModesStrings[i])) {
								exist = i;
								break;
							}
						}
						if (exist != -1) mode = exist;
						sp.setMode(mode);
					}
					if (mGraphicElements.get(name) != null) {
						System.out.println("Element " + name + " already exist! Replacing.");
					}
					// A duplicate name replaces the earlier element, so only the last one is kept.
					mGraphicElements.put(name, sp);
				}
			}
		}
		return last_zOrder;
	}

	/**
	 * Ignores a null or empty name. A Z order of -1 becomes one above the last array entry, which
	 * is the highest Z because the array is sorted; on an empty level it stays -1.
	 */
	public void addElement(GraphicElement el) {
		if (el.getName()==null || el.getName().equals("")) return;
		if (mGraphicElements.get(el.getName()) != null) {
			System.out.println("Element " + el.getName() + " already exist! Replacing.");
		}
		if (el.getZOrder() == -1 && mGraphicElementsArray.length > 0) {
			el.setZOrder(mGraphicElementsArray[mGraphicElementsArray.length-1].getZOrder()+1);
		}
		mGraphicElements.put(el.getName(), el);
		updateArray();
	}


	/**
	 * Releases every element, empties both collections and asks Hub.CallManager to kill tasks
	 * owned by this level, so isContLoaded stays false until the next load.
	 */
	public void done() {
		for (int n=0; n<mGraphicElementsArray.length; n++) {
			mGraphicElementsArray[n].done();
		}
		mGraphicElements.clear();
		mGraphicElementsArray = new GraphicElement[0];
		Hub.CallManager.killAllObjectTasks(this);
		mContLoaded = false;
	}

	static private class GraphicElementsZComparator implements Comparator<GraphicElement> {
        public GraphicElementsZComparator() {
        }

        @Override
		public int compare(GraphicElement o1, GraphicElement o2) {
            return o1.getZOrder() < o2.getZOrder() ? -1 : (o1.getZOrder() == o2.getZOrder() ? 0 : 1);
        }
    }
	 

	public GraphicElement getElement(String name) {
		GraphicElement ge = mGraphicElements.get(name);
		if (ge == null) Hub.Log("Element '" + name + "' not found!");
		return ge; //null if no such component
	}

	/**
	 * The index is a position in the Z-sorted array, as carried in BUTTON_DOWN and BUTTON_UP val0;
	 * an index out of range gives null.
	 */
	public GraphicElement getElement(int n) {
		return (n>=0 && n<mGraphicElementsArray.length ? mGraphicElementsArray[n] : null);
	}

	public void setVisibleAllElements(boolean v) {
		for (int n=0; n<mGraphicElementsArray.length; n++) {
			mGraphicElementsArray[n].setVisible(v);
		}
	}

	protected void drawAll(Canvas c) {
		for (int n=0; n<mGraphicElementsArray.length; n++) {
			mGraphicElementsArray[n].draw(c);
		}
	}

	public abstract void init();
	public abstract void draw(Canvas c);
	public abstract boolean handle(GameProcessor.ControlMessage cm);
	public abstract void process(float time_quant);
	public abstract void loadData(ObjectInputStream in);
	public abstract void saveData(ObjectOutputStream out);
	

	public boolean isContLoaded() {
		return mContLoaded;
	}

	public GraphicElement[] getGraphicElementsArray() {
		return mGraphicElementsArray;
	}

	/* check for correctness */
	public boolean checkElementName(int n, String name) {
		GraphicElement ge = getElement(n);
		return (ge == null ? false : ge.getName().equals(name)); 
	}

	public boolean checkElementNameStartsWith(int n, String text) {
		GraphicElement ge = getElement(n);
		return (ge == null ? false : ge.getName().startsWith(text)); 
	}
	
	public abstract void afterContLoad();
}
