/*
 * Shows the game's help pages. It picks a page from the player's profile level and crystal count,
 * loads only the sprites that page needs, and lays out eight lines of text from a table over a
 * translucent panel. On the opening pages it also loops a short animated demo of crystals and a
 * mosaic tile. Page numbers are both row indexes into TEXTS and the branch selector in setPageNo.
 * init feeds generatePageNo into setPageNo, which needs the level content loaded and the panel
 * created by afterContLoad. handle either moves on to a survival page, chosen from page_no, or
 * returns control to the game.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.Sprite;
import evvadex.enginea.SpriteAnimation;
import evvadex.enginea.Text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Уровень помощи: показывает страницы с правилами игры и описанием бонусов
 */

public class HelpLevel extends BaseGameLevel
{
   //помощь по бонусам
   public static final int BONUS1 = 1;
   public static final int BONUS2 = 2;
   public static final int BONUS3 = 3;
   public static final int BONUS4 = 4;
   public static final int BONUS5 = 5;
   public static final int BONUS6 = 6;
   public static final int BONUS7 = 7;
   //последующие страницы помощи для игры
   public static final int GAME1  = 8;
   public static final int GAME2  = 9;
   //страницы помощи для игры выживание
   public static final int SURV_HELP1 = 10;
   public static final int SURV_HELP2 = 11;
   public static final int SURV_MAIN  = 12;
   //состояния первой помощи (типа приветсвие) для общей помощи
   public static final int MAIN      = 0;
   public static final int NONE      = -1;

   /**
    * Offset from a crystal's position to its fire animation; a crystal at (100, 200) gets its fire
    * at (76, 190).
    */
   private static final Point FIRE_OFF = new Point(-24, -10);

   /**
    * Row index equals the page constant: MAIN is row 0, BONUS1..BONUS7 rows 1-7, GAME1/GAME2 rows
    * 8-9, SURV_HELP1/SURV_HELP2 rows 10-11 and SURV_MAIN row 12. Every row holds exactly eight
    * strings, one per text0..text7 element, and an empty string leaves that line blank.
    */
   private static final String[][] TEXTS =
   {
      {"游戏规则","交换宝石","来消掉一排","需要三个以上在一起.","你必须收集好所有镶嵌图案","六边盘在时间进度条完成前.","",""},
      {"横排炸弹","","当它启动时","整行的宝石","将全部消除.","(消掉４组或者更多","宝石将得到额外奖励)",""},
      {"竖排炸弹","","当它启动时 ","整列的宝石","将全部消掉.","(消掉４组或者更多","宝石将得到额外奖励)",""},
      {"炸弹爆炸","","周围3x3宝石","将消掉.","","(消除４组或者更多","宝石将得到额外奖励)",""},
      {"变色石","如果它被２个或者","更多的宝石包围","变色石可以转换","成相同的颜色.","",".",""},
      {"冰石","将宝石冷冻. ","屏幕将","冷冻大概几秒钟","期间，你能自由的去变换","各种各样的宝石.","(消除２组或者更多","宝石将得到额外奖励)"},
      {"Destroyer","","连锁反应:","当宝石被消除","所有相同的宝石","也将消除.","(消除４组或者更多","宝石将得到额外奖励)"},
      {"魔球","","如果它启动","将出现三种随机的奖励.","","(消除４组或者更多","将得到额外奖励)",""},
      {"魔法水晶","你已经找到魔法水晶了!"," 但它被古老魔咒"," 锁住了. 必须按","正确的踏板顺序才能拿到水晶","从屏幕下方的踏板.","如果按了错误的踏板","将重新开始."},
      {"法老魔法屋","最终! 你的珠宝欲望将","得到满足!","进入法老魔法屋","你必须放置魔法水晶","在相应区域的正确位置","只能４中颜色被接受.",""},
      {"循环模式","每次消除宝石将增加","游戏时间.","如果所有碎片被收集起,","时间增加到３分钟.","铁锤将可用.","时间奖励将逐渐减小","游戏将越来越难."},
      {"循环模式","每５００分奖励","宝石.","每３００分将奖励","BigBang等级.","你能用BigBang或者","等待直到下一关.","好运!"},
      {"循环规则","相互交换宝石","去消除一排","三个或者更多相同的宝石.","你可以收集所有的嵌花","六边磨盘去赢得更多的时间.","",""}
   };

