/*
 * Drives the game's menu and result screens as a stack of numbered states and draws them from
 * table-driven layouts. pushState and popState keep stateStack, curState and previousState in
 * step; tick runs the update routine of the top state only, while drawStack paints every stacked
 * state from the bottom up, so a dialog state draws over the screen beneath it. Screen positions
 * come from spriteTable and layoutTable: buildLayoutCache turns their rectangle-only entries into
 * screen rectangles once, keyed by a packed layout id, and drawLayout blits the image entries
 * around a rectangle's centre. Cursor bytes for the menus, wrapped and outlined text, digit and
 * timer drawing, and the in-game HUD bar helpers are built on the same rectangle form {type, x, y,
 * width, height}.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all screen state is global; tick, drawStack, pushState and popState
 * are the public entry points that move and paint the state machine.
 */
public class GameScreen {
	private static String[][] tableHeaders;
	private static final int rowHeight = 3* GameConfig.fontWidth;
	private static int[] slotOffsets = new int[5];
	private static int[] slotWidths = new int[5];
	private static final int[] slotFlags = new int[]{0, 0, 0, 0, 0};
	private static String[] pageTitles = new String[4];
	private static int[] levelCounts = new int[6];
	private static int[] levelStars = new int[5];
	/**
	 * Loaded by loadImages(1) and drawn by drawHud as the HUD frame; set to null only by
	 * reassignment, never by clearImages.
	 */
	public static Image backgroundImage = null;
	public static Image iconImage = null;
	/**
	 * Appended to the error line that loadImages prints when an image fails to load; nothing in
	 * this class changes it.
	 */
	public static int errorCode = 0;
	// each entry: image index (negative = layout rectangle only), source x, y, width, height[, transform]
	private static final short[][] spriteTable = new short[][]{{0, 0, 0, 240, 320}, {1, 0, 4, 146, 53}, {0, 0, 0, 10, 242}, {-1, 5, 0, 0, 120, 30}, {0, 0, 0, 176, 13}, {0, 0, 310, 176, 10}, {0, 231, 0, 9, 175}, {0, 230, 234, 10, 86}, {-1, 5, 0, 0, 188, 180}, {-1, 5, 0, 0, 20, 27}, {-1, 5, 0, 0, 80, 24}, {-1, 5, 0, 0, 196, 64}, {-1, 5, 0, 0, 6, 6}, {4, 32, 0, 21, 17}, {3, 0, 31, 162, 96}, {4, 0, 0, 11, 31}, {4, 57, 0, 23, 47}, {4, 57, 0, 23, 47, 4}, {3, 0, 12, 155, 18}, {3, 0, 0, 33, 10}, {3, 0, 4, 33, 6, 4}, {3, 24, 6, 9, 4}, {3, 35, 0, 66, 10}, {6, 0, 0, 23, 11}, {6, 0, 11, 22, 13}, {-1, 5, 0, 0, 118, 67}, {6, 0, 23, 23, 13}, {6, 0, 35, 23, 12}, {4, 11, 24, 46, 22}, {4, 11, 24, 46, 22, 4}, {4, 11, 24, 46, 22, 5}, {4, 11, 24, 46, 22, 2}, {-1, 5, 0, 0, 7, 11}, {11, 0, 0, 98, 58}, {12, 0, 0, 94, 58}, {9, 0, 0, 78, 65}, {10, 0, 0, 107, 52}, {8, 81, -1, 82, 61}, {7, 78, 5, 98, 61}, {7, 283, 5, 94, 57}, {7, 0, 0, 78, 66}, {7, 175, 8, 107, 52}, {8, 0, 1, 82, 58}, {3, 104, 0, 7, 11}, {3, 0, 32, 130, 93}, {3, 104, 33, 57, 92}, {3, 72, 32, 34, 93}, {-1, 13, 0, 0, 285, 69}, {-1, 5, 0, 32, 75, 75}, {3, 0, 32, 79, 93}, {-1, 5, 0, 0, 208, 69}};
	// triples of sprite index, x offset and y offset from the screen centre
	private static final short[][][][] layoutTable = new short[][][][]{{{{0, 0, 0, 1, 0, -90, 2, -83, -3, 3, -1, -90, 3, -2, -54, 3, -2, -18, 3,
			-2, 20, 3, -2, 56, 3, -2, 93, 4, 0, -123, 5, 0, 122, 6, 86, -42, 7, 86, 83},
			{0, 0, 0, 1, 0, -53, 2, -83, -3, 3, -1, -90, 3, -2, -54, 3, -2, -17, 3, -2, 20, 3, -2, 56, 3, -2, 93, 4, 0,
			-123, 5, 0, 122, 6, 86, -42, 7, 86, 83},
			{0, 0, 0, 1, 0, -18, 2, -83, -3, 3, -1, -90, 3, -2, -54, 3, -2, -17, 3, -2, 20, 3, -2, 56, 3, -2, 93, 4, 0,
			-123, 5, 0, 122, 6, 86, -42, 7, 86, 83},
			{0, 0, 0, 1, 0, 20, 2, -83, -3, 3, -1, -90, 3, -2, -54, 3, -2, -17, 3, -2, 20, 3, -2, 56, 3, -2, 93, 4, 0,
			-123, 5, 0, 122, 6, 86, -42, 7, 86, 83},
			{0, 0, 0, 1, 0, 56, 2, -83, -3, 3, -1, -90, 3, -2, -54, 3, -2, -17, 3, -2, 20, 3, -2, 56, 3, -2, 93, 4, 0,
			-123, 5, 0, 122, 6, 86, -42, 7, 86, 83},
			{0, 0, 0, 1, 0, 93, 2, -83, -3, 3, -1, -90, 3, -2, -54, 3, -2, -17, 3, -2, 20, 3, -2, 56, 3, -2, 93, 4, 0,
			-123, 5, 0, 122, 6, 86, -42, 7, 86, 83}}, {{3, 2, -104, 8, 0, 2, 9, 34, 106, 9, -39, 106}},
			{{3, -1, -103, 10, -44, -72, 10, 44, -71, 10, -44, -40, 10, 44, -41, 10, -43, -7, 10, 44, -7, 10, -43, 25,
			10, 44, 24}}},
			{{{11, 0, 85, 12, 54, 36, 12, 43, 33, 12, 48, 26, 12, 28, 20, 12, 10, 15, 12, -1, 18, 12, -14, 1, 12, 36, 1,
			12, 30, -11, 12, 17, -8, 12, 10, -27, 12, 11, -48, 12, -5, -53, 12, 9, -66, 12, -8, -78, 3, 0, -103}},
			{{13, -1, 0}}},
			{{{0, 0, 0, 14, 0, -79, 15, -50, -142, 15, 46, -140, 16, -97, -78, 17, 96, -78, 18, -5, 6, 18, -5, 30, 18,
			-5, 54, 18, -5, 78, 19, -66, -7, 20, 55, -5, 21, 34, -4, 21, -48, -4, 21, -36, -4, 22, -2, -7, 21, 38, -4,
			21, -42, -4, 23, -57, 5, 24, -57, 29, 25, -2, -79, 26, -58, 53, 27, -58, 77, 28, -92, -14, 29, 92, -14, 30,
			-94, 88, 31, 87, 88, 32, -33, 6, 32, -24, 6, 32, -15, 6, 32, -6, 6, 32, 3, 6, 32, 12, 6, 32, 21, 6, 32, 30,
			6, 32, 39, 6, 32, 48, 6, 32, -33, 29, 32, -24, 29, 32, -15, 29, 32, -6, 29, 32, 3, 29, 32, 12, 29, 32, 21,
			29, 32, 30, 29, 32, 39, 29, 32, 48, 29, 32, -33, 53, 32, -24, 53, 32, -15, 53, 32, -6, 53, 32, 3, 53, 32,
			12, 53, 32, 21, 53, 32, 30, 53, 32, 39, 53, 32, 48, 53, 32, -33, 77, 32, -24, 77, 32, -15, 77, 32, -6, 77,
			32, 3, 77, 32, 12, 77, 32, 21, 77, 32, 30, 77, 32, 39, 77, 32, 48, 77}},
			{{33, 0, 0}, {34, 0, 0}, {35, 0, 0}, {36, 0, 0}, {37, 0, 0}},
			{{38, 0, 0}, {39, 0, 0}, {40, 0, 0}, {41, 0, 0}, {42, 0, 0}}, {{43, 0, 0}}},
			{{{44, -92, 86, 45, 128, 87, 46, 86, 86, 46, -12, 86, 46, 21, 86, 46, 54, 86, 47, -1, 86, 48, -108, 4, 48,
			111, 3}, {49, -82, 7, 45, 92, 8, 46, 66, 7, 46, -32, 7, 46, 1, 7, 46, 34, 7, 50, 0, 8}}}};
	/**
	 * Keys are the decimal string of group << 16 | page << 8 | item, and values are arrays of
	 * {type, x, y, width, height} rectangles in screen coordinates. Only layout items holding at
	 * least one rectangle-only sprite get an entry, so getLayout returns null for an item made
	 * purely of images.
	 */
	private static Hashtable<String, int[][]> layoutCache;
	/**
	 * Whole-screen rectangle in the same five-slot form; its centre is (160, 120), the same centre
	 * buildLayoutCache adds when it places rectangles, so drawLayoutAt and the cached rectangles
	 * line up.
	 */
	private static final int[] screenRect = new int[]{0, 0, 0, 320, 240};
	/**
	 * Vertical text offset shared by the level story, help and about screens; pushState resets it
	 * to 0 and initLevelSelect or resetScroll may then override it.
	 */
	public static int scrollY = 0;
	public static int screenWidth = 320;
	/**
	 * Slots are addressed by the first column of spriteTable and directly by drawSoftKeys (slot 4)
	 * and drawHudTimer (slot 20); loadImages clears every slot before filling one set.
	 */
	public static Image[] images = new Image[24];
	public static int previousState = -1;
	/**
	 * Mirrors stateStack[stackTop], or -1 when the stack is empty; tick dispatches on this value.
	 */
	public static int curState = -1;
	public static int pendingState = -1;
	/**
	 * Screens from bottom to top, with unused slots set to -1 by the static block; stackTop is -1
	 * when empty and drawStack paints indices 0 through stackTop.
	 */
	private static int[] stateStack = new int[15];
	private static int stackTop = -1;
	private static Warrior owner;
	private static final int[] keyCodes = new int[]{256, 257, 258, 259, 260};
	/**
	 * pushState sets it to 0 and tick adds one after each update, so it counts frames since the
	 * current state was entered; drawResult uses it to count figures up from zero.
	 */
	public static int tickCount;
	private static final String[] saveSlotNames = new String[]{"xx", "yy"};
	private static byte[] saveFlags = new byte[3];
	/**
	 * Modal flags for the main menu; updateMainMenu handles only one per frame, checking
	 * noSaveData first, then confirmDelete, then confirmExit. confirmExit is also read by the
	 * pause menu.
	 */
	private static boolean confirmDelete;
	private static boolean confirmExit;
	private static boolean noSaveData;
	/**
	 * Three-byte menu state from resetPage: cursor, item count and orientation, here the five main
	 * menu entries moved with the horizontal keys.
	 */
	private static byte[] menuCursor = new byte[3];
	private static final String[] mainMenuItems = new String[]{"开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏"};
	private static final String[] warningTexts = new String[]{"警告！", "开始新游戏会删除所有游戏内容，是否继续？", "当前没有存储记录！"};
	private static final String[] exitTexts = new String[]{"退出！", "确定要退出游戏吗？"};
	private static final String[] confirmButtons = new String[]{"确定", "返回", "取消"};
	/**
	 * Best rating per level, -1 meaning no score yet; shaped exactly like levelIndex so the row
	 * and column from findLevelSlot address both arrays.
	 */
	public static byte[][] bestScores = new byte[][]{{-1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
	/**
	 * Maps level ids 0 to 14 onto rows of three or four, e.g. id 5 sits at row 1, column 2.
	 */
	public static final byte[][] levelIndex = new byte[][]{{0, 1, 2}, {3, 4, 5, 6}, {7, 8, 9, 10}, {11, 12, 13, 14}};
	/**
	 * Level id whose result leads to the ending state 15 instead of back to level select.
	 */
	public static byte lastLevel = 5;
	public static boolean showWarning;
	public static final String[] levelNames = new String[]{"血腥海滩", "死亡沙漠", "直捣黄龙", "梦中被袭", "乘胜追击", "斩首行动"};
	private static final String[] unlockMessages = new String[]{"战役已激活！", "战场未激活！"};
	private static final String[] storyTexts = new String[]{"\u7ecf\u8fc7\u51e0\u4e2a\u663c\u591c\u7684\u98a0\u7c38\uff0c\u6211\u4eec\u7ec8\u4e8e\u6765\u5230\u4e86\u5965\u9a6c\u54c8\u6d77\u6ee9\uff0c\u636e\u524d\u65b9\u62a5\u9053\u8fd9\u91cc\u5df2\u7ecf\u6fc0\u6218\u4e86\u4e09\u5929\uff0c\u6211\u4eec\u88c5\u7532\u5e08\u6765\u5230\u8fd9\u91cc\u5c31\u662f\u8981\u89e3\u51b3\u8fd9\u91cc\u7684\u4e00\u5207\u9ebb\u70e6\u3002",
			"\u653b\u4e0b\u4e86\u6d77\u5cb8\u7ebf\u4e4b\u540e\uff0c\u6211\u4eec\u88c5\u7532\u5e08\u5f00\u59cb\u5411\u654c\u4eba\u7684\u5173\u952e\u57ce\u5e02\u8fdb\u53d1\uff0c\u53ef\u662f\u6211\u4eec\u5fc5\u987b\u5148\u7a7f\u8d8a\u5929\u7136\u5c4f\u969c\u2014\u2014\u773c\u524d\u8fd9\u65e0\u8fb9\u7684\u6c99\u6f20\uff0c\u6069\uff0c\u8981\u8fdb\u53d1\u4e86\uff0c\u6211\u4eec\u5f97\u5c0f\u5fc3\u884c\u519b\uff0c\u6c99\u6f20\u4e2d\u53ef\u80fd\u6f5c\u85cf\u7740\u654c\u519b\u3002",
			"\u7ec8\u4e8e\u8de8\u8d8a\u4e86\u8fd9\u8be5\u6b7b\u7684\u6c99\u6f20\uff0c\u654c\u4eba\u7684\u57ce\u5e02\u5448\u73b0\u5728\u6211\u4eec\u773c\u524d\uff0c\u6709\u6211\u4eec\u88c5\u7532\u5e08\uff0c\u62ff\u4e0b\u57ce\u5e02\u53ea\u662f\u65f6\u95f4\u95ee\u9898\u3002",
			"\u62ff\u4e0b\u4e86\u57ce\u5e02\uff0c\u6211\u4eec\u5df2\u7ecf\u8fde\u7eed\u6218\u6597\u4e86\u4e00\u5468\u4e86\uff0c\u7b4b\u75b2\u529b\u5c3d\u7684\u6211\u4eec\u8111\u5b50\u91cc\u53ea\u6709\u4e00\u4e2a\u60f3\u6cd5\u5c31\u662f\u597d\u597d\u7684\u7761\u4e0a\u4e00\u89c9\uff0c\u7206\u70b8\u58f0\uff01\u53ef\u6076\uff0c\u600e\u4e48\u56de\u4e8b\uff0c\u6709\u4eba\u7a81\u51fb\u8425\u5730\uff0c\u597d\u5427\uff0c\u9a7e\u4e58\u4e0a\u5766\u514b\u6211\u4eec\u8981\u534f\u52a9\u8fdb\u884c\u9632\u5fa1\u3002",
			"\u51fb\u6e83\u4e86\u654c\u519b\u7684\u5077\u88ad\uff0c\u6211\u4eec\u8ddf\u968f\u9003\u7a9c\u7684\u654c\u4eba\u6765\u5230\u4e86\u4ed6\u4eec\u5728\u6c99\u6f20\u4e2d\u7684\u4e00\u5904\u5206\u57fa\u5730\uff0c\u8fd9\u91cc\u5c45\u7136\u5efa\u9020\u6709\u4ed6\u4eec\u6210\u7247\u7684\u7269\u8d44\u4ed3\u5e93\uff0c\u6d88\u706d\u4ed6\u540e\u5728\u4ed6\u4eec\u7684\u57fa\u5730\u4e2d\u641c\u7d22\u53ef\u80fd\u6709\u7528\u7684\u60c5\u62a5\u3002",
			"\u4ece\u6c99\u6f20\u7684\u57fa\u5730\u4e2d\u6211\u4eec\u641c\u5bfb\u51fa\u4e86\u4e00\u5f20\u70e7\u6bc1\u4e00\u534a\u7684\u7535\u62a5\uff0c\u4e0a\u9762\u6211\u4eec\u4e86\u89e3\u4e86\u4ed6\u4eec\u603b\u90e8\u7684\u4f4d\u7f6e\uff0c\u6211\u4eec\u5e94\u8be5\u7528\u6700\u5feb\u901f\u5ea6\u8d76\u5230\u90a3\u91cc\uff0c\u6211\u6709\u9884\u611f\u6218\u4e89\u5f88\u5feb\u5c31\u8981\u7ed3\u675f\u4e86\u3002"};
	/**
	 * Cursor on the level select screen, kept in 0..5 by updateLevelSelect to match the six
	 * levelNames.
	 */
	public static int selectedLevel = 0;
	private static boolean dataLoaded;
	/**
	 * Scratch rectangles reused by drawLevelSelect and drawPauseMenu; each draw call reloads it
	 * before use.
	 */
	public static int[][] levelRects;
	public static int[] levelPosX = new int[]{0, 4, 100, 312, 40};
	public static int lastValue = 0;
	public static int targetValue = 0;
	public static byte compareResult = 0;
	/**
	 * Six decimal digits filled by animateScore, least significant first, each stored in column 0
	 * of its row.
	 */
	public static int[][] digitValues = new int[6][2];
	private static boolean tankLockedShown = false;
	/**
	 * Per tank type, four bar lengths derived in initTankData and drawn as cell counts by
	 * drawTankInfo.
	 */
	private static int[][] tankStats;
	private static final String[] tabNames = new String[]{"火力", "装甲", "移动", "装弹"};
	private static int chosenLevel;
	private static int chosenTank;
	/**
	 * Seven-byte paging state from initPageState with one tank per page, so getPageIndex yields
	 * the tank index directly.
	 */
	private static byte[] tankSelector = new byte[7];
	/**
	 * Only its length is read, as the tank count given to initTankSelector.
	 */
	private static int[] menuIds = new int[]{512, 513, 514, 515, 516};
	private static boolean buyPending;
	private static boolean buyFailed;
	private static boolean buySuccess;
	private static final String[] buyMessages = new String[]{"当前功勋不足！", "是否购买坦克！", "购买成功，您可以使用了！"};
	private static final String[] buyLabels = new String[]{"需要", "功勋，是否购买？"};
	private static final String[] tankDescriptions = new String[]{"M1A1\u5766\u514b\u7684\u5168\u79f0\u4e3aM1A1\u827e\u5e03\u62c9\u59c6\u65af\u5766\u514b\uff0c\u5c5e\u4e8e\u6218\u540e\u7684\u7b2c\u4e09\u4ee3\u4e3b\u6218\u5766\u514b\uff0c1985\u5e74\u5f00\u59cb\u5728\u7f8e\u519b\u670d\u5f79\u3002 \u8be5\u5766\u514b\u4e8e1984\u5e748\u670828\u65e5\u5b9a\u578b\uff0c\u751f\u4ea7\u59cb\u4e8e1985\u5e748\u6708\uff0c1986\u5e747\u6708\u6b63\u5f0f\u88c5\u5907\u3002\u8be5\u8f66\u6218\u6597\u5168\u91cd57\u5428\uff0c\u4e58\u54584\u4eba\uff0c\u6700\u5927\u901f\u5ea6\u6bcf\u5c0f\u65f666.8\u516c\u91cc\uff0c\u6700\u5927\u884c\u7a0b465\u516c\u91cc\u3002 &",
			"M-551\u8be5\u5766\u514b\u4ea6\u79f0\u8c22\u91cc\u767b(Sheridan)\uff0c\u662f60\u5e74\u4ee3\u521d\u7814\u5236\uff0c1962\u5e74\u5e95\u5236\u6210\u9996\u6279\u6837\u8f66\u5e76\u4e8e1963\u5e74\u521d\u4ea4\u4ed8\u90e8\u961f\u8bd5\u9a8c\uff0c\u52301967\u5e74\u624d\u90e8\u5206\u88c5\u5907\u4e86\u7f8e\u56fd\u88c5\u7532\u9a91\u5175(\u4fa6\u5bdf)\u8425\u30021966\uff5e1970\u5e74\uff0c\u7f8e\u56fd\u603b\u8ba1\u751f\u4ea7\u8be5\u5766\u514b\u8fbe1700\u8f86\uff0c\u4e3b\u8981\u4f9b\u88c5\u7532\u5175\u4fa6\u5bdf\u90e8\u961f\u548c\u7a7a\u964d\u5e08\u4f7f\u7528\uff0c\u540c\u65f6\u4e5f\u5728\u8054\u5408\u5175\u79cd\u4f5c\u6218\u65f6\u4e3a\u4e3b\u6218\u5766\u514b\u4e0d\u80fd\u5c55\u5f00\u7684\u5730\u533a\u63d0\u4f9b\u706b\u529b\u652f\u63f4\u30021968\uff5e1969\u5e74\u95f4\uff0c\u7f8e\u56fd\u5728\u8d8a\u5357\u6218\u4e89\u4e2d\u4f7f\u7528\u8be5\u5766\u514b64\u8f86\uff0c\u53d1\u73b0\u5b83\u7684\u53d1\u52a8\u673a\u4f20\u52a8\u3001\u60ac\u6302\u88c5\u7f6e\u53ca\u53ef\u71c3\u836f\u7b52\u5747\u5b58\u5728\u95ee\u9898\u3002&",
			"M1A2,\u7f8e\u56fd\u9646\u519b\u4e8e1979\u5e74\u63a8\u51fa\u7684M1\u201c\u827e\u5e03\u62c9\u5e03\u65af\u201d\u7cfb\u5217\u4e3b\u6218\u5766\u514b\u4e4b\u4e00\u3002M1A2\u7684\u4e3b\u8981\u7279\u70b9\u4e4b\u4e00\u662f\u88c5\u6709\u8f66\u957f\u72ec\u7acb\u7a33\u5b9a\u5f0f\u70ed\u6210\u50cf\u4eea\uff0c\u8be5\u70ed\u6210\u50cf\u4eea\u5177\u6709\u730e\u6b7c\u5f0f\u7784\u51c6\u955c\u7684\u76ee\u6807\u6355\u83b7\u80fd\u529b\uff0c\u5927\u5927\u63d0\u9ad8\u4e86\u5766\u514b\u5728\u80fd\u89c1\u5ea6\u5f88\u4f4e\u7684\u60c5\u51b5\u4e0b\u4e0e\u654c\u4ea4\u6218\u7684\u80fd\u529b\u3002\u5728\u4f0a\u62c9\u514b\u6218\u4e89\u6253\u54cd\u540e\uff0cM1A2\u4e3b\u6218\u5766\u514b\u5927\u663e\u8eab\u624b\uff0c\u5b83\u4e0eM2\u6b65\u5175\u6218\u8f66\u3001M113\u88c5\u7532\u8fd0\u8f93\u8f66\u4ee5\u53caAH-64D\u76f4\u5347\u673a\u7b49\u73b0\u4ee3\u5316\u6b66\u5668\u88c5\u5907\u4e00\u9053\u5411\u5df4\u683c\u8fbe\u63a8\u8fdb\uff0c\u4e3a\u5408\u56f4\u5df4\u683c\u8fbe\u7acb\u4e0b\u4e86\u6c57\u9a6c\u529f\u52b3\u3002&",
			"M113 adat5\u6218\u573a\u51fa\u79df\u8f66\u201d\u662f\u6539\u88c5\u4e8e\u4e00\u79cd\u6c34\u9646\u4e24\u7528\u5c65\u5e26\u5f0f\u88c5\u7532\u8f93\u9001\u8f66\uff0c\u4e3b\u8981\u7528\u4e8e\u6218\u573a\u652f\u63f4\u3002\u5b83\u5df2\u7ecf\u8d85\u671f\u670d\u5f79\u591a\u5e74\u3002\u81ea1960\u5e74\u6b63\u5f0f\u88c5\u5907\u7f8e\u9646\u519b\u81f3\u4eca\u670945\u4e2a\u5e74\u5934\uff0c\u662f\u540d\u526f\u5176\u5b9e\u7684\u8001\u6218\u8f66\u4e86\u3002\u5b83\u5148\u540e\u53d1\u5c55\u4e86\u57fa\u672c\u578b\u3001A1\u3001A2\u3001A3\u56db\u4e2a\u578b\u522b\u548c50\u591a\u79cd\u53d8\u578b\u8f66\u3002\u5b83\u7ed3\u6784\u7b80\u5355\uff0c\u9020\u4ef7\u4f4e\u5ec9\uff0c\u9002\u4e8e\u5927\u91cf\u751f\u4ea7\uff0c\u751f\u4ea7\u603b\u6570\u8d85\u8fc77.5\u4e07\u8f86\uff0c\u904d\u5e03\u4e16\u754c\u5404\u5730\u3002\u5b83\u7684\u8f66\u4f53\u91c7\u7528\u94dd\u9530\u9541\u5408\u91d1\u88c5\u7532\u677f\u5168\u710a\u63a5\u7ed3\u6784\uff0c\u80fd\u62b5\u5fa1\u70ae\u5f39\u7834\u7247\u548c\u8f7b\u6b66\u5668\u7684\u6740\u4f24\u3002\u8fd9\u662f\u201c\u6218\u573a\u51fa\u79df\u8f66\u201d\u7684\u7a81\u51fa\u7279\u70b9\u3002\u5b83\u7684\u5c65\u5e26\u6700\u5927\u4f7f\u7528\u5bff\u547d\u8fbe1.4\u4e07\u516c\u91cc\uff0c\u4ea6\u4ee4\u4eba\u60ca\u5947\u3002&",
			"\u5929\u884c\u8005\u5766\u514b\uff0c\u7f8e\u519b\u4e3a\u5e94\u5bf9\u672a\u6765\u6218\u4e89\u6240\u7814\u5236\u7684\u5766\u514b\uff0c\u6240\u6709\u5766\u514b\u53c2\u6570\u672a\u77e5\uff0c\u7814\u7a76\u65f6\u95f4\u672a\u77e5\uff01&"};
	private static boolean canAfford;
	private static final String[] musicMessages = new String[]{"音乐已开启！", "音乐已关闭！"};
	/**
	 * Filled by loadHelpText from helpResourcePath; drawHelp and drawAbout show only element 0 of
	 * each array.
	 */
	public static String[] helpTexts = null;
	public static String[] aboutTexts;
	public static String helpResourcePath = "/bin/help_about.bin";
	public static int[] panelRect = new int[]{0, 10, 10, 300, 190};
	private static final String[] pauseMenuItems = new String[]{"继续战斗", "游戏帮助", "游戏关于", "回主菜单"};
	private static final String[] exitPrompts = new String[]{"退出", "是否进入任务大厅？"};
	/**
	 * Vertical menu state for the four pause entries, set up by the static block with resetPage.
	 */
	public static byte[] pauseMenuCursor = new byte[3];
	private static boolean confirmBack;
	public static boolean resultShown;
	private static final String[] statLabels = new String[]{"任务用时:", "生命剩余:", "歼敌数量:", "综合完成:"};
	private static final String[] tankNames = new String[]{"M1A1坦克", "M1A2坦克", "M-551坦克", "M-113A3导弹车", "天行者"};
	private static final String[] resultTitles = new String[]{"过关统计", "激活新内容"};
	private static int scorePercent;
	/**
	 * Strings built by updateResult and shown one per key press through messageIndex.
	 */
	private static Vector messageQueue = new Vector();
	private static boolean scoreUpdated = false;
	private static boolean gameCleared = false;
	public static int messageIndex = 0;
	public static boolean[] menuFlags = new boolean[]{false, false, false};
	public static boolean musicOn = true;
	private static byte panelWidth = 80;
	public static boolean showHealthBars = true;
	private static byte panelHeight = 50;
	public static boolean debugMode = false;
	private static byte buttonY = 36;
	public static boolean showHints = true;
	private static byte buttonX = 45;

	static {
		// Marks every stack slot as empty before any push.
		for (int i = stateStack.length - 1; i >= 0; --i) {
			stateStack[i] = -1;
		}

		// Runs here, after the table initializers above, because Java runs static initializers in
		// textual order and buildLayoutCache reads spriteTable and layoutTable.
		buildLayoutCache();
		tableHeaders = new String[][]{{"名称", "价格", "数量"}, {"名称", "熟练度", "消耗MP"}};
		resetPage(saveFlags, saveSlotNames.length, 0);
		resetPage(menuCursor, mainMenuItems.length, 0);
		// Starts with zero items and page size 1; initTankSelector later resizes it with
		// updatePage once the tank count is known.
		initPageState(tankSelector, 0, 1, (byte) -1, (byte) 2);
		resetPage(pauseMenuCursor, pauseMenuItems.length, 1);
	}

	// page state: [0] cursor on page, [1] page, [2] page count, [3] page size, [4] items on last page
	private static void initPageState(byte[] page, int total, int pageSize, byte option, byte mode) {
		// Fills slots 0 to 6 in order. Example: total 5 and page size 2 give 3 pages and 1 item on
		// the last page; total 4 gives 2 pages and, because the division is exact, 2 items on the
		// last page. Total 0 gives 0 pages and 0 items.
		int index = 0;
		page[index++] = 0;
		page[index++] = 0;
		byte pageCount = (byte) (total / pageSize);
		if (total % pageSize != 0) {
			++pageCount;
		}

		page[index++] = pageCount;
		page[index++] = (byte) pageSize;
		byte lastPageItems = (byte) (total % pageSize);
		// An exact division would otherwise leave 0 on the last page, so it takes the full page
		// size stored in slot 3 just above.
		if (total != 0 && total % pageSize == 0) {
			lastPageItems = page[3];
		}

		page[index++] = lastPageItems;
		page[index++] = option;
		page[index++] = mode;
	}

	/**
	 * Re-derives page count and last-page size after the item total changes, keeping the cursor
	 * inside the new range; total 0 zeroes cursor, page, page count and last-page size.
	 */
	private static void updatePage(byte[] page, int total) {
		if (total == 0) {
			page[0] = 0;
			page[1] = 0;
			page[2] = 0;
			page[4] = 0;
		} else {
			byte pageCount = 0;
			byte oldPageCount = page[2];
			// When the cursor sits on the last item of the last page and that item no longer
			// exists, step it back one, wrapping to the end of the previous page's range if it
			// goes below 0.
			if (page[1] == page[2] - 1 && total < (page[2] - 1) * page[3] + page[4] && page[0] == page[4] - 1) {
				page[0] = (page[0] = (byte) (page[0] - 1)) < 0 ? (byte) (page[3] - 1) : page[0];
			}

			pageCount = (byte) (total / page[3]);
			if (total % page[3] != 0) {
				++pageCount;
			}

			page[2] = pageCount;
			// If pages were lost and the total no longer reaches the old last page, move back one
			// page, clamped at 0.
			if (pageCount < oldPageCount && total < (oldPageCount - 1) * page[3] + page[4]) {
				page[1] = (page[1] = (byte) (page[1] - 1)) < 0 ? 0 : page[1];
			}

			byte lastPageItems = (byte) (total % page[3]);
			if (total % page[3] == 0) {
				lastPageItems = page[3];
			}

			page[4] = lastPageItems;
			// Any cursor still past the end resets the whole state, keeping the page size and
			// slots 5 and 6.
			if (getPageIndex(page) > (page[2] - 1) * page[3] + page[4]) {
				initPageState(page, total, page[3], page[5], page[6]);
			}

		}
	}

	/**
	 * Orientation 1 moves with keys 2 (forward) and 1 (back); orientation 0 with keys 8 and 4. A
	 * move always returns 0, even if a select key is also down; otherwise key 327680 returns -1
	 * and key 131072 returns -2. With no pages, moves do nothing.
	 */
	private static int navigatePage(byte[] page, int orientation) {
		if ((!KeyInput.isPressed(2) || orientation != 1) && (!KeyInput.isPressed(8) || orientation != 0)) {
			if ((!KeyInput.isPressed(1) || orientation != 1) && (!KeyInput.isPressed(4) || orientation != 0)) {
				if (KeyInput.isPressed(327680)) {
					return -1;
				} else {
					return KeyInput.isPressed(131072) ? -2 : 0;
				}
			} else if (page[2] <= 0) {
				return 0;
			} else {
				// Going back past the first item of a page lands on the last item of the previous
				// page; going back from page 0 wraps to the last item of the last page, using slot
				// 4.
				--page[0];
				if (page[0] < 0) {
					--page[1];
					if (page[1] < 0) {
						page[1] = (byte) (page[2] - 1);
						page[0] = (byte) (page[4] - 1);
					} else {
						page[0] = (byte) (page[3] - 1);
					}
				}

				return 0;
			}
		} else if (page[2] <= 0) {
			return 0;
		} else {
			// Going forward past the items on this page moves to the first item of the next page,
			// and from the last page wraps to page 0. With one item per page, as in tankSelector,
			// this simply cycles 0..4.
			++page[0];
			if (page[0] > getPageCount(page) - 1) {
				page[0] = 0;
				++page[1];
				if (page[1] > page[2] - 1) {
					page[1] = 0;
				}
			}

			return 0;
		}
	}

	/**
	 * Items on the current page: the last page holds slot 4 items, any other page the full page
	 * size.
	 */
	private static byte getPageCount(byte[] page) {
		return page[1] == page[2] - 1 ? page[4] : page[3];
	}

	/**
	 * Flat item index; e.g. page 2, cursor 1, page size 3 gives 7.
	 */
	private static byte getPageIndex(byte[] page) {
		return (byte) (page[1] * page[3] + page[0]);
	}

	// simple menu state: [0] cursor, [1] item count, [2] orientation (0 horizontal, 1 vertical)
	private static void resetPage(byte[] menu, int count, int orientation) {
		menu[0] = 0;
		menu[1] = (byte) count;
		menu[2] = (byte) orientation;
	}

	/**
	 * Both move checks run, so pressing both keys in one frame cancels out. The cursor wraps at
	 * both ends; e.g. with 5 items, back from 0 gives 4 and forward from 4 gives 0. The return
	 * follows the same -1 / -2 / 0 rule as navigatePage, but is reported even when the cursor
	 * moved.
	 */
	private static int pollPageInput(byte[] menu) {
		byte result = 0;
		if (menu[2] == 0 && KeyInput.isPressed(4) || menu[2] == 1 && KeyInput.isPressed(1)) {
			menu[0] = (menu[0] = (byte) (menu[0] - 1)) < 0 ? (byte) (menu[1] - 1) : menu[0];
		}

		if (menu[2] == 0 && KeyInput.isPressed(8) || menu[2] == 1 && KeyInput.isPressed(2)) {
			menu[0] = (menu[0] = (byte) (menu[0] + 1)) > menu[1] - 1 ? 0 : menu[0];
		}

		if (KeyInput.isPressed(327680)) {
			result = -1;
		} else if (KeyInput.isPressed(131072)) {
			result = -2;
		}

		return result;
	}

	/**
	 * Set 0 loads the menu images and set 1 the in-game HUD images; any other value only clears
	 * the slots. Because clearImages runs first, slots not named in the chosen set end up null.
	 */
	public static void loadImages(int set) {
		try {
			clearImages();
			if (set == 0) {
				images[3] = Image.createImage("/bin/04.png");
				images[4] = Image.createImage("/bin/07.png");
				images[11] = Image.createImage("/bin/sdasfsafas.png");
			} else if (set == 1) {
				images[3] = Image.createImage("/bin/04.png");
				backgroundImage = Image.createImage("/bin/09.png");
				iconImage = Image.createImage("/bin/11.png");
				images[20] = Image.createImage("/bin/shizi02.png");
				images[22] = Image.createImage("/bin/black-star.png");
				images[23] = Image.createImage("/bin/red-star.png");
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("GameUI:loadImages():ERROR!").append(errorCode).toString());
		}

	}

	private static final void clearImages() {
		for (int i = 0; i < images.length; ++i) {
			images[i] = null;
		}

	}

	/**
	 * Returns null for an id with no cached rectangles; callers index the result at once.
	 */
	private static int[][] getLayout(int layoutId) {
		return layoutCache.get(String.valueOf(layoutId));
	}

	private static void buildLayoutCache() {
		layoutCache = new Hashtable();
		Hashtable rectSprites = new Hashtable();
		int index = 0;

		// Column 0 of spriteTable is the image index; a negative value marks a rectangle-only
		// entry whose width and height sit in columns 4 and 5.
		for (int typeColumn = 0; index < spriteTable.length; ++index) {
			if (spriteTable[index][typeColumn] < 0) {
				rectSprites.put(String.valueOf(index), spriteTable[index]);
			}
		}

		if (rectSprites.size() != 0) {
			for (int group = 0; group < layoutTable.length; ++group) {
				for (int page = 0; page < layoutTable[group].length; ++page) {
					for (int item = 0; item < layoutTable[group][page].length; ++item) {
						Vector rects = new Vector();
						// layoutTable rows are flat triples of sprite index, x offset and y
						// offset.
						int count = layoutTable[group][page][item].length / 3;
						if (count == 0) {
							count = 1;
						}

						for (int n = 0; n < count; ++n) {
							String key = String.valueOf(layoutTable[group][page][item][n * 3]);
							if (rectSprites.containsKey(key)) {
								short[] sprite = (short[]) rectSprites.get(key);
								short type = sprite[0];
								int width = sprite[4];
								int height = sprite[5];
								short offsetX = layoutTable[group][page][item][n * 3 + 1];
								short offsetY = layoutTable[group][page][item][n * 3 + 2];
								// Converts centre-relative offsets to a top-left corner on the
								// 320x240 screen. Example: sprite 3 (120x30) at offset (-1, -90)
								// gives x = -1 - 60 + 160 = 99 and y = -90 - 15 + 120 = 15, i.e.
								// {-1, 99, 15, 120, 30}.
								rects.addElement(new int[]{type, offsetX - (width >> 1) + 160, offsetY - (height >> 1) + 120, width, height});
							}
						}

						if (rects.size() != 0) {
							int[][] result = new int[rects.size()][5];
							for (int i = 0; i < result.length; ++i) {
								result[i] = (int[]) rects.elementAt(i);
							}

							// Rectangles keep the order of their triples, so callers rely on fixed
							// positions; in layout 65536, index 0 is the story box and index 16
							// the title box.
							layoutCache.put(String.valueOf(group << 16 | page << 8 | item), result);
						}
					}
				}
			}

		}
	}

	/**
	 * Unpacks the same key format used by buildLayoutCache, e.g. 196609 is group 3, page 0, item
	 * 1. Each image sprite is centred on the given rectangle's centre plus its offset;
	 * rectangle-only entries are skipped by stepping over their two offsets.
	 */
	private static void drawLayout(Graphics g, int layoutId, int[] rect) {
		int group = layoutId >> 16 & 255;
		int page = layoutId >> 8 & 255;
		int item = layoutId & 255;
		int centerX = rect[1] + (rect[3] >> 1);
		int centerY = rect[2] + (rect[4] >> 1);
		short[] entries = layoutTable[group][page][item];
		int length = entries.length;
		int position = 0;

		while (position < length) {
			short spriteId = entries[position++];
			short[] sprite = spriteTable[spriteId];
			if (sprite[0] < 0) {
				++position;
				++position;
			} else {
				short transform;
				// Image entries may carry a sixth column holding the transform passed to
				// Game.drawRegion; without it 0 is used.
				if (sprite.length > 5) {
					transform = sprite[5];
				} else {
					transform = 0;
				}

				short offsetX = entries[position++];
				short offsetY = entries[position++];
				Game.drawRegion(g, images[sprite[0]], sprite[1], sprite[2], sprite[3], sprite[4], centerX + offsetX - (sprite[3] >> 1), centerY + offsetY - (sprite[4] >> 1), Graphics.TOP | Graphics.LEFT, transform);
			}
		}

	}

	private static void drawLayoutAt(Graphics g, int layoutId) {
		drawLayout(g, layoutId, screenRect);
	}

	/**
	 * Returns a point in the rectangle matching a Graphics anchor pair, for use with the same
	 * anchor in drawString. BASELINE | HCENTER adds GameConfig.baselineOffset to the vertical
	 * centre. Any other anchor leaves the point at (0, 0).
	 */
	private static int[] getAnchor(int[] rect, int anchor) {
		int[] point = new int[2];
		switch (anchor) {
			case Graphics.HCENTER | Graphics.VCENTER:
				point[0] = rect[1] + (rect[3] >> 1);
				point[1] = rect[2] + (rect[4] >> 1);
				break;
			case Graphics.LEFT | Graphics.VCENTER:
				point[0] = rect[1];
				point[1] = rect[2] + (rect[4] >> 1);
				break;
			case Graphics.RIGHT | Graphics.VCENTER:
				point[0] = rect[1] + rect[3];
				point[1] = rect[2] + (rect[4] >> 1);
				break;
			case Graphics.TOP | Graphics.HCENTER:
				point[0] = rect[1] + (rect[3] >> 1);
				point[1] = rect[2];
				break;
			case Graphics.TOP | Graphics.LEFT:
				point[0] = rect[1];
				point[1] = rect[2];
				break;
			case Graphics.TOP | Graphics.RIGHT:
				point[0] = rect[1] + rect[3];
				point[1] = rect[2];
				break;
			case Graphics.BOTTOM | Graphics.HCENTER:
				point[0] = rect[1] + (rect[3] >> 1);
				point[1] = rect[2] + rect[4];
				break;
			case Graphics.BOTTOM | Graphics.LEFT:
				point[0] = rect[1];
				point[1] = rect[2] + rect[4];
				break;
			case Graphics.BOTTOM | Graphics.RIGHT:
				point[0] = rect[1] + rect[3];
				point[1] = rect[2] + rect[4];
				break;
			case Graphics.BASELINE | Graphics.HCENTER:
				point[0] = rect[1] + (rect[3] >> 1);
				point[1] = rect[2] + (rect[4] >> 1) + GameConfig.baselineOffset;
		}

		return point;
	}

	/**
	 * Draws the text four times in the outline colour, shifted one pixel left, right, up and down,
	 * then once on top in the text colour.
	 */
	public static void drawOutlinedText(Graphics g, String text, int[] rect, int outlineColor, int textColor, int anchor) {
		int[] point = getAnchor(rect, anchor);
		g.setColor(outlineColor);
		g.drawString(text, point[0] - 1, point[1], anchor);
		g.drawString(text, point[0] + 1, point[1], anchor);
		g.drawString(text, point[0], point[1] - 1, anchor);
		g.drawString(text, point[0], point[1] + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, point[0], point[1], anchor);
	}

	// wraps at the rectangle width or at '|'; returns the y below the last line
	public static final int drawWrappedText(Graphics g, String text, int offsetY, int[] rect, int anchor, int outlined) {
		char separator = '|';
		String line = null;
		int lineWidth = 0;
		int x = rect[1];
		int y = rect[2];
		int maxWidth = rect[3];
		int bottom = 0;
		int lineGap = 2;
		int lineStart = 0;

		for (int i = 0; i < text.length(); ++i) {
			lineWidth += g.getFont().charWidth(text.charAt(i));
			if (text.charAt(i) == separator) {
				line = text.substring(lineStart, i);
				lineStart = i + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				// Steps back so the overflowing character is read again as the first one of the
				// next line.
				--i;
				line = text.substring(lineStart, i + 1);
				lineWidth = 0;
				lineStart = i + 1;
			} else if (i == text.length() - 1) {
				line = text.substring(lineStart, i + 1);
				lineWidth = 0;
			}

			if (line != null) {
				g.setClip(rect[1], rect[2], rect[3], rect[4]);
				// Only TOP | HCENTER and TOP | LEFT actually draw; other anchors still advance y.
				switch (anchor) {
					case Graphics.TOP | Graphics.HCENTER:
						x = rect[1] + rect[3] / 2;
						if (outlined == 0) {
							g.drawString(line, x, y + offsetY, anchor);
						} else {
							// A non-zero outlined flag draws a black outline with white text
							// through drawOutlinedText.
							drawOutlinedText(g, line, new int[]{0, x, y + offsetY, 0, 0}, 0, 16777215, anchor);
						}
						break;
					case Graphics.TOP | Graphics.LEFT:
						if (outlined == 0) {
							g.drawString(line, x, y + offsetY, anchor);
						} else {
							drawOutlinedText(g, line, new int[]{0, x, y + offsetY, 0, 0}, 0, 16777215, anchor);
						}
				}

				y += GameConfig.fontHeight + lineGap;
				bottom = y;
				line = null;
				// Each line is clipped to the text box, then the clip is restored to the full
				// screen for later drawing.
				g.setClip(0, 0, 320, 240);
			}
		}

		return bottom;
	}

	/**
	 * Selection keys only: 327680 gives -1, 131072 gives -2, otherwise 0.
	 */
	private static int pollSelectKey() {
		if (KeyInput.isPressed(327680)) {
			return -1;
		} else {
			return KeyInput.isPressed(131072) ? -2 : 0;
		}
	}

	// ticks last 70 ms each; shown as mm:ss
	public static final void drawTimer(Graphics g, Image digits, int ticks, int[] rect, boolean useImage) {
		int value;
		int millis = ticks * Game.tickScale;
		// Partial seconds round up. Example: 61500 ms gives 62 s, which becomes minutes "01" and
		// seconds "02", drawn as " 01:02".
		int seconds = millis / 1000 + (millis % 1000 > 0 ? 1 : 0);
		value = seconds / 60;
		String minuteText = new StringBuffer().append("").append(value).toString();
		if (value < 10) {
			minuteText = new StringBuffer().append("0").append(value).toString();
		}

		value = seconds % 60;
		String secondText = new StringBuffer().append("").append(value).toString();
		if (value < 10) {
			secondText = new StringBuffer().append("0").append(value).toString();
		}

		if (useImage) {
			// The leading space keeps a slot in drawDigits' right-to-left placement, though no
			// glyph is drawn there.
			drawDigits(g, digits, new StringBuffer().append(" ").append(minuteText).append(":").append(secondText).toString(), rect, 4, 0);
		} else {
			drawOutlinedText(g, new StringBuffer().append(" ").append(minuteText).append(":").append(secondText).toString(), rect, 0, 4258048, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// the image holds the digits 0-9 and ':' side by side
	public static void drawDigits(Graphics g, Image digits, String text, int[] rect, int alignment, int spacing) {
		// Each glyph cell is one eleventh of the image width; glyph 10 is the separator cell.
		int digitWidth = digits.getWidth() / 11;
		int digitHeight = digits.getHeight();
		int right = 0;
		int top = 0;
		// Alignments 0 and 4 place the text at the right edge and top; 1 aligns to the bottom, 2
		// moves down 5, and 5 moves right and down 5. Any other value leaves right and top at 0.
		switch (alignment) {
			case 0:
				right = rect[1] + rect[3];
				top = rect[2];
				break;
			case 1:
				right = rect[1] + rect[3];
				top = rect[2] + rect[4] - digitHeight;
				break;
			case 2:
				right = rect[1] + rect[3];
				top = rect[2] + 5;
				break;
			case 4:
				right = rect[1] + rect[3];
				top = rect[2];
				break;
			case 5:
				right = rect[1] + rect[3] + 5;
				top = rect[2] + 5;
		}

		for (int i = text.length() - 1; i >= 0; --i) {
			int glyph = 0;
			int baseX = right;
			switch (text.charAt(i)) {
				case ' ':
					continue;
				case ':':
					glyph = 10;
					break;
				default:
					glyph = text.charAt(i) - 48;
					break;
			}

			// Characters are placed from the right: the character at i sits (length - i) cells
			// left of the right edge. Example: in a 6-character string with cell width w and
			// spacing 0, the last character starts at right - w.
			int drawX = baseX - (text.length() - i) * (digitWidth + spacing);
			// Clipping to one cell and shifting the whole strip left by glyph * cell width shows
			// only the wanted glyph.
			g.setClip(drawX, top, digitWidth, digitHeight);
			g.drawImage(digits, drawX - glyph * digitWidth, top, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, 320, 240);
	}

	public static void setOwner(Warrior newOwner) {
		owner = newOwner;
	}

	/**
	 * Only the top state updates; lower states are drawn but frozen.
	 */
	public static void tick() {
		updateState(curState);
		++tickCount;
	}

	public static void drawStack(Graphics g) {
		for (int i = 0; i <= stackTop; ++i) {
			drawState(g, stateStack[i]);
		}

	}

	/**
	 * If the state is already on the stack, everything above it is discarded and it becomes the
	 * top again. Otherwise it is pushed. Either way scrollY and tickCount reset and its enter hook
	 * runs. Example: with stack [0, 1], pushing 0 leaves [0] with previousState -1.
	 */
	public static void pushState(int state) {
		scrollY = 0;
		tickCount = 0;
		boolean found = false;
		int i = 0;

		while (i <= stackTop) {
			if (stateStack[i] != state) {
				++i;
			} else {
				found = true;
				stackTop = i;
				curState = stateStack[stackTop];
				if (stackTop > 0) {
					previousState = stateStack[stackTop - 1];
				} else {
					previousState = -1;
				}
				break;
			}
		}

		if (!found) {
			previousState = curState;
			curState = state;
			++stackTop;
			stateStack[stackTop] = curState;
		}

		enterState(curState);
	}

	/**
	 * Does not call any enter hook, so callers that need one follow with pushState, as in the
	 * popState then pushState pairs that replace the top screen. Popping an empty stack keeps
	 * stackTop at -1 and curState at -1.
	 */
	public static void popState() {
		--stackTop;
		if (stackTop >= 0) {
			curState = stateStack[stackTop];
			if (stackTop > 0) {
				previousState = stateStack[stackTop - 1];
			} else {
				previousState = -1;
			}
		} else {
			curState = -1;
			if (stackTop < -1) {
				stackTop = -1;
			}
		}

	}

	/**
	 * Loads the cover image only when none is cached; menu paths that leave the main menu set
	 * Game.coverImage to null to release it.
	 */
	private static final void loadBackground() {
		if (Game.coverImage == null) {
			Game.coverImage = MathUtil.loadImage("fenmian", false);
		}

	}

	/**
	 * Runs one modal dialog at a time before the menu itself. Under it, the main menu uses -1 from
	 * pollPageInput to act on the cursor: entry 0 starts fresh, entry 1 loads a save, entries 2
	 * and 3 push help (4) and about (5), and entry 4 asks to exit.
	 */
	private static final void updateMainMenu() {
		if (noSaveData) {
			if (KeyInput.isPressed(327680)) {
				noSaveData = false;
			} else if (KeyInput.isPressed(131072)) {
				noSaveData = false;
			}

		} else if (confirmDelete) {
			if (KeyInput.isPressed(327680)) {
				// Confirming overwrite deletes the save, resets the game, then replaces the menu
				// with level select (state 1).
				Game.deleteRecord(Game.SAVE_NAME);
				Game.resetGame();
				onSaveMenuEnter();
				popState();
				dataLoaded = false;
				pushState(1);
				confirmDelete = false;
			} else if (KeyInput.isPressed(131072)) {
				confirmDelete = false;
			}

		} else if (confirmExit) {
			if (KeyInput.isPressed(327680)) {
				popState();
				Game.exitGame();
			} else if (KeyInput.isPressed(131072)) {
				confirmExit = false;
			}

		} else {
			switch (pollPageInput(menuCursor)) {
				case -2:
					break;
				case -1:
					switch (menuCursor[0]) {
						case 0:
							// Slot 0 of Game.getSaveFlags() decides whether a save exists:
							// starting fresh then needs confirmation, and continuing needs it to
							// be true.
							if (Game.getSaveFlags()[0]) {
								confirmDelete = true;
							} else {
								Game.resetGame();
								onSaveMenuEnter();
								popState();
								dataLoaded = false;
								Game.coverImage = null;
								pushState(1);
							}
							break;
						case 1:
							if (Game.getSaveFlags()[0]) {
								Game.coverImage = null;
								Game.loadRecord(Game.SAVE_NAME, 1);
								onSaveMenuEnter();
								popState();
								dataLoaded = false;
								pushState(1);
							} else {
								noSaveData = true;
							}
							break;
						case 2:
							pushState(4);
							break;
						case 3:
							pushState(5);
							break;
						case 4:
							confirmExit = true;
					}
				case 0:
			}
		}
	}

	/**
	 * The modal messages replace the cover screen while their flag is set. Otherwise only the
	 * current entry is shown, between arrow marks, at (160, 210).
	 */
	private static final void drawMainMenu(Graphics g) {
		if (confirmDelete) {
			drawCenteredMessage(g, "删除所有存档？");
			drawSoftKeys(g, 0);
			drawSoftKeys(g, 1);
		} else if (confirmExit) {
			drawCenteredMessage(g, "确定退出游戏？");
			drawSoftKeys(g, 0);
			drawSoftKeys(g, 1);
		} else if (noSaveData) {
			drawCenteredMessage(g, "没有游戏存档！");
			drawSoftKeys(g, 0);
			drawSoftKeys(g, 1);
		} else {
			g.setClip(0, 0, 320, 240);
			g.drawImage(Game.coverImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(16777215);
			g.drawString(new StringBuffer().append("< ").append(mainMenuItems[menuCursor[0]]).append(" >").toString(), 160, 210, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	/**
	 * Both sides draw the same image with a 47x37 clip at the bottom corners: side 0 at x 0 shows
	 * its columns 0 to 46, side 1 drawn at x 226 with the clip starting at 273 shows columns 47
	 * onward.
	 */
	public static void drawSoftKeys(Graphics g, int side) {
		switch (side) {
			case 0:
				g.setClip(0, 203, 47, 37);
				g.drawImage(images[4], 0, 240, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 1:
				g.setClip(273, 203, 47, 37);
				g.drawImage(images[4], 226, 240, Graphics.BOTTOM | Graphics.LEFT);
		}

	}

	public static int getBestScore(int row, int column) {
		return bestScores[row][column];
	}

	/**
	 * Throws if the id is not in levelIndex, since findLevelSlot then returns null.
	 */
	public static int getLevelScore(int id) {
		int[] slot = findLevelSlot(id);
		return getBestScore(slot[0], slot[1]);
	}

	public static int[] findLevelSlot(int id) {
		for (int row = 0; row < levelIndex.length; ++row) {
			for (int column = 0; column < levelIndex[row].length; ++column) {
				if (levelIndex[row][column] == id) {
					return new int[]{row, column};
				}
			}
		}

		return null;
	}

	/**
	 * Level id 0 is always open; any other id is open when it has a score of its own or the
	 * previous id has one. Example: id 3 (row 1, column 0) opens once id 2 at row 0, column 2
	 * holds a score of 0 or more.
	 */
	public static boolean isLevelAvailable(int id) {
		if (id == levelIndex[0][0]) {
			return true;
		} else {
			int value = getLevelScore(id);
			if (value > -1) {
				return true;
			} else {
				return getLevelScore(id - 1) > -1 && value == -1;
			}
		}
	}

	private static final void onSaveMenuEnter() {
	}

	private static final void initLevelSelect() {
		// Layout 65536 rectangle 0 is the story box; starting the scroll at its height (64) puts
		// the story just below the box so it scrolls into view.
		scrollY = getLayout(65536)[0][4];
		selectedLevel = 0;
	}

	private static final void updateLevelSelect() {
		if (showWarning) {
			if (KeyInput.isPressed(327680)) {
				showWarning = false;
			} else if (KeyInput.isPressed(131072)) {
				showWarning = false;
			}

		} else {
			// Keys 2 and 1 move the selection down and up, clamped to 0..5 without wrapping.
			if (KeyInput.isPressed(2) && selectedLevel < 5) {
				++selectedLevel;
			}

			if (KeyInput.isPressed(1) && selectedLevel > 0) {
				--selectedLevel;
			}

			if (KeyInput.isPressed(327680)) {
				// Opening a level records it in chosenLevel and replaces level select with tank
				// select (state 2); a locked level shows a warning until either selection key is
				// pressed.
				if (isLevelAvailable(selectedLevel)) {
					chosenLevel = selectedLevel;
					popState();
					pushState(2);
				} else {
					showWarning = true;
				}
			} else if (KeyInput.isPressed(131072)) {
				popState();
				pushState(0);
			}

		}
	}

	private static final void drawLevelSelect(Graphics g) {
		byte lineGap = 20;
		levelRects = getLayout(65536);
		drawOutlinedText(g, "选择关卡", levelRects[16], 0, 65280, Graphics.TOP | Graphics.HCENTER);

		for (int i = 0; i < levelNames.length; ++i) {
			if (i == selectedLevel) {
				// Each name sits 20 pixels lower than the previous one, starting 40 below the
				// title box; the selected name is red (0xFF0000), the rest green (0x00FF00).
				drawOutlinedText(g, levelNames[i], new int[]{levelRects[16][0], levelRects[16][1], levelRects[16][2] + i * lineGap + 40, levelRects[16][3], levelRects[16][4]}, 0, 16711680, Graphics.TOP | Graphics.HCENTER);
			} else {
				drawOutlinedText(g, levelNames[i], new int[]{levelRects[16][0], levelRects[16][1], levelRects[16][2] + i * lineGap + 40, levelRects[16][3], levelRects[16][4]}, 0, 65280, Graphics.TOP | Graphics.HCENTER);
			}
		}

		g.setColor(65280);
		int textBottom = drawWrappedText(g, storyTexts[selectedLevel], scrollY, levelRects[0], Graphics.TOP | Graphics.LEFT, 0);
		// Height of the text plus the box height; the story moves up 3 pixels each draw and
		// restarts at the box height once it has fully left the top. Example: 5 lines of font
		// height f give 5 * (f + 2) + 64.
		int textHeight = textBottom - levelRects[0][2] + levelRects[0][4];
		scrollY -= 3;
		if (-scrollY > textHeight) {
			scrollY = levelRects[0][4];
		}

		if (showWarning) {
			// Layout 196609 is the popup: its images are drawn first, then rectangle 0 holds the
			// message.
			drawLayoutAt(g, 196609);
			levelRects = getLayout(196609);
			drawOutlinedText(g, unlockMessages[1], levelRects[0], 0, 16777215, Graphics.TOP | Graphics.HCENTER);
		}

		drawSoftKeys(g, 0);
		drawSoftKeys(g, 1);
	}

	/**
	 * While an earlier change is still active, the start value is lastValue instead of the
	 * argument. compareResult becomes 1, -1 or 0 for up, down or equal, and nothing more happens
	 * when equal. Otherwise the start value is split into six digits, e.g. 1234 becomes 4, 3, 2,
	 * 1, 0, 0; longer numbers keep only their lowest six digits.
	 */
	public static void animateScore(int from, int to) {
		if (compareResult != 0) {
			from = lastValue;
		}

		compareResult = (byte) (from < to ? 1 : (from > to ? -1 : 0));
		if (compareResult != 0) {
			targetValue = to;
			String digits = String.valueOf(from);

			for (int i = 0; i < 6; ++i) {
				if (i < digits.length()) {
					setDigit(digitValues[i], Integer.parseInt(new StringBuffer().append("").append(digits.charAt(digits.length() - 1 - i)).toString()));
				} else {
					setDigit(digitValues[i], 0);
				}
			}

		}
	}

	public static void setDigit(int[] digit, int value) {
		digit[0] = value;
	}

	/**
	 * Integer division turns raw type data into bar lengths, e.g. a value of 90 in column 9 gives
	 * 90 / 18 = 5 cells. Column 24 is taken unscaled.
	 */
	private static final void initTankData() {
		initTankSelector();
		tankStats = new int[Warrior.typeData.length][4];

		for (int i = 0; i < tankStats.length; ++i) {
			tankStats[i][0] = Warrior.typeData[i][9] / 18;
			tankStats[i][1] = Warrior.typeData[i][1] / 30;
			tankStats[i][2] = Warrior.typeData[i][24] / 1;
			tankStats[i][3] = Warrior.typeData[i][8] / 3;
		}

	}

	private static final void initTankSelector() {
		// Sizes the paging state to the five tanks, one per page, keeping the cursor in range.
		updatePage(tankSelector, menuIds.length);
	}

	/**
	 * Back (-2) returns to level select. Select (-1) reads column 23 of the tank's type data: 0
	 * shows a locked message until a selection key is pressed, while 1 or 2 records the tank in
	 * Game.tankIndex, pops this screen and starts chosenLevel.
	 */
	private static final void updateTankSelect() {
		int action = navigatePage(tankSelector, 0);
		if (tankLockedShown) {
			if (KeyInput.isPressed(327680)) {
				tankLockedShown = false;
			}

			if (KeyInput.isPressed(131072)) {
				tankLockedShown = false;
			}

		} else {
			switch (action) {
				case -2:
					popState();
					dataLoaded = false;
					pushState(1);
					break;
				case -1:
					byte index = getPageIndex(tankSelector);
					int status = Warrior.typeData[index][23];
					if (status == 0) {
						tankLockedShown = true;
					} else if (status == 1 || status == 2) {
						chosenTank = index;
						Game.tankIndex = chosenTank;
						popState();
						Game.startLevel(chosenLevel);
					}
			}

		}
	}

	/**
	 * Layout 131072 supplies rectangle 0 for the tank picture and rectangles 1 to 40 as four rows
	 * of ten stat cells. The picture comes from page 2 (131584 + index) for a locked tank and page
	 * 1 (131328 + index) otherwise. Each stat fills its row's cells from the left with item
	 * 131840, the cell marker.
	 */
	private static final void drawTankInfo(Graphics g) {
		int[][] layout = getLayout(131072);
		drawLayoutAt(g, 131072);
		byte index = getPageIndex(tankSelector);
		int status = Warrior.typeData[index][23];
		String statusText = "";
		if (status == 0) {
			statusText = "该坦克尚未激活";
			drawLayout(g, 131584 + index, layout[0]);
		} else {
			statusText = "已激活坦克";
			drawLayout(g, 131328 + index, layout[0]);
		}

		int i;
		for (i = 0; i < tankStats[index][0]; ++i) {
			drawLayout(g, 131840, layout[i + 1]);
		}

		for (i = 0; i < tankStats[index][1]; ++i) {
			drawLayout(g, 131840, layout[i + 11]);
		}

		for (i = 0; i < tankStats[index][2]; ++i) {
			drawLayout(g, 131840, layout[i + 21]);
		}

		for (i = 0; i < tankStats[index][3]; ++i) {
			drawLayout(g, 131840, layout[i + 31]);
		}

		drawSoftKeys(g, 0);
		drawSoftKeys(g, 1);
	}

	private static final void onTankInfoEnter() {
	}

	/**
	 * Column 26 of the type data is the price compared with Game.merit; equal amounts are enough.
	 */
	private static boolean canAffordTank() {
		return Warrior.typeData[chosenTank][26] <= Game.merit;
	}

	/**
	 * The buy dialog and its success and failure notes are modal and each closes on either
	 * selection key. Confirming with enough merit subtracts the price and sets the tank's status
	 * column to 2, which updateTankSelect accepts. Without a dialog, back returns to tank select
	 * and select either opens the dialog when canAfford is set or starts the level.
	 */
	private static final void updateBuyTank() {
		if (buyPending) {
			if (KeyInput.isPressed(327680)) {
				if (canAffordTank()) {
					Game.merit -= Warrior.typeData[chosenTank][26];
					Warrior.typeData[chosenTank][23] = 2;
					canAfford = false;
					buyPending = false;
					buySuccess = true;
				} else {
					buyPending = false;
					buyFailed = true;
				}
			} else if (KeyInput.isPressed(131072)) {
				buyPending = false;
			}

		} else if (buySuccess) {
			if (KeyInput.isPressed(327680)) {
				buySuccess = false;
			} else if (KeyInput.isPressed(131072)) {
				buySuccess = false;
			}

		} else if (buyFailed) {
			if (KeyInput.isPressed(327680)) {
				buyFailed = false;
			} else if (KeyInput.isPressed(131072)) {
				buyFailed = false;
			}

		} else {
			switch (pollSelectKey()) {
				case -2:
					popState();
					pushState(2);
					break;
				case -1:
					if (canAfford) {
						buyPending = true;
					} else {
						Game.tankIndex = chosenTank;
						popState();
						Game.startLevel(chosenLevel);
					}
					break;
			}

		}
	}

	private static final void drawTankPreview(Graphics g) {
	}

	/**
	 * The resource holds an int count followed by that many UTF strings for help, then the same
	 * layout for about. A missing resource or short data raises an exception inside the try, which
	 * is printed, leaving the arrays as far as they were filled.
	 */
	public static void loadHelpText() {
		DataInputStream stream = new DataInputStream("1".getClass().getResourceAsStream(helpResourcePath));

		try {
			int helpCount = stream.readInt();
			helpTexts = new String[helpCount];
			System.out.println(new StringBuffer().append("helps len =").append(helpCount).toString());

			for (int i = 0; i < helpCount; ++i) {
				helpTexts[i] = stream.readUTF();
				System.out.println(new StringBuffer().append("helps[").append(i).append("]=").append(helpTexts[i]).toString());
			}

			int aboutCount = stream.readInt();
			aboutTexts = new String[aboutCount];
			System.out.println(new StringBuffer().append("strAbout len =").append(aboutCount).toString());

			for (int i = 0; i < aboutCount; ++i) {
				aboutTexts[i] = stream.readUTF();
				System.out.println(new StringBuffer().append("strAbout[").append(i).append("]=").append(aboutTexts[i]).toString());
			}

			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static final void onHelpEnter() {
	}

	/**
	 * Back returns to the main menu when help was opened from it (previousState 0) and otherwise
	 * to the pause menu (state 6). Pushing the already-stacked state truncates the stack to it and
	 * reruns its enter hook.
	 */
	private static final void updateHelp() {
		switch (pollSelectKey()) {
			case -2:
				if (previousState == 0) {
					popState();
					pushState(0);
				} else {
					popState();
					pushState(6);
				}
		}

	}

	/**
	 * Layout 256 rectangle 0 is the title and rectangle 1 a 188x180 text box. overflow is how far
	 * the text's bottom passes the box bottom; held key 2 scrolls down 5 pixels while scrollY is
	 * above -overflow, and held key 1 scrolls back up to 0.
	 */
	private static final void drawHelp(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		int[][] layout = getLayout(256);
		drawOutlinedText(g, "帮助", layout[0], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
		g.setColor(65280);
		int overflow = drawWrappedText(g, helpTexts[0], scrollY, layout[1], Graphics.TOP | Graphics.LEFT, 0) - (layout[1][2] + layout[1][4]);
		if (KeyInput.isHeld(2)) {
			if (scrollY > -overflow) {
				scrollY -= 5;
			}
		} else if (KeyInput.isHeld(1) && scrollY < 0) {
			scrollY += 5;
		}

		drawSoftKeys(g, 1);
	}

	private static final void onAboutEnter() {
	}

	/**
	 * Same return rule as updateHelp: main menu if opened from there, otherwise the pause menu.
	 */
	private static final void updateAbout() {
		switch (pollSelectKey()) {
			case -2:
				if (previousState == 0) {
					popState();
					pushState(0);
				} else {
					popState();
					pushState(6);
				}
		}

	}

	/**
	 * Same scrolling as drawHelp over the same layout, with aboutTexts[0] as the body.
	 */
	private static final void drawAbout(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		int[][] layout = getLayout(256);
		drawOutlinedText(g, "关于", layout[0], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
		g.setColor(65280);
		int overflow = drawWrappedText(g, aboutTexts[0], scrollY, layout[1], Graphics.TOP | Graphics.LEFT, 0) - (layout[1][2] + layout[1][4]);
		if (KeyInput.isHeld(2)) {
			if (scrollY > -overflow) {
				scrollY -= 5;
			}
		} else if (KeyInput.isHeld(1) && scrollY < 0) {
			scrollY += 5;
		}

		drawSoftKeys(g, 1);
	}

	/**
	 * Draws a single line top-centred at the screen centre in green, over whatever the stack has
	 * already drawn.
	 */
	private static final void drawCenteredMessage(Graphics g, String message) {
		g.setClip(0, 0, 320, 240);
		g.setColor(65280);
		g.drawString(message, 160, 120, Graphics.TOP | Graphics.HCENTER);
	}

	private static final void onPauseEnter() {
	}

	/**
	 * Back or entry 0 resumes play: the pause screen is popped, the HUD image set is reloaded and
	 * Game.setState(4) hands control back. Entries 1 and 2 push help and about over the pause
	 * screen, which makes previousState 6 for their return. Entry 3 asks for confirmation, after
	 * which the game ends and the main menu is pushed.
	 */
	private static final void updatePauseMenu() {
		if (confirmBack) {
			if (KeyInput.isPressed(327680)) {
				confirmBack = false;
				popState();
				dataLoaded = false;
				Game.endGame();
				Game.gameState = 2;
				pushState(0);
			} else if (KeyInput.isPressed(131072)) {
				confirmBack = false;
			}

		} else if (confirmExit) {
			if (KeyInput.isPressed(327680)) {
				popState();
				Game.exitGame();
			} else if (KeyInput.isPressed(131072)) {
				confirmExit = false;
			}

		} else {
			switch (pollPageInput(pauseMenuCursor)) {
				case -2:
					popState();
					loadImages(1);
					Game.setState((byte) 4);
					break;
				case -1:
					switch (pauseMenuCursor[0]) {
						case 0:
							popState();
							loadImages(1);
							Game.setState((byte) 4);
							break;
						case 1:
							pushState(4);
							break;
						case 2:
							pushState(5);
							break;
						case 3:
							confirmBack = true;
					}
				case 0:
			}
		}
	}

	private static final void drawPauseMenu(Graphics g) {
		if (confirmBack) {
			drawCenteredMessage(g, "返回主菜单？");
			drawSoftKeys(g, 0);
			drawSoftKeys(g, 1);
		} else if (confirmExit) {
			drawCenteredMessage(g, "确定退出游戏？");
			drawSoftKeys(g, 0);
			drawSoftKeys(g, 1);
		} else {
			// The cursor chooses group 0, page 0, item cursor; rectangles 0 to 3 of that item
			// frame the four labels, each drawn bottom-centred in its box.
			levelRects = getLayout(0 + pauseMenuCursor[0]);

			for (int i = 0; i < pauseMenuItems.length; ++i) {
				int[] rect = levelRects[i];
				if (i == pauseMenuCursor[0]) {
					g.setColor(16711680);
					g.drawString(pauseMenuItems[i], rect[1] + rect[3] / 2, rect[2] + rect[4], Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					g.setColor(65280);
					g.drawString(pauseMenuItems[i], rect[1] + rect[3] / 2, rect[2] + rect[4], Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

			drawSoftKeys(g, 0);
			drawSoftKeys(g, 1);
		}
	}

	/**
	 * Captures the rating once on entry so the later updates and draws all use the same value.
	 */
	private static final void initResult() {
		messageIndex = 0;
		scorePercent = Game.calcRating(Game.getScore());
	}

	/**
	 * Two phases. First, a key press (once scoreUpdated is clear) keeps the better of the old best
	 * score and this rating, saves, and queues messages: a save notice, then either an unlock
	 * notice for id currentLevel + 2 when that id is not yet available, or a final message when
	 * currentLevel has reached lastLevel. Then each key press advances messageIndex; after the
	 * last message the screen goes to the ending (15) for lastLevel or back to level select.
	 */
	private static final void updateResult() {
		if (resultShown) {
			if (KeyInput.hasPressed()) {
				++messageIndex;
				if (messageIndex == messageQueue.size()) {
					resultShown = false;
					if (Game.currentLevel == lastLevel) {
						popState();
						pushState(15);
					} else {
						popState();
						pushState(1);
					}
				}
			}

		} else {
			if (KeyInput.hasPressed()) {
				if (scoreUpdated) {
					scoreUpdated = false;
				} else if (!scoreUpdated) {
					int[] slot = findLevelSlot(Game.currentLevel);
					if (bestScores[slot[0]][slot[1]] < scorePercent) {
						bestScores[slot[0]][slot[1]] = (byte) scorePercent;
					}

					messageQueue.removeAllElements();
					messageQueue.addElement("游戏已保存");
					Game.saveRecord(Game.SAVE_NAME, 1);
					if (Game.currentLevel < lastLevel) {
						if (!isLevelAvailable(Game.currentLevel + 2)) {
							messageQueue.addElement(new StringBuffer().append("关卡").append(Game.currentLevel + 2).append("已经激活").toString());
						}
					} else {
						messageQueue.addElement("残酷的战斗！");
						gameCleared = true;
					}

					resultShown = true;
				}
			}

		}
	}

	/**
	 * Life left as a whole percent; e.g. 45 of 60 gives 4500 / 60 = 75. stats[1] must be non-zero.
	 */
	private static final int getCompletionPercent() {
		short[] life = Game.player.stats;
		return life[0] * 100 / life[1];
	}

	/**
	 * Layout 512 holds the title in rectangle 0 and then alternating label and value boxes, with
	 * labels in 1, 3, 5, 7 and values in 2, 4, 6, 8. The value shown in box 6 is the sum of three
	 * counters.
	 */
	private static final void drawResult(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(16777215);
		int shown = tickCount;
		int[][] layout = getLayout(512);
		drawOutlinedText(g, resultTitles[0], layout[0], 0, 4258048, Graphics.TOP | Graphics.HCENTER);

		for (int i = 0; i < statLabels.length; ++i) {
			drawOutlinedText(g, statLabels[i], layout[1 + 2 * i], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
		}

		drawTimer(g, null, Game.playTime, layout[2], false);
		if (scoreUpdated) {
			// Each figure shows min(tickCount, total), so it counts up by one per frame from the
			// moment the state was entered.
			drawOutlinedText(g, new StringBuffer().append("").append(shown > getCompletionPercent() ? getCompletionPercent() : shown).append("%").toString(), layout[10], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, new StringBuffer().append("").append(shown > Game.killCount ? Game.killCount : shown).toString(), layout[11], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, new StringBuffer().append("").append(shown > Game.destroyedCount ? Game.destroyedCount : shown).toString(), layout[12], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, new StringBuffer().append("").append(shown > Game.defeatedCount ? Game.defeatedCount : shown).toString(), layout[13], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, new StringBuffer().append("").append(shown > Game.hitCount ? Game.hitCount : shown).toString(), layout[14], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, new StringBuffer().append("").append(shown > Game.bonusCount ? Game.bonusCount : shown).toString(), layout[15], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
		} else {
			drawOutlinedText(g, new StringBuffer().append("").append(getCompletionPercent()).append("%").toString(), layout[4], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
			drawOutlinedText(g, new StringBuffer().append("").append(Game.killCount + Game.destroyedCount + Game.defeatedCount).toString(), layout[6], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
		}

		drawOutlinedText(g, new StringBuffer().append("").append(scorePercent).append("%").toString(), layout[8], 0, 4258048, Graphics.TOP | Graphics.HCENTER);
		if (resultShown) {
			int[][] popup = getLayout(196609);
			drawLayoutAt(g, 196609);
			g.setColor(4258048);
			// The popup shows the current queued message inside rectangle 0 of layout 196609.
			drawWrappedText(g, (String) messageQueue.elementAt(messageIndex), 0, popup[0], Graphics.TOP | Graphics.HCENTER, 0);
		}

		drawSoftKeys(g, 0);

	}

	private static final void resetScroll() {
		// Used as the enter hook of the ending state; nothing in the ending draw reads it.
		scrollY = 200;
	}

	/**
	 * Only the select key leaves the ending: the menu images are reloaded and the main menu
	 * replaces it.
	 */
	private static final void updateEnding() {
		if (KeyInput.isPressed(327680)) {
			loadImages(0);
			popState();
			pushState(0);
		}

	}

	private static final void drawCongrats(Graphics g) {
		g.setColor(16711680);
		g.drawString("恭喜通关！", 120, 80, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString("确定", 0, 240, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * The bars are filled before the frame image is drawn over them. Health width scales to 54
	 * pixels, e.g. 30 of 60 gives 27; the gauge scales 300 to 38 pixels, e.g. 150 gives 19, and
	 * its clip keeps a value above 300 at full width.
	 */
	public static void drawHud(Graphics g, int unused) {
		g.setClip(42, 9, 54, 8);
		g.setColor(16711680);
		short[] life = Game.player.stats;
		g.fillRect(42, 9, life[0] * 54 / life[1], 8);
		g.setColor(255);
		g.setClip(42, 19, 38, 5);
		g.fillRect(42, 19, Warrior.specialGauge * 38 / 300, 5);
		g.setClip(0, 0, 320, 240);
		g.drawImage(backgroundImage, 0, 0, 0);
		g.setClip(5, 6, 30, 30);
		// Drawn at -25 inside a 30-pixel clip starting at 5, the icon shows its columns 30 onward;
		// a full gauge redraws it at 5 to show columns 0 to 29 instead.
		g.drawImage(iconImage, -25, 6, 0);
		if (Warrior.specialGauge >= 300) {
			g.drawImage(iconImage, 5, 6, 0);
		}

		drawHudTimer(g);

	}

	private static void drawHudTimer(Graphics g) {
		g.setClip(125, 8, 33, 11);
		// The right edge of this box is 125 + 33 = 158, where drawDigits places the last digit.
		drawTimer(g, images[20], Game.playTime, new int[]{-1, 125, 8, 33, 11}, true);
	}

	/**
	 * Rectangle 0 of the layout is filled twice through MathUtil.fillAlphaRect, first 2 pixels
	 * larger on each side with value 0, then at its exact size with a second value; the layout's
	 * images are drawn on top.
	 */
	public static final void drawTankPanel(Graphics g, int layoutId) {
		int[] rect = getLayoutFor(layoutId)[0];
		g.setClip(rect[1], rect[2], rect[3], rect[4]);
		g.setColor(0);
		MathUtil.fillAlphaRect(g, rect[1] - 2, rect[2] - 2, rect[3] + 4, rect[4] + 4, 0);
		MathUtil.fillAlphaRect(g, rect[1], rect[2], rect[3], rect[4], 1431534086);
		g.setClip(0, 0, 320, 240);
		drawLayoutAt(g, layoutId);
	}

	public static final int[][] getLayoutFor(int layoutId) {
		return getLayout(layoutId);
	}

	/**
	 * Enter hooks by state id; ids without a case, and the empty hooks, do nothing on entry.
	 */
	private static void enterState(int state) {
		switch (state) {
			case 0:
				loadBackground();
				break;
			case 1:
				initLevelSelect();
				break;
			case 2:
				initTankData();
				break;
			case 3:
				onTankInfoEnter();
				break;
			case 4:
				onHelpEnter();
				break;
			case 5:
				onAboutEnter();
				break;
			case 6:
				onPauseEnter();
				break;
			case 13:
				initResult();
				break;
			case 15:
				resetScroll();
		}

	}

	/**
	 * Per-frame input handling by state id; an id without a case does nothing.
	 */
	private static void updateState(int state) {
		switch (state) {
			case 0:
				updateMainMenu();
				break;
			case 1:
				updateLevelSelect();
				break;
			case 2:
				updateTankSelect();
				break;
			case 3:
				updateBuyTank();
				break;
			case 4:
				updateHelp();
				break;
			case 5:
				updateAbout();
				break;
			case 6:
				updatePauseMenu();
				break;
			case 13:
				updateResult();
				break;
			case 15:
				updateEnding();
		}

	}

	/**
	 * Drawing by state id, called by drawStack for each stacked entry.
	 */
	private static void drawState(Graphics g, int state) {
		switch (state) {
			case 0:
				drawMainMenu(g);
				break;
			case 1:
				drawLevelSelect(g);
				break;
			case 2:
				drawTankInfo(g);
				break;
			case 3:
				drawTankPreview(g);
				break;
			case 4:
				drawHelp(g);
				break;
			case 5:
				drawAbout(g);
				break;
			case 6:
				drawPauseMenu(g);
				break;
			case 13:
				drawResult(g);
				break;
			case 15:
				drawCongrats(g);
		}

	}

	// wraps at the given width or at '&'; returns the height of the drawn text
	public static int drawWrappedTextEx(Graphics g, String text, int offsetY, int left, int top, int width, int height, int anchor) {
		char separator = '&';
		String line = null;
		int lineWidth = 0;
		int x = left;
		int y = top;
		int maxWidth = width;
		int lineGap = 1;
		int lineStart = 0;
		int bottom = 0;

		for (int i = 0; i < text.length(); ++i) {
			lineWidth += g.getFont().charWidth(text.charAt(i));
			if (text.charAt(i) == separator) {
				line = text.substring(lineStart, i);
				lineStart = i + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				--i;
				line = text.substring(lineStart, i + 1);
				lineWidth = 0;
				lineStart = i + 1;
			} else if (i == text.length() - 1) {
				line = text.substring(lineStart, i + 1);
				lineWidth = 0;
			}

			if (line != null) {
				g.setClip(left, top, width, height);
				switch (anchor) {
					case Graphics.TOP | Graphics.HCENTER:
						x = left + width / 2;
						g.drawString(line, x, y + offsetY, anchor);
						break;
					case Graphics.TOP | Graphics.LEFT:
						g.drawString(line, x, y + offsetY, anchor);
				}

				y += g.getFont().getHeight() + lineGap;
				bottom = y;
				line = null;
				g.setClip(0, 0, 320, 240);
			}
		}

		return bottom - top;
	}

	/**
	 * Unpacks a {type, x, y, width, height} rectangle into drawWrappedTextEx's arguments.
	 */
	public static int drawWrappedTextAt(Graphics g, String text, int offsetY, int[] rect, int anchor) {
		return drawWrappedTextEx(g, text, offsetY, rect[1], rect[2], rect[3], rect[4], anchor);
	}

}
