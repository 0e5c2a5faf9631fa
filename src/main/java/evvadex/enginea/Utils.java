/*
 * Groups static helpers: reflective lookups of methods and static fields by name, and requests
 * posted as Messages to Hub.Processor.DlgMsgHandler. Those requests ask for a query box, a text
 * query box, a message box, or a game exit, with the dialog payload carried in a
 * GameProcessor.DialogMsgStruct. IntConv writes an int as decimal chars into a caller's buffer
 * without allocating; Text uses it for integer values.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Utils {
       
        /**
         * Searches only the methods declared by the object's own class, not inherited ones.
         */
        public static Method getFirstMethodWithName(Object o, String name)
        {
            return getFirstMethodWithName(o.getClass(), name);
        }
        
        /**
         * Returns the first declared method with a matching name, or null if there is none.
         * Overloads are not told apart, and getDeclaredMethods gives no fixed order.
         */
        public static Method getFirstMethodWithName(Class<?> _cls, String name)
        {
            Method _ms[] = _cls.getDeclaredMethods();                
            Method _tm = null;
                            
            for (int n = 0; n < _ms.length; n++)        
            {
                if (_ms[n].getName().equals(name))
                {
                    _tm = _ms[n];
                    break;
                }
            }
            
            return _tm;
        }
        
        /**
         * Reads the field with get(null), so it must be static. Any exception is logged and null
         * is returned; null is also returned when no field has the name.
         */
        public static Object getStaticClassPropertyValue(Class<?> _cls, String name)
        {
           Field[] _fs = _cls.getDeclaredFields();

           Object _val = null;
           for (int n = 0; n < _fs.length; n++)        
           {
               if (_fs[n].getName().equals(name))
               {
                   try 
                   {
                       _val = _fs[n].get(null);
                   } 
                   catch (Exception e) 
                   {                       
                       Hub.Log(e);
                   }

                   break;
               }
           }
           
           return _val;
        }
        
        
        /**
         * arg1 LAUNCH_DIALOG_FROM_DRAW_THREAD marks a dialog request; dialog_type is QUERY_BOX,
         * MESSAGE_BOX or QUERY_TEXT_BOX, and val1 and val2 hold the result codes.
         */
        public static void launchQueryBox(String message, int code_of_ok, int code_of_cancel)
        {
           // A query box has no default answer, so str2 is set to empty.
           Message msg = new Message();
           GameProcessor.DialogMsgStruct s = new GameProcessor.DialogMsgStruct();
           
           s.str1 = message;
           s.str2 = "";
           s.val1 = code_of_ok;
           s.val2 = code_of_cancel;
           s.dialog_type = GameProcessor.QUERY_BOX;
           
           msg.arg1 = GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD;                               
           msg.obj = s;
           
           Hub.Processor.DlgMsgHandler.sendMessage(msg);        
        }
        
        /**
         * str2 carries the default answer shown in the text box.
         */
        public static void launchQueryTextBox(String message, String default_answer, int code_of_ok, int code_of_cancel)
        {
           Message msg = new Message();
           GameProcessor.DialogMsgStruct s = new GameProcessor.DialogMsgStruct();
           
           s.str1 = message;
           s.str2 = default_answer;
           s.val1 = code_of_ok;
           s.val2 = code_of_cancel;
           s.dialog_type = GameProcessor.QUERY_TEXT_BOX;
           
           msg.arg1 = GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD;                               
           msg.obj = s;
           
           Hub.Processor.DlgMsgHandler.sendMessage(msg);        
        }
        
        /**
         * A message box has a single result code, so str2 and val2 are left unset.
         */
        public static void launchMessageBox(String message, int code_of_ok)
        {
           Message msg = new Message();
           GameProcessor.DialogMsgStruct s = new GameProcessor.DialogMsgStruct();
           
           s.str1 = message;
           s.val1 = code_of_ok;            
           s.dialog_type = GameProcessor.MESSAGE_BOX;
           
           msg.arg1 = GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD;                               
           msg.obj = s;
           
           Hub.Processor.DlgMsgHandler.sendMessage(msg);        
        }
        
        /**
         * arg1 EXIT_GAME_FROM_DRAW_THREAD is the exit request, and it carries no object.
         */
        public static void asyncExitGame()
        {
            // The message object stays empty for the exit request.
            Message msg = new Message();
            msg.arg1 = GameProcessor.EXIT_GAME_FROM_DRAW_THREAD;
            Hub.Processor.DlgMsgHandler.sendMessage(msg);
        }   
        
        /**
         * Writes the digits right to left into txtBuffer and returns how many chars it wrote. For
         * example, -305 becomes uVal 305; CurLen is 1, then 2 with the sign slot, then 4 after
         * counting two more digits. The loop writes '5', '0', '3', and a '0' into slot 0, which
         * the sign step then replaces with '-', giving "-305" and a return of 4.
         */
        public static int IntConv(int iVal, char txtBuffer[])
        {   
           int uVal = 0;
           boolean _lt = false;
           if (iVal < 0)
           {
               _lt = true;
               uVal = -iVal;
           }
           else
               uVal = iVal;
                   
           // Starts at one digit so that zero yields "0".
           int CurLen = 1;
           
           if(_lt)
           {
               CurLen++;
           }
           
           int TestVal = uVal / 10;
        
           while (TestVal != 0)
           {
              TestVal /= 10;
              CurLen++;
           }
        
           if (CurLen > txtBuffer.length)
               CurLen = txtBuffer.length;        
        
           TestVal = uVal;
        
           for (int i = 0; i < CurLen; i++)
           {                                
              txtBuffer[CurLen - i - 1] = (char)((TestVal % 10) + '0');
              TestVal /= 10;
           }
           if (_lt)
           {
               txtBuffer[0] = '-';
           }
           
           // A 0 char follows the digits; callers use the returned length instead.
           txtBuffer[CurLen] = 0;
           
           return CurLen;
        }
}