  /**
   * One-pixel sprite that setScale stretches into the panel behind the text; it is built in
   * afterContLoad rather than loaded from the level file.
   */
  private Sprite mBlack = null;
   /**
    * Name of the mosaic sprite the demo animates; setPageNo sets it before runDemo reads it.
    */
   private String mMosaicName = "mosaic";

   /**
    * Page that handle branches on; starts at MAIN.
    */
   private int page_no = MAIN;

   @Override
   public void afterContLoad()
   {
      //полупрозрачная подложка под текст
      mBlack = new Sprite("black", 1, 1, Bitmap.Config.ARGB_8888);
      mBlack.getPaint().setAntiAlias(false);
      mBlack.getPaint().setDither(false);
      mBlack.getPaint().setFilterBitmap(false);
      // Alpha 80 out of 255 makes the panel a dim overlay over the background instead of an opaque
      // block.
      mBlack.getBitmap().eraseColor(Color.argb(80, 0, 0, 0));
      addElement(mBlack);
      // The panel is placed 0.1 above the "help" element in z order so it covers the background,
      // and resortArray is called after the change so the new order takes effect.
      getElement("black").setZOrder(getElement("help").getZOrder() + 0.1f);
      // With a top-left pivot, setPos in setPageNo places the panel's corner, and setScale on the
      // 1x1 bitmap gives its width and height in pixels.
      getElement("black").setPivot(0, 0);
      resortArray();

      // text0 carries each page's title, so only it is drawn bold.
      getElement("text0").getPaint().setFakeBoldText(true);
      for (int i = 0; i < 8; i++)
      {
         getElement("text"+i).getPaint().setSubpixelText(true);
         getElement("text"+i).getPaint().setAntiAlias(true);
         getElement("text"+i).getPaint().setDither(true);
      }

      getElement("label").getPaint().setSubpixelText(true);
      getElement("label").getPaint().setAntiAlias(true);
      getElement("label").getPaint().setDither(true);
   }

   @Override
   public void init()
   {
   // Lays out the page as soon as the level starts; the layout is skipped if content is not yet
   // loaded.
   openAfterResume();
   }

   @Override
   public boolean handle(GameProcessor.ControlMessage msg)
   {
      // TOUCH_DOWN steps through the survival chain SURV_MAIN, then SURV_HELP1, then SURV_HELP2.
      // Any other page leaves help through the game.
      if (msg.message == GameProcessor.TOUCH_DOWN)
      {
         if (page_no == SURV_MAIN)
         {
            setPageNo(SURV_HELP1);
         }
         else if (page_no == SURV_HELP1)
         {
            setPageNo(SURV_HELP2);
         }
         else
         {
            Hub.Game.proceedWithHelp();
         }
      }

      return false;
   }

   @Override
   public void draw(Canvas canvas)
   {
      drawAll(canvas);
   }

   @Override
   public void process(float time_quant)
   {
   }

   /**
    * No page state is saved or restored; init recomputes the page from the profile.
    */
   @Override
   public void loadData(ObjectInputStream loadStream)
   {
   }

   @Override
   public void saveData(ObjectOutputStream saveStream)
   {
   }

