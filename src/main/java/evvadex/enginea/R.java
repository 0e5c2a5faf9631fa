package evvadex.enginea;

/**
 * This class gives access to resources from xml too. See constants.
 * 
 *
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_dialog_icon=0x7f020000;
        public static final int error_dialog_icon=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int pause=0x7f020003;
        public static final int resume=0x7f020004;
        public static final int soundoff=0x7f020005;
        public static final int soundon=0x7f020006;
    }
    public static final class id {
        public static final int profilename_edit=0x7f060001;
        public static final int profilename_view=0x7f060000;
    }
    public static final class layout {
        public static final int alert_dialog_text_entry=0x7f030000;
    }
    public static final class raw {
        public static final int b1_press = 0x7f040000;
        public static final int cg_bkr1 = 0x7f040001;
        public static final int cg_bkr2 = 0x7f040002;
        public static final int cg_bkr3 = 0x7f040003;
        public static final int cg_bkr7 = 0x7f040004;
        public static final int cg_ding1 = 0x7f040005;
        public static final int cg_ding2 = 0x7f040006;
        public static final int cg_hammer = 0x7f040007;
        public static final int cg_kill1 = 0x7f040008;
        public static final int cg_kill2 = 0x7f040009;
        public static final int cg_kill3 = 0x7f04000a;
        public static final int cg_mos_collect = 0x7f04000b;
        public static final int cg_timer = 0x7f04000c;
        public static final int menu_btn = 0x7f04000d;
        public static final int menu_down = 0x7f04000e;
        public static final int menu_fly = 0x7f04000f;
        public static final int menu_roll = 0x7f040010;
        public static final int menu_short_fly = 0x7f040011;
        public static final int otb_gamestart = 0x7f040012;        
        public static final int otb_pyr = 0x7f040013;
        public static final int s_loose = 0x7f040014;
        public static final int s_win = 0x7f040015;        
        public static final int transm = 0x7f040016;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int menu_pause = 0x7f050002;
        public static final int menu_resume = 0x7f050003;
        public static final int menu_stop = 0x7f050001;
    }
}
