package casa.android.bluetooth;

/**
 * Utility class, which contains definitions copied from generated class R.
 *
 */
public final class R {

	private R() {}

	public static final class color {

		private color() {}

		public static int black=0x7f050021;
		public static int ic_launcher_background=0x7f050036;
		public static int purple_200=0x7f05004e;
		public static int purple_500=0x7f05004f;
		public static int purple_700=0x7f050050;
		public static int teal_200=0x7f05005d;
		public static int teal_700=0x7f05005e;
		public static int white=0x7f050061;
	}

	public static final class drawable {

		private drawable() {}

		public static int ic_launcher_background=0x7f07005f;
		public static int ic_launcher_foreground=0x7f070060;
		public static int ic_menu_back=0x7f070061;
	}

	public static final class id {

		private id() {}

		public static int bottom_layout=0x7f08005a;
		public static int log_view=0x7f0800c3;
		public static int main_container=0x7f0800c5;
		public static int prefs_button=0x7f0800e5;
		public static int scroll_view=0x7f0800f9;
		public static int start_button=0x7f080120;
		public static int status_view=0x7f080123;
	}

	public static final class layout {

		private layout() {}

		public static int activity_main=0x7f0b001c;
		public static int fragment_main=0x7f0b001f;
	}

	public static final class mipmap {

		private mipmap() {}

		public static int ic_launcher=0x7f0c0000;
		public static int ic_launcher_foreground=0x7f0c0001;
		public static int ic_launcher_round=0x7f0c0002;
	}

	public static final class raw {

		private raw() {}

		public static int btgw=0x7f0d0000;
	}

	public static final class string {

		private string() {}

		public static int app_name=0x7f0e001c;
		public static int closed_status=0x7f0e0024;
		public static int connecting_status=0x7f0e0025;
		public static int prefs_button=0x7f0e002e;
		public static int start_button=0x7f0e0030;
		public static int started_status=0x7f0e0031;
		public static int starting_status=0x7f0e0032;
		public static int stop_button=0x7f0e0034;
		public static int stopped_status=0x7f0e0035;
		public static int stopping_status=0x7f0e0036;
	}

	public static final class style {

		private style() {}

		public static int Theme_Bluetooth=0x7f0f012a;
	}

	public static final class xml {

		private xml() {}

		public static int backup_rules=0x7f110000;
		public static int data_extraction_rules=0x7f110001;
		public static int preferences=0x7f110002;
	}

}