   @Override
	public void load(String file_name) throws XmlPullParserException
   	{
	   String[] arr = null;
	   // The page is derived from the profile here as in init, so the loaded sprites match the
	   // page init shows, provided the profile does not change in between.
	   final int pg = generatePageNo();

	   switch (pg)
      	   {
	   case HelpLevel.MAIN:
      	   case HelpLevel.SURV_HELP1:
	   case HelpLevel.SURV_HELP2:
      	   case HelpLevel.SURV_MAIN:
      	   {
	        // Opening and survival pages share one list, which includes crystals k11-k23, both
	        // mosaic sprites and the six fires the demo needs.
	        arr = new String[] {"help", "label",  "syms_1", "syms_2", "text0","text1", "text2", "text3",
		 "text4", "text5", "text6", "text7", "k11", "k12", "k13",
		 "k21", "k22", "k23", "mosaic", "mosaic_surv", "fire1", "fire2", "fire3", "fire4", "fire5", "fire6"};
	      }
   	   break;
	   case HelpLevel.BONUS1:
      	   case HelpLevel.BONUS2:
      	   case HelpLevel.BONUS3:
      	   case HelpLevel.BONUS4:
      	   case HelpLevel.BONUS5:
      	   case HelpLevel.BONUS6:
      	   case HelpLevel.BONUS7:
          // Each bonus page loads only its own animation, e.g. BONUS3 loads "bkr_3", plus k12 and
          // k22 for the BONUS5 and BONUS6 pictures.
          arr = new String[] {"help", "label", "syms_1", "syms_2", "bonus_place", "text0","text1", "text2", "text3", "text4",
	                      "text5", "text6", "text7", "bkr_"+pg, "k12", "k22"};
	   break;
      	   case HelpLevel.GAME1:
      	   case HelpLevel.GAME2:
         arr = new String[]{"help", "label", "syms_1", "syms_2", "text0", "text1", "text2", "text3", "text4", "text5", "text6", "text7"};
         break;
      }

      // NONE and other unmatched pages leave arr null, so nothing is loaded.
      if (arr != null)
        load(file_name, arr);
   }

	/**
	 * Same element lists as load(String), but for a page chosen by the caller instead of one
	 * derived from the profile; the parameter hides the page_no field.
	 */
	public void load( String file_name, final int page_no) throws XmlPullParserException
	{
		String[] arr = null;

		switch (page_no)
		{
			case HelpLevel.MAIN:
			case HelpLevel.SURV_HELP1:
			case HelpLevel.SURV_HELP2:
			case HelpLevel.SURV_MAIN:
			{
				arr = new String[] {"help", "label",  "syms_1", "syms_2", "text0","text1", "text2", "text3",
						"text4", "text5", "text6", "text7", "k11", "k12", "k13",
						"k21", "k22", "k23", "mosaic", "mosaic_surv", "fire1", "fire2", "fire3", "fire4", "fire5", "fire6"};
			}
			break;
			case HelpLevel.BONUS1:
			case HelpLevel.BONUS2:
			case HelpLevel.BONUS3:
			case HelpLevel.BONUS4:
			case HelpLevel.BONUS5:
			case HelpLevel.BONUS6:
			case HelpLevel.BONUS7:
				arr = new String[] {"help", "label", "syms_1", "syms_2", "bonus_place", "text0","text1", "text2", "text3", "text4",
						"text5", "text6", "text7", "bkr_"+page_no, "k12", "k22"};
				break;
			case HelpLevel.GAME1:
			case HelpLevel.GAME2:
				arr = new String[] {"help", "label", "syms_1", "syms_2", "text0", "text1", "text2", "text3", "text4", "text5", "text6", "text7"};
				break;
		}

		if (arr != null)
			load(file_name, arr);
	}

	private void openAfterResume()
   {
     // Recomputes the page from the profile on each call, so the help shown follows the current
     // level.
     setPageNo(generatePageNo());
   }

