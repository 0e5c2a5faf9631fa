/*
 * Robolectric tests of the engine: timed element changes and their matrix, frame paging, frame
 * sheets and clip rects, level XML loading, button touches, delayed calls, the name dialog and the
 * game thread's input queue. setUp gives each test a fresh Hub with an activity context, resource
 * manager, delayed caller and level manager, which tearDown clears. The level Lv writes each
 * message it gets as text, so most tests compare one expected string. The last test drives the
 * game thread's run loop on the test thread, and Lv.process ends that loop after a set amount of
 * game time.
 */
package evvadex.enginea;

import static org.junit.Assert.*;

import evvadex.jewels.Hub;
import evvadex.jewels.MainGame;
import evvadex.jewels.main;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	static final String PIC = "img/common/pause.png";

	/**
	 * A level that writes down each message but touches as "message:val0:val1"; its process
	 * ends the game thread's loop once `run` seconds of game time have passed.
	 */
	static class Lv extends BaseGameLevel
	{
		StringBuilder got = new StringBuilder();
		float run = -1;

		Lv()
		{
			mContLoaded = true;
		}

		public boolean handle(GameProcessor.ControlMessage m)
		{
			// Message 4 is the raw touch that touch() sends, so leaving it out keeps only what the
			// level makes of a touch, such as the button's messages.
			if (m.message != 4)
				got.append(m.message + ":" + m.val0 + ":" + m.val1 + " ");
			return true;
		}

		public void process(float t)
		{
			// run counts down the game time; run(t, lv, -1) ends the loop after the first frame,
			// because clearing Hub.ThreadRun makes t.run() return.
			if ((run -= t) < 0)
				Hub.ThreadRun = false;
		}

		void hit(int a, float b)
		{
			got.append("hit " + a + " " + b);
		}

		public void init() {}
		public void draw(Canvas c) {}
		public void loadData(ObjectInputStream in) {}
		public void saveData(ObjectOutputStream out) {}
		public void afterContLoad() {}
	}

	@Before
	public void setUp()
	{
		Hub.Init();
		Hub.MainContext = Robolectric.buildActivity(main.class).get();
		Hub.ResManager = ResourceManager.Init();
		Hub.CallManager = new DelayedCaller();
		Hub.Levels = LevelManager.Init();
	}

	@After
	public void tearDown()
	{
		Hub.DeInit();
	}

	static Sprite blank()
	{
		Sprite s = new Sprite("s", 1, 1, Bitmap.Config.ARGB_8888);
		// A 1x1 sprite with its pivot at the origin, so a mapped point is just scaled, turned and
		// then moved by the position.
		s.setPivot(0, 0);
		return s;
	}

	static float[] map(GraphicElement e, float x, float y)
	{
		float[] p = {x, y};
		e.getMatrix().mapPoints(p);
		return p;
	}

	static String names(BaseGameLevel lv)
	{
		String s = "";
		for (GraphicElement e : lv.getGraphicElementsArray())
			s += e.getName() + " ";
		return s.trim();
	}

	static void touch(BaseGameLevel lv, int x, int y)
	{
		GameProcessor.ControlMessage m = new GameProcessor.ControlMessage();
		m.message = 4;
		// A touch carries x in val1 and y in val2.
		m.val1 = x;
		m.val2 = y;
		lv.handleBase(m);
	}

	static MotionEvent motion(int action)
	{
		return MotionEvent.obtain(0, 0, action, 5, 5, 0);
	}

	static void idle()
	{
		// Runs the work posted to the main looper, which is what shows and closes the dialog.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void timedChangesRunApartAndLandExactlyOnTime()
	{
		Sprite s = blank();
		assertFalse(s.isColorActive());
		s.setPos(100, 40, 1, 2);
		s.setScale(2, 2);
		s.setScale(1, 1, 0.5f);
		s.setRot(90, 0.5f);
		s.setColor(0, 1, 1, 1, 0.75f);
		// After 0.25 s the accelerating move gives k = 0.25^2 = 0.0625, so x = 6.25, and the
		// linear turn is halfway to 90.
		s.processBase(0.25f);
		assertEquals(6.25f, s.getX(), 0);
		assertEquals(45, s.getRot(), 0);
		// A new turn replaces the running one and starts where it is.
		s.setRot(0, 0.5f);
		s.processBase(0.25f);
		// At 0.5 s x = 100 * 0.25 = 25, the new turn is halfway from 45 to 0, and alpha = 1 -
		// 0.5/0.75 = 0.333, so 255 * 0.333 gives 84 after truncation.
		assertEquals(25, s.getX(), 0);
		assertEquals(22.5f, s.getRot(), 0);
		assertEquals(84, s.getPaint().getAlpha());
		assertTrue(s.isColorActive());
		s.processBase(0.25f);
		assertEquals(56.25f, s.getX(), 0);
		// The scale ended at 0.5 s and the second turn at 0.75 s, so only translation is left,
		// while the move still runs until 1 s.
		assertTrue(s.isJustTranslateFlag());
		assertEquals(0, s.getPaint().getAlpha());
		assertFalse(s.isColorActive());
		assertTrue(s.isTransformActive());
		s.processBase(0.1875f);
		// 0.9375^2 = 0.87890625; the final 0.0625 s then lands exactly on (100, 40).
		assertEquals(87.890625f, s.getX(), 0);
		assertTrue(s.isTransformActive());
		s.processBase(0.0625f);
		assertEquals(100, s.getX(), 0);
		assertEquals(40, s.getY(), 0);
		assertFalse(s.isTransformActive());
	}

	@Test
	public void colourAlphaIsClampedAndModesBlend()
	{
		Sprite s = blank();
		Bitmap dst = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dst);
		s.setColor(2, 0, 0, 0);
		assertEquals(255, s.getPaint().getAlpha());
		s.setColor(0.5f, 0, 0, 0);
		// 0.5 * 255 = 127.5 truncates to 127; values above 1 and below 0 clamp to 255 and 0.
		assertEquals(127, s.getPaint().getAlpha());
		s.setColor(-1, 0, 0, 0);
		assertEquals(0, s.getPaint().getAlpha());
		// SCREEN of two 0.5 greys gives 0.75.
		s.setMode(15);
		s.setColor(1, 0, 0, 0);
		s.getBitmap().eraseColor(0xFF808080);
		dst.eraseColor(0xFF808080);
		s.draw(c);
		assertEquals(192, Color.green(dst.getPixel(0, 0)), 1);
		s.getBitmap().eraseColor(Color.GREEN);
		s.setMode(16);
		dst.eraseColor(Color.RED);
		s.draw(c);
		assertEquals(Color.GREEN, dst.getPixel(0, 0));
	}

	@Test
	public void matrixScalesAndTurnsAboutThePivot()
	{
		Sprite s = blank();
		s.setPos(13, 68);
		s.setScale(294, 308);
		// (1,1) scaled about the origin gives (294,308), plus the position (13,68).
		assertArrayEquals(new float[] {307, 376}, map(s, 1, 1), 0.001f);
		s.setScale(2, 2);
		s.setPivot(1, 1);
		s.setRot(90);
		// (0,0) scaled by 2 about (1,1) gives (-1,-1), turning 90 degrees about (1,1) gives
		// (3,-1), and adding (13,68) gives (16,67).
		assertArrayEquals(new float[] {16, 67}, map(s, 0, 0), 0.001f);
	}

	@Test
	public void animationPlaysOnceHoldingItsEndOrLoops()
	{
		SpriteAnimation a = new SpriteAnimation("a", PIC, 4, 16);
		String seen = "";
		a.play(9, 12, 10, 1, 1);
		// At 10 fps the first 0.05 s puts each later 0.1 s step in the middle of a frame, so each
		// step moves exactly one frame.
		a.process(0.05f);
		for (int i = 0; i < 5; i++, a.process(0.1f))
			seen += a.getCurFrame() + " ";
		a.setCurFrame(3);
		a.process(0.1f);
		seen += a.getCurFrame() + " |";
		a.play(9, 12, 10, 1, 0);
		a.process(0.05f);
		for (int i = 0; i < 5; i++, a.process(0.1f))
			seen += " " + a.getCurFrame();
		// Played once, 9..12 holds 12 and a frame set by hand stays; played with a count of 0, it
		// goes back to 9 after 12.
		assertEquals("9 10 11 12 12 3 | 9 10 11 12 9", seen);
	}

	/**
	 * Also the mend of ResourceManager.getImage(path,x,y,w,h): each frame is a region decoded
	 * after a bounds read.
	 */
	@Test
	public void frameSheetCutsRowsLeftToRightAndClipClamps()
	{
		Sprite f = new Sprite("f", PIC, 4, 10);
		Bitmap whole = Hub.ResManager.getImage(PIC).bitmap;
		// Ten frames in 4 columns take 3 rows; frame i lies at column i % 4 and row i / 4, and
		// every fifth pixel is compared.
		int w = whole.getWidth() / 4, h = whole.getHeight() / 3;
		assertEquals(10, f.getFramesCount());
		for (int i = 0; i < 10; i++)
		{
			f.setCurFrame(i);
			Bitmap b = f.getBitmap();
			assertEquals(w, b.getWidth());
			for (int y = 0; y < h; y += 5)
				for (int x = 0; x < w; x += 5)
					assertEquals(whole.getPixel(i % 4 * w + x, i / 4 * h + y), b.getPixel(x, y));
		}
		f.setCurFrame(13);
		// Past the count, 13 of 10 frames is expected to come back as 3; a negative index is
		// expected to give 0.
		assertEquals(3, f.getCurFrame());
		f.setCurFrame(-2);
		assertEquals(0, f.getCurFrame());
		assertEquals(0, new Sprite("g", PIC, whole.getWidth() - 1, whole.getWidth() - 1).getFramesCount());
		f.setClipRect(-5, 2, 500, 500);
		// The rect is clamped to the frame: -5 becomes 0 and 500 becomes w-1 or h-1.
		assertEquals(new android.graphics.Rect(0, 2, w - 1, h - 1), f.getClipRect());
		f.setClipRect(4, -1, -1, 9);
		// A negative top is expected to keep the previous 2, and a negative right to give w-1.
		assertEquals(new android.graphics.Rect(4, 2, w - 1, 9), f.getClipRect());
	}

	@Test
	public void xmlLoadingOrdersAndSkips() throws Exception
	{
		Lv lv = new Lv();
		Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
			"<level><text name='b'/><sprite name='nopath'/><animation name='noframes' path='" + PIC + "'/>"
			+ "<text name='d' order='5' xref='SCREEN'/><text name='c'/><text name='a' order='1' xref='bogus'/>"
			+ "<text caption='x'/></level>"))).getDocumentElement();
		int z = 0;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			z = lv.loadFromElement((Element)n, z);
		// The sprite without a path, the animation without frames and the text without a name are
		// expected to load nothing; the returned counter is expected to end at 2.
		assertEquals(2, z);
		lv.addElement(new Text("first", ""));
		lv.addElement(new Text("top", ""));
		assertEquals("first b a c d top", names(lv));
		assertEquals(6, lv.getElement("top").getZOrder(), 0);
		// The xref SCREEN sets an xfermode, and an unknown name leaves none.
		assertNotNull(lv.getElement("d").getPaint().getXfermode());
		assertNull(lv.getElement("a").getPaint().getXfermode());

		Lv menu = new Lv();
		// Only the listed names that the file holds are loaded; "nope" is not in it.
		menu.load("xml/levels/menu.xml", new String[] {"but_play", "nope", "but_exit"});
		assertEquals(2, menu.getGraphicElementsArray().length);
		assertNotNull(menu.getElement("but_play"));
		assertNotNull(menu.getElement("but_exit"));
	}

	@Test
	public void buttonPressQueuesDownThenUpAfterPointThreeSeconds()
	{
		Lv lv = new Lv();
		GuiButton b = new GuiButton("b", PIC, 1, 1, "x");
		lv.addElement(new Text("t", ""));
		lv.addElement(b);
		b.setPos(10, 20);
		// The sway moves the drawing, not the place a touch hits.
		b.setPosGen((q, x, y) -> new float[] {200, 0});
		lv.processBase(0.01f);
		assertEquals(210, b.getX(), 0);
		touch(lv, 211, 25);
		// The right edge, x = 10 + width, is outside the button.
		touch(lv, 10 + b.getWidth(), 25);
		lv.dispatchAllGuiMessages();
		assertEquals("", lv.got.toString());
		touch(lv, 15, 25);
		lv.dispatchAllGuiMessages();
		lv.processBase(0.29f);
		// The press gives message 9 at once, and message 8 comes only after 0.3 s: 0.01 + 0.29 is
		// still short, and another 0.02 passes it.
		assertEquals("9:1:0 ", lv.got.toString());
		lv.processBase(0.02f);
		assertEquals("9:1:0 8:1:0 ", lv.got.toString());
		lv.got.setLength(0);
		b.setEnabled(false);
		touch(lv, 15, 25);
		b.setEnabled(true);
		b.setVisible(false);
		touch(lv, 15, 25);
		// A disabled button or a hidden one queues nothing.
		lv.processBase(0.5f);
		assertEquals("", lv.got.toString());
	}

	@Test
	public void delayedCallsFireOnceAtTheirTime()
	{
		DelayedCaller dc = Hub.CallManager;
		StringBuilder s = new StringBuilder();
		Object owner = new Object();
		dc.addInlineTask(owner, () -> s.append("a"), 0.5f);
		dc.addInlineTask(this, () -> s.append("b"), 0);
		dc.process(0.25f);
		// A zero delay fires on the first process call; "a" fires when its 0.5 s is reached and
		// never again.
		assertEquals("b", s.toString());
		dc.process(0.25f);
		dc.process(1);
		assertEquals("ba", s.toString());
		dc.addInlineTask(owner, () -> s.append("x"), 0.1f);
		dc.addInlineTask(this, () -> s.append("c"), 0.1f);
		// killAllObjectTasks removes only owner's "x", so "c" still runs; killAll then removes
		// "y".
		dc.killAllObjectTasks(owner);
		dc.process(0.2f);
		dc.addInlineTask(this, () -> s.append("y"), 0.1f);
		dc.killAll();
		dc.process(0.2f);
		assertEquals("bac", s.toString());
		for (int i = 0; i < 31; i++)
			dc.addInlineTask(this, i == 0 ? () -> s.append("!") : () -> s.append("."), 1);
		dc.process(1);
		// Of the 31 tasks queued, the first one ("!") is expected not to run and the other 30 are.
		assertEquals("bac" + ".".repeat(30), s.toString());

		Lv lv = new Lv();
		// Safe tasks name a level and a method, and the level is looked up when the task fires, so
		// linking "lv" after queuing works; killing by that name cancels "hit 5".
		dc.addSafeTask("lv", "hit", 0.5f, 3, 2.5f);
		dc.addSafeTask("lv", "hit", 0.5f, 4, 1f);
		Hub.Levels.link("lv", lv);
		dc.process(0.5f);
		assertEquals("hit 3 2.5hit 4 1.0", lv.got.toString());
		dc.addSafeTask("lv", "hit", 0.5f, 5, 1f);
		dc.killAllObjectTasks("lv");
		dc.process(0.5f);
		assertEquals("hit 3 2.5hit 4 1.0", lv.got.toString());
	}

	@Test
	public void nameDialogKeepsOnlyTenLatinLettersDigitsAndUnderscores()
	{
		GameProcessor gp = Hub.Processor = new GameProcessor(Hub.MainContext);
		Utils.launchQueryTextBox("Name?", "", 5, 6);
		idle();
		assertTrue(Hub.DialogShown);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText e = d.findViewById(R.id.profilename_edit);
		e.append("ab-c!_09Z");
		assertEquals("abc_09Z", e.getText().toString());
		e.append("q r");
		e.append("x");
		e.append("z");
		// Dropped characters do not count toward the ten: "abc_09Z" plus "qr" plus "x" makes ten,
		// so "z" is refused.
		assertEquals("abc_09Zqrx", e.getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(Hub.DialogShown);
		assertEquals("abc_09Zqrx", gp.getThread().getLastQueryValue());
	}

	@Test
	public void inputQueueKeepsDialogAnswersThroughALevelSwitchAndItsDelay()
	{
		Hub.Game = new MainGame()
		{
			public boolean isStarted()
			{
				return true;
			}
		};
		GameProcessor gp = Hub.Processor = new GameProcessor(Hub.MainContext);
		GameProcessor.GameThread t = gp.getThread();
		gp.go();
		gp.onWindowFocusChanged(true);
		Lv lv = new Lv();
		Hub.Levels.link("lv", lv);
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		// Before the level switch, a touch and a key are accepted.
		assertTrue(t.doTouchEvent(motion(MotionEvent.ACTION_MOVE)));
		assertTrue(t.doKeyDown(KeyEvent.KEYCODE_A, key));
		t.doQueryVal(7, "bob");
		Hub.Levels.setActiveForced("lv");
		// Right after setActiveForced, touches and keys are refused.
		assertFalse(t.doTouchEvent(motion(MotionEvent.ACTION_DOWN)));
		assertFalse(t.doKeyDown(KeyEvent.KEYCODE_A, key));
		t.doQueryVal(8, null);
		run(t, lv, 0.8f);
		// Only the dialog answers reach the level: "bob" for query 7 gives val0 1, the null for
		// query 8 gives 0, and val1 holds the query id.
		assertEquals("7:1:7 7:0:8 ", lv.got.toString());
		// After 0.8 s of game time touches are still refused; after another 0.25 s they are taken
		// again.
		assertFalse(t.doTouchEvent(motion(MotionEvent.ACTION_DOWN)));
		run(t, lv, 0.25f);
		lv.got.setLength(0);
		for (int i = 0; i < 105; i++)
			assertTrue(t.doTouchEvent(motion(MotionEvent.ACTION_MOVE)));
		run(t, lv, -1);
		// 105 moves are queued at (5,5), so val1 holds x = 5, and only 100 of them reach the
		// level.
		assertEquals("5:0:5 ".repeat(100), lv.got.toString());
	}

	static void run(GameProcessor.GameThread t, Lv lv, float time)
	{
		lv.run = time;
		Hub.ThreadRun = true;
		// The loop runs on the test thread, so messages and time advance in a fixed order.
		t.run();
	}
}
