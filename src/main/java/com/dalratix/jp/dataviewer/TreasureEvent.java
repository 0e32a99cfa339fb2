/*
 * Builds analytics events from a Screen and an Event, or from a map the caller prepares.
 * addNonParamsEvent packs the two enums under the keys "Screen" and "Event" and hands the map to
 * addEvent. The nested enums pair each constant with the string returned by getValue. mapLog
 * formats such a map into one debug line through L.d, and the static enable flag is shared by the
 * whole process.
 */
package com.dalratix.jp.dataviewer;

import android.content.Context;

import com.dalratix.jp.dataviewer.util.L;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TreasureEvent
{
	private final static String DATABASE = "ymc_1st_web";
	private final static String TABLE = "ymc_apps_log";

	/**
	 * Map keys shared with callers such as TutorialActivity, which adds its own parameter beside
	 * them.
	 */
	public final static String KEY_SCREEN = "Screen";
	public final static String KEY_EVENT = "Event";

	/**
	 * Static, so one value covers every screen; it stays false until setEnable is called.
	 */
	private static boolean enable = false;

	public static void setEnable(boolean enable)
	{
		TreasureEvent.enable = enable;
	}

	public static void setupTreasureData(Context context)
	{
	}

	public static void startSession(Context context)
	{
	}

	public static void endSession(Context context)
	{
	}

	public static void endSessionWithUpload(Context context)
	{
	}

	public static void addEvent(Map<String, Object> params)
	{
	}

	/**
	 * The map holds the enum constants themselves, not their getValue strings, so CCU_OP with
	 * START stores Screen → CCU_OP and Event → START.
	 */
	public static void addNonParamsEvent(TreasureEvent.Screen screen, TreasureEvent.Event event)
	{
		Map<String, Object> params = new HashMap<>();
		params.put(KEY_SCREEN, screen);
		params.put(KEY_EVENT, event);
		TreasureEvent.addEvent(params);
	}

	/**
	 * Writes "[{key / value}...]" in keySet order, which a HashMap leaves unspecified. Strings,
	 * integers and booleans print directly, lists go through Arrays.deepToString, other objects
	 * through toString, and null prints as an empty string. An enum prints its constant name, e.g.
	 * CCU_OP rather than "CCUOp". A null map logs nothing.
	 */
	private static void mapLog(Map<String, Object> map)
	{
		if (map != null)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			Set<String> keys = map.keySet();
			for (String key : keys)
			{
				Object value = map.get(key);
				String str;

				if (value instanceof String)
				{
					str = (String) value;
				}
				else if (value instanceof Integer)
				{
					str = String.valueOf((Integer) value);
				}
				else if (value instanceof Boolean)
				{
					str = String.valueOf((Boolean) value);
				}
				else if (value instanceof List)
				{
					str = Arrays.deepToString(((List) value).toArray());
				}
				else if (value != null)
				{
					str = value.toString();
				}
				else
				{
					str = "";
				}

				builder.append("{").append(key).append(" / ").append(str).append("}");
			}
			builder.append("]");

			L.d(builder.toString());
		}
	}

	/**
	 * Screen names; getValue gives the string form, e.g. CCU_OP gives "CCUOp".
	 */
	public enum Screen
	{
		SPLASH("Splash"),
		EULA("Eula"),
		TUTORIAL("Tutorial"),
		LIST("List"),
		LAP("Lap"),
		GRAPH("Graph"),
		COMP_GRAPH("CompGraph"),
		SETTING("Setting"),
		CCU_INFO("CCUInfo"),
		CCU_INFO_EDIT("CCUInfo_Edit"),
		AUTOLAP("Autolap"),
		AUTOLAP_EDIT("Autolap_Edit"),
		CCU_OP("CCUOp"),
		GRAPH_OP("GraphOp"),
		GRAPHOP_GRAPH("GraphOp_Graph"),
		GRAPHOP_COMP("GraphOp_Comp"),
		COMP_OP("CompOp"),
		MAP_OP("MapOp"),
		DOWNLOAD_OP("DownloadOp"),
		UNIT("Unit"),
		HELP("Help"),
		LOG_ATTR("LogAttr"),
		DOWNLOAD("Download");

		private String value;
		Screen(String value)
		{
			this.value = value;
		}
		public String getValue()
		{
			return value;
		}
	}

	/**
	 * Event names whose getValue strings are lower-case and joined with underscores, e.g.
	 * SEND_RECORDLINE gives "send_recordline".
	 */
	public enum Event
	{
		START("start"),
		AGREE("agree"),
		DISAGREE("disagree"),
		SKIP("skip"),
		MENU_MOVE_TOP("menu_move_top"),
		MENU_DOWNLOAD("menu_download"),
		MENU_OPTION("menu_option"),
		MENU_YRC_SETTING("menu_yrc_setting"),
		SELECT_CATEGORY("select_category"),
		FMENU_EDIT_PROPERTY("fmenu_edit_property"),
		FMENU_SHARE("fmenu_share"),
		FMENU_DELETE("fmenu_delete"),
		SELECT_FILE("select_file"),
		SELECT_DIRECTORY("select_directory"),
		MENU_GRAPH("menu_graph"),
		MENU_COMP_GRAPH("menu_comp_graph"),
		SELECT_LAP("select_lap"),
		CANCEL_SELECT_LAP("cancel_select_lap"),
		SELECT_SPLIT_LINE("select_split_line"),
		MENU_SHARE("menu_share"),
		MENU_EXPORT("menu_export"),
		ENTRY_FAVORITE("entry_favorite"),
		REMOVE_FAVORITE("remove_favorite"),
		PLAY("play"),
		PAUSE("pause"),
		RETURN_TOP("return_top"),
		PREV_LAP("prev_lap"),
		NEXT_LAP("next_lap"),
		SELECT_LEGEND("select_legend"),
		SELECT_MENU("select_menu"),
		MENU_NEW("menu_new"),
		MENU_EDIT("menu_edit"),
		DELETE("delete"),
		EDIT("edit"),
		DONE("done"),
		MENU_ADD_RECORDLINE("menu_add_recordline"),
		MENU_DELETE_RECORDLINE("menu_delete_recordline"),
		MENU_MAP("menu_map"),
		MENU_SATELLITE_MAP("menu_satellite_map"),
		SEND_LOGGING("send_logging"),
		SEND_RECORDLINE("send_recordline"),
		SAVE("save"),
		DOWNLOAD("download"),
		MENU_SELECT_ALL("menu_select_all"),
		MENU_CANCEL_SELECT_ALL("menu_cancel_select_all"),
		MENU_DELETE("menu_delete"),
		UPDATE("update");

		private String value;
		Event(String value)
		{
			this.value = value;
		}
		public String getValue()
		{
			return value;
		}
	}

	/**
	 * Extra parameter keys; callers use getValue() as the map key, so SKIP_PAGE becomes "page".
	 */
	public enum Parameter
	{
		SKIP_PAGE("page"),
		APP_INSTALL("app_install"),
		CATEGORY("category"),
		NAME("name"),
		VALUE("value");

		private String value;
		Parameter(String value)
		{
			this.value = value;
		}
		public String getValue()
		{
			return value;
		}
	}
}