   public int generatePageNo()
   {
	   int pg = NONE;

		// Switches on level minus one. Level 0 gives MAIN and level 2 gives BONUS1. Each later
		// listed level gives BONUS2..BONUS7, unless the crystal count equals the value checked for
		// that level, in which case it gives GAME1. For example, level 6 with 1 crystal gives
		// GAME1, but with 2 crystals gives BONUS3. Unlisted levels give NONE.
		switch (Hub.Game.getProfileData().level-1)
		{
			case -1:
				pg = MAIN;
				break;
			case 1:
				pg = BONUS1;
				break;
			case 2:
				pg = (Hub.Game.getProfileData().crystals == 0) ? GAME1 : BONUS2;
				break;
			case 5:
				pg = (Hub.Game.getProfileData().crystals == 1) ? GAME1 : BONUS3;
				break;
			case 8:
				pg = (Hub.Game.getProfileData().crystals == 2) ? GAME1 : BONUS4;
				break;
			case 12:
				pg = (Hub.Game.getProfileData().crystals == 3) ? GAME1 : BONUS5;
				break;
			case 15:
				pg = (Hub.Game.getProfileData().crystals == 4) ? GAME1 : BONUS6;
				break;
			case 18:
				pg = (Hub.Game.getProfileData().crystals == 5) ? GAME1 : BONUS7;
				break;
			// Breaks only when crystals is 6; otherwise control falls into case 22. So level 22
			// with 6 crystals gets GAME1, with 5 crystals GAME2, and level 23 always gets GAME2.
			case 21: if (Hub.Game.getProfileData().crystals == 6) { pg = GAME1;  break; }
			case 22:
				pg = GAME2;
				break;
		}

	   return pg;
   }
   public void setPageNo(int page_no)
   {
      // All layout is skipped until the level's content is loaded.
      if (isContLoaded())
      {
         //показываем счёт
         if (page_no == SURV_HELP1 || page_no == SURV_HELP2)
         {
            //прячем кристалы и все которые не нужны
            Hub.CallManager.killAll();
            ((Text)getElement("label")).setText(""+((CardinalGame)Hub.Levels.get("cardinal")).getLocalScore());

            // Survival help pages first call killAll on the same manager runDemo queues its steps
            // with, then hide the fires, crystals and mosaics that MAIN or SURV_MAIN may have left
            // visible.
            getElement("fire1").setVisible(false);
            getElement("fire2").setVisible(false);
            getElement("fire3").setVisible(false);
            getElement("fire4").setVisible(false);
            getElement("fire5").setVisible(false);
            getElement("fire6").setVisible(false);

            getElement("k11").setVisible(false);
            getElement("k12").setVisible(false);
            getElement("k13").setVisible(false);
            getElement("k21").setVisible(false);
            getElement("k22").setVisible(false);
            getElement("k23").setVisible(false);

            getElement("mosaic_surv").setVisible(false);
            getElement("mosaic").setVisible(false);
         }
         else
         {
            ((Text)getElement("label")).setText(""+Hub.Game.getProfileData().score);
         }

         // Line height comes from text1's paint, truncated to int; with a spacing of 20 and
         // first_line_y 92, text7 lands at 92 + 20*7 = 232.
         int SPACING =((int)getElement("text1").getPaint().getFontSpacing());

         int i;
         // Fills all eight lines from this page's TEXTS row, so page_no must be a row index from 0
         // to 12.
         for (i = 0; i < 8; i++)
            ((Text)getElement("text"+i)).setText(TEXTS[page_no][i]);

         float first_line_y;
         switch (page_no)
         {
            case MAIN:
            case SURV_MAIN:
					// MAIN and SURV_MAIN share one layout and differ only in which mosaic sprite
					// is shown and animated; mMosaicName must be set here before runDemo uses it.
					if (SURV_MAIN != page_no)
					{
						mMosaicName = "mosaic";
						getElement("mosaic").setVisible(true);
						getElement("mosaic_surv").setVisible(false);
					}
					else
					{
						getElement("mosaic").setVisible(false);
						getElement("mosaic_surv").setVisible(true);
						mMosaicName = "mosaic_surv";
					}

               //установим картинки
               getElement("syms_1").setPos(64, 41);
               getElement("syms_2").setPos(64, 376);

               //установим фон
               getElement("black").setPos(13, 68);
               getElement("black").setScale(294, 308);

               first_line_y = 92;

               //установим текст
               for (i = 0; i < 8; i++)
                  getElement("text"+i).setPos(160, first_line_y+SPACING*i);

               //и наконец запустим демо-анимацию
               getElement("fire1").setPos(getElement("k11").getX()+FIRE_OFF.x, getElement("k11").getY()+FIRE_OFF.y);
               // Fire positions use crystal positions as they stand now, before runDemo moves k12
               // and k22.
               getElement("fire2").setPos(getElement("k12").getX()+FIRE_OFF.x, getElement("k12").getY()+FIRE_OFF.y);
               getElement("fire3").setPos(getElement("k13").getX()+FIRE_OFF.x, getElement("k13").getY()+FIRE_OFF.y);
               getElement("fire4").setPos(getElement("k21").getX()+FIRE_OFF.x, getElement("k21").getY()+FIRE_OFF.y);
               getElement("fire5").setPos(getElement("k22").getX()+FIRE_OFF.x, getElement("k22").getY()+FIRE_OFF.y);
               getElement("fire6").setPos(getElement("k23").getX()+FIRE_OFF.x, getElement("k23").getY()+FIRE_OFF.y);

               // Starts the demo loop; each run schedules the next one 6.7 seconds later.
               runDemo();
               break;
            case SURV_HELP1:
            case SURV_HELP2:
               //установим картинки
               getElement("syms_1").setPos(64, 41);
               getElement("syms_2").setPos(64, 376);

               //установим фон
               getElement("black").setPos(13, 68);
               getElement("black").setScale(294, 308);

               // Survival help pages reuse the opening layout, but their text starts 28 pixels
               // lower and they run no demo.
               first_line_y = 120;

               //установим текст
               for (i = 0; i < 8; i++)
                  getElement("text"+i).setPos(160, first_line_y+SPACING*i);
               break;
            case BONUS1:
            case BONUS2:
            case BONUS3:
            case BONUS4:
            case BONUS5:
            case BONUS6:
            case BONUS7:

               //установим картинки
               getElement("syms_1").setVisible(false);
               getElement("k12").setVisible(false);
               getElement("k22").setVisible(false);

               // Only BONUS5 and BONUS6 show a crystal above the text, k12 and k22 respectively,
               // at the same spot.
               if (page_no == BONUS5)
               {
                  getElement("k12").setVisible(true);
                  getElement("k12").setPos(139, 73);
               }

               if (page_no == BONUS6)
               {
                  getElement("k22").setVisible(true);
                  getElement("k22").setPos(139, 73);
               }

               getElement("syms_1").setPos(64, 167);

               getElement("syms_2").setPos(64, 376);

               //установим фон
               getElement("black").setPos(13, 157);
               // Panel spans y 157 to 377, a shorter box than the opening pages' 68 to 376.
               getElement("black").setScale(294, 220);

               // The "bkr_"+page_no animation played below must be the one load picked for this
               // page, e.g. bkr_5 for BONUS5.
               first_line_y=182;

               //установим текст
               for (i = 0; i < 8; i++)
                  getElement("text"+i).setPos(160, first_line_y+SPACING*i);

               ((SpriteAnimation)getElement("bkr_"+page_no)).play(20.0f, 1, 0);
               break;
            case GAME1:
            case GAME2:
               //установим картинки
               getElement("syms_1").setPos(64, 60);
               getElement("syms_2").setPos(64, 334);

               //установим фон
               getElement("black").setPos(13, 97);
               // GAME pages pull both symbol rows inward and use a 229-pixel panel from y 97 to
               // 326.
               getElement("black").setScale(294, 229);

               first_line_y=128;

               //установим текст
               for (i = 0; i < 8; i++)
                  getElement("text"+i).setPos(160, first_line_y+SPACING*i);
               break;
         }
      }
   }

