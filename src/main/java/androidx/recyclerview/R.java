package androidx.recyclerview;

public final class R {

	private R() {
	}

	public static final class attr {

		private attr() {
		}

		public static int fastScrollEnabled = 2130903464;
		public static int fastScrollHorizontalThumbDrawable = 2130903465;
		public static int fastScrollHorizontalTrackDrawable = 2130903466;
		public static int fastScrollVerticalThumbDrawable = 2130903467;
		public static int fastScrollVerticalTrackDrawable = 2130903468;
		public static int layoutManager = 2130903612;
		public static int recyclerViewStyle = 2130903884;
		public static int reverseLayout = 2130903891;
		public static int spanCount = 2130903951;
		public static int stackFromEnd = 2130903962;

	}

	public static final class dimen {

		private dimen() {
		}

		public static int fastscroll_default_thickness = 2131099799;
		public static int fastscroll_margin = 2131099800;
		public static int fastscroll_minimum_range = 2131099801;
		public static int item_touch_helper_max_drag_scroll_per_frame = 2131099809;
		public static int item_touch_helper_swipe_escape_max_velocity = 2131099810;
		public static int item_touch_helper_swipe_escape_velocity = 2131099811;

	}

	public static final class id {

		private id() {
		}

		public static int item_touch_helper_previous_elevation = 2131230986;

	}

	public static final class styleable {

		private styleable() {
		}

		public static int[] RecyclerView = {
				16842948, 16842987, 16842993, 2130903464, 2130903465,
				2130903466, 2130903467, 2130903468, 2130903612, 2130903891,
				2130903951, 2130903962
		};
		public static int RecyclerView_android_clipToPadding = 1;
		public static int RecyclerView_android_descendantFocusability = 2;
		public static int RecyclerView_android_orientation = 0;
		public static int RecyclerView_fastScrollEnabled = 3;
		public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
		public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
		public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
		public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
		public static int RecyclerView_layoutManager = 8;
		public static int RecyclerView_reverseLayout = 9;
		public static int RecyclerView_spanCount = 10;
		public static int RecyclerView_stackFromEnd = 11;

	}
}
