package com.qualarel.unity;

public final class R
{
	public static final class id
	{
		public static int native_share_app_icon = 0x7f0a032f;
		public static int native_share_app_name = 0x7f0a0330;
		public static int native_share_grid_view_holder = 0x7f0a0331;
		
		private id() {}
	}
	
	public static final class layout
	{
		public static int native_share_custom_dialog_holder = 0x7f0d00fa;
		public static int native_share_grid_element = 0x7f0d00fb;
		public static int native_share_grid_view = 0x7f0d00fc;
		
		private layout() {}
	}
	
	public static final class style
	{
		public static int Theme_NativeShareTransparent = 0x7f1402d6;
		
		private style() {}
	}
	
	private R() {}
}