	/**
	 * Runs one 6.7-second demo cycle and schedules the next. At 0 s the crystals appear, and at
	 * 1.7 s k12 and k22 trade rows. At 2.2 s the fires play, the crystals vanish and the mosaic
	 * drops from y 237 to 369. The fires go out at 2.52 s, the mosaic fades at 3.6 s, and the
	 * cycle restarts at 6.7 s. Delays count from this call, hence the comments' gaps of 2.52 - 2.2
	 * = 0.32 s and 3.6 - 2.52 = 1.08 s.
	 */
	public void runDemo()
	{
	   for (int i = 1; i <= 6; i++)
      	{
	      getElement("fire"+i).setVisible(false);
	   	}

		// Start rows are the reverse of where the 1.7-second task moves them, so the swap repeats
		// every cycle.
		getElement("k12").setPos(138, 325);
		getElement("k22").setPos(138, 281);

	   for (int i = 1; i <= 3; i++)
	   {
		  // Clearing first and then calling the five-argument setColor with 0.2f restarts each
		  // crystal from invisible on every cycle.
		  getElement("k1"+i).setColor(0, 0, 0 ,0);
		  getElement("k2"+i).setColor(0, 0, 0 ,0);

		  //показываем круги
		  getElement("k1"+i).setColor(1, 0, 0, 0, 0.2f);
		  getElement("k2"+i).setColor(1, 0, 0, 0, 0.2f);
	   }

		// The mosaic goes back to y 237 each cycle, undoing the previous cycle's drop to y 369.
		getElement(mMosaicName).setPos(138, 237);
		getElement(mMosaicName).setColor(0, 0, 0 ,0);
				 //показываем плитку
		getElement(mMosaicName).setColor(1, 0, 0, 0, 0.2f);

		// Each task is registered with this level and a delay in seconds.
		Hub.CallManager.addInlineTask(this, new Runnable()
	    {
			@Override
			public void run() 
			{
		   //меняем круги местами
				getElement("k12").setPos(138, 281, 0.5f);
				getElement("k22").setPos(138, 325, 0.5f);
			}
			
	    }, 1.7f);

		//через 2.2 секунды
	    Hub.CallManager.addInlineTask(this, new Runnable()
	    {
			@Override
			public void run() 
			{
	       //зажигам огни
	       for (int i = 1; i <= 6; i++)
	       {
	         // All six fires light at once; the 2.52-second task hides them again.
	         getElement("fire"+i).setVisible(true);
	         ((SpriteAnimation)getElement("fire"+i)).play(25.0f, 1, 1);
	       }

	       for (int i = 1; i <= 3; i++)
	       {
	         //прячем круги
	         getElement("k1"+i).setColor(0, 0, 0 ,0);
	         getElement("k2"+i).setColor(0, 0, 0 ,0);
	       }

	       //опускаем вниз
		  getElement(mMosaicName).setPos(138, 369, 1.5f);
	   	 }
	    }, 2.2f);

		//через ещё 320 милисекунд
			Hub.CallManager.addInlineTask(this, new Runnable()
			{
				@Override
			public void run()
			{
		   //тушим огонь
               for (int i = 1; i <= 6; i++)
               {
	              getElement("fire"+i).setVisible(false);
               }
		   }
			}, 2.52f);

		//через ещё 1080 милисекунд
			Hub.CallManager.addInlineTask(this, new Runnable()
			{
				@Override
			public void run()
			{
		   //прячем плитку
		   getElement(mMosaicName).setColor(0, 0, 0, 0, 0.3f);
		}
			}, 3.6f);

		//демо проигрывается по кругу
		Hub.CallManager.addInlineTask(this, new Runnable()
		{
			@Override
			public void run()
			{
				// Each cycle queues the next through the scheduler rather than the call stack, so
				// the loop runs until the queued tasks are removed, for example by killAll in
				// setPageNo.
				runDemo();
			}
		}, 6.7f);
	}
}
