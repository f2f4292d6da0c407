/*
 * Runs a complete tile-map role-playing game on one full-screen canvas. A game-loop thread,
 * started by the constructor, polls a single pending key and routes it first by screenId (splash,
 * title, help, music and difficulty pickers, loading, error, field, battle) and then, on the
 * field, by a sub-state. paint draws whatever those same static fields describe. Game logic
 * animates itself through frameDelay, which repaints synchronously and then sleeps, so each step
 * of a walk, script action or battle blow is shown before the next runs. Nearly all state is
 * static and shared: the stats array with ten slots per combatant, item counts, switches, event
 * flags and the loaded TileMap array. Scene loads show the loading screen while a helper thread
 * repaints it, and saving and loading move the same state through fixed-offset record-store
 * records.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable plays two roles here. The first run call becomes the game loop. Each later Thread
 * started by a scene load finds threadStarted already set and only animates the loading screen.
 * The key callbacks only record the key, so all input is handled on the loop thread.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Printed near the middle of the error screen by drawError; this class gives it only its
     * initial text.
     */
    public static String statusLine = "null";
    
    
    /**
     * The splash images are loaded lazily by paint on screen 12 and dropped once a key leaves the
     * splash, which frees that memory before the title images load.
     */
    private Image logoImage;
   
    private Image titleImage; 
    private Image logo1Image; 

    
    /**
     * Indexed by sceneIndex. loadScene, loadChapter and loadChapterAt open column 0 as the map
     * stream, column 1 as the tile sprite sheet and column 2 as the monster sheet. Event action 1
     * moves to the row after the current one.
     */
    public String[][] sceneTable = {// map data, tile set, monster set, scene name
    		{"/xingxinggu.dz","/changjing0.dz","/guai0.dz","星星谷"},
    		{"/chuan.dz","/changjing1.dz","/guai1.dz","画舫船"},
    		{"/yangzhoucheng.dz","/changjing2.dz","/guai0.dz","扬州城"},
    		{"/tingyuan.dz","/changjing3.dz","/guai3.dz","庭院"},
    		{"/chengxijiaowai.dz","/changjing4.dz","/guai4.dz","城西郊外"},
    		{"/xieanchuan.dz","/changjing4.dz","/guai0.dz","船血案"},
    		{"/dilaoheshandong.dz","/changjing4.dz","/guai6.dz","地牢和山洞"}
    };
    /**
     * Only the row count is read in this class. It caps saveSlot on the loading-screen chapter
     * picker, so with five rows saveSlot stays between 0 and 4.
     */
    public short[][] spawnPoints = { {9,14},{12,53},{8,112},{12,152},{74,180}};
    /**
     * Chapter chosen with left and right while screenId is 14 and loaded on confirm. It is a
     * sceneTable row, not a record-store slot.
     */
    public byte saveSlot = 0;
    
    /**
     * Set when a battle is lost. Each battle-screen paint then shows the retry notice and counts
     * retryFrames up. At 30 the flag is cleared and the title screen returns. A key press in
     * battle sets retryFrames to 30 at once, so the next paint goes straight to the title.
     */
    private boolean showRetryMessage = false;
    private byte retryFrames= 0;
    
    /**
     * Set when a chosen skill costs more MP than the acting hero has. drawBattleView shows the
     * notice, and handleMenu spends the next key only on clearing it.
     */
    private boolean showNoMana = false;
    
    /**
     * Number of wide CJK glyphs per dialog row. The constructor derives it as 146 divided by the
     * width of one such glyph, so a 12-pixel glyph gives 12. Dialog paging in handleKey uses two
     * rows of this length per page.
     */
    public static  byte charsPerLine;
    /**
     * Tab labels of the help screen, passed to MenuBar.setup. MenuBar.selected indexes helpTexts
     * at the same position.
     */
    private static String[] menuTitles = {"简介", "操作", "关于"};
    
    /**
     * Each entry is wrapped into helpLines when its tab is chosen, and embedded newline characters
     * force line breaks in wrapText.
     */
    private static String[] helpTexts = {"\u66f9\u5728\u6c5f\u6e56\u4e2d\u9010\u6b65\u5de9\u56fa\u81ea\u5df1\u5b9e\u529b\u7684\u884c\u8fdb\u4e2d\uff0c\u6e10\u6e10\u53d1\u73b0\u9b54\u95e8\u4e94\u5b97\u5df2\u7ecf\u4e0d\u662f\u5355\u7eaf\u6c5f\u6e56\u95e8\u6d3e\uff0c\u800c\u4e14\u6c5f\u6e56\u5df2\u7ecf\u88ab\u671d\u5ef7\u63a7\u5236\u3002\u671d\u5ef7\u6307\u6d3e\u7684\u6c5f\u6e56\u603b\u7ba1\u767e\u6653\u751f\uff0c\u9b54\u95e8\u6708\u5b97\u5b97\u4e3b\u3001\u638c\u7ba1\u5929\u4e0b\u7684\u5219\u5929\u5973\u7687\uff0c\u8fd8\u6709\u6c5f\u6e56\u98ce\u4e91\u5f55\u4e2d\u7684\u4fa0\u5ba2\uff0c\u300a\u7fa4\u82b3\u699c\u300b\u4e2d\u7684\u6570\u4f4d\u7ea2\u984f\uff0c\u9752\u697c\u7ea2\u984f\u56db\u5927\u82b1\u9b41\uff0c\u968f\u8457\u6e38\u620f\u7684\u6df1\u5165\uff0c\u66f9\u53c2\u4e0e\u4e863\u6b21\u5bab\u5ef7\u653f\u53d8\uff0c\u6700\u7ec8\u5b8c\u6210\u4e86\u6b66\u5468\u674e\u5510\u7684\u653f\u6743\u53d8\u66f4\u3002\u5e76\u5b89\u7136\u5b8c\u6210\u6c5f\u6e56\u7edf\u4e00\uff0c\u9b54\u95e8\u4e2d\u5174\u7684\u521b\u4e3e",
            "\u6570\u5b57\u952e4\uff1a\u5411\u5de6\n\u6570\u5b57\u952e6\uff1a\u5411\u53f3\n\u6570\u5b57\u952e2\uff1a\u5411\u4e0a\n\u6570\u5b57\u952e8\uff1a\u5411\u4e0b\n\u5de6\u8f6f\u952e:\n    \u786e\u8ba4\u952e\u3002\n\u53f3\u8f6f\u952e:\n    \u8fd4\u56de\u952e\n\u62e8\u53f7\u952e\u548c5\u952e:\n    \u786e\u8ba4\u952e\u3002",
            "\u53d1\u884c\u5546\uff1a\nExample Publisher\n\u516c\u53f8\u7f51\u5740:\n www.publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n00000000\n\u5ba2\u670d\u90ae\u7bb1:\nsupport@publisher.example\n\u5f00\u53d1\u5546\uff1a\nExample Studio"};
    
    /**
     * Drawn for the first 120 title-screen paints. Skipping the intro with confirm drops the
     * reference so the animation can be collected.
     */
    public DiceAnimation diceAnimation;
    /**
     * Counts title-screen paints. Below 120 the intro plays, each paint sleeping 60 ms and asking
     * for another, about 7.2 seconds in all. Confirm jumps the count to 121 so the menu shows at
     * once.
     */
    private int animFrame;
    /**
     * Current help page as wrapped lines. listCursor holds the first line drawn, and the array is
     * dropped when the help screen is left.
     */
    private String[] helpLines;
    /**
     * Built by wrapping an empty string in the constructor, which yields no lines, so drawError
     * shows only its heading, statusLine and the back label.
     */
    private String[] errorLines;
    /**
     * One slot shared by several screens: the splash backdrop loaded by the constructor, the title
     * backdrop loaded by showTitle, and the battle backdrop. It is cleared before a new or loaded
     * game, and startLevel loads the battle image only while the slot is null.
     */
    private Image backgroundImage;
    /**
     * Six title images. Indices 0–4 match titleIndex, and index 5 flashes for the first five
     * paints after the cursor moves, as counted by titleFrame.
     */
    private Image[] menuImages = new Image[6];
    /**
     * All maps of the loaded scene, built from its map stream in file order. currentMap selects
     * the one that is walked, drawn and tested for triggers.
     */
    private static TileMap[] tileMaps;
    private static byte currentMap;
    /**
     * Shared sheet for the hero and the interface art. Frames used in this class include 9 for the
     * hero in battle and 12 as the base for the default companion. Also used are 20 and 8 for
     * portraits, 21 for the coin, 22–25 for item-tab icons and 26 for the target marker. The
     * remaining ones are 27–30 for battle commands, 6 and 7 for the loading blink, and 15–19 for
     * spell effects.
     */
    public static SpriteSheet manSprites;
    /**
     * Companion art for heroineId 1 to 3, loaded by event action 23 and by loadGame. It is null
     * while heroineId is 0, and the companion is then drawn from manSprites instead.
     */
    public static SpriteSheet heroineSprites = null;
    private static SpriteSheet monsterSprites;
    /**
     * Selects the companion's sprite sheet and name; saved at byte 176 of the first save record.
     */
    public static byte heroineId = 0;
    /**
     * Player tile coordinates on the current map. They are bytes because the save record and map
     * events store them as single bytes.
     */
    public byte playerX;
    public byte playerY;
    /**
     * Copies of the player position that groupMatches compares with playerX and playerY, rejecting
     * every group while they differ. Walking copies the new coordinate here only after the step's
     * 120 ms delay.
     */
    public static byte lastPlayerX;
    public static byte lastPlayerY;
    /**
     * Direction pose. 0, 2, 4 and 6 stand facing left, up, right and down, and each odd value one
     * higher is the stepping pose shown during the move delay. Confirm uses the even values to
     * find the tile in front.
     */
    public static byte facingDir;    
    /**
     * Read from the third byte of the scene's map stream. It sizes tileMaps and bounds the
     * tile-state loops in saveGame and loadGame.
     */
    private static byte mapCount;
    /**
     * Tile examined with confirm on the field, or -1 for none. Condition type 3 compares against
     * it, and it stays set until the next confirm, until a group fires, or until a scene loads.
     */
    private static byte faceX;
    private static byte faceY;
    /**
     * Battle level just won. It is set when the victory screen is dismissed so that a type-5
     * condition can react to it, and cleared to -1 when any group fires or a scene loads.
     */
    private static byte triggerId;
    /**
     * Sixty story counters. resetState sets them all to -1, and loadGame replaces them with the
     * last save record. Condition type 6 compares one with a value, and action 22 sets, increments
     * or decrements one. groupMatches also reacts to two values: flag 1 equal to 2 resets the
     * party, and flag 8 equal to 11 returns to the title.
     */
    private static byte[] eventFlags = new byte[60];
    /**
     * Text shown by the party menu's task entry. loadScene resets it, action 19 replaces it, and
     * the save keeps it as UTF in record 2.
     */
    private static String questText;
    /**
     * This class only resets these to -1: on scene loads, at battle start, and whenever a script
     * changes an object's sprite or active flag.
     */
    public static byte cachedOriginX;
    public static byte cachedOriginY;
    public static byte cachedKey;
    /**
     * True right after a scene load or map change. Condition type 1 requires it, and processKey
     * lets the no-key value through only while it holds, so entry triggers run without waiting for
     * input. The first pass through handleKey clears it.
     */
    private static boolean firstFrame;
    /**
     * Row of sceneTable currently loaded. It is stored as the first byte of the save, where values
     * of 100 or more mean the tile state was not saved.
     */
    private static byte sceneIndex;
    /**
     * Field sub-state: 0 walking, 1 system menu, 2 party menu, 3 stats, 4 item list, 5 item use, 6
     * spell list, 7 spell target, 8 task text, 9 shop, 10 item details, 11 equipment. handleKey
     * and drawScreen both switch on it.
     */
    private static byte state;
    /**
     * Index of the event group whose actions are running, or -1. While it is set, walking and the
     * menus are off, and only confirm and the left soft key reach dialog-style actions.
     */
    public int activeGroup;
    /**
     * Position in the running group's action list, or -1 when no group runs.
     */
    public static int actionIndex;
    /**
     * 1 while the hero travels alone and 2 once the companion has joined. companionCount is
     * derived as partyStage - 1, and the menus let the cursor reach the companion only at 2.
     */
    private static byte partyStage;
    /**
     * Reused by several screens: as the page of the dialog being shown, and as the hero (0 or 1)
     * chosen on the item-use panel. Scene loads set it to -1, and each script action resets it to
     * 0.
     */
    public static int targetSel;
    /**
     * Ten slots per combatant: 0–9 the hero, 10–19 the companion, and 20–29, 30–39 and 40–49 the
     * monsters in battle slots 2, 3 and 4. Slots 50 and 51 hold the two heroes' experience. Within
     * a block, +0 is level, +1 max HP, +2 HP, +3 max MP, +4 MP, +5 attack, +6 defence, +7 magic
     * attack, +8 magic defence and +9 agility, matching the stats page labels.
     */
    private static short[] stats = new short[53];
    /**
     * Steps since the last encounter, scene load or map change. A step can start a battle when
     * randomInt(20) is below this count. After the reset to -5, the sixth successful step is the
     * first with any chance, and at a count of 4 the chance is 4 in 20.
     */
    private static byte stepCounter = 0;
    /**
     * Starting values for stats 0–19, the hero's block and then the companion's. resetState copies
     * them, and so does the party reset in groupMatches.
     */
    private static byte[] initialStats = {1, 30, 30, 38, 38, 25, 40, 45, 10, 25, 1, 42, 42, 42, 42, 42, 93, 45, 98, 25};
    /**
     * Overloaded cursor. It holds the row of the open menu, the hero shown on the stats and spell
     * pages, or the shop category in state 9. It is -1, -2 or -3 while the system menu shows the
     * saving, saved or failed notice.
     */
    private static byte menuCursor;
    /**
     * Selected row of the open list, or the first visible line on the help screen.
     */
    private static byte listCursor;
    
    
    /**
     * Item or skill id under the cursor on the item and spell screens.
     */
    private static byte selectedItem;
    /**
     * Row on the spell-target panel: 0 the hero, 1 the companion.
     */
    private static byte subCursor;
    /**
     * While it is 1, the walking state draws the auto-save notice; scene loads set it back to 0.
     */
    private static byte autoSaving;
    /**
     * Where the item-details panel was opened from. 1 means the shop, so closing returns to state
     * 9. 0 means the battle item list, so closing returns to the battle screen.
     */
    private static byte shopMode;
    /**
     * Item id shown on the details panel.
     */
    private static byte shopItem;
    /**
     * Title menu row: 0 new game, 1 continue, 2 music, 3 help, 4 exit. Moving the cursor skips row
     * 1 when no save store exists.
     */
    private static byte titleIndex;
    /**
     * Screen-wipe progress from 0 to 4. paint blackens 2 × value lines of every 8-pixel band, so
     * at 4 the screen is fully black.
     */
    private static byte wipeRows = 0;
    private static byte wipeCols = 0;
    /**
     * Map switches. Switches 0–9 survive scene loads and are cleared by resetState; 10–63 are
     * cleared by every scene load. Condition type 4 tests one and action 2 sets one, and the save
     * keeps all 64.
     */
    private static boolean[] switches = new boolean[64];
    /**
     * Count per item id, kept at 99 or below where buying and pickups cap it. Id 0 is the
     * empty-slot item. Ids 1–10 are medicines, 11–25 weapons, 26–33 body gear and 34–43
     * accessories, following categoryStart and categoryEnd.
     */
    private static byte[] itemCounts = new byte[44];
    /**
     * Equipped item ids, three per hero. Hero n's weapon, body and accessory sit at n*3, n*3+1 and
     * n*3+2, with 0 for an empty slot.
     */
    private static byte[] equipped = new byte[6];
    /**
     * Coins. Selling and battle rewards cap them at 9999, which also keeps the save's hundreds
     * byte within a signed byte.
     */
    private static short money;
    /**
     * Item ids listed in the inventory or shop, rebuilt by collectItems whenever the tab or
     * category changes.
     */
    private static byte[] listItems;
    /**
     * 1 for each known skill id. Ids 1–6 belong to the hero and 7–13 to the companion. Ids 10–13
     * are the healing skills, which can also be cast from the field menu.
     */
    private static byte[] learnedSkills = new byte[14];
    /**
     * levelUp scales growth by fib[L-1] / fib[L] for the new level L, a ratio near 0.62 from level
     * 3 on. The 22 entries reach past level 20.
     */
    private static final short[] fibonacci = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
    /**
     * Item-id ranges per tab or shop category: 0 weapons, 1 body gear, 2 accessories, 3 medicines
     * and 4 everything sellable. openItemList uses them inclusively, and drawItemList passes end -
     * 1 for the shop.
     */
    private byte[] categoryStart = {11, 26, 34, 1,  1};
    private byte[] categoryEnd = {25, 33, 43, 10, 32};
    /**
     * Shop headings, indexed by the category that event action 14 puts in menuCursor.
     */
    private String[] categoryNames = {"购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品"};
    /**
     * Names by item id. Index 0 is the empty slot shown on the equipment page.
     */
    private static String[] itemNames = {"\u65e0", "\u5730\u7a14\u6839", "\u4e07\u7075\u6563", "\u4eba\u53c2", "\u9e7f\u8338",
            "\u96e8\u7687\u82b1", "\u5c06\u58eb\u9152", "\u718a\u80c6", "\u5929\u5c71\u96ea\u83b2",
            "\u4eba\u53c2\u738b", "\u767e\u5e74\u7075\u829d", "\u9752\u94dc\u5251", "\u94c1\u5251",
            "\u9752\u950b\u5251", "\u9ec4\u4e91\u5251", "\u98de\u8679\u5251", "\u94f6\u661f\u5251",
            "\u91d1\u9f99\u5251", "\u9f99\u6cc9\u5251", "\u5f27\u6708\u5251", "\u9a8f\u5251", "\u8840\u7389\u5251",
            "\u91d1\u7ae5\u5251", "\u6218\u795e\u5251", "\u5929\u5251", "\u60ca\u5929\u5251", "\u5e03\u8863",
            "\u68c9\u5e03\u888d", "\u8f7b\u8d28\u85e4\u7532 ", "\u9a8f\u888d", "\u4e03\u5b9d\u6cd5\u8863",
            "\u7d2b\u91d1\u6218\u94e0", "\u94f6\u72d0\u62ab\u80a9", "\u707f\u94f6\u8fde\u73af\u7532",
            "\u8349\u73af\u7ed3", "\u6e05\u795e\u7ed3", "\u62a4\u5fc3\u7ed3", "\u795e\u98ce\u7ed3",
            "\u6218\u795e\u7ed3", "\u4e24\u4eea\u5b9d\u4f69", "\u4e09\u624d\u5b9d\u4f69", "\u91d1\u677e\u9999",
            "\u9192\u9b42\u9999", "\u767e\u65e5\u9999"};
    /**
     * Buying price by item id. Selling returns half, rounded down by integer division.
     */
    private static short[] itemPrices = {0, 20, 90, 200, 600, 30, 120, 250, 500, 300, 1600, 35, 60, 80, 85, 150, 160, 180, 200, 500, 800, 900, 1000, 1200, 1500, 1700, 50, 150, 240, 360, 800, 1200, 1500, 1800, 45, 90, 150, 400, 900, 1200, 1800, 2000, 2200, 2400};
    /**
     * Bonuses per item id, packed into one int and unpacked by equipBonus: bits 0–5 HP, 6–11 MP,
     * 12–15 an agility code, 16–19 magic defence, bit 20 magic attack, 21–25 defence and 26–31
     * attack. A value of 6291456, which is 3 << 21, yields a defence bonus of 3 and nothing else.
     */
    private static int[] itemStatBits = {0, 10, 20, 50, 63, 640, 1280, 2560, 4032, 990, 4095, 134217728, 335544320, 469762048, 603979776, 671088640, 872415232, 1207959552, 1006632960, 1476395008, 1677721600, 1811939328, 1006637056, 1073762304, 1174425600, 1577078784, 6291456, 14680064, 27262976, 46137344, 31784960, 53411840, 54460416, 65011712, 2109440, 16818176, 9461760, 26214400, 1765376, 1814528, 1884160, 976916, 2025984, 2095656};
    /**
     * Item help text by id, wrapped to the panel width by drawItemPanel.
     */
    private static String[] itemDescriptions = {"",
            "\u91c7\u5730\u4e4b\u7075\u6c14\u5f62\u6210\u7684\u6839\uff0c\u6709\u4e00\u5b9a\u7597\u4f24\u6548\u679c\u3002\u5355\u4eba\u751f\u547d\u503c+10",
            "\u540d\u533b\u6240\u5236\u7597\u4f24\u836f\uff0c\u6548\u679c\u751a\u4f73\u3002\u5355\u4eba\u751f\u547d+20",
            "\u4f17\u4eba\u7686\u77e5\u4e4b\u8865\u8840\u4e0a\u54c1\u3002\u5355\u4eba\u751f\u547d+50",
            "\u8865\u8840\u5723\u836f\uff0c\u4e00\u822c\u7687\u5ba4\u624d\u53ef\u4f7f\u7528\u3002\u5355\u4eba\u751f\u547d\u5168\u6ee1",
            "\u96c6\u96e8\u800c\u6210\u7684\u9c9c\u82b1\uff0c\u6709\u5b81\u795e\u56de\u6c14\u7684\u4f5c\u7528\u3002\u5355\u4eba\u6cd5\u529b\u503c+10",
            "\u5c06\u58eb\u51fa\u5f81\u524d\u6240\u996e\u4e4b\u9152\uff0c\u4f20\u8bf4\u559d\u8fc7\u540e\u6240\u5411\u62ab\u9761\u3002\u5355\u4eba\u6cd5\u529b\u503c+20",
            "\u6b66\u6797\u4eba\u58eb\u56de\u6c14\u5723\u54c1\uff0c\u4f46\u80fd\u654c\u8fc7\u718a\u7684\u4eba\u5be5\u5be5\u65e0\u51e0\u3002\u5355\u4eba\u6cd5\u529b\u503c+40",
            "\u751f\u4e8e\u9ad8\u5c71\u4e4b\u4e0a\uff0c\u975e\u5e38\u4eba\u6240\u80fd\u53d6\u5f97\u4e4b\u56de\u6c14\u4ed9\u836f\u3002\u5355\u4eba\u6cd5\u529b\u503c\u5168\u6ee1",
            "\u96be\u5f97\u4e00\u89c1\u4e4b\u6ecb\u8865\u826f\u836f\u3002\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
            "\u767e\u5e74\u4e00\u5f97\u4e4b\u56de\u590d\u5723\u836f\uff0c\u4e16\u4e0a\u5e76\u65e0\u51e0\u4e2a\u3002\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1\uff0c\u6cd5\u529b\u503c\u5168\u6ee1",
            "\u4f7f\u7528\u9752\u94dc\u505a\u7684\u5ec9\u4ef7\u88c5\u9970\u5251\uff0c\u5df2\u53ef\u79f0\u4e4b\u4e3a\u5251\uff0c\u4f46\u786c\u5ea6\u4e00\u822c\u3002\u653b\u51fb\u529b+2",
            "\u8fd9\u662f\u7cbe\u5fc3\u51b6\u70bc\u51fa\u6765\u7684\u94c1\u5236\u957f\u5251,\u4e0d\u662f\u4ec0\u4e48\u597d\u5251\u4f46\u4e5f\u662f\u53ef\u4ee5\u52c9\u5f3a\u780d\u4eba\u3002\u653b\u51fb\u529b+5",
            "\u5251\u73b0\u9752\u7eb9\uff0c\u957f\u4e09\u5c3a\u4e00\u5bf8\uff0c\u5bbd\u4e09\u5206\uff0c\u662f\u6807\u51c6\u7684\u7684\u5251\u578b\u3002\u653b\u51fb\u529b+7",
            "\u5251\u5448\u9ec4\u8272\uff0c\u957f\u4e09\u5c3a4\u5bf8\uff0c\u5bbd\u4e8c\u5206\u3002\u5251\u7ec6\u4e14\u957f\uff0c\u8f7b\u800c\u8fa3\u3002\u7ed9\u4eba\u611f\u89c9\u4e0d\u4f24\u4eba\u5fc5\u4f24\u5df1\u3002\u653b\u51fb\u529b+9",
            "\u5251\u8eab\u8f7b\u76c8\u5374\u6709\u4e00\u5b9a\u6740\u4f24\u529b\uff0c\u4e00\u822c\u4e3a\u5973\u6027\u914d\u5251\u3002\u653b\u51fb\u529b+10",
            "\u5251\u950b\u4e4b\u4e0a\u5171\u523b\u6709\u5341\u4e09\u9897\u94f6\u661f\uff0c\u6240\u4ee5\u53c8\u53eb\u201c\u98de\u661f\u5251\u201d\u821e\u52a8\u8d77\u6765\u3002\u653b\u51fb\u529b+13",
            "\u5251\u67c4\u5904\u4e3a\u9f99\u5934\u5410\u73e0\u72b6\uff0c\u9f99\u7259\u8f7b\u54ac\u5251\u67c4\uff0c\u5251\u950b\u5982\u9f99\u820c\u4f38\u51fa\u3002\u653b\u51fb\u529b+18",
            "\u821e\u6b64\u5251\u65f6\u6709\u9ad8\u5c71\u6d41\u6c34\u4e4b\u58f0\uff0c\u5bf9\u6b66\u6797\u4eba\u58eb\u6765\u8bf4\u5df2\u662f\u4e0a\u54c1\u3002\u653b\u51fb\u529b+20",
            "\u5251\u8eab\u4e0e\u4f17\u4e0d\u540c\uff0c\u8f7b\u5fae\u7684\u5f27\u5ea6\u4f7f\u5f97\u4efb\u4f55\u7528\u8fd9\u628a\u5251\u4f7f\u51fa\u7684\u62db\u5f0f\u90fd\u53d8\u5f97\u5201\u94bb\u96be\u9632\u3002\u653b\u51fb\u529b+22\uff0c\u654f\u6377+3",
            "\u5c06\u9886\u6218\u573a\u4e0a\u6240\u7528\u4e4b\u5251\uff0c\u786c\u5ea6\u548c\u653b\u51fb\u529b\u4e0d\u540c\u4e00\u822c\u3002\u653b\u51fb\u529b+25",
            "\u8fd9\u662f\u7528\u6cf0\u5c71\u51fa\u4ea7\u7684\u8840\u7389\uff0c\u7ecf\u8fc7\u7279\u6b8a\u7684\u51b6\u70bc\u8fc7\u7a0b\u800c\u5236\u4f5c\u7684\u5251\u3002\u8840\u7389\u4ea7\u91cf\u6781\u5c11\uff0c\u800c\u80fd\u6253\u9020\u6210\u5251\u7684\u5c31\u66f4\u4e3a\u96be\u5f97\u3002\u653b\u51fb\u529b+30",
            "\u53e4\u4ee3\u4fa0\u58eb\u6240\u7528\u4e4b\u5251\uff0c\u6c5f\u6e56\u4e2d\u96be\u5f97\u4e00\u89c1\u3002\u653b\u51fb\u529b+30\uff0c\u654f\u6377-3",
            "\u4e0a\u53e4\u5236\u94c1\u5927\u5e08\u6240\u94f8\u4e4b\u795e\u5668\u3002\u653b\u51fb\u529b+20\uff0c\u654f\u6377+5",
            "\u4ee5\u5929\u4e3a\u540d\uff0c\u552f\u5929\u53ef\u654c\u3002\u653b\u51fb\u529b+45",
            "\u8fd0\u7528\u795e\u5947\u7684\u201c\u951f\u94c1\u201d\u94f8\u7ec3\u800c\u6210\u3002\u653b\u51fb\u529b+47",
            "\u4e00\u822c\u9ebb\u5e03\u6240\u5236\uff0c\u5b9e\u7528\u548c\u7f8e\u89c2\u6027\u90fd\u4e00\u822c\u3002\u9632\u5fa1\u529b+3",
            "\u68c9\u5e03\u7ec7\u5c31\u7684\u957f\u888d\uff0c\u5404\u5730\u670d\u88c5\u5e97\u90fd\u6709\u51fa\u552e\u3002\u9632\u5fa1\u529b+7",
            "\u4f17\u4eba\u7686\u77e5\u4e4b\u8865\u8840\u4e0a\u54c1\u3002\u5355\u4eba\u751f\u547d+50",
            "\u53e4\u4ee3\u4e00\u5c06\u9886\u7684\u6218\u888d\uff0c\u6b64\u5c06\u9886\u7a7f\u6b64\u7532\u4e00\u751f\u672a\u5c1d\u4e00\u8d25\u3002\u9632\u5fa1\u529b+22",
            "\u592a\u4e0a\u8001\u541b\u9053\u888d\uff0c\u4e0a\u7ed8\u4e03\u5b9d\u7b26\u5492\u3002\u9632\u5fa1\u529b+30\uff0c\u4ed9\u9632+5",
            "\u7d2b\u91d1\u953b\u9020\u7684\u6218\u7532\uff0c\u534e\u8d35\u4e14\u6709\u8457\u6781\u5f3a\u7684\u9632\u5fa1\u529b\u3002\u9632\u5fa1\u529b+25\uff0c\u4ed9\u9632+15 \u654f\u6377+10",
            "\u6709\u94f6\u72d0\u7684\u5916\u76ae\u7f1d\u5236\u7684\u62ab\u80a9\uff0c\u636e\u8bf4\u7a7f\u4e0a\u540e\u80fd\u5438\u6536\u7075\u72d0\u7684\u4ed9\u6c14\u3002\u9632\u5fa1\u529b+25\uff0c\u4ed9\u9632+15\uff0c\u4ed9\u653b+15",
            "\u767d\u91d1\u5236\u4f5c\u7684\u6218\u7532\u7a7f\u5728\u8eab\u4e0a\u663e\u5f97\u82f1\u59ff\u98d2\u723d \u3002\u9632\u5fa1\u529b+50",
            "\u5927\u4f17\u5316\u7684\u9970\u54c1\uff0c\u4ef7\u683c\u4fbf\u5b9c\u3002 \u9632\u5fa1\u529b+2",
            "\u7531\u5f97\u9053\u9ad8\u50e7\u6240\u5236\u7684\u8033\u73af\uff0c\u5e26\u4e0a\u4e4b\u540e\u795e\u6e05\u6c14\u723d\u3002\u654f\u6377+10",
            "\u6b66\u6797\u4eba\u58eb\u6240\u949f\u7231\u7684\u9632\u5177\uff0c\u867d\u4e0d\u663e\u773c\u4f46\u5374\u5f88\u5b9e\u7528\u3002\u9632\u5fa1\u529b+9\uff0c\u4ed9\u9632+6",
            "\u4f20\u8bf4\u5e26\u4e0a\u6b64\u7b26\u53ef\u5065\u6b65\u5982\u98de\u3002\u654f\u6377+12\uff0c\u4ed9\u653b+6",
            "\u5bab\u5ef7\u540d\u5320\u6240\u5236\uff0c\u7687\u5ba4\u5b9d\u7269\u4e4b\u4e00\u3002\u4f20\u8bf4\u5177\u6709\u795e\u529b\u3002\u654f\u6377+15\uff0c\u4ed9\u653b+10\uff0c\u4ed9\u9632+10",
            "\u8be5\u5b9d\u4f69\u8574\u542b\u8457\u9634\u9633\u4e4b\u529b\uff0c\u8ba9\u654c\u4eba\u611f\u5230\u6050\u60e7\u3002\u654f\u6377+25\uff0c\u4ed9\u653b+20\uff0c\u4ed9\u9632+20",
            "\u8be5\u5b9d\u4f69\u8574\u542b\u8457\u5929\u3001\u5730\u3001\u4eba\u4e4b\u7cbe\uff0c\u6709\u52a9\u4e8e\u653b\u51fb\u62e5\u6709\u5f3a\u5927\u529b\u91cf\u7684\u654c\u4eba\u3002\u654f\u6377+10\uff0c\u4ed9\u653b+40\uff0c\u4ed9\u9632+20",
            "\u6b64\u9999\u56ca\u88c5\u6709\u91d1\u677e\u7684\u9999\u6c14\uff0c\u4f69\u6234\u8eab\u4e0a\u53ef\u4fdd\u62a4\u8eab\u4f53\u3002\u751f\u547d\u503c+20",
            "\u6b64\u9999\u56ca\u88c5\u6709\u636e\u4f20\u53ef\u4ea7\u751f\u5f02\u9999\uff0c\u4f69\u6234\u8eab\u4e0a\u53ef\u4ee5\u6e05\u9192\u5934\u8111\u3002\u6cd5\u529b+40",
            "\u6b64\u9999\u56ca\u88c5\u6709\u5982\u540c\u71c3\u70e7\u7075\u9b42\u822c\u7684\u767e\u65e5\u9999\u7684\u6d53\u9999\uff0c\u4f69\u6234\u8eab\u4e0a\u53ef\u5bf9\u8eab\u4f53\u6ce8\u5165\u6d3b\u529b\u3002\u751f\u547d\u503c+40\uff0c\u6cd5\u529b+40"};
    /**
     * Flipped every 100 ms by the loading thread to alternate two sprite frames on the loading
     * screen.
     */
    private boolean loadingBlink;
    /**
     * When false, a battle paint redraws only the HUD instead of the whole scene. processKey sets
     * it true for every key, and moving the command-bar cursor clears it.
     */
    private boolean needRedraw = true;
    
   
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Line height of the shared small font, used for row spacing across all panels.
     */
    public static int fontHeight = font.getHeight();
    /**
     * Size of the centred list panels. Screens translate by ((176 - width) / 2, (208 - height) /
     * 2), which is (13, 14) at these values.
     */
    public static int panelWidth = 150;
    public static int panelHeight = 180;
    
    /**
     * Music switch. It is kept as one byte in the "sound" record store and read by the constructor
     * and by loadGame.
     */
    public static boolean soundOn;
    /**
     * Difficulty, kept as one byte in the "difficult" record store; startLevel adds strength to
     * the first monster when it is set.
     */
    public static boolean hardMode;
    /**
     * Looping background MIDI player. It is recreated when music is turned on or the canvas is
     * shown again, and closed when the canvas is hidden or music is switched off.
     */
    public static Player bgmPlayer;
    public static Image backBuffer;
    public static Image cachedImage;
    /**
     * Set by the first run call, so that later Threads on this canvas act only as loading-screen
     * animators.
     */
    private boolean threadStarted;
    /**
     * Ends the game loop; run then stops the music and destroys the MIDlet.
     */
    private boolean exitRequested;
    /**
     * Set by the constructor to the newest canvas.
     */
    public static MainCanvas activeCanvas;
    /**
     * Skill ids known by the hero shown on the spell page, in ascending order, built by
     * collectSkills.
     */
    private byte[] availableItems;
    /**
     * Names by skill id. Ids 1–13 are the heroes' skills, and higher ids appear only as monster
     * spells chosen through monsterSpell.
     */
    private static String[] skillNames = {"", "\u91cd\u5251", "\u5fa1\u5251", "\u5929\u5251", "\u706b\u9f99\u722a",
            "\u6bc1\u5bb9\u8e22", "\u7231\u65e0\u9650", "\u9707\u5c71\u51b3", "\u60ca\u5929\u568e",
            "\u68a6\u5929\u624b", "\u5706\u5149\u9644\u4f53", "\u5f3a\u5316", "\u91d1\u5149\u62a4\u4f53",
            "\u7384\u5929\u771f\u6c14", "\u65e0\u6839\u6c34", "\u5bd2\u51b0\u8bc0", "\u53f6\u821e\u672f",
            "\u65e5\u6708\u65e0\u5149", "\u6c34\u6df9\u4e03\u519b", "\u4e09\u6627\u771f\u706b",
            "\u6b8b\u91d1\u788e\u7389", "\u94c1\u6811\u5f00\u82b1", "\u5929\u5730\u65e0\u7528",
            "\u94c1\u6811\u5f00\u82b1", "\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u571f\u7075\u722a",
            "\u72c2\u6d6a\u88ad", "\u9b54\u7130\u6c14"};
    /**
     * Scales the caster's magic attack in the magic damage formula. The physical ids 0–3 and the
     * healing ids 10–13 carry 0 because performAction sends them to other branches.
     */
    private static final byte[] skillFactor = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};//skill number multiplier
    /**
     * MP paid for each non-negative action, monsters included, taken from the +4 slot of the
     * actor's block. Id 0, the plain attack, costs nothing.
     */
    private static final byte[] skillMpCost = {0, 5, 10, 15, 20, 25, 40, 10, 30, 50, 20, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100};
    /**
     * Spell the monsters of a level use half of the time, indexed by currentLevel. A 0 turns that
     * half into a plain attack as well.
     */
    private static final byte[] monsterSpell = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    // packed enemy stats per level: level, HP, MP, agility / attack, defence, magic attack, magic defence
    private static final int[] levelBaseStats = {0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844};
    /**
     * Second packed word per level. From the top byte down it fills slots +6 to +9 of a monster's
     * block: defence, magic attack, magic defence and agility. Words whose top byte is 128 or more
     * are stored negative, but shifting and masking with 0xFF still returns the byte, so a top
     * byte of 130 reads back as 130.
     */
    private static final int[] levelSecondStats = {0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};

    /**
     * Experience per monster for each battle level; endBattle multiplies it by the number of
     * monsters.
     */
    private static final short[] expGain = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    /**
     * Per battle level. Divided by 320 it gives the coins per monster, so 3200 gives 10. Taken
     * modulo 44 it gives the dropped item id.
     */
    private static final short[] moneyGain = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};
    /**
     * Total experience at which each level starts. A hero at level L rises once experience reaches
     * entry L + 1, for example 120 for a level-3 hero to reach level 4.
     */
    private static final short[] expThreshold = {0, 0, 20, 60, 120, 300, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 26000, 32000};
    /**
     * Index into the per-level tables for the current battle. It becomes triggerId after a
     * victory, and high values weaken damage in performAction.
     */
    private static byte currentLevel;
    /**
     * 0 or 1, telling whether the companion fights. It is copied from partyStage at battle start
     * and on each battle paint.
     */
    private static byte companionCount;
    /**
     * First monster sprite frame for the battle; an acting monster adds its actionType pose to it.
     */
    private static byte battleStartPos;
    /**
     * Battle input mode: 0 command bar, 1 skill list, 2 item list, 3 hero target, 4 result screen,
     * 5 monster target, and -1 while a turn is animating.
     */
    private static byte uiMode;
    /**
     * Command bar position: 0 attack, 1 skill, 2 item, 3 flee. It wraps at both ends.
     */
    private static byte uiCursor;
    /**
     * Skill whose name banner shows while an action animates; 0 shows none.
     */
    private static byte skillId;
    /**
     * Which number to draw during an action, or -1 for none. It is the target × 3 plus a kind,
     * where kind 0 is damage, 1 is HP gained and 2 is MP gained. Slots 0–2 draw at the hero, 3–5
     * at the companion and higher ones at the monster side. The kind also picks the colour from
     * damageColors.
     */
    private static byte damageSlot;
    /**
     * Battle target: 0 and 1 the heroes, 2–4 the monster slots, whose stats start at target × 10.
     */
    private static byte targetSlot;
    /**
     * Chosen action: a positive skill id, a negated item id, or 0 for a plain attack.
     * drawBattleView sets it from itemCursor while painting the skill or item list, and handleMenu
     * reads that value on confirm.
     */
    private static byte pickedIndex;
    /**
     * 0 or 1 while a hero chooses an action; 2 marks the monsters' turn inside executeTurn.
     */
    private static byte activeHero;
    /**
     * 0 victory, 1 defeat, 2 escape; it chooses the result banner.
     */
    private static byte battleResult;
    /**
     * -1 or 1 while a physical attack hits the hero or the companion. At 1 the acting monster is
     * drawn 36 px higher and 2 px to the left.
     */
    private static byte sideHighlight;
    /**
     * Row in the battle skill or item list. Keys move it without bounds, and drawBattleView clamps
     * it to the list before using it.
     */
    private static byte itemCursor;
    /**
     * Target of the latest action; while that target is a hero, the HUD shows that hero.
     */
    private static byte battleTarget;
    /**
     * manSprites frame drawn over the monsters during spells 4–9, or 0 for none.
     */
    private static byte effectIndex;
    /**
     * Pose offset per actor: 0 hero, 1 companion, 2–4 monster slots. It is 1 while attacking
     * physically, 2 while casting and 0 at rest. Monsters with a non-zero value are drawn in
     * front.
     */
    private static byte[] actionType = {0, 0, 0, 0, 0};
    /**
     * Number shown by the damage popup: the damage dealt or the amount healed.
     */
    private static short lastDamage;
    /**
     * Victory report lines; resultLineCount holds how many are filled.
     */
    private static String[] resultLines;
    private static byte resultLineCount;
    /**
     * Popup colours by kind: red for damage, green for HP gained, blue for MP gained.
     */
    private static final int[] damageColors = {13369344, 52224, 204};
    /**
     * Hero whose HP and MP the HUD shows.
     */
    private byte displayHero;
    /**
     * Set when the companion falls in battle. partyStage drops to 1 for the rest of the fight, and
     * ending the battle restores it to 2 with the companion at 1 HP or more.
     */
    private boolean pendingUnlock;
    /**
     * Monsters in the current battle, 1 to 3; it multiplies experience and coins.
     */
    public static byte monsterCount;
    /**
     * Set when flee is chosen in a battle that forbids it. drawBattleView shows the notice, and
     * the next key only clears it.
     */
    public boolean escapeFailed;
    /**
     * Default companion name, replaced when action 23 or a loaded game picks a companion.
     */
    public static String companionName = "雯雯";
    /**
     * Speaker label drawn before actionParam 1 dialog lines: the hero's name and a full-width
     * colon.
     */
    public static String prefix = "\u66f9\u8c30\u743c\uff1a";
    /**
     * Set by event action 13 before a scripted battle. That battle has exactly one monster and
     * flee fails. endBattle clears it.
     */
    public boolean cannotEscape;
    /**
     * Latest key code from the key callbacks, or -1000 for none. The game loop passes it to
     * processKey on every pass.
     */
    private static int pendingKey =-1000;
    /**
     * True once the key is released. processKey then clears pendingKey after handling it;
     * otherwise the same key is handled again on the next pass.
     */
    private static boolean keyUp;
    /**
     * Top-level screen: 1 field, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 error, 16
     * music toggle, 99 difficulty.
     */
    public static byte screenId;
    /**
     * Splash timer advanced by run; key presses are ignored until it reaches 30.
     */
    private static byte splashTick;
    /**
     * Paints since the title cursor last moved; below 5, the flash image menuImages[5] is shown.
     */
    private static byte titleFrame = 0;
    
    private static Random random = new Random();
    
    /**
     * Allocates the screen images, sizes dialog rows from the font, loads the splash backdrop and
     * reads the music setting. It then starts the game-loop thread, beginning on the splash screen
     * (12).
     */
    public MainCanvas() {
        int[] colors = new int[] {3276960, 3276986, 1704106, 4849834};
        String[] labels = new String[] {"攻击", "法术", "物品", "逃跑"};
        this.escapeFailed = false;
        this.cannotEscape = false;
        MainCanvas.activeCanvas = this;
        this.diceAnimation = new DiceAnimation(176, 208);
        animFrame=0;
        backBuffer =Image.createImage(176, 208);
        cachedImage = Image.createImage(176, 208);
        // A zero glyph width would divide by zero, so 12 per row is used in that case. A 12-pixel
        // glyph gives 146 / 12 = 12.
        if (MainCanvas.font.charWidth('中') != 0) {
            MainCanvas.charsPerLine = (byte)(146 / MainCanvas.font.charWidth('中'));
        }
        else {
            MainCanvas.charsPerLine = 12;
        }
        MainCanvas.screenId = 12;
        this.errorLines = wrapText("", 152, MainCanvas.font, '\n');
        this.backgroundImage = loadImage("/l0.dz");
       
            RecordStore store;
         
			try {
				// A missing store throws RecordStoreNotFoundException, which is a
				// RecordStoreException, so the first run defaults music to on. The store holds one
				// record, and since each toggle deletes and rebuilds it, that record has id 1.
				store = RecordStore.openRecordStore("sound", false);
				byte[] record = store.getRecord(1);
	            MainCanvas.soundOn = (record[0] == 1);
	            store.closeRecordStore();
			} catch (RecordStoreException e) {
				MainCanvas.soundOn = true;
			}
       
        // This first Thread on the canvas becomes the game loop, because threadStarted is still
        // false when its run starts.
        new Thread(this).start();
    }
    
    /**
     * Puts the party back to a new-game state: hero alone, flags untouched, only skills 1 and 7
     * known, an empty bag and empty slots, 150 coins and the starting stats.
     */
    private void resetState() {
        MainCanvas.partyStage = 1;
        MainCanvas.heroineId = 0;
        // -1 marks every story flag as untouched; startNewGame sets flag 1 to 0 once the first
        // scene has loaded.
        for (int i = 0; i < 60; ++i) {
            MainCanvas.eventFlags[i] = -1;
        }
        for (int i = MainCanvas.learnedSkills.length - 1; i >= 0; --i) {
            MainCanvas.learnedSkills[i] = 0;
        }
        MainCanvas.learnedSkills[1] = 1;
        MainCanvas.learnedSkills[7] = 1;
        // Only the persistent switches 0–9 are cleared here; the scene loader clears 10–63.
        for (int i = 9; i >= 0; --i) {
            MainCanvas.switches[i] = false;
        }
        for (int i = MainCanvas.itemCounts.length - 1; i >= 0; --i) {
            MainCanvas.itemCounts[i] = 0;
        }
        for (int i = MainCanvas.equipped.length - 1; i >= 0; --i) {
            MainCanvas.equipped[i] = 0;
        }
        MainCanvas.money = 150;
        for (int i = 19; i >= 0; --i) {
            MainCanvas.stats[i] = MainCanvas.initialStats[i];
        }
        // The hero's agility (slot 9) and attack (slot 5) start at 999 here. The party reset in
        // groupMatches copies initialStats without these two overrides.
        MainCanvas.stats[9] = 999;
        MainCanvas.stats[5] = 999;
    }
    /**
     * Loads the shared hero and interface sheet. An IOException leaves manSprites unset.
     */
    private void loadManSprites() {
    	 try {
			MainCanvas.manSprites = new SpriteSheet(0, this.getClass().getResourceAsStream("/man.dz"), 176, 208);
		} catch (IOException e) {
		}
    }
    /**
     * Loads sceneTable row n and places the player at the start position stored in its map stream.
     * It is used by startNewGame; loadChapter repeats the same steps without resetting questText.
     * The loading screen is painted synchronously first, and a helper thread keeps animating it
     * until screenId becomes 1 at the end.
     */
    private void loadScene(final byte n) throws IOException {
        MainCanvas.sceneIndex = n;
        TileMap.sprites = null;
        MainCanvas.screenId = 14;
        this.repaint();
        this.serviceRepaints();
        // The helper sees threadStarted already set and repaints for as long as screenId stays 14.
        new Thread(this).start();
        MainCanvas.autoSaving = 0;
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.sceneTable[n][0]);
        // The map stream starts with two bytes not used here. Then come the map count, each map's
        // data as TileMap.load consumes it, and finally the start x, y and facing.
        resourceAsStream.skip(2L);
        MainCanvas.mapCount = (byte)resourceAsStream.read();
        MainCanvas.faceX = -1;
        MainCanvas.faceY = -1;
        MainCanvas.triggerId = -1;
        MainCanvas.questText = "寻找线索";
        MainCanvas.tileMaps = new TileMap[MainCanvas.mapCount];
        for (byte b = 0; b < MainCanvas.mapCount; ++b) {
        	MainCanvas.tileMaps[b] = new TileMap();
        	MainCanvas.tileMaps[b].load(resourceAsStream, b);
        }
        MainCanvas.lastPlayerX = (this.playerX = (byte)resourceAsStream.read());
        MainCanvas.lastPlayerY = (this.playerY = (byte)resourceAsStream.read());
        MainCanvas.facingDir = (byte)resourceAsStream.read();
        // The camera of map 0 starts centred on the player.
        MainCanvas.tileMaps[0].originX = this.playerX;
        MainCanvas.tileMaps[0].originY = this.playerY;
        resourceAsStream.close();
        final InputStream resourceAsStream2 = this.getClass().getResourceAsStream(this.sceneTable[n][1]);
        MainCanvas.currentMap = 0;
        TileMap.sprites = new SpriteSheet(0, resourceAsStream2, 176, 208);
        // Switches from 10 up belong to the scene and start off in every newly loaded scene.
        for (int i = 10; i < MainCanvas.switches.length; ++i) {
            MainCanvas.switches[i] = false;
        }
        resourceAsStream2.close();
        InputStream resourceAsStream3 = null;
        if (!this.sceneTable[n][2].equals("")) {
            resourceAsStream3 = this.getClass().getResourceAsStream(this.sceneTable[n][2]);
        }
        MainCanvas.monsterSprites = new SpriteSheet(0, resourceAsStream3, 176, 208);
        resourceAsStream3.close();
        // prepareMap needs TileMap.sprites, which was created above, so it runs after the tile
        // sheet is built.
        this.prepareMap(0);
        // Back to the field with every cursor, cache and script pointer reset. firstFrame lets the
        // next loop pass run the entry triggers with no key.
        MainCanvas.screenId = 1;
        MainCanvas.menuCursor = 0;
        MainCanvas.listCursor = 0;
        MainCanvas.state = 0;
        MainCanvas.cachedOriginX = -1;
        MainCanvas.cachedOriginY = -1;
        MainCanvas.cachedKey = -1;
        MainCanvas.stepCounter = -1;
        MainCanvas.actionIndex = -1;
        this.activeGroup = -1;
        MainCanvas.targetSel = -1;
        MainCanvas.firstFrame = true;
    }
    
    /**
     * Keeps only the tile images the given map needs. Every image of the tile sheet is unloaded,
     * and then the images used by the map's tiles and objects are loaded again. Finally
     * SpriteSheet.lastInstance.buildImage gets the map's choiceIndex.
     */
    private void prepareMap(int n) {
        final TileMap tileMap = MainCanvas.tileMaps[n];
        final byte[] array = new byte[TileMap.sprites.getCount()];
        final byte[] array2 = new byte[array.length];
        for (byte b = 0; b < array.length; ++b) {
            array2[b] = b;
            TileMap.sprites.unloadImage(b);
        }
        // A tile's low three bits pick its image, so a tile value of 0x1A marks image 2. The loop
        // below loads images 0–6 only.
        final boolean[] array3 = new boolean[8];
        for (byte b2 = 0; b2 < tileMap.width; ++b2) {
            for (byte b3 = 0; b3 < tileMap.height; ++b3) {
                array3[tileMap.tiles[b2][b3] & 0x7] = true;
            }
        }
        for (byte b4 = 0; b4 < 7; ++b4) {
            if (array3[b4]) {
                TileMap.sprites.loadImage(b4);
            }
        }
        // Counts objects per sprite index, skipping indices beyond the sheet. Any count above zero
        // loads that image.
        for (byte b5 = 0; b5 < tileMap.objectCount; ++b5) {
            if (tileMap.objectSprite[b5] < array.length) {
                ++array[tileMap.objectSprite[b5]];
            }
        }
        for (byte b7 = 0; b7 < array.length; ++b7) {
            if (array[b7] > 0) {
                TileMap.sprites.loadImage(array2[b7]);
            }
        }
        SpriteSheet.lastInstance.buildImage(MainCanvas.tileMaps[n].choiceIndex);
    }
    
    /**
     * Handles one field key, already normalised by processKey: 1 up, 6 down, 2 left, 5 right, 8
     * fire, -6 and -7 the left and right soft keys, and -1000 for no key. The outer switch follows
     * state.
     */
    private void handleKey(final int n) {
        switch (MainCanvas.state) {
            case 0: {
                // With no event group running, the player can walk or open menus; otherwise only
                // dialog actions accept keys.
                if (this.activeGroup < 0) {
                    int moved = 0;
                    switch (n) {
                        // The right soft key opens the party menu, and the left soft key opens the
                        // system menu.
                        case -7: {
                            MainCanvas.state = 2;
                            MainCanvas.menuCursor = 0;
                            break;
                        }
                        case -6: {
                            MainCanvas.state = 1;
                            MainCanvas.menuCursor = 0;
                            break;
                        }
                        case 1: {
                            // The step happens only onto a walkable tile, but the facing and
                            // camera update either way. The stepping pose is painted during the
                            // 120 ms delay, and the standing pose after it.
                            if (MainCanvas.tileMaps[MainCanvas.currentMap].canWalk(this.playerX, this.playerY - 1)) {
                                --this.playerY;
                                ++MainCanvas.stepCounter;
                                moved = 1;
                            }
                            MainCanvas.facingDir = 3;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originX = this.playerX;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originY = this.playerY;
                            this.frameDelay(120);
                            MainCanvas.facingDir = 2;
                            MainCanvas.lastPlayerY = this.playerY;
                            break;
                        }
                        case 2: {
                            if (MainCanvas.tileMaps[MainCanvas.currentMap].canWalk(this.playerX - 1, this.playerY)) {
                                --this.playerX;
                                ++MainCanvas.stepCounter;
                                moved = 1;
                            }
                            MainCanvas.facingDir = 1;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originX = this.playerX;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originY = this.playerY;
                            this.frameDelay(120);
                            MainCanvas.facingDir = 0;
                            MainCanvas.lastPlayerX = this.playerX;
                            break;
                        }
                        case 5: {
                            if (MainCanvas.tileMaps[MainCanvas.currentMap].canWalk(this.playerX + 1, this.playerY)) {
                                ++this.playerX;
                                ++MainCanvas.stepCounter;
                                moved = 1;
                            }
                            MainCanvas.facingDir = 5;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originX = this.playerX;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originY = this.playerY;
                            this.frameDelay(120);
                            MainCanvas.facingDir = 4;
                            MainCanvas.lastPlayerX = this.playerX;
                            break;
                        }
                        case 6: {
                            if (MainCanvas.tileMaps[MainCanvas.currentMap].canWalk(this.playerX, this.playerY + 1)) {
                                ++this.playerY;
                                ++MainCanvas.stepCounter;
                                moved = 1;
                            }
                            MainCanvas.facingDir = 7;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originX = this.playerX;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originY = this.playerY;
                            this.frameDelay(120);
                            MainCanvas.facingDir = 6;
                            MainCanvas.lastPlayerY = this.playerY;
                            break;
                        }
                        case 8: {
                            // the tile in front of the player
                            MainCanvas.faceX = (byte)(this.playerX + ((MainCanvas.facingDir == 0) ? -1 : 0) + ((MainCanvas.facingDir == 4) ? 1 : 0));
                            MainCanvas.faceY = (byte)(this.playerY + ((MainCanvas.facingDir == 2) ? -1 : 0) + ((MainCanvas.facingDir == 6) ? 1 : 0));
                            break;
                        }
                    }
                    // Triggers are checked after every key, including none. firstFrame is cleared
                    // only after the first pass, so type-1 entry conditions can match once.
                    if (MainCanvas.firstFrame) {
                        this.activateTriggers();
                        MainCanvas.firstFrame = false;
                    }
                    else {
                        this.activateTriggers();
                    }
                    // random encounter after some steps
                    if (randomInt(20) < MainCanvas.stepCounter && moved != 0) {
                        // After the reset, six successful steps pass before the next chance. The
                        // reset happens even on a map without encounter entries.
                        MainCanvas.stepCounter = -5;
                        if (MainCanvas.tileMaps[MainCanvas.currentMap].encounterCount > 0) {
                            // Each encounter entry pairs a battle level with the monsters' first
                            // sprite frame.
                            final int pick = randomInt(MainCanvas.tileMaps[MainCanvas.currentMap].encounterCount);
                            this.startLevel(MainCanvas.tileMaps[MainCanvas.currentMap].encounterLevels[pick], MainCanvas.tileMaps[MainCanvas.currentMap].encounterFrames[pick]);
                            return;
                        }
                    }
                    return;
                }
                // While a group runs, only the dialog-type actions 6, 7 and 8 react, and only to
                // confirm or the left soft key.
                switch (MainCanvas.tileMaps[MainCanvas.currentMap].actionType[MainCanvas.tileMaps[MainCanvas.currentMap].groupActions[this.activeGroup][MainCanvas.actionIndex]]) {
                    case 6: {
                        if (n != 8 && n != -6) {
                            break;
                        }
                        final byte action = MainCanvas.tileMaps[MainCanvas.currentMap].groupActions[this.activeGroup][MainCanvas.actionIndex];
                        final byte textIndex = MainCanvas.tileMaps[MainCanvas.currentMap].actionArgA[action];
                        // textEnd is inclusive, hence the + 1 for substring's exclusive end.
                        String text = MainCanvas.tileMaps[MainCanvas.currentMap].textData.substring(MainCanvas.tileMaps[MainCanvas.currentMap].textStart[textIndex], MainCanvas.tileMaps[MainCanvas.currentMap].textEnd[textIndex] + 1);
                        // actionParam 1 and 2 prepend a speaker: the fixed name also drawn in
                        // drawCharacterHeader, or companionName.
                        if (MainCanvas.tileMaps[MainCanvas.currentMap].actionParam[action] == 1) {
                            text = new StringBuffer().append("\u66f9\u8c30\u743c: ").append(text).toString();
                        }
                        if (MainCanvas.tileMaps[MainCanvas.currentMap].actionParam[action] == 2) {
                            text = new StringBuffer().append(MainCanvas.companionName).append(text).toString();
                        }
                        // page through the dialog before moving on
                        final byte lastPage = (byte)((text.length() - 1) / (MainCanvas.charsPerLine << 1));
                        // targetSel is the dialog page index here. A page is two rows of
                        // charsPerLine characters, so 50 characters at 12 per row give pages 0–2
                        // and the third confirm resumes the events.
                        if (MainCanvas.targetSel < lastPage) {
                            ++MainCanvas.targetSel;
                            break;
                        }
                        // On the last page, runEvents steps past this dialog action and runs the
                        // script on.
                        this.runEvents(MainCanvas.currentMap, true);
                        break;
                    }
                    case 7: {
                        if (n != 8 && n != -6) {
                            break;
                        }
                        // Actions 7 and 8 wait for one confirm and then let the script continue.
                        this.runEvents(MainCanvas.currentMap, true);
                        break;
                    }
                    case 8: {
                        if (n != 8 && n != -6) {
                            break;
                        }
                        this.runEvents(MainCanvas.currentMap, true);
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (n) {
                    case -7: {
                        // A negative cursor marks one of the save notices; the right soft key
                        // closes the menu only when the cursor is a real row.
                        if (MainCanvas.menuCursor >= 0) {
                            MainCanvas.state = 0;
                        }
                        break;
                    }
                    case -6:
                    case 8: {
                        // Rows: 0 resume, 1 save, 2 music on or off, 3 back to the title.
                        if (MainCanvas.menuCursor == 0) {
                            MainCanvas.state = 0;
                            break;
                        }
                        if (MainCanvas.menuCursor == 1) {
                            // menuCursor doubles as a message flag: -1 shows the saving notice, -2
                            // the done notice and -3 the failed one in drawScreen. Walking resumes
                            // after 200 ms.
                            MainCanvas.menuCursor = -1;
                            this.frameDelay(100);
                            MainCanvas.menuCursor = (byte)(this.saveGame(MainCanvas.sceneIndex) ? -2 : -3);
                            this.frameDelay(200);
                            MainCanvas.state = 0;
                            break;
                        }
                        if (MainCanvas.menuCursor == 2) {
                            MainCanvas.soundOn = !MainCanvas.soundOn;
                            try {
                                // Deleting the store first means the single byte lands in record
                                // 1, which the constructor and loadGame read.
                                RecordStore.deleteRecordStore("sound");
                            }
                            catch (RecordStoreException ex) {
                            }
                            try {
                                final RecordStore open = RecordStore.openRecordStore("sound", true);
                                final byte[] array = new byte[1];
                                array[0] = (byte)(MainCanvas.soundOn ? 1 : 0);
                                open.addRecord(array, 0, array.length);
                                open.closeRecordStore();
                            }
                            catch (RecordStoreException ex) {}
                            try {
                                if (MainCanvas.soundOn) {
                                    // Turning music on builds a fresh looping player from the MIDI
                                    // resource, closing any old one first. Turning it off closes
                                    // and drops the player.
                                    final InputStream stream = this.getClass().getResourceAsStream("sad.mid");
                                    try {
                                        if (bgmPlayer != null) {
                                            bgmPlayer.close();
                                            bgmPlayer = null;
                                        }
                                        bgmPlayer = Manager.createPlayer(stream, "audio/midi");
                                        bgmPlayer.setLoopCount(-1);
                                        bgmPlayer.start();
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                                else if (bgmPlayer != null) {
                                    bgmPlayer.close();
                                    bgmPlayer = null;
                                    System.gc();
                                }
                            }
                            catch (Exception ex) {}
                            break;
                        }
                        if (MainCanvas.menuCursor == 3) {
                            // Loads the title images and opens the title. The current game state
                            // stays in memory until a new game or a load replaces it.
                            this.showTitle();
                        }
                        break;
                    }
                    case 1: {
                        // Up and down wrap around the four rows.
                        --MainCanvas.menuCursor;
                        if (MainCanvas.menuCursor == -1) {
                            MainCanvas.menuCursor = 3;
                        }
                        break;
                    }
                    case 6: {
                        ++MainCanvas.menuCursor;
                        if (MainCanvas.menuCursor == 4) {
                            MainCanvas.menuCursor = 0;
                        }
                        break;
                    }
                }
                return;
            }
            case 2: {
                switch (n) {
                    case -7: {
                        MainCanvas.state = 0;
                        break;
                    }
                    case -6:
                    case 8: {
                        // Rows: 0 stats, 1 items, 2 equipment, 3 spells, 4 task text.
                        if (MainCanvas.menuCursor == 0) {
                            MainCanvas.state = 3;
                            MainCanvas.menuCursor = 0;
                            break;
                        }
                        if (MainCanvas.menuCursor == 3) {
                            MainCanvas.state = 6;
                            MainCanvas.menuCursor = 0;
                            this.collectSkills();
                            break;
                        }
                        if (MainCanvas.menuCursor == 1) {
                            this.openItemList(0);
                            break;
                        }
                        if (MainCanvas.menuCursor == 2) {
                            MainCanvas.state = 11;
                            MainCanvas.menuCursor = 0;
                            break;
                        }
                        if (MainCanvas.menuCursor == 4) {
                            MainCanvas.state = 8;
                        }
                        break;
                    }
                    case 1: {
                        --MainCanvas.menuCursor;
                        if (MainCanvas.menuCursor == -1) {
                            MainCanvas.menuCursor = 4;
                        }
                        break;
                    }
                    case 6: {
                        ++MainCanvas.menuCursor;
                        if (MainCanvas.menuCursor == 5) {
                            MainCanvas.menuCursor = 0;
                        }
                        break;
                    }
                }
                return;
            }
            case 3:
            case 11: {
                switch (n) {
                    case -7: {
                        // Leaving returns the party-menu cursor to the row that opened this page:
                        // 0 for stats, 2 for equipment.
                        MainCanvas.menuCursor = (MainCanvas.state == 3) ? (byte)0 : (byte)2;
                        MainCanvas.state = 2;
                        break;
                    }
                    case 1: {
                        MainCanvas.menuCursor = 0;
                        break;
                    }
                    case 6: {
                        // Up shows the hero, and down shows the companion once it has joined.
                        if (MainCanvas.partyStage == 2) {
                            MainCanvas.menuCursor = 1;
                        }
                        break;
                    }
                }
                return;
            }
            case 4: {
                switch (n) {
                    case -7: {
                        MainCanvas.state = 2;
                        MainCanvas.menuCursor = 1;
                        return;
                    }
                    case -6:
                    case 8: {
                        // An empty list has nothing to open; otherwise the item-use panel opens
                        // with the hero selected.
                        if (MainCanvas.listItems.length > 0) {
                            MainCanvas.state = 5;
                            MainCanvas.targetSel = 0;
                            MainCanvas.selectedItem = MainCanvas.listItems[MainCanvas.listCursor];
                        }
                        return;
                    }
                    case 1: {
                        if (MainCanvas.listCursor > 0) {
                            --MainCanvas.listCursor;
                        }
                        return;
                    }
                    case 6: {
                        if (MainCanvas.listCursor < MainCanvas.listItems.length - 1) {
                            ++MainCanvas.listCursor;
                        }
                        return;
                    }
                    default: {
                        // Other keys go to MenuBar, which may switch tabs. A switch rebuilds the
                        // list of owned items for the new tab.
                        if (MenuBar.handleKey(n)) {
                            MainCanvas.listItems = this.collectItems(this.categoryStart[MenuBar.selected], this.categoryEnd[MenuBar.selected], false);
                        }
                        return;
                    }
                }
            }
            case 5: {
                switch (n) {
                    case -7: {
                        MainCanvas.state = 4;
                        break;
                    }
                    case -6:
                    case 8: {
                        if (MenuBar.selected == 3) {
                            // medicine: restore HP and MP of the chosen hero
                            MainCanvas.stats[2 + 10 * MainCanvas.targetSel] += this.equipBonus(MainCanvas.selectedItem, 1);
                            MainCanvas.stats[4 + 10 * MainCanvas.targetSel] += this.equipBonus(MainCanvas.selectedItem, 3);
                            // Each value is clamped to the target's maximum, so the 300 that
                            // equipBonus returns for field code 63 acts as a full restore.
                            if (MainCanvas.stats[2 + 10 * MainCanvas.targetSel] > MainCanvas.stats[1 + 10 * MainCanvas.targetSel]) {
                                MainCanvas.stats[2 + 10 * MainCanvas.targetSel] = MainCanvas.stats[1 + 10 * MainCanvas.targetSel];
                            }
                            if (MainCanvas.stats[4 + 10 * MainCanvas.targetSel] > MainCanvas.stats[3 + 10 * MainCanvas.targetSel]) {
                                MainCanvas.stats[4 + 10 * MainCanvas.targetSel] = MainCanvas.stats[3 + 10 * MainCanvas.targetSel];
                            }
                        }
                        else {
                            // equipment: swap with the item in the slot
                            final byte slot = (byte)(MenuBar.selected + 3 * MainCanvas.targetSel);
                            // The slot is tab + 3 × hero, so body gear (tab 1) for the companion
                            // goes to slot 4. Only max HP is written back to stats: the old item's
                            // HP bonus comes off and the new one's goes on. The other bonuses come
                            // from effectiveStat reading equipped. The removed item, id 0 for an
                            // empty slot, returns to the bag.
                            MainCanvas.stats[1 + 10 * MainCanvas.targetSel] -= this.equipBonus(MainCanvas.equipped[slot], 1);
                            ++MainCanvas.itemCounts[MainCanvas.equipped[slot]];
                            MainCanvas.equipped[slot] = MainCanvas.selectedItem;
                            MainCanvas.stats[1 + 10 * MainCanvas.targetSel] += this.equipBonus(MainCanvas.equipped[slot], 1);
                        }
                        // The used or newly worn item leaves the bag. When its count reaches 0,
                        // the list is rebuilt on the same tab with the cursor at the top, so the
                        // cursor cannot point at a vanished id.
                        --MainCanvas.itemCounts[MainCanvas.selectedItem];
                        if (MainCanvas.itemCounts[MainCanvas.selectedItem] == 0) {
                            this.openItemList(MenuBar.selected);
                        }
                        break;
                    }
                    case 1: {
                        MainCanvas.targetSel = 0;
                        break;
                    }
                    case 6: {
                        if (MainCanvas.partyStage == 2) {
                            MainCanvas.targetSel = 1;
                        }
                        break;
                    }
                }
                return;
            }
            case 6: {
                switch (n) {
                    case -7: {
                        MainCanvas.state = 2;
                        MainCanvas.menuCursor = 3;
                        break;
                    }
                    case 1: {
                        if (MainCanvas.listCursor > 0) {
                            --MainCanvas.listCursor;
                            MainCanvas.selectedItem = this.availableItems[MainCanvas.listCursor];
                        }
                        break;
                    }
                    case 2: {
                        if (MainCanvas.menuCursor > 0) {
                            MainCanvas.menuCursor = 0;
                            this.collectSkills();
                        }
                        break;
                    }
                    case 5: {
                        // Right switches the page to the companion and left back to the hero, each
                        // rebuilding the skill list.
                        if (MainCanvas.partyStage == 2 && MainCanvas.menuCursor == 0) {
                            MainCanvas.menuCursor = 1;
                            this.collectSkills();
                        }
                        break;
                    }
                    case 6: {
                        if (MainCanvas.listCursor < this.availableItems.length - 1) {
                            ++MainCanvas.listCursor;
                            MainCanvas.selectedItem = this.availableItems[MainCanvas.listCursor];
                        }
                        break;
                    }
                    case 8: {
                        // Only the healing skills 10–13 can be cast from the menu, and only when
                        // the shown hero's MP covers the cost.
                        if (MainCanvas.selectedItem >= 10 && MainCanvas.selectedItem <= 13 && MainCanvas.skillMpCost[MainCanvas.selectedItem] <= MainCanvas.stats[4 + MainCanvas.menuCursor * 10]) {
                            MainCanvas.state = 7;
                            MainCanvas.subCursor = 0;
                        }
                        break;
                    }
                }
                return;
            }
            case 7: {
                switch (n) {
                    case -7: {
                        MainCanvas.state = 6;
                        break;
                    }
                    case 1: {
                        MainCanvas.subCursor = 0;
                        break;
                    }
                    case 6: {
                        MainCanvas.subCursor = 1;
                        break;
                    }
                    case 8: {
                        // Heal amounts in twentieths of max HP: skill 10 gives 4 (20%), 11 gives
                        // 16 (80%), 12 gives 7 and 13 gives 12. With max HP 120 and HP 50, skill
                        // 10 yields 50 + 120 * 4 / 20 = 74, clamped to the maximum below.
                        // drawSpellDetail previews the same numbers.
                        int percent = 0;
                        if (MainCanvas.selectedItem == 10) {
                            percent = 4;
                        }
                        if (MainCanvas.selectedItem == 11) {
                            percent = 16;
                        }
                        if (MainCanvas.selectedItem == 12) {
                            percent = 7;
                        }
                        if (MainCanvas.selectedItem == 13) {
                            percent = 12;
                        }
                        short heroHp = (short)(MainCanvas.stats[2] + MainCanvas.stats[1] * percent / 20);
                        short companionHp = (short)(MainCanvas.stats[12] + MainCanvas.stats[11] * percent / 20);
                        if (heroHp > MainCanvas.stats[1]) {
                            heroHp = MainCanvas.stats[1];
                        }
                        if (companionHp > MainCanvas.stats[11]) {
                            companionHp = MainCanvas.stats[11];
                        }
                        // Skills 10 and 11 heal the chosen hero; 12 and 13 heal both heroes.
                        if (MainCanvas.selectedItem <= 11) {
                            if (MainCanvas.subCursor == 0) {
                                MainCanvas.stats[2] = heroHp;
                            }
                            else {
                                MainCanvas.stats[12] = companionHp;
                            }
                        }
                        else {
                            MainCanvas.stats[2] = heroHp;
                            MainCanvas.stats[12] = companionHp;
                        }
                        MainCanvas.stats[14] -= MainCanvas.skillMpCost[MainCanvas.selectedItem];
                        MainCanvas.state = 6;
                        break;
                    }
                }
                return;
            }
            case 8: {
                switch (n) {
                    case -7:
                    case 8: {
                        MainCanvas.state = 2;
                        MainCanvas.menuCursor = 4;
                        break;
                    }
                }
                return;
            }
            case 9: {
                switch (n) {
                    case -7: {
                        // Leaving the shop resumes the script that opened it.
                        MainCanvas.state = 0;
                        this.runEvents(MainCanvas.currentMap, true);
                        break;
                    }
                    case -6:
                    case 8: {
                        if (MainCanvas.listItems.length == 0) {
                            break;
                        }
                        MainCanvas.selectedItem = MainCanvas.listItems[MainCanvas.listCursor];
                        // Category 4 is the selling list.
                        if (MainCanvas.menuCursor == 4) {
                            // selling gives half the price
                            MainCanvas.money += MainCanvas.itemPrices[MainCanvas.selectedItem] / 2;
                            if (MainCanvas.money > 9999) {
                                MainCanvas.money = 9999;
                            }
                            --MainCanvas.itemCounts[MainCanvas.selectedItem];
                            break;
                        }
                        // Buying needs enough coins and stops at 99 of an item.
                        if (MainCanvas.itemPrices[MainCanvas.selectedItem] <= MainCanvas.money && MainCanvas.itemCounts[MainCanvas.selectedItem] < 99) {
                            MainCanvas.money -= MainCanvas.itemPrices[MainCanvas.selectedItem];
                            ++MainCanvas.itemCounts[MainCanvas.selectedItem];
                        }
                        break;
                    }
                    case 1: {
                        if (MainCanvas.listCursor > 0) {
                            --MainCanvas.listCursor;
                        }
                        break;
                    }
                    case 5: {
                        // Right opens the details of the listed item; shopMode 1 makes closing
                        // return here.
                        if (MainCanvas.listItems.length > 0) {
                            MainCanvas.state = 10;
                            MainCanvas.shopMode = 1;
                            MainCanvas.shopItem = MainCanvas.listItems[MainCanvas.listCursor];
                        }
                        break;
                    }
                    case 6: {
                        if (MainCanvas.listCursor < MainCanvas.listItems.length - 1) {
                            ++MainCanvas.listCursor;
                        }
                        break;
                    }
                }
                return;
            }
            case 10: {
                switch (n) {
                    case -7:
                    case -6:
                    case 8: {
                        // Details opened from the battle item list return to the battle screen
                        // instead.
                        if (MainCanvas.shopMode == 1) {
                            MainCanvas.state = 9;
                            return;
                        }
                        MainCanvas.screenId = 2;
                        MainCanvas.state = 0;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Lists the skills known by the hero on the spell page, then selects the first. menuCursor 0
     * lists the hero's ids 1–6, and 1 lists the companion's ids 7–13. It uses two passes, counting
     * first and then filling, so the array is exactly sized. After resetState, each list holds at
     * least skill 1 or 7.
     */
    private void collectSkills() {
        byte count = 0;
        if (MainCanvas.menuCursor == 0) {
            for (byte b = 1; b <= 6; ++b) {
                if (MainCanvas.learnedSkills[b] == 1) {
                    ++count;
                }
            }
            this.availableItems = new byte[count];
            byte index = 0;
            for (byte b2 = 1; b2 <= 6; ++b2) {
                if (MainCanvas.learnedSkills[b2] == 1) {
                    this.availableItems[index] = b2;
                    ++index;
                }
            }
        }
        else {
            for (byte b = 7; b <= 13; ++b) {
                if (MainCanvas.learnedSkills[b] == 1) {
                    ++count;
                }
            }
            this.availableItems = new byte[count];
            byte index = 0;
            for (byte b2 = 7; b2 <= 13; ++b2) {
                if (MainCanvas.learnedSkills[b2] == 1) {
                    this.availableItems[index] = b2;
                    ++index;
                }
            }
        }
        MainCanvas.listCursor = 0;
        MainCanvas.selectedItem = this.availableItems[MainCanvas.listCursor];
    }
    
    /**
     * Opens the inventory (state 4) on the given tab. MenuBar gets four tab labels with icon
     * frames 22–25, each a fifth of the panel width. The list holds the owned items in that tab's
     * id range.
     */
    private void openItemList(final int category) {
        MainCanvas.state = 4;
        MainCanvas.listCursor = 0;
        MenuBar.setup(0, new String[] {"\u6b66\u5668", "\u8eab\u4f53", "\u9970\u54c1", "\u836f\u54c1"}, new int[] {22, 23, 24, 25}, MainCanvas.panelWidth / 5);
        MenuBar.selected = category;
        MainCanvas.listItems = this.collectItems(this.categoryStart[MenuBar.selected], this.categoryEnd[MenuBar.selected], false);
    }
    
    /**
     * Raises hero b (0 hero, 1 companion) by one level, stopping at 20. It grows max HP and MP by
     * a Fibonacci ratio divided by the new level, refills both, and then grows the combat stats
     * from the new maxima. For the companion reaching level 2 with max(attack, defence) at 93, max
     * HP rises by 1 * 93 * 3 / (2 * 2 * 2) = 34.
     */
    private void levelUp(final byte b) {
        if (MainCanvas.stats[b * 10] >= 20) {
            return;
        }
        ++MainCanvas.stats[b * 10];
        // The two heroes use different constants. The hero scales HP by 13/10 and MP by 3/2; the
        // companion scales HP by 3/2 and MP by 6/5.
        if (b == 0) {
            MainCanvas.stats[b * 10 + 1] += (short)(MainCanvas.fibonacci[MainCanvas.stats[b * 10] - 1] * Math.max(MainCanvas.stats[b * 10 + 5], MainCanvas.stats[b * 10 + 6]) * 13 / (MainCanvas.fibonacci[MainCanvas.stats[b * 10]] * MainCanvas.stats[b * 10] * 10));
            MainCanvas.stats[b * 10 + 3] += (short)(MainCanvas.fibonacci[MainCanvas.stats[b * 10] - 1] * Math.max(MainCanvas.stats[b * 10 + 7], MainCanvas.stats[b * 10 + 8]) * 3 / (MainCanvas.fibonacci[MainCanvas.stats[b * 10]] * MainCanvas.stats[b * 10] * 2));
        }
        else {
            MainCanvas.stats[b * 10 + 1] += (short)(MainCanvas.fibonacci[MainCanvas.stats[b * 10] - 1] * Math.max(MainCanvas.stats[b * 10 + 5], MainCanvas.stats[b * 10 + 6]) * 3 / (MainCanvas.fibonacci[MainCanvas.stats[b * 10]] * MainCanvas.stats[b * 10] * 2));
            MainCanvas.stats[b * 10 + 3] += (short)(MainCanvas.fibonacci[MainCanvas.stats[b * 10] - 1] * Math.max(MainCanvas.stats[b * 10 + 7], MainCanvas.stats[b * 10 + 8]) * 6 / (MainCanvas.fibonacci[MainCanvas.stats[b * 10]] * MainCanvas.stats[b * 10] * 5));
        }
        MainCanvas.stats[b * 10 + 2] = MainCanvas.stats[b * 10 + 1];
        MainCanvas.stats[b * 10 + 4] = MainCanvas.stats[b * 10 + 3];
        // Attack and defence grow from the new max HP. Magic attack and defence grow by max MP
        // divided by the level, and agility grows by the level itself.
        MainCanvas.stats[b * 10 + 5] += (short)(MainCanvas.stats[b * 10 + 1] * MainCanvas.fibonacci[MainCanvas.stats[b * 10] - 1] * 4 / (MainCanvas.fibonacci[MainCanvas.stats[b * 10]] * MainCanvas.stats[b * 10] * 3));
        MainCanvas.stats[b * 10 + 6] += (short)(MainCanvas.stats[b * 10 + 1] * MainCanvas.fibonacci[MainCanvas.stats[b * 10] - 1] * 4 / (MainCanvas.fibonacci[MainCanvas.stats[b * 10]] * MainCanvas.stats[b * 10] * 3));
        MainCanvas.stats[b * 10 + 7] += (short)(MainCanvas.stats[b * 10 + 3] / MainCanvas.stats[b * 10]);
        MainCanvas.stats[b * 10 + 8] += (short)(MainCanvas.stats[b * 10 + 3] / MainCanvas.stats[b * 10]);
        MainCanvas.stats[b * 10 + 9] += MainCanvas.stats[b * 10];
    }
    
    /**
     * Returns item ids from n to n2 inclusive. With b set, every id in the range is returned,
     * which shop buying uses. Otherwise only ids with a positive count are returned, counted first
     * so the array is exactly sized.
     */
    private byte[] collectItems(final int n, final int n2, final boolean b) {
        if (b) {
            byte[] array = new byte[n2 - n + 1];
            for (int i = array.length - 1; i >= 0; --i) {
                array[i] = (byte)(i + n);
            }
            return array;
        }
        byte b2 = 0;
        for (int j = n; j <= n2; ++j) {
            if (MainCanvas.itemCounts[j] > 0) {
                ++b2;
            }
        }
        byte[] array;
        array = new byte[b2];
       
        byte b3 = 0;
        for (int j = n; j <= n2; ++j) {
            if (MainCanvas.itemCounts[j] > 0) {
                array[b3] = (byte)j;
                ++b3;
            }
        }
        return array;
    }
    
    /**
     * Unpacks one bonus of item b from itemStatBits, where n is the stat's offset within a
     * ten-slot block. Offsets 1 and 2 read the HP field, and 3 and 4 the MP field. Offsets 5 to 9
     * read the attack, defence, magic attack, magic defence and agility fields. Offset 0, the
     * level, gives 0.
     */
    private short equipBonus(final byte b, final int n) {
        short n2 = 0;
        switch (n) {
            case 1:
            case 2: {
                n2 = (short)(MainCanvas.itemStatBits[b] & 0x3F);
                // 63 fills the 6-bit field and is turned into 300, more than the field can hold.
                // Callers clamp the result to the maximum, so it works as a full restore.
                if (n2 == 63) {
                    n2 = 300;
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                n2 = (short)(MainCanvas.itemStatBits[b] >> 6 & 0x3F);
                if (n2 == 63) {
                    n2 = 300;
                    break;
                }
                break;
            }
            case 5: {
                n2 = (short)(MainCanvas.itemStatBits[b] >> 26 & 0x3F);
                break;
            }
            case 6: {
                n2 = (short)(MainCanvas.itemStatBits[b] >> 21 & 0x1F);
                break;
            }
            case 7: {
                // One bit times 6, plus an extra 4 for item 19 only.
                n2 = (short)((MainCanvas.itemStatBits[b] >> 20 & 0x1) * 6 + ((b == 19) ? 4 : 0));
                break;
            }
            case 8: {
                n2 = (short)(MainCanvas.itemStatBits[b] >> 16 & 0xF);
                break;
            }
            case 9: {
                n2 = (short)(MainCanvas.itemStatBits[b] >> 12 & 0xF);
                // Agility code 1 means -3; any other code is used as it is.
                if (n2 == 1) {
                    n2 = -3;
                    break;
                }
                break;
            }
        }
        return n2;
    }
    
    /**
     * Stat n including equipment. Slots 0–19 add the bonus of the owner's three equipped items at
     * offset n % 10. Monster and experience slots are returned raw. For n = 15, the companion's
     * attack, equipped slots 3–5 are read.
     */
    private short effectiveStat(final int n) {
        if (n > 19) {
            return MainCanvas.stats[n];
        }
        return (short)(MainCanvas.stats[n] + this.equipBonus(MainCanvas.equipped[0 + ((n >= 10) ? 3 : 0)], n % 10) + this.equipBonus(MainCanvas.equipped[1 + ((n >= 10) ? 3 : 0)], n % 10) + this.equipBonus(MainCanvas.equipped[2 + ((n >= 10) ? 3 : 0)], n % 10));
    }
    /**
     * Draws the field screen: the current map through TileMap.drawState, then the overlay for the
     * sub-state. Any exception ends the frame quietly.
     */
    private void drawScreen(Graphics g) {
         	  try {
                   MainCanvas.tileMaps[MainCanvas.currentMap].drawState(g, MainCanvas.facingDir, this.playerX, this.playerY);
                   
                   switch (MainCanvas.state) {
                       case 0: {
                           if (MainCanvas.autoSaving == 1) {
                               drawMessage(g, "自动存盘中...");
                               break;
                           }
                           break;
                       }
                       case 1: {
                           if (MainCanvas.menuCursor == -1) {
                               drawMessage(g, "存盘中请稍候");
                               break;
                           }
                           if (MainCanvas.menuCursor == -2) {
                               drawMessage(g, "存盘完毕");
                               break;
                           }
                           if (MainCanvas.menuCursor == -3) {
                               drawMessage(g, "存盘失败");
                               break;
                           }
                           drawMenu(g, new String[] { "继续游戏", "保存进度", MainCanvas.soundOn ? "关闭音乐" : "开启音乐", "返回主菜单" }, MainCanvas.menuCursor, 88, 104, true);
                           break;
                       }
                       case 2: {
                           drawMenu(g, new String[] { "属性", "物品", "装备", "法术", "任务" }, MainCanvas.menuCursor, 88, 104, true);
                           final String string = Integer.toString(MainCanvas.money);
                           // Right-aligns the coin count with an 18-pixel margin and puts the coin
                           // icon 30 pixels to its left.
                           final int n = 176 - string.length() * MainCanvas.font.charWidth('0') - 18;
                           MainCanvas.manSprites.draw(g, 21, n - 30, 3);
                           g.setColor(192, 192, 0);
                           // Four offset copies in dark yellow, with a white copy on top, give the
                           // number an outline.
                           g.drawString(string, n - 1 + 2, 3, 20);
                           g.drawString(string, n + 1 + 2, 3, 20);
                           g.drawString(string, n + 2, 2, 20);
                           g.drawString(string, n + 2, 4, 20);
                           g.setColor(16777215);
                           g.drawString(string, n, 3, 20);
                           break;
                       }
                       case 3: {
                           drawCharacterStats(g, MainCanvas.menuCursor);
                           break;
                       }
                       case 4: {
                           drawItemList(g, -1);
                           break;
                       }
                       case 5: {
                           drawItemPanel(g, true, MainCanvas.selectedItem, MenuBar.selected);
                           break;
                       }
                       case 6: {
                           drawSpellPanel(g);
                           break;
                       }
                       case 7: {
                           drawSpellDetail(g);
                           break;
                       }
                       case 8: {
                           drawMessage(g, MainCanvas.questText);
                           break;
                       }
                       case 9: {
                           // The shop draws the map again before its list.
                           MainCanvas.tileMaps[MainCanvas.currentMap].drawState(g, MainCanvas.facingDir, this.playerX, this.playerY);
                           drawItemList(g, MainCanvas.menuCursor);
                           break;
                       }
                       case 10: {
                           drawItemPanel(g, false, MainCanvas.shopItem, (MainCanvas.shopMode == 1) ? -1 : 3);
                           break;
                       }
                       case 11: {
                           drawCharacterPage(g, MainCanvas.menuCursor);
                           break;
                       }
                   }
                   g.translate(0, 0);
               }
               catch (Exception ex) {
               }
           }
    
    /**
     * Grants at most one level per hero below the cap of 20 per call and returns bit 1 when the
     * first hero rose and bit 2 when the companion did. Skills are unlocked by level as part of it.
     */
    private byte checkLevelUp() {
        byte b = 0;
        // expThreshold[L + 1] is the total a level-L hero needs for the next level. A level-3 hero
        // with 120 experience reaches level 4.
        if (MainCanvas.stats[0] < 20 && MainCanvas.stats[50] >= MainCanvas.expThreshold[MainCanvas.stats[0] + 1]) {
            this.levelUp((byte)0);
            b = 1;
            // Hero skills 2–6 open at levels 2, 4, 6, 8 and 10. The checks run only on a level
            // gain, and setting a skill that is already known changes nothing.
            if (MainCanvas.stats[0] >= 2) {
                MainCanvas.learnedSkills[2] = 1;
            }
            if (MainCanvas.stats[0] >= 4) {
                MainCanvas.learnedSkills[3] = 1;
            }
            if (MainCanvas.stats[0] >= 6) {
                MainCanvas.learnedSkills[4] = 1;
            }
            if (MainCanvas.stats[0] >= 8) {
                MainCanvas.learnedSkills[5] = 1;
            }
            if (MainCanvas.stats[0] >= 10) {
                MainCanvas.learnedSkills[6] = 1;
            }
        }
        // Companion skills 8–12 open at companion levels 3, 5, 7, 9 and 11, tested against
        // stats[10].
        if (MainCanvas.stats[10] < 20 && MainCanvas.stats[51] >= MainCanvas.expThreshold[MainCanvas.stats[10] + 1]) {
            this.levelUp((byte)1);
            b += 2;
            if (MainCanvas.stats[10] >= 3) {
                MainCanvas.learnedSkills[8] = 1;
            }
            if (MainCanvas.stats[10] >= 5) {
                MainCanvas.learnedSkills[9] = 1;
            }
            if (MainCanvas.stats[10] >= 7) {
                MainCanvas.learnedSkills[10] = 1;
            }
            if (MainCanvas.stats[10] >= 9) {
                MainCanvas.learnedSkills[11] = 1;
            }
            if (MainCanvas.stats[10] >= 11) {
                MainCanvas.learnedSkills[12] = 1;
            }
        }
        return b;
    }
    
    /**
     * Sets up a battle against monsters of the given level, drawn from sprite frame b onward. It
     * wipes the screen, fills monster blocks 2–4 from the packed level tables and switches to the
     * battle screen. monsterCount ends as the number of monsters and multiplies the rewards in
     * endBattle.
     */
    private void startLevel(final byte currentLevel, final byte b) {
        try {
            // The backdrop slot is shared, so an image already there is kept and nothing is
            // loaded.
            if (this.backgroundImage == null) {
                this.backgroundImage = loadImage("/f1.dz");
            }
        }
        catch (Exception ex2) {
            System.out.println("f1.dz err");
        }
        int n = 0;
        byte b2;
        // Hard mode adds strength scaled by the level. A level-5 monster gains 2 * 5 * 10 = 100
        // HP, 2 * 5 = 10 in slot +5, and 2 * 5 * 2 = 20 defence in the first monster's block.
        if (MainCanvas.hardMode) {
            b2 = 2;
        }
        else {
            b2 = 0;
        }
        MainCanvas.monsterCount = 0;
        // Music pauses for the battle, and endBattle restarts it from the beginning.
        if (MainCanvas.soundOn) {
        	try{
        		bgmPlayer.stop();
        	}catch (Exception ex) {
            }
        }
        // Four 100 ms frames of row wipe play before the battle appears.
        for (MainCanvas.wipeRows = 1; MainCanvas.wipeRows <= 4; ++MainCanvas.wipeRows) {
            this.frameDelay(100);
        }
        MainCanvas.wipeRows = 0;
        MainCanvas.companionCount = (byte)(MainCanvas.partyStage - 1);
        MainCanvas.currentLevel = currentLevel;
        MainCanvas.battleStartPos = b;
        // Slots 3 and 4 start at -1 HP, so they count as empty unless filled below.
        MainCanvas.stats[32] = -1;
        MainCanvas.stats[42] = -1;
        
        MainCanvas.stats[20] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 24 & 0xFF));
        MainCanvas.stats[21] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 16 & 0xFF) + b2 * MainCanvas.stats[20] * 10);
        MainCanvas.stats[22] = MainCanvas.stats[21];
        MainCanvas.stats[23] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 8 & 0xFF));
        MainCanvas.stats[24] = MainCanvas.stats[23];
        MainCanvas.stats[25] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] & 0xFF) + b2 * MainCanvas.stats[20]);
        MainCanvas.stats[26] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 24 & 0xFF) + b2 * MainCanvas.stats[20] * 2);
        MainCanvas.stats[27] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 16 & 0xFF));
        MainCanvas.stats[28] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 8 & 0xFF));
        MainCanvas.stats[29] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] & 0xFF));
        MainCanvas.monsterCount = 1;
        // randomInt(5) gives 0–4. 0 or 1 means one monster, 2 or 3 means two, and 4 means three,
        // so one, two and three monsters come 2, 2 and 1 times in 5. Scripted battles force one.
        final int n2 = randomInt(5);
        int n3;
        if (this.cannotEscape) {
            n3 = 1;
        }
        else {
            n3 = n2;
        }
        if (n3 > 1) {
            MainCanvas.stats[30] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 24 & 0xFF));
            MainCanvas.stats[31] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 16 & 0xFF));
            MainCanvas.stats[32] = MainCanvas.stats[21];
            MainCanvas.stats[33] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 8 & 0xFF));
            MainCanvas.stats[34] = MainCanvas.stats[23];
            MainCanvas.stats[35] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] & 0xFF));
            MainCanvas.stats[36] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 24 & 0xFF));
            MainCanvas.stats[37] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 16 & 0xFF));
            MainCanvas.stats[38] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 8 & 0xFF));
            MainCanvas.stats[39] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] & 0xFF));
            ++MainCanvas.monsterCount;
        }
        if (n3 > 3) {
            MainCanvas.stats[40] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 24 & 0xFF));
            MainCanvas.stats[41] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 16 & 0xFF));
            MainCanvas.stats[42] = MainCanvas.stats[21];
            MainCanvas.stats[43] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] >> 8 & 0xFF));
            MainCanvas.stats[44] = MainCanvas.stats[23];
            MainCanvas.stats[45] = (short)(n + (MainCanvas.levelBaseStats[currentLevel] & 0xFF));
            MainCanvas.stats[46] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 24 & 0xFF));
            MainCanvas.stats[47] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 16 & 0xFF));
            MainCanvas.stats[48] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] >> 8 & 0xFF));
            MainCanvas.stats[49] = (short)(n + (MainCanvas.levelSecondStats[currentLevel] & 0xFF));
            ++MainCanvas.monsterCount;
        }
        // The battle opens on the command bar, with the hero acting and the marker on the hero.
        MainCanvas.cachedKey = -1;
        MainCanvas.screenId = 2;
        MainCanvas.uiMode = 0;
        MainCanvas.uiCursor = 0;
        MainCanvas.effectIndex = 0;
        MainCanvas.activeHero = 0;
        MainCanvas.targetSlot = 0;
        MainCanvas.pickedIndex = 0;
        System.gc();
    }
    /**
     * Paints the battle in layers: backdrop, idle monsters, companion and hero, then acting
     * monsters in front. On top come either the result screen, or the HUD with action popups and
     * command lists. Painting the skill or item list also sets pickedIndex, which handleMenu acts
     * on.
     */
    private void drawBattleView(final Graphics g) {
        MainCanvas.companionCount = (byte)(MainCanvas.partyStage - 1);
        int x1 = 32;
        int y1 = 70;
        int x2 = 32;
        int y2 = 40;
        int x3 = 32;
        int y3 = 50;
        // The first acting monster found is nudged 2 px left and 36 px up while it strikes the
        // companion.
        if (MainCanvas.sideHighlight == 1) {
            if (MainCanvas.actionType[2] > 0) {
                x1 -= 2;
                y1 -= 36;
            }
            else if (MainCanvas.actionType[3] > 0) {
                x2 -= 2;
                y2 -= 36;
            }
            else if (MainCanvas.actionType[4] > 0) {
                x3 -= 2;
                y3 -= 36;
            }
        }
        int frame1 = MainCanvas.battleStartPos;
        int frame2 = MainCanvas.battleStartPos;
        int frame3 = MainCanvas.battleStartPos;
        // While a turn animates, each monster's frame adds its pose offset.
        if (MainCanvas.uiMode < 0) {
            frame1 += MainCanvas.actionType[2];
            frame2 += MainCanvas.actionType[3];
            frame3 += MainCanvas.actionType[4];
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(this.backgroundImage, 0, 0, 20);
        // A slot with HP at 0 or below, including -1 for an empty slot, is not drawn.
        if (MainCanvas.stats[32] > 0 && MainCanvas.actionType[3] == 0) {
            MainCanvas.monsterSprites.draw(g, frame2, x2, y2);
        }
        if (MainCanvas.stats[42] > 0 && MainCanvas.actionType[4] == 0) {
            MainCanvas.monsterSprites.draw(g, frame3, x3 + 24, y3);
        }
        if (MainCanvas.stats[22] > 0 && MainCanvas.actionType[2] == 0) {
            MainCanvas.monsterSprites.draw(g, frame1, x1, y1);
        }
        if (MainCanvas.effectIndex > 0) {
            MainCanvas.manSprites.draw(g, MainCanvas.effectIndex, 32, 70);
        }
        // The companion appears only while in the party and alive. The default companion uses
        // manSprites frames from 12; a chosen one uses its own sheet from frame 0.
        if (MainCanvas.companionCount == 1 && MainCanvas.stats[12] > 0) {
            if (MainCanvas.heroineId == 0) {
                MainCanvas.manSprites.draw(g, ((MainCanvas.uiMode >= 0) ? 0 : MainCanvas.actionType[1]) + 12, 119, 63);
            }
            else {
                MainCanvas.heroineSprites.draw(g, (MainCanvas.uiMode >= 0) ? 0 : MainCanvas.actionType[1], 119, 63);
            }
        }
        MainCanvas.manSprites.draw(g, ((MainCanvas.uiMode >= 0) ? 0 : MainCanvas.actionType[0]) + 9, 121, 99);
        // acting monsters are drawn in front
        if (MainCanvas.stats[22] > 0 && MainCanvas.actionType[2] > 0) {
            MainCanvas.monsterSprites.draw(g, frame1, x1, y1);
        }
        if (MainCanvas.stats[32] > 0 && MainCanvas.actionType[3] > 0) {
            MainCanvas.monsterSprites.draw(g, frame2, x2, y2);
        }
        if (MainCanvas.stats[42] > 0 && MainCanvas.actionType[4] > 0) {
            MainCanvas.monsterSprites.draw(g, frame3, x3 + 24, y3);
        }
        if (MainCanvas.uiMode == 4) {
            g.setColor(14963901);
            g.fillRect(0, 208 - MainCanvas.font.getHeight() - 6, 176, MainCanvas.font.getHeight() + 6);
            g.setColor(14058175);
            g.drawLine(0, 208 - MainCanvas.font.getHeight() - 6, 175, 208 - MainCanvas.font.getHeight() - 6);
            g.drawLine(175, 207, 175, 208 - MainCanvas.font.getHeight() - 6);
            g.drawLine(0, 208 - MainCanvas.font.getHeight() - 6, 0, 207);
            g.drawLine(0, 207, 175, 207);
            g.setColor(16777215);
            g.drawString((MainCanvas.battleResult == 0) ? "战斗胜利" : ((MainCanvas.battleResult == 1) ? "战斗失败" : "脱离战斗"), 88, 208 - MainCanvas.font.getHeight() - 3, 17);
            if (MainCanvas.battleResult == 0) {
                // The report panel is centred on y 104 and grows by one text row per result line.
                drawPanel(g, 24, 104 - (MainCanvas.font.getHeight() + 2) * MainCanvas.resultLineCount / 2 - 10, 152, 104 + (MainCanvas.font.getHeight() + 2) * MainCanvas.resultLineCount / 2 + 10, true);
                g.setColor(2472947);
                for (byte b = 0; b < MainCanvas.resultLineCount; ++b) {
                    g.drawString(MainCanvas.resultLines[b], 88, 104 - (MainCanvas.font.getHeight() + 2) * MainCanvas.resultLineCount / 2 - 10 + b * (MainCanvas.font.getHeight() + 2) + 13, 17);
                }
                return;
            }
            return;
        }
        if (MainCanvas.uiMode < 0) {
            // A hero target puts that hero in the HUD; a monster target shows the acting hero.
            if (MainCanvas.battleTarget < 2) {
                this.drawHud(g, MainCanvas.battleTarget, -1);
            }
            else {
                this.drawHud(g, MainCanvas.activeHero, -1);
            }
            if (MainCanvas.skillId > 0) {
                // The banner extends half a glyph width per character of the skill name on either
                // side of centre.
                drawPanel(g, 82 - MainCanvas.skillNames[MainCanvas.skillId].length() * (MainCanvas.font.charWidth('中') >> 1), 4, 94 + MainCanvas.skillNames[MainCanvas.skillId].length() * (MainCanvas.font.charWidth('中') >> 1), 4 + MainCanvas.font.getHeight() + 6, true);
                g.setColor(2472947);
                g.drawString(MainCanvas.skillNames[MainCanvas.skillId], 88, 7, 17);
            }
            if (MainCanvas.damageSlot >= 0) {
                int n10;
                int n11;
                // Popups for slots 0–2 sit by the hero and 3–5 by the companion; all monster slots
                // share one spot.
                if (MainCanvas.damageSlot < 3) {
                    n10 = 135;
                    n11 = 94;
                }
                else if (MainCanvas.damageSlot < 6) {
                    n10 = 133;
                    n11 = 58;
                }
                else {
                    n10 = 46;
                    n11 = 65;
                }
                g.setColor(255, 255, 255);
                // A zero in a damage popup shows the miss text instead of 0.
                final String s = (MainCanvas.lastDamage == 0 && MainCanvas.damageSlot % 3 == 0) ? "失误" : String.valueOf(MainCanvas.lastDamage);
                g.drawString(s, n10 - 1, n11, 17);
                g.drawString(s, n10, n11 - 1, 17);
                g.drawString(s, n10 + 1, n11, 17);
                g.drawString(s, n10, n11 + 1, 17);
                g.setColor(MainCanvas.damageColors[MainCanvas.damageSlot % 3]);
                g.drawString(s, n10, n11, 17);
            }
        }
        else {
            // Marker frame 26 goes over the current target; the monster markers follow their
            // sprite rows.
            if (MainCanvas.targetSlot == 0) {
                MainCanvas.manSprites.draw(g, 26, 158, 91);
            }
            else if (MainCanvas.targetSlot == 1) {
                MainCanvas.manSprites.draw(g, 26, 141, 55);
            }
            else if (MainCanvas.targetSlot == 2) {
                MainCanvas.manSprites.draw(g, 26, 63, y1 + 45);
            }
            else if (MainCanvas.targetSlot == 3) {
                MainCanvas.manSprites.draw(g, 26, 63, y2 + 45);
            }
            else if (MainCanvas.targetSlot == 4) {
                MainCanvas.manSprites.draw(g, 26, 89, y3 + 45);
            }
            this.drawHud(g, MainCanvas.activeHero, MainCanvas.uiCursor);
            if (MainCanvas.uiMode == 1 || MainCanvas.uiMode == 2) {
                byte b2 = 0;
                byte[] array;
                byte b3;
                String[] array2;
                byte[] array3;
                // The skill list depends on who acts: the hero lists ids 1–6 and the companion
                // 7–13, each with its MP cost. The item list shows owned items among ids 1–9, with
                // their counts.
                if (MainCanvas.uiMode == 1) {
                    if (MainCanvas.activeHero == 0) {
                        for (byte b4 = 1; b4 <= 6; ++b4) {
                            if (MainCanvas.learnedSkills[b4] == 1) {
                                ++b2;
                            }
                        }
                        array = new byte[b2];
                        byte b5 = 0;
                        for (byte b6 = 1; b6 <= 6; ++b6) {
                            if (MainCanvas.learnedSkills[b6] == 1) {
                                array[b5] = b6;
                                ++b5;
                            }
                        }
                    }
                    else {
                        for (byte b7 = 7; b7 <= 13; ++b7) {
                            if (MainCanvas.learnedSkills[b7] == 1) {
                                ++b2;
                            }
                        }
                        array = new byte[b2];
                        byte b8 = 0;
                        for (byte b9 = 7; b9 <= 13; ++b9) {
                            if (MainCanvas.learnedSkills[b9] == 1) {
                                array[b8] = b9;
                                ++b8;
                            }
                        }
                    }
                    b3 = (byte)array.length;
                    array2 = new String[b3];
                    array3 = new byte[b3];
                    for (byte b10 = 0; b10 < b3; ++b10) {
                        array2[b10] = MainCanvas.skillNames[array[b10]];
                        array3[b10] = MainCanvas.skillMpCost[array[b10]];
                    }
                }
                else {
                    array = this.collectItems(1, 9, false);
                    b3 = (byte)array.length;
                    array2 = new String[b3];
                    array3 = new byte[b3];
                    for (byte b11 = 0; b11 < b3; ++b11) {
                        array2[b11] = MainCanvas.itemNames[array[b11]];
                        array3[b11] = MainCanvas.itemCounts[array[b11]];
                    }
                }
                drawPanel(g, 176 - MainCanvas.panelWidth >> 1, 208 - MainCanvas.panelHeight >> 1, (176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth, (208 - MainCanvas.panelHeight >> 1) + MainCanvas.panelHeight, true);
                if (b3 != 0) {
                    // Keys move itemCursor without bounds, so it is clamped here before
                    // pickedIndex is taken from it. Items are stored negated so performAction can
                    // tell them from skills.
                    if (MainCanvas.itemCursor < 0) {
                        MainCanvas.itemCursor = 0;
                    }
                    if (MainCanvas.itemCursor >= b3) {
                        MainCanvas.itemCursor = (byte)(b3 - 1);
                    }
                    MainCanvas.pickedIndex = array[MainCanvas.itemCursor];
                    if (MainCanvas.uiMode == 2) {
                        MainCanvas.pickedIndex = (byte)(-MainCanvas.pickedIndex);
                    }
                    // Rows that fit the panel: with a 12-pixel font, (180 - 8) / 14 = 12. The
                    // window starts one row above the cursor and is clamped to the list ends.
                    final int height = (MainCanvas.panelHeight - 8) / (MainCanvas.font.getHeight() + 2);
                    byte b12 = (byte)(MainCanvas.itemCursor - 1);
                    if (b12 > b3 - height) {
                        b12 = (byte)(b3 - height);
                    }
                    if (b12 < 0) {
                        b12 = 0;
                    }
                    drawSolidRect(g, (176 - MainCanvas.panelWidth >> 1) + 5, (MainCanvas.itemCursor - b12) * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + 6, (176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 10, (MainCanvas.itemCursor - b12) * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + 4 + MainCanvas.font.getHeight());
                    for (byte b13 = 0; b13 < height && b12 + b13 < b3; ++b13) {
                        g.setColor((b12 + b13 == MainCanvas.itemCursor) ? 16777215 : 2472947);
                        // Skills the acting hero cannot afford are drawn in the warning colour.
                        if (MainCanvas.uiMode == 1 && MainCanvas.skillMpCost[array[b12 + b13]] > MainCanvas.stats[4 + MainCanvas.activeHero * 10]) {
                            g.setColor(15448511);
                        }
                        g.drawString(array2[b12 + b13], (176 - MainCanvas.panelWidth >> 1) + 9, b13 * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + 7, 20);
                        g.drawString(String.valueOf(array3[b12 + b13]), (176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 20, b13 * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + 7, 24);
                        // A small arrow marks the selected item, pointing to the right key, which
                        // opens its details.
                        if (MainCanvas.uiMode == 2 && b12 + b13 == MainCanvas.itemCursor) {
                            g.drawLine((176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 50, b13 * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + (MainCanvas.font.getHeight() >> 1) - 1 + 4, (176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 50, b13 * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + (MainCanvas.font.getHeight() >> 1) - 1 + 8);
                            g.drawLine((176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 49, b13 * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + (MainCanvas.font.getHeight() >> 1) - 1 + 5, (176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 49, b13 * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + (MainCanvas.font.getHeight() >> 1) - 1 + 7);
                            g.drawLine((176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 48, b13 * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + (MainCanvas.font.getHeight() >> 1) - 1 + 6, (176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 48, b13 * (MainCanvas.font.getHeight() + 2) + (208 - MainCanvas.panelHeight >> 1) + (MainCanvas.font.getHeight() >> 1) - 1 + 6);
                        }
                    }
                    if (b3 > height) {
                        drawGauge(g, (176 - MainCanvas.panelWidth >> 1) + MainCanvas.panelWidth - 10, 34, 3, (MainCanvas.font.getHeight() + 2) * height, b12, b3 - b12 - height, height);
                    }
                }
                else {
                    g.setColor(2472947);
                    g.drawString("无", (176 - MainCanvas.panelWidth >> 1) + (MainCanvas.panelWidth >> 1), (208 - MainCanvas.panelHeight >> 1) + (MainCanvas.panelHeight >> 1), 17);
                }
            }
        }
        if (this.showNoMana) {
            drawMessage(g, "法力不足");
        }
        if (this.escapeFailed) {
            drawMessage(g, "逃跑失败");
        }
        System.gc();
    }
    
    /**
     * Handles one battle key according to uiMode. A pending retry countdown is cut short, and a
     * shown notice only consumes the key.
     */
    private void handleMenu(final int n) {
        if (showRetryMessage) {
            retryFrames = 30;
            repaint();
        }
        if (showNoMana) {
            showNoMana = false;
            return;
        }
        if (this.escapeFailed) {
            this.escapeFailed = false;
            return;
        }
        switch (MainCanvas.uiMode) {
            case 0: {
                switch (n) {
                    case -6:
                    case 8: {
                        switch (MainCanvas.uiCursor) {
                            case 0: {
                                // Attack aims at the first living monster slot; pickedIndex stays
                                // 0 for a plain attack.
                                MainCanvas.uiMode = 5;
                                for (int i = 2; i < 5; ++i) {
                                    if (MainCanvas.stats[i * 10 + 2] > 0) {
                                        MainCanvas.targetSlot = (byte)i;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                MainCanvas.uiMode = 1;
                                MainCanvas.itemCursor = 0;
                                break;
                            }
                            case 2: {
                                MainCanvas.uiMode = 2;
                                MainCanvas.itemCursor = 0;
                                break;
                            }
                            case 3: {
                                // Flee ends the battle as an escape unless the battle was scripted
                                // with cannotEscape.
                                if (!this.cannotEscape) {
                                    this.endBattle(2);
                                    break;
                                }
                                this.escapeFailed = true;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        --MainCanvas.uiCursor;
                        if (MainCanvas.uiCursor < 0) {
                            MainCanvas.uiCursor = 3;
                        }
                        // Moving the command cursor repaints the full scene once. Setting
                        // needRedraw false then limits later paints to the HUD until the next key.
                        this.frameDelay(200);
                        this.needRedraw = false;
                        return;
                    }
                    case 5: {
                        ++MainCanvas.uiCursor;
                        if (MainCanvas.uiCursor > 3) {
                            MainCanvas.uiCursor = 0;
                        }
                        this.frameDelay(200);
                        this.needRedraw = false;
                        return;
                    }
                }
                return;
            }
            case 1: {
                switch (n) {
                    case -7: {
                        MainCanvas.uiMode = 0;
                        MainCanvas.targetSlot = 0;
                        MainCanvas.pickedIndex = 0;
                        return;
                    }
                    case 6: {
                        ++MainCanvas.itemCursor;
                        return;
                    }
                    case 1: {
                        --MainCanvas.itemCursor;
                        return;
                    }
                    case -6:
                    case 8: {
                        // pickedIndex comes from the last paint of the skill list. A skill the
                        // actor cannot afford shows the notice instead.
                        if (MainCanvas.skillMpCost[MainCanvas.pickedIndex] > MainCanvas.stats[4 + MainCanvas.activeHero * 10]) {
                            this.showNoMana = true;
                            return;
                        }
                        // Healing skills pick a hero; the others pick a monster.
                        if (MainCanvas.pickedIndex >= 10 && MainCanvas.pickedIndex <= 13) {
                            MainCanvas.uiMode = 3;
                            MainCanvas.targetSlot = 0;
                            return;
                        }
                        MainCanvas.uiMode = 5;
                        for (int j = 2; j < 5; ++j) {
                            if (MainCanvas.stats[j * 10 + 2] > 0) {
                                MainCanvas.targetSlot = (byte)j;
                                break;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 4: {
                if (n != 8 && n != -6) {
                    return;
                }
                // Dismissing the result returns to the field and sets triggerId to the battle
                // level, so scripts waiting on that battle run right away.
                if (this.pendingUnlock) {
                    this.pendingUnlock = false;
                    MainCanvas.partyStage = 2;
                }
                MainCanvas.screenId = 1;
                MainCanvas.triggerId = MainCanvas.currentLevel;
                this.activateTriggers();
                this.frameDelay(120);
                return;
            }
            case 5: {
                switch (n) {
                    case -7: {
                        MainCanvas.pickedIndex = 0;
                        MainCanvas.uiMode = 0;
                        MainCanvas.targetSlot = 0;
                        break;
                    }
                    case -6:
                    case 8: {
                        // Confirm runs the turn against the marked monster.
                        this.executeTurn(MainCanvas.activeHero, MainCanvas.targetSlot, MainCanvas.pickedIndex);
                        return;
                    }
                    case 1:
                    case 5: {
                        // move to the previous living monster
                        if (MainCanvas.stats[42] > 0 && MainCanvas.targetSlot == 4) {
                            --MainCanvas.targetSlot;
                        }
                        else if (MainCanvas.stats[32] > 0 && MainCanvas.targetSlot == 3 && MainCanvas.stats[22] > 0) {
                            --MainCanvas.targetSlot;
                        }
                        if (MainCanvas.stats[42] <= 0 && MainCanvas.targetSlot == 4) {
                            MainCanvas.targetSlot = 3;
                            if (MainCanvas.stats[32] <= 0 && MainCanvas.targetSlot == 3) {
                                MainCanvas.targetSlot = 2;
                                return;
                            }
                            break;
                        }
                        if (MainCanvas.stats[32] <= 0 && MainCanvas.targetSlot == 3) {
                            MainCanvas.targetSlot = 2;
                            if (MainCanvas.stats[22] <= 0 && MainCanvas.targetSlot == 2) {
                                MainCanvas.targetSlot = 4;
                                return;
                            }
                        }
                        break;
                    }
                    case 2:
                    case 6: {
                        // move to the next living monster
                        if (MainCanvas.stats[22] > 0 && MainCanvas.targetSlot == 2) {
                            ++MainCanvas.targetSlot;
                        }
                        else if (MainCanvas.stats[32] > 0 && MainCanvas.targetSlot == 3 && MainCanvas.stats[42] > 0) {
                            ++MainCanvas.targetSlot;
                        }
                        if (MainCanvas.stats[22] <= 0 && MainCanvas.targetSlot == 2) {
                            MainCanvas.targetSlot = 3;
                            if (MainCanvas.stats[32] <= 0 && MainCanvas.targetSlot == 3) {
                                MainCanvas.targetSlot = 4;
                                return;
                            }
                            break;
                        }
                        // Example: only slots 2 and 4 are alive and the marker is on 2. The step
                        // above moves it to 3, this check finds slot 3 empty and moves to 4, and
                        // slot 4 being alive keeps it there.
                        if (MainCanvas.stats[32] <= 0 && MainCanvas.targetSlot == 3) {
                            MainCanvas.targetSlot = 4;
                            if (MainCanvas.stats[42] <= 0 && MainCanvas.targetSlot == 4) {
                                MainCanvas.targetSlot = 2;
                                return;
                            }
                        }
                        break;
                    }
                    default: {}
                }
                return;
            }
            case 2: {
                switch (n) {
                    case -7: {
                        MainCanvas.uiMode = 0;
                        MainCanvas.targetSlot = 0;
                        MainCanvas.pickedIndex = 0;
                        return;
                    }
                    case 6: {
                        ++MainCanvas.itemCursor;
                        return;
                    }
                    case 1: {
                        --MainCanvas.itemCursor;
                        return;
                    }
                    case -6:
                    case 8: {
                        // Confirm with no medicine owned does nothing; otherwise a hero is chosen
                        // next, starting on the hero.
                        final byte[] collectItems = this.collectItems(1, 9, false);
                        if (collectItems.length == 0) {
                            return;
                        }
                        if (MainCanvas.companionCount == 1) {
                            MainCanvas.uiMode = 3;
                            MainCanvas.targetSlot = 0;
                            return;
                        }
                        MainCanvas.uiMode = 3;
                        return;
                    }
                    case 5: {
                        // Right opens the details screen for the selected medicine through the
                        // field screen. shopMode 0 sends the closing key back to battle.
                        final byte[] collectItems2 = this.collectItems(1, 9, false);
                        if (collectItems2.length > 0) {
                            MainCanvas.screenId = 1;
                            MainCanvas.state = 10;
                            MainCanvas.shopMode = 0;
                            MainCanvas.shopItem = (byte)(-MainCanvas.pickedIndex);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            case 3: {
                switch (n) {
                    case -7: {
                        if (MainCanvas.pickedIndex > 0) {
                            MainCanvas.uiMode = 1;
                        }
                        else {
                            MainCanvas.uiMode = 2;
                        }
                        MainCanvas.uiMode = 0;
                        MainCanvas.targetSlot = 0;
                        MainCanvas.pickedIndex = 0;
                        return;
                    }
                    case -6:
                    case 8: {
                        this.executeTurn(MainCanvas.activeHero, MainCanvas.targetSlot, MainCanvas.pickedIndex);
                        return;
                    }
                    case 1:
                    case 5: {
                        // Up or right chooses the companion when it fights, and down or left the
                        // hero; the HUD follows the choice.
                        if (MainCanvas.companionCount == 1) {
                            this.displayHero = (MainCanvas.targetSlot = 1);
                        }
                        return;
                    }
                    case 2:
                    case 6: {
                        this.displayHero = (MainCanvas.targetSlot = 0);
                        return;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Runs one hero action, then the monsters' replies once every hero has acted. A victory ends
     * the battle right after the hero action, and the hero's defeat ends it after the monsters
     * act. Otherwise it returns to the command bar for the next hero.
     */
    private void executeTurn(final byte hero, final byte target, final byte action) {
        MainCanvas.uiMode = -1;
        this.performAction(hero, target, action);
        MainCanvas.uiCursor = 0;
        if (MainCanvas.stats[22] <= 0 && MainCanvas.stats[32] <= 0 && MainCanvas.stats[42] <= 0) {
            this.endBattle(0);
            return;
        }
        ++MainCanvas.activeHero;
        // Past the last hero (0 alone, 1 with the companion) the monsters act; otherwise the next
        // hero starts with the marker on itself.
        if (MainCanvas.activeHero > MainCanvas.companionCount) {
            MainCanvas.activeHero = 2;
        }
        else {
            MainCanvas.targetSlot = MainCanvas.activeHero;
        }
        if (MainCanvas.activeHero == 2) {
            // monsters' turn
            if (MainCanvas.stats[22] > 0) {
                // Each monster hits hero 0, or hero 1 when the companion is present. Half the time
                // it uses the level's monsterSpell, otherwise a physical attack (0).
                this.performAction(2, randomInt(MainCanvas.companionCount + 1), (randomInt(2) == 0) ? MainCanvas.monsterSpell[MainCanvas.currentLevel] : 0);
                this.frameDelay(300);
            }
            if (MainCanvas.stats[32] > 0) {
                this.frameDelay(300);
                this.performAction(3, randomInt(MainCanvas.companionCount + 1), (randomInt(2) == 0) ? MainCanvas.monsterSpell[MainCanvas.currentLevel] : 0);
                this.frameDelay(300);
            }
            if (MainCanvas.stats[42] > 0) {
                this.frameDelay(300);
                this.performAction(4, randomInt(MainCanvas.companionCount + 1), (randomInt(2) == 0) ? MainCanvas.monsterSpell[MainCanvas.currentLevel] : 0);
                this.frameDelay(300);
            }
            // Only the hero's HP ends the battle as a defeat. A fallen companion leaves the party
            // until endBattle restores it.
            if (MainCanvas.stats[2] <= 0) {
                this.endBattle(1);
                return;
            }
            if (MainCanvas.stats[12] <= 0) {
                MainCanvas.partyStage = 1;
                MainCanvas.stats[12] = 0;
                this.pendingUnlock = true;
            }
            MainCanvas.activeHero = 0;
            MainCanvas.targetSlot = 0;
            this.displayHero = 0;
        }
        MainCanvas.uiMode = 0;
        MainCanvas.pickedIndex = 0;
    }
    
    /**
     * Plays one action from actor to target, given as block numbers (0 hero, 1 companion, 2–4
     * monsters), and applies its effect to stats. A negative action is an item, 0–3 physical,
     * 10–13 healing and the rest magic. Each phase paints through frameDelay, and any exception
     * ends the action silently.
     */
    private void performAction(final int actor, final int target, final int action) {
        try {
            if (target < 2) {
                this.displayHero = (byte)target;
            }
            MainCanvas.battleTarget = (byte)target;
            MainCanvas.skillId = (byte)action;
            MainCanvas.sideHighlight = 0;
            MainCanvas.damageSlot = -1;
            // MP is charged up front for every non-negative action; monsters pay from their own
            // block.
            if (action >= 0) {
                MainCanvas.stats[4 + actor * 10] -= MainCanvas.skillMpCost[action];
            }
            if (action < 0) {
                // a negative action is an item used on the target
                MainCanvas.actionType[actor] = 0;
                --MainCanvas.itemCounts[-action];
                // Item effects mirror the field item panel: the HP and MP bonuses are added and
                // each is clamped to its maximum. Only real gains get a popup.
                final short hpBefore = MainCanvas.stats[2 + target * 10];
                final short mpBefore = MainCanvas.stats[4 + target * 10];
                MainCanvas.stats[2 + 10 * target] += this.equipBonus((byte)(-action), 1);
                MainCanvas.stats[4 + 10 * target] += this.equipBonus((byte)(-action), 3);
                if (MainCanvas.stats[2 + 10 * target] > MainCanvas.stats[1 + 10 * target]) {
                    MainCanvas.stats[2 + 10 * target] = MainCanvas.stats[1 + 10 * target];
                }
                if (MainCanvas.stats[4 + 10 * target] > MainCanvas.stats[3 + 10 * target]) {
                    MainCanvas.stats[4 + 10 * target] = MainCanvas.stats[3 + 10 * target];
                }
                final short hpGain = (short)(MainCanvas.stats[2 + 10 * target] - hpBefore);
                final short mpGain = (short)(MainCanvas.stats[4 + 10 * target] - mpBefore);
                if (hpGain > 0) {
                    MainCanvas.lastDamage = hpGain;
                    MainCanvas.damageSlot = (byte)(1 + target * 3);
                    this.frameDelay(100);
                }
                if (mpGain > 0) {
                    MainCanvas.lastDamage = mpGain;
                    MainCanvas.damageSlot = (byte)(2 + target * 3);
                    this.frameDelay(100);
                }
            }
            else if (action <= 3) {
                // physical attack
                if (target == 0) {
                    MainCanvas.sideHighlight = -1;
                }
                if (target == 1) {
                    MainCanvas.sideHighlight = 1;
                }
                MainCanvas.actionType[actor] = 1;
                this.frameDelay(100);
                MainCanvas.damageSlot = (byte)(target * 3);
                int damage;
                // Miss test: the attack misses when randomInt(agility × (actor level + 1) / target
                // level) falls below target agility / (actor level + 1). With both at level 1 and
                // agility 25, that is randomInt(50) < 12, a miss 12 times in 50.
                if (randomInt(this.effectiveStat(9 + actor * 10) * (MainCanvas.stats[actor * 10] + 1) / MainCanvas.stats[target * 10]) < this.effectiveStat(9 + target * 10) / (MainCanvas.stats[actor * 10] + 1)) {
                    damage = 0;
                }
                else {
                    // When attack and defence are within 10, damage is attack² / (3 × defence). A
                    // larger gap uses (actor level + 2) × gap / (target level + 2). With attack
                    // 40, defence 20 and levels 3 and 2, that is 5 × 20 / 4 = 25, plus
                    // randomInt(6).
                    if (this.effectiveStat(5 + actor * 10) - this.effectiveStat(6 + target * 10) < 10) {
                        damage = this.effectiveStat(5 + actor * 10) * this.effectiveStat(5 + actor * 10) / (this.effectiveStat(6 + target * 10) * 3) + randomInt(MainCanvas.stats[actor * 10] * 2);
                    }
                    else {
                        damage = (MainCanvas.stats[actor * 10] + 2) * (this.effectiveStat(5 + actor * 10) - this.effectiveStat(6 + target * 10)) / (MainCanvas.stats[target * 10] + 2) + randomInt(MainCanvas.stats[actor * 10] * 2);
                    }
                    // Skills 1–3 multiply the damage by 4/3, 8/5 and 23/10.
                    if (action == 1) {
                        damage = damage * 4 / 3;
                    }
                    if (action == 2) {
                        damage = damage * 8 / 5;
                    }
                    if (action == 3) {
                        damage = damage * 23 / 10;
                    }
                    // A plain attack doubles with a chance of agility in 999.
                    if (action == 0 && randomInt(999) < this.effectiveStat(9 + actor * 10)) {
                        damage *= 2;
                    }
                    if (damage < 1) {
                        damage = 1;
                    }
                    // Defence above 250 caps every hit at 1, and battles above level 26 take a
                    // third.
                    if (this.effectiveStat(6 + target * 10) > 250) {
                        damage = 1;
                    }
                    if (MainCanvas.currentLevel > 26) {
                        damage /= 3;
                    }
                }
                MainCanvas.lastDamage = (short)damage;
                this.frameDelay(100);
                MainCanvas.stats[2 + 10 * target] -= MainCanvas.lastDamage;
                if (MainCanvas.stats[2 + 10 * target] < 0) {
                    MainCanvas.stats[2 + 10 * target] = 0;
                }
            }
            else if (action > 9 && action <= 13) {
                // healing spells
                MainCanvas.actionType[actor] = 2;
                this.frameDelay(100);
                final short heroBefore = MainCanvas.stats[2];
                final short companionBefore = MainCanvas.stats[12];
                // Skills 10 and 11 heal the target by 1/5 and 5/5 of max HP. Skills 12 and 13 heal
                // both heroes by 7/20 and 12/20.
                if (action <= 11) {
                    MainCanvas.stats[2 + 10 * target] += MainCanvas.stats[1 + 10 * target] * (1 + (action - 10) * 4) / 5;
                }
                else {
                    MainCanvas.stats[2] += MainCanvas.stats[1] * (7 + (action - 12) * 5) / 20;
                    MainCanvas.stats[12] += MainCanvas.stats[11] * (7 + (action - 12) * 5) / 20;
                }
                if (MainCanvas.stats[2] > MainCanvas.stats[1]) {
                    MainCanvas.stats[2] = MainCanvas.stats[1];
                }
                if (MainCanvas.stats[12] > MainCanvas.stats[11]) {
                    MainCanvas.stats[12] = MainCanvas.stats[11];
                }
                final short heroGain = (short)(MainCanvas.stats[2] - heroBefore);
                final short companionGain = (short)(MainCanvas.stats[12] - companionBefore);
                if (heroGain > 0) {
                    MainCanvas.lastDamage = heroGain;
                    MainCanvas.damageSlot = 1;
                    this.frameDelay(100);
                }
                if (companionGain > 0) {
                    MainCanvas.lastDamage = companionGain;
                    MainCanvas.damageSlot = 4;
                    this.frameDelay(100);
                }
            }
            else {
                // magic attack
                if (action > 13) {
                    MainCanvas.sideHighlight = 0;
                }
                // Effect frames 15–19 show for skills 4–9, with 6 and 7 sharing frame 17.
                if (action <= 13) {
                    switch (action) {
                        case 4: {
                            MainCanvas.effectIndex = 15;
                            break;
                        }
                        case 5: {
                            MainCanvas.effectIndex = 16;
                            break;
                        }
                        case 6:
                        case 7: {
                            MainCanvas.effectIndex = 17;
                            break;
                        }
                        case 8: {
                            MainCanvas.effectIndex = 18;
                            break;
                        }
                        case 9: {
                            MainCanvas.effectIndex = 19;
                            break;
                        }
                    }
                }
                MainCanvas.actionType[actor] = 2;
                this.frameDelay(100);
                MainCanvas.effectIndex = 0;
                int damage;
                // Magic damage compares magic attack × skillFactor with magic defence. At magic
                // attack 45, factor 2 and magic defence 30, the gap is 60, giving 45 × 60 × 2 /
                // (30 × 5) = 36, plus randomInt(2 × level). A gap under 10 uses magic attack² ×
                // factor / (3 × magic defence).
                if (this.effectiveStat(7 + actor * 10) * MainCanvas.skillFactor[action] - this.effectiveStat(8 + target * 10) < 10) {
                    damage = this.effectiveStat(7 + actor * 10) * MainCanvas.skillFactor[action] * this.effectiveStat(7 + actor * 10) / (this.effectiveStat(8 + target * 10) * 3) + randomInt(MainCanvas.stats[actor * 10] * 2);
                }
                else {
                    damage = this.effectiveStat(7 + actor * 10) * (this.effectiveStat(7 + actor * 10) * MainCanvas.skillFactor[action] - this.effectiveStat(8 + target * 10)) * 2 / (this.effectiveStat(8 + target * 10) * 5) + randomInt(MainCanvas.stats[actor * 10] * 2);
                }
                // Level-30 battles cut magic damage to a third.
                if (MainCanvas.currentLevel == 30) {
                    damage /= 3;
                }
                MainCanvas.lastDamage = (short)damage;
                MainCanvas.damageSlot = (byte)(target * 3);
                this.frameDelay(100);
                MainCanvas.stats[2 + 10 * target] -= MainCanvas.lastDamage;
                if (MainCanvas.stats[2 + 10 * target] < 0) {
                    MainCanvas.stats[2 + 10 * target] = 0;
                }
                if (action > 22) {
                    // these skills also hit the other hero
                    MainCanvas.damageSlot = (byte)((1 - target) * 3);
                    // The second hit uses the same formula against the other hero's magic defence,
                    // with its own popup and its own HP clamp.
                    int damage2;
                    if (this.effectiveStat(7 + actor * 10) * MainCanvas.skillFactor[action] - this.effectiveStat(8 + (1 - target) * 10) < 10) {
                        damage2 = this.effectiveStat(7 + actor * 10) * MainCanvas.skillFactor[action] * this.effectiveStat(7 + actor * 10) / (this.effectiveStat(8 + (1 - target) * 10) * 3) + randomInt(MainCanvas.stats[actor * 10] * 2);
                    }
                    else {
                        damage2 = this.effectiveStat(7 + actor * 10) * (this.effectiveStat(7 + actor * 10) * MainCanvas.skillFactor[action] - this.effectiveStat(8 + (1 - target) * 10)) * 2 / (this.effectiveStat(8 + (1 - target) * 10) * 5) + randomInt(MainCanvas.stats[actor * 10] * 2);
                    }
                    if (MainCanvas.currentLevel == 30) {
                        damage2 /= 3;
                    }
                    MainCanvas.lastDamage = (short)damage2;
                    this.frameDelay(100);
                    MainCanvas.stats[2 + 10 * (1 - target)] -= MainCanvas.lastDamage;
                    if (MainCanvas.stats[2 + 10 * (1 - target)] < 0) {
                        MainCanvas.stats[2 + 10 * (1 - target)] = 0;
                    }
                }
            }
            // Every branch ends with the actor back at rest and no popup or banner.
            MainCanvas.actionType[actor] = 0;
            MainCanvas.sideHighlight = 0;
            MainCanvas.damageSlot = -1;
            MainCanvas.skillId = 0;
            this.frameDelay(100);
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Closes a battle. n is 0 for victory, 1 for defeat and 2 for escape; -1 sets partyStage to 2
     * and then takes the victory path. A victory fills the report and grants experience, levels,
     * coins and drops. An escape goes straight back to the field, and a defeat starts the retry
     * notice. Music restarts from the beginning afterwards.
     */
    private void endBattle(final int n) {
        if (n == -1) {
            MainCanvas.partyStage = 2;
        }
        // A companion knocked out in this battle rejoins with at least 1 HP.
        if (this.pendingUnlock) {
            this.pendingUnlock = false;
            MainCanvas.partyStage = 2;
            if (MainCanvas.stats[12] <= 0) {
                MainCanvas.stats[12] = 1;
            }
        }
        MainCanvas.battleResult = (byte)n;
        MainCanvas.uiMode = 4;
        if (n == 2) {
            this.frameDelay(100);
            MainCanvas.screenId = 1;
            // Escaping leaves both heroes with at least 1 HP.
            if (MainCanvas.stats[2] == 0) {
                MainCanvas.stats[2] = 1;
            }
            if (MainCanvas.stats[12] <= 0) {
                MainCanvas.stats[12] = 1;
            }
            this.frameDelay(120);
        }
        else if (n == 1) {
            this.showRetryMessage = true;
            this.repaint();
        }
        else {
            MainCanvas.activeHero = 0;
            MainCanvas.targetSlot = 0;
            this.displayHero = 0;
            // resultLineCount is bumped before each later line and once more at the end, so it
            // ends equal to the number of lines.
            MainCanvas.resultLines = new String[10];
            MainCanvas.resultLineCount = 0;
            MainCanvas.resultLines[0] = new StringBuffer().append("获得").append(MainCanvas.expGain[MainCanvas.currentLevel] * MainCanvas.monsterCount).append("点经验值").toString();
            MainCanvas.stats[50] += (short)(MainCanvas.expGain[MainCanvas.currentLevel] * MainCanvas.monsterCount);
            // Experience caps at 28000, which fits a short and the two-byte save field.
            if (MainCanvas.stats[50] > 28000) {
                MainCanvas.stats[50] = 28000;
            }
            // The companion earns experience only when it took part.
            if (MainCanvas.companionCount == 1) {
                MainCanvas.stats[51] += (short)(MainCanvas.expGain[MainCanvas.currentLevel] * MainCanvas.monsterCount);
            }
            if (MainCanvas.stats[51] > 28000) {
                MainCanvas.stats[51] = 28000;
            }
            final byte b = this.checkLevelUp();
            // checkLevelUp's bit 1 reports the hero and bit 2 the companion.
            if (b % 2 == 1) {
                ++MainCanvas.resultLineCount;
                MainCanvas.resultLines[MainCanvas.resultLineCount] = "男主角升级";
            }
            if (b >= 2) {
                ++MainCanvas.resultLineCount;
                MainCanvas.resultLines[MainCanvas.resultLineCount] = "女主角升级";
            }
            // Coins per monster are moneyGain / 320, rounded down.
            MainCanvas.money += (short)(MainCanvas.moneyGain[MainCanvas.currentLevel] / 320 * MainCanvas.monsterCount);
            if (MainCanvas.money > 9999) {
                MainCanvas.money = 9999;
            }
            ++MainCanvas.resultLineCount;
            MainCanvas.resultLines[MainCanvas.resultLineCount] = new StringBuffer().append("获得").append(MainCanvas.moneyGain[MainCanvas.currentLevel] / 320 * MainCanvas.monsterCount).append("文钱").toString();
            // The dropped item id is moneyGain modulo the number of item ids: 1000 % 44 = 32. The
            // count is randomInt(monsterCount), 0 to one less than the monster count.
            final int n4 = MainCanvas.moneyGain[MainCanvas.currentLevel] % MainCanvas.itemCounts.length;
            final int n5 = randomInt(MainCanvas.monsterCount);
            // From level 19 up, a drop line is added even when the random count is 0. Below that,
            // a count of 0 gives nothing.
            if (n4 > 0 && (MainCanvas.currentLevel > 18 || n5 > 0)) {
                MainCanvas.itemCounts[n4] += n5;
                if (MainCanvas.itemCounts[n4] > 99) {
                    MainCanvas.itemCounts[n4] = 99;
                }
                ++MainCanvas.resultLineCount;
                MainCanvas.resultLines[MainCanvas.resultLineCount] = new StringBuffer().append("获得").append(n5).append("个").append(MainCanvas.itemNames[n4]).toString();
            }
            ++MainCanvas.resultLineCount;
        }
        if (MainCanvas.soundOn) {
        	try{
        		bgmPlayer.setMediaTime(0);
	            bgmPlayer.start();
	        } catch (Exception ex) {
	        } 
        }
        
        // The no-escape flag lasts for one battle only.
        this.cannotEscape = false;
    }
    
    /**
     * Scrollbar: the track is trackLength long; above entries lie before the window, below after
     * it and shown in it. Track 120, 2 above, 6 below, 8 shown: thumb 120*8/16 = 60 px at offset
     * (120-60)*2/8 = 15 px.
     */
    private static void drawGauge(final Graphics graphics, final int x, final int y, final int width, final int trackLength, final int above, final int below, final int shown) {
        final int thumbLength = trackLength * shown / (above + below + shown);
        graphics.setColor(10608633);
        graphics.fillRect(x, y, width, y + trackLength - 32);
        final int thumbOffset = (trackLength - thumbLength) * above / (above + below);
        graphics.setColor(14058175);
        graphics.fillRect(x, y + thumbOffset, width, thumbLength);
    }
    
    /**
     * Draws a bevelled panel from (n, n2) to (n3, n4) with dark corner squares. With b set, it
     * first fills the area black, so the panel is opaque over the scene.
     */
    public static final void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        if (b) {
            graphics.setColor(0);
            graphics.fillRect(n, n2, n3 - n + 1, n4 - n2);
        }
        graphics.setColor(14058175);
        graphics.fillRect(n, n2, n3 - n, n4 - n2);
        graphics.setColor(14963901);
        graphics.fillRect(n + 3, n2 + 3, n3 - n - 6, n4 - n2 - 6);
        graphics.setColor(7406351);
        graphics.drawRect(n, n2, n3 - n, n4 - n2);
        graphics.drawRect(n + 3, n2 + 3, n3 - n - 6, n4 - n2 - 6);
        graphics.fillRect(n - 1, n2 - 1, 6, 6);
        graphics.fillRect(n3 - 4, n2 - 1, 6, 6);
        graphics.fillRect(n - 1, n4 - 4, 6, 6);
        graphics.fillRect(n3 - 4, n4 - 4, 6, 6);
        graphics.setColor(14058175);
        graphics.fillRect(n, n2, 4, 4);
        graphics.fillRect(n3 - 3, n2, 4, 4);
        graphics.fillRect(n, n4 - 3, 4, 4);
        graphics.fillRect(n3 - 3, n4 - 3, 4, 4);
    }
    
    /**
     * Fills the highlight bar behind a selected row.
     */
    private static void drawSolidRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(10295192);
        graphics.fillRect(n, n2, n3 - n, n4 - n2);
    }
    
    /**
     * Draws a vertical menu centred on (n2, n3). Its width is the longest entry times one wide
     * glyph, each row is font height + 4 tall, and the highlight bar sits on row n. b adds the
     * panel behind it. The selected row is drawn in white, 1 px up and to the left.
     */
    public static final void drawMenu(final Graphics graphics, final String[] array, final int n, final int n2, final int n3, final boolean b) {
        final int n4 = MainCanvas.fontHeight + 4;
        int n5 = 0;
        for (byte b2 = 0; b2 < array.length; ++b2) {
            if (array[b2].length() > n5) {
                n5 = array[b2].length();
            }
        }
        final int n6 = n5 * MainCanvas.font.charWidth('勇');
        if (b) {
            drawPanel(graphics, n2 - (n6 >> 1) - 11, n3 - (n4 * array.length >> 1) - 10, n2 + (n6 >> 1) + 10, n3 + (n4 * array.length >> 1) + 10, false);
        }
        final int n7 = n3 - (n4 * array.length >> 1) - 10 + n * n4 + 10;
        drawSolidRect(graphics, n2 - (n6 >> 1) - 6, n7, n2 + (n6 >> 1) + 5, n7 + n4 + 1);
        for (byte b3 = 0; b3 < array.length; ++b3) {
            final int n8 = n3 - (n4 * array.length >> 1) - 10 + b3 * n4 + 13;
            if (b3 == n) {
                graphics.setColor(16777215);
                graphics.drawString(array[b3], n2 - 1, n8 - 1, 17);
            }
            else {
                graphics.setColor(2472947);
                graphics.drawString(array[b3], n2, n8, 17);
            }
        }
    }
    
    /**
     * Spell page: portraits and the shown hero's MP, then a scrolling list of skill names and
     * costs. Rows fit (panelHeight - 60) / font height, minus one when it divides exactly. With a
     * 12-pixel font, 120 / 12 = 10 becomes 9 rows of 120 / 9 = 13 px.
     */
    private void drawSpellPanel(final Graphics graphics) {
        graphics.translate(176 - MainCanvas.panelWidth >> 1, 208 - MainCanvas.panelHeight >> 1);
        drawPanel(graphics, 0, 0, MainCanvas.panelWidth - 1, MainCanvas.panelHeight - 1, true);
        MainCanvas.manSprites.draw(graphics, 20, -3, 6);

        if (MainCanvas.partyStage == 2) {
            MainCanvas.manSprites.drawFrame(graphics, 8, 37, 8, 20, false);
        }
        graphics.setColor(2472947);
        graphics.drawString(new StringBuffer("\u7075:").append(MainCanvas.stats[MainCanvas.menuCursor * 10 + 4]).append('/').append(MainCanvas.stats[MainCanvas.menuCursor * 10 + 3]).toString(), 70, 26, 20);
        graphics.setColor(16777215);
        graphics.drawRect(5 + MainCanvas.menuCursor * 32, 7, 30, 30);
        graphics.drawString((MainCanvas.menuCursor == 0) ? "\u66f9\u8c30\u743c" : MainCanvas.companionName, 70, 6, 20);
        final int length = this.availableItems.length;
        int n = MainCanvas.listCursor - 1;
        final int areaHeight = MainCanvas.panelHeight - 60;
        int n3 = areaHeight / MainCanvas.fontHeight;
        if (areaHeight % MainCanvas.fontHeight == 0) {
            --n3;
        }
        final int n4 = areaHeight / n3;
        if (n > length - n3) {
            n = length - n3;
        }
        if (n < 0) {
            n = 0;
        }
        final int n6 = (MainCanvas.listCursor - n) * n4 + 53;
        drawSolidRect(graphics, 10, n6, MainCanvas.panelWidth - 14, n6 + n4 + 1);
        for (byte b = 0; b < n3 && n + b < length; ++b) {
            // Unaffordable skills take the warning colour, even on the cursor row.
            if (MainCanvas.skillMpCost[this.availableItems[n + b]] > MainCanvas.stats[4 + MainCanvas.menuCursor * 10]) {
                graphics.setColor(15448511);
            }
            else if (n + b == MainCanvas.listCursor) {
                graphics.setColor(16777215);
            }
            else {
                graphics.setColor(2472947);
            }
            graphics.drawString(MainCanvas.skillNames[this.availableItems[n + b]], 14, b * n4 + 56, 20);
            graphics.drawString(Integer.toString(MainCanvas.skillMpCost[this.availableItems[n + b]]), MainCanvas.panelWidth - 20, b * n4 + 56, 24);
        }
        if (length > n3) {
            drawGauge(graphics, MainCanvas.panelWidth - 10, 54, 3, areaHeight, MainCanvas.listCursor, length - n - n3, n3);
        }
    }
    
    /**
     * Draws the HUD: the shown hero's outlined name, HP and MP boxes, and the four command icons.
     * The icon at cursor is raised from y 184 to y 158. Nothing is drawn during monster targeting
     * (uiMode 5). The shown hero follows activeHero while a hero acts.
     */
    private void drawHud(final Graphics graphics, final int hero, final int cursor) {
        if (MainCanvas.uiMode != 5) {
            if (MainCanvas.activeHero < 2) {
                this.displayHero = MainCanvas.activeHero;
            }
            final String s = (this.displayHero == 0) ? "\u66f9\u8c30\u743c" : MainCanvas.companionName;
            graphics.setColor(0);
            graphics.drawString(s, 175, 161, 40);
            graphics.drawString(s, 173, 161, 40);
            graphics.drawString(s, 174, 160, 40);
            graphics.drawString(s, 174, 162, 40);
            graphics.setColor(10608633);
            graphics.drawString(s, 174, 161, 40);
            drawPanel(graphics, 0, 0, MainCanvas.font.charWidth('枣') + 10, (MainCanvas.font.getHeight() << 1) + 5, true);
            graphics.setColor(16777215);
            graphics.drawString("血:", 4, 4, 20);
            graphics.drawString("魔:", 4, MainCanvas.font.getHeight() + 4, 20);
            drawPanel(graphics, 30, 0, 90, MainCanvas.font.getHeight() + 2, true);
            graphics.setColor(15448511);
            graphics.drawString(new StringBuffer().append(Integer.toString(MainCanvas.stats[this.displayHero * 10 + 2])).append('/').append(Integer.toString(MainCanvas.stats[this.displayHero * 10 + 1])).toString(), 34, 5, 20);
            drawPanel(graphics, 30, MainCanvas.font.getHeight() + 2, 90, (MainCanvas.font.getHeight() << 1) + 6, true);
            graphics.setColor(15448511);
            graphics.drawString(new StringBuffer().append(Integer.toString(MainCanvas.stats[this.displayHero * 10 + 4])).append('/').append(Integer.toString(MainCanvas.stats[this.displayHero * 10 + 3])).toString(), 34, MainCanvas.font.getHeight() + 6, 20);
            for (int i = 3; i >= 0; --i) {
                if (i != cursor) {
                    MainCanvas.manSprites.drawFrame(graphics, i + 27, 2 + i * 30, 184, 0, false);
                }
            }
            if (cursor >= 0) {
                MainCanvas.manSprites.drawFrame(graphics, cursor + 27, 2 + cursor * 30, 158, 0, false);
            }
        }
    }
    
    /**
     * Spell target panel. It previews the HP each hero would reach, using the same twentieths as
     * the state-7 handler in handleKey, so the two must change together.
     */
    private void drawSpellDetail(final Graphics graphics) {
        graphics.translate(176 - MainCanvas.panelWidth >> 1, 208 - MainCanvas.panelHeight >> 1);
        drawPanel(graphics, -7, 30, MainCanvas.panelWidth + 7, MainCanvas.panelHeight - 30, true);
        graphics.setColor(2472947);
        graphics.drawString("法术", 15, 40, 20);
        graphics.setColor(16777215);
        graphics.drawString(MainCanvas.skillNames[MainCanvas.selectedItem], 60, 40, 20);
        int n2 = 0;
        if (MainCanvas.selectedItem == 10) {
            n2 = 4;
        }
        if (MainCanvas.selectedItem == 11) {
            n2 = 16;
        }
        if (MainCanvas.selectedItem == 12) {
            n2 = 7;
        }
        if (MainCanvas.selectedItem == 13) {
            n2 = 12;
        }
        short n3;
        if ((n3 = (short)(MainCanvas.stats[2] + MainCanvas.stats[1] * n2 / 20)) > MainCanvas.stats[1]) {
            n3 = MainCanvas.stats[1];
        }
        short n4;
        if ((n4 = (short)(MainCanvas.stats[12] + MainCanvas.stats[11] * n2 / 20)) > MainCanvas.stats[11]) {
            n4 = MainCanvas.stats[11];
        }
        final int n5 = MainCanvas.fontHeight + 4;
        // Single-target skills highlight the chosen row; skills 12 and 13 highlight both rows
        // because both heroes are healed.
        if (MainCanvas.selectedItem <= 11) {
            final int n6 = 57 + MainCanvas.subCursor * n5;
            drawSolidRect(graphics, -2, n6, MainCanvas.panelWidth + 2, n6 + MainCanvas.fontHeight + 5);
            graphics.setColor((MainCanvas.subCursor == 0) ? 16777215 : 2472947);
            graphics.drawString(new StringBuffer().append("\u66f9\u8c30\u743c \u547d: ").append(MainCanvas.stats[2]).append("->").append(n3).toString(), 2, 60, 20);
            graphics.setColor((MainCanvas.subCursor == 1) ? 16777215 : 2472947);
            graphics.drawString(new StringBuffer().append(MainCanvas.companionName).append(" 命: ").append(MainCanvas.stats[12]).append("->").append(n4).toString(), 2, 60 + n5, 20);
        }
        else {
            drawSolidRect(graphics, -2, 57, MainCanvas.panelWidth + 2, 72 + n5);
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("\u66f9\u8c30\u743c \u547d:").append(MainCanvas.stats[2]).append("->").append(n3).toString(), 2, 60, 20);
            graphics.drawString(new StringBuffer().append("\u54ee\u5929\u72ac \u547d:").append(MainCanvas.stats[12]).append("->").append(n4).toString(), 2, 60 + n5, 20);
        }
    }
    
    /**
     * Error screen shown when a scene resource fails to load; the right soft key returns to the
     * title.
     */
    private void drawError(final Graphics graphics) {
        drawPanel(graphics, 0, 0, 174, 206, true);
        graphics.setColor(2472947);
        graphics.drawString("出错了", 88, 9, 17);
        for (int i = 0; i < this.errorLines.length; ++i) {
            graphics.drawString(this.errorLines[i], 9, 26 + i * MainCanvas.fontHeight, 20);
        }
        graphics.drawString(MainCanvas.statusLine, 0, 100, 20);
        graphics.setColor(16777215);
        graphics.drawString("返回", 173, 205, 40);
    }
    
    /**
     * Blackens 2 × wipeRows lines at the top of each of 27 eight-pixel bands. The bands cover 216
     * lines, more than the 208-pixel screen, so at 4 no gaps remain.
     */
    private void drawWipeRows(final Graphics graphics) {
        graphics.setColor(0);
        for (byte b = 0; b < 27; ++b) {
            for (byte b2 = 0; b2 <= (MainCanvas.wipeRows << 1) - 1; ++b2) {
                final int n = (b << 3) + b2;
                graphics.drawLine(0, n, 176, n);
            }
        }
    }
    
    /**
     * Column version: 45 bands of 8 pixels, each blackened for 2 × wipeCols columns from its left
     * edge.
     */
    private void drawWipeCols(final Graphics graphics) {
        graphics.setColor(0);
        for (byte b = 0; b < 45; ++b) {
            for (byte b2 = 0; b2 <= (MainCanvas.wipeCols << 1) - 1; ++b2) {
                final int n = (b << 3) + b2;
                graphics.drawLine(n, 0, n, 208);
            }
        }
    }
    /**
     * Loading screen, with a two-frame blink driven by loadingBlink.
     */
    private void drawLoading(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawString("读取中", 88, 104, 17);
        MainCanvas.manSprites.drawFrame(graphics, this.loadingBlink ? 6 : 7, 78, 124, 20, false);
    }
    
    /**
     * Centres s in a panel sized to its width plus 12 and to the font height plus 10.
     */
    public static final void drawMessage(final Graphics graphics, final String s) {
        drawPanel(graphics, 176 - MainCanvas.font.stringWidth(s) - 12 >> 1, 208 - MainCanvas.fontHeight - 10 >> 1, 176 + MainCanvas.font.stringWidth(s) + 12 >> 1, 208 + MainCanvas.fontHeight + 10 >> 1, false);
        graphics.setColor(2472947);
        graphics.drawString(s, 88, 208 - MainCanvas.fontHeight >> 1, 17);
    }
    
    /**
     * Equipment page for hero n: tab icons and the names of the three equipped items, with id 0
     * showing the empty-slot name.
     */
    private void drawCharacterPage(final Graphics graphics, final int n) {
        this.drawCharacterHeader(graphics, n);
        graphics.translate(176 - MainCanvas.panelWidth >> 1, 208 - MainCanvas.panelHeight >> 1);
        MainCanvas.manSprites.draw(graphics, 22, 3, 40);
        MainCanvas.manSprites.draw(graphics, 23, 3, 63);
        MainCanvas.manSprites.draw(graphics, 24, 3, 88);
        graphics.setColor(2472947);
        graphics.drawString("武器：", 35, 42, 20);
        graphics.drawString("身体：", 35, 65, 20);
        graphics.drawString("饰品：", 35, 90, 20);
        graphics.setColor(16777215);
        final int n2 = MainCanvas.font.stringWidth("武器：") + 3;
        graphics.drawString(MainCanvas.itemNames[MainCanvas.equipped[0 + n * 3]], 23 + n2, 42, 20);
        graphics.drawString(MainCanvas.itemNames[MainCanvas.equipped[1 + n * 3]], 23 + n2, 65, 20);
        graphics.drawString(MainCanvas.itemNames[MainCanvas.equipped[2 + n * 3]], 23 + n2, 90, 20);
        graphics.translate(0, 0);
    }
    
    /**
     * Shared page top: the panel, a portrait, and the level of each hero, with hero n drawn in
     * white. It undoes its own translation, so callers translate again before drawing below it.
     */
    private void drawCharacterHeader(final Graphics graphics, final int n) {
        graphics.translate(176 - MainCanvas.panelWidth >> 1, 208 - MainCanvas.panelHeight >> 1);
        drawPanel(graphics, 0, 0, MainCanvas.panelWidth, MainCanvas.panelHeight, true);
        MainCanvas.manSprites.drawFrame(graphics, (n == 0) ? 20 : 8, 5, 8, 20, false);
        graphics.setColor((n == 0) ? 16777215 : 2472947);
        graphics.drawString("\u66f9\u8c30\u743c", 50, 5, 20);
        graphics.drawString(new StringBuffer().append(MainCanvas.stats[0]).append("级").toString(), MainCanvas.panelWidth - 12, 5, 24);
        if (MainCanvas.partyStage == 2) {
            graphics.setColor((n == 1) ? 16777215 : 2472947);
            graphics.drawString(MainCanvas.companionName, 50, 5 + MainCanvas.fontHeight + 1, 20);
            graphics.drawString(new StringBuffer().append(MainCanvas.stats[10]).append("级").toString(), MainCanvas.panelWidth - 12, 5 + MainCanvas.fontHeight + 1, 24);
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }
    
    /**
     * Stats page for hero n: experience against the next threshold, HP and MP, and the five combat
     * stats with equipment bonuses included.
     */
    private void drawCharacterStats(final Graphics graphics, final int n) {
        this.drawCharacterHeader(graphics, n);
        graphics.translate(176 - MainCanvas.panelWidth >> 1, 208 - MainCanvas.panelHeight >> 1);
        graphics.setColor(2472947);
        final StringBuffer sb = new StringBuffer();
        graphics.drawString(sb.append("经验: ").append(MainCanvas.stats[50 + n]).append('/').append(MainCanvas.expThreshold[MainCanvas.stats[10 * n] + 1]).toString(), 7, 42, 20);
        sb.setLength(0);
        graphics.drawString(sb.append("命: ").append(MainCanvas.stats[n * 10 + 2]).append('/').append(MainCanvas.stats[n * 10 + 1]).toString(), 7, 61, 20);
        sb.setLength(0);
        graphics.drawString(sb.append("灵: ").append(MainCanvas.stats[n * 10 + 4]).append('/').append(MainCanvas.stats[n * 10 + 3]).toString(), 7, 80, 20);
        sb.setLength(0);
        graphics.drawString(sb.append("攻击: ").append(this.effectiveStat(n * 10 + 5)).toString(), 7, 99, 20);
        sb.setLength(0);
        graphics.drawString(sb.append("防御: ").append(this.effectiveStat(n * 10 + 6)).toString(), 7, 118, 20);
        sb.setLength(0);
        graphics.drawString(sb.append("魔攻: ").append(this.effectiveStat(n * 10 + 7)).toString(), 82, 61, 20);
        sb.setLength(0);
        graphics.drawString(sb.append("魔防: ").append(this.effectiveStat(n * 10 + 8)).toString(), 82, 80, 20);
        sb.setLength(0);
        graphics.drawString(sb.append("敏捷: ").append(this.effectiveStat(n * 10 + 9)).toString(), 82, 99, 20);
    }
    
    /**
     * Item details. n -1 derives the tab from the item id by the categoryStart ranges; otherwise n is
     * the tab. The tab's icon frame 22+n shows when glyphs are under 14 px. b adds the hero selector.
     */
    private void drawItemPanel(final Graphics graphics, final boolean b, final byte b2, int n) {
        // Item panels share the centred panel origin.
        graphics.translate(176 - MainCanvas.panelWidth >> 1, 208 - MainCanvas.panelHeight >> 1);
        if (n == -1) {
            if (b2 < 11) {
                n = 3;
            }
            else if (b2 < 26) {
                n = 0;
            }
            else if (b2 < 34) {
                n = 1;
            }
            else {
                n = 2;
            }
        }
        drawPanel(graphics, 0, 0, MainCanvas.panelWidth, MainCanvas.panelHeight, false);
        final int n2 = MainCanvas.fontHeight + 1;
        final int charWidth = MainCanvas.font.charWidth('勇');
        final int n5 = charWidth * 3 + 10;
        // b shows the use or equip box. With the hero alone it has only the hero's row; with the
        // companion it is a two-row selector that follows targetSel.
        if (b) {
            if (MainCanvas.partyStage == 1) {
                graphics.setColor(14058175);
                graphics.drawRect(74, 6, n5, (MainCanvas.fontHeight << 1) + 7);
                graphics.drawRect(74, 6, n5, MainCanvas.fontHeight + 3);
                graphics.drawString((n == 3) ? "使 用" : "装 备", 74 + (n5 >> 1), 8, 17);
                final int n6 = 6 + MainCanvas.fontHeight + 3;
                drawSolidRect(graphics, 76, n6, 74 + n5 - 3, n6 + MainCanvas.fontHeight + 1);
                graphics.setColor(16777215);
                graphics.drawString("\u66f9\u8c30\u743c", 74 + (n5 >> 1), 6 + MainCanvas.fontHeight + 5, 17);
            }
            else {
                graphics.setColor(14058175);
                graphics.drawRect(74, 6, n5, MainCanvas.fontHeight * 2 + 7);
                graphics.drawRect(74, 6, n5, MainCanvas.fontHeight + 3);
                final int n7 = 9 + MainCanvas.targetSel * (MainCanvas.fontHeight + 2);
                drawSolidRect(graphics, 76, n7, 74 + n5 - 3, n7 + MainCanvas.fontHeight + 1);
                graphics.setColor((MainCanvas.targetSel == 0) ? 16777215 : 2472947);
                graphics.drawString("\u66f9\u8c30\u743c", 74 + (n5 >> 1), 8, 17);
                graphics.setColor((MainCanvas.targetSel == 1) ? 16777215 : 2472947);
                graphics.drawString(MainCanvas.companionName, 74 + (n5 >> 1), 6 + MainCanvas.fontHeight + 5, 17);
            }
        }
        graphics.setColor(16777215);
        // Narrow fonts leave room for the tab icon before the name.
        if (charWidth < 14) {
            MainCanvas.manSprites.draw(graphics, n + 1 + 21, 5, 5);
            graphics.drawString(MainCanvas.itemNames[b2], 20, 5, 20);
        }
        else {
            graphics.drawString(MainCanvas.itemNames[b2], 5, 5, 20);
        }
        graphics.setColor(2472947);
        graphics.drawString(new StringBuffer().append(b ? "数量:" : "拥有数量:").append(String.valueOf(MainCanvas.itemCounts[b2])).toString(), 5, 5 + n2, 20);
        graphics.drawString(new StringBuffer().append(b ? "价格:" : "购买价格:").append(String.valueOf(MainCanvas.itemPrices[b2])).toString(), 5, 5 + (n2 << 1), 20);
        final String[] wrapText = wrapText(MainCanvas.itemDescriptions[b2], MainCanvas.panelWidth - 8, MainCanvas.font, '\n');
        for (int i = 0; i < wrapText.length; ++i) {
            graphics.drawString(wrapText[i], 4, i * MainCanvas.fontHeight + 70, 20);
        }
    }
    
    /**
     * Help page: MenuBar tabs above a window of helpLines. The window starts at listCursor,
     * clamped so it stays within the lines.
     */
    private void drawHelpText(final Graphics graphics) {
        MenuBar.draw(graphics, true);
        final int n = MainCanvas.fontHeight + 4;
        final byte b = (byte)(165 / n - 1);
        int n2;
        if ((n2 = MainCanvas.listCursor) + b > this.helpLines.length) {
            n2 = this.helpLines.length - b;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        for (int i = 0; i <= b; ++i) {
            if (n2 + i >= this.helpLines.length) {
                return;
            }
            graphics.setColor(0);
            graphics.drawString(this.helpLines[n2 + i], 20, 30 + i * n, 20);
        }
    }
    
    /**
     * Item list. A negative n is the inventory, shown under MenuBar tabs with counts. n from 0 to
     * 4 is a shop category with the coins shown. For n below 4, items are listed whether owned or
     * not; for n 4, selling prices are halved.
     */
    private void drawItemList(final Graphics g, final int n) {
        g.translate(176 - MainCanvas.panelWidth >> 1, 208 - MainCanvas.panelHeight >> 1);
        if (n < 0) {
            MenuBar.draw(g, false);
        }
        else {
            MainCanvas.listItems = this.collectItems(this.categoryStart[n], this.categoryEnd[n] - 1, n < 4);
            drawPanel(g, 0, 0, MainCanvas.panelWidth - 1, MainCanvas.panelWidth + 30, false);
            g.setColor(14058175);
            g.drawLine(1, MainCanvas.fontHeight + 8, MainCanvas.panelWidth - 1, MainCanvas.fontHeight + 8);
            g.setColor(2472947);
            g.drawString(this.categoryNames[n], 4, 6, 20);
            final String string = Integer.toString(MainCanvas.money);
            final int stringWidth = MainCanvas.font.stringWidth(string);
            MainCanvas.manSprites.drawFrame(g, 21, MainCanvas.panelWidth - stringWidth - 20, 6, 20, false);
            g.drawString(string, MainCanvas.panelWidth - stringWidth - 5, 6, 20);
        }
        // The window starts one row above the cursor. Rows fit (panelHeight - 38) / font height,
        // minus one when it divides exactly.
        int n5 = MainCanvas.listCursor - 1;
        final int areaHeight = MainCanvas.panelHeight - 38;
        int n3 = areaHeight / MainCanvas.fontHeight;
        if (areaHeight % MainCanvas.fontHeight == 0) {
            --n3;
        }
        final int n4 = areaHeight / n3;
        if (MainCanvas.listItems.length != 0) {
            if (n5 + n3 > MainCanvas.listItems.length) {
                n5 = MainCanvas.listItems.length - n3;
            }
            if (n5 < 0) {
                n5 = 0;
            }
            for (int i = 0; i < n3; ++i) {
                final int n6 = 32 + i * n4;
                if (n5 + i >= MainCanvas.listItems.length) {
                    break;
                }
                if (n5 + i == MainCanvas.listCursor) {
                    drawSolidRect(g, 7, 29 + i * n4, MainCanvas.panelWidth - 5, 29 + i * n4 + MainCanvas.fontHeight + 5);
                }
                g.setColor((n5 + i == MainCanvas.listCursor) ? 16777215 : 2472947);
                if (n5 + i == MainCanvas.listCursor && n >= 0) {
                	g.drawLine(MainCanvas.panelWidth - 19, n6 + 4, MainCanvas.panelWidth - 19, n6 + 8);
                	g.drawLine(MainCanvas.panelWidth - 18, n6 + 5, MainCanvas.panelWidth - 18, n6 + 7);
                	g.drawLine(MainCanvas.panelWidth - 17, n6 + 6, MainCanvas.panelWidth - 17, n6 + 6);
                }
                // Items the player cannot afford take the warning colour in buying lists.
                if (n >= 0 && n < 4 && MainCanvas.itemPrices[MainCanvas.listItems[n5 + i]] > MainCanvas.money) {
                    g.setColor(15448511);
                }
                if (n < 0) {
                    g.drawString(MainCanvas.itemNames[MainCanvas.listItems[n5 + i]], 8, n6, 20);
                    g.drawString(Integer.toString(MainCanvas.itemCounts[MainCanvas.listItems[n5 + i]]), MainCanvas.panelWidth - 22, n6, 20);
                }
                else {
                    g.drawString(new StringBuffer().append(MainCanvas.itemNames[MainCanvas.listItems[n5 + i]]).append(" (").append(MainCanvas.itemCounts[MainCanvas.listItems[n5 + i]]).append(")").toString(), 8, n6, 20);
                    g.drawString(Integer.toString((n == 4) ? (MainCanvas.itemPrices[MainCanvas.listItems[n5 + i]] >> 1) : MainCanvas.itemPrices[MainCanvas.listItems[n5 + i]]), MainCanvas.panelWidth - 22, n6, 24);
                }
            }
        }
        else {
            g.setColor(2472947);
            g.drawString("空", MainCanvas.panelWidth >> 1, 50, 17);
        }
        if (MainCanvas.listItems.length > n3) {
            drawGauge(g, MainCanvas.panelWidth - 7, 32, 3, areaHeight, n5, MainCanvas.listItems.length - n5 - 5, 5);
        }
    }
    
    /**
     * Scans the current map's groups in order and runs each enabled one whose conditions hold,
     * clearing the face tile and triggerId as it starts. A group that stops to wait for input or
     * leaves the scene ends the scan. A group that completes lets later groups run in the same
     * pass.
     */
    private void activateTriggers() {
        try {
            if (this.activeGroup >= 0) {
                return;
            }
            final byte currentMap = MainCanvas.currentMap;
            for (byte groupCount = MainCanvas.tileMaps[currentMap].groupCount, b = 0; b < groupCount; ++b) {
                if (MainCanvas.tileMaps[currentMap].groupType[b] >= 0) {
                    if (this.groupMatches(currentMap, b)) {
                        this.activeGroup = b;
                        MainCanvas.actionIndex = 0;
                        MainCanvas.faceX = -1;
                        MainCanvas.faceY = -1;
                        MainCanvas.triggerId = -1;
                        if (!this.runEvents(currentMap, false)) {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * True when every condition of group b on map n holds. Conditions are tested only while
     * lastPlayerX and lastPlayerY equal the player position. Two event-flag checks run first, for
     * their side effects. An empty condition list matches, and any exception counts as a match.
     */
    private boolean groupMatches(final int n, final byte b) {
        try {
            // Flag 1 equal to 2 wipes the party back to its starting state, then becomes 3 so the
            // wipe happens once.
            if (MainCanvas.eventFlags[1] == 2) {
                for (int i = MainCanvas.learnedSkills.length - 1; i >= 0; --i) {
                    MainCanvas.learnedSkills[i] = 0;
                }
                MainCanvas.learnedSkills[1] = 1;
                MainCanvas.learnedSkills[7] = 1;
                for (int j = 9; j >= 0; --j) {
                    MainCanvas.switches[j] = false;
                }
                for (int k = MainCanvas.itemCounts.length - 1; k >= 0; --k) {
                    MainCanvas.itemCounts[k] = 0;
                }
                for (int l = MainCanvas.equipped.length - 1; l >= 0; --l) {
                    MainCanvas.equipped[l] = 0;
                }
                MainCanvas.money = 150;
                for (int n2 = 19; n2 >= 0; --n2) {
                    MainCanvas.stats[n2] = MainCanvas.initialStats[n2];
                }
                MainCanvas.eventFlags[1] = 3;
            }
            // Flag 8 equal to 11 leaves for the title screen.
            if (MainCanvas.eventFlags[8] == 11) {
                TileMap.sprites = null;
                this.showTitle();
            }
            if (MainCanvas.lastPlayerX == this.playerX && MainCanvas.lastPlayerY == this.playerY) {
                for (byte b2 = 0; b2 < MainCanvas.tileMaps[n].groupConditions[b].length; ++b2) {
                    final byte b3 = MainCanvas.tileMaps[n].groupConditions[b][b2];
                    switch (MainCanvas.tileMaps[n].conditionType[b3]) {
                        case 1: {
                            if (!MainCanvas.firstFrame) {
                                return false;
                            }
                            break;
                        }
                        case 2: {
                            // Rectangle test: x from conditionParam to conditionArgB and y from
                            // conditionArgA to conditionArgC, all inclusive.
                            if (this.playerX > MainCanvas.tileMaps[n].conditionArgB[b3] || this.playerX < MainCanvas.tileMaps[n].conditionParam[b3]) {
                                return false;
                            }
                            if (this.playerY > MainCanvas.tileMaps[n].conditionArgC[b3] || this.playerY < MainCanvas.tileMaps[n].conditionArgA[b3]) {
                                return false;
                            }
                            break;
                        }
                        case 3: {
                            if (MainCanvas.faceX != MainCanvas.tileMaps[n].conditionParam[b3]) {
                                return false;
                            }
                            if (MainCanvas.faceY != MainCanvas.tileMaps[n].conditionArgA[b3]) {
                                return false;
                            }
                            break;
                        }
                        case 4: {
                            // The switch must be on exactly when conditionArgA is positive.
                            if (MainCanvas.switches[MainCanvas.tileMaps[n].conditionParam[b3]] != MainCanvas.tileMaps[n].conditionArgA[b3] > 0) {
                                return false;
                            }
                            break;
                        }
                        case 5: {
                            if (MainCanvas.triggerId != MainCanvas.tileMaps[n].conditionParam[b3]) {
                                return false;
                            }
                            break;
                        }
                        case 6: {
                            if (MainCanvas.eventFlags[MainCanvas.tileMaps[n].conditionParam[b3]] != MainCanvas.tileMaps[n].conditionArgA[b3]) {
                                return false;
                            }
                            break;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            return true;
        }
    }
    
    /**
     * Runs the actions of activeGroup on map n, starting at actionIndex and first stepping past
     * the waiting action when b is set. It returns false when it stops for input, a shop or a
     * scene load. It returns true when the group finishes, when a map change hands control to
     * activateTriggers, or on any exception. A finished group of type 0 is disabled.
     */
    private boolean runEvents(final int n, final boolean b) {
        try {
            if (b) {
                ++MainCanvas.actionIndex;
            }
            while (MainCanvas.actionIndex < MainCanvas.tileMaps[n].groupActions[this.activeGroup].length) {
                final byte b2 = MainCanvas.tileMaps[n].groupActions[this.activeGroup][MainCanvas.actionIndex];
                MainCanvas.targetSel = 0;
                switch (MainCanvas.tileMaps[n].actionType[b2]) {
                    case 1: {
                        try {
                            // Loads the next sceneTable row; a missing resource shows the error
                            // screen.
                            this.loadChapter((byte)(MainCanvas.sceneIndex + 1));
                        }
                        catch (IOException ex) {
                            MainCanvas.screenId = 15;
                        }
                        this.repaint();
                        return false;
                    }
                    case 2: {
                        // Switch actionParam is set on when actionArgA is positive.
                        MainCanvas.switches[MainCanvas.tileMaps[n].actionParam[b2]] = (MainCanvas.tileMaps[n].actionArgA[b2] > 0);
                        break;
                    }
                    case 3: {
                        // Teleport: to map actionParam at (argA, argB), facing argC, with six
                        // steps before the next encounter chance. A negative x keeps the map's
                        // camera, except that maps 1 and 2 get fixed origins.
                        MainCanvas.stepCounter = -5;
                        final byte currentMap = MainCanvas.currentMap;
                        MainCanvas.currentMap = MainCanvas.tileMaps[currentMap].actionParam[b2];
                        this.playerX = MainCanvas.tileMaps[currentMap].actionArgA[b2];
                        this.playerY = MainCanvas.tileMaps[currentMap].actionArgB[b2];
                        MainCanvas.lastPlayerX = this.playerX;
                        MainCanvas.lastPlayerY = this.playerY;
                        MainCanvas.facingDir = MainCanvas.tileMaps[currentMap].actionArgC[b2];
                        MainCanvas.firstFrame = true;
                        this.prepareMap(MainCanvas.currentMap);
                        if (this.playerX >= 0) {
                            MainCanvas.tileMaps[MainCanvas.currentMap].originX = this.playerX;
                            MainCanvas.tileMaps[MainCanvas.currentMap].originY = this.playerY;
                        }
                        else if (MainCanvas.currentMap == 1) {
                            MainCanvas.tileMaps[1].originX = 3;
                            MainCanvas.tileMaps[1].originY = 4;
                        }
                        else if (MainCanvas.currentMap == 2) {
                            MainCanvas.tileMaps[2].originX = 5;
                            MainCanvas.tileMaps[2].originY = 5;
                        }
                        this.activeGroup = -1;
                        // Entering a different map checks its triggers at once, and firstFrame
                        // stays true through that check.
                        if (currentMap != MainCanvas.currentMap) {
                            this.activateTriggers();
                        }
                        this.frameDelay(120);
                        MainCanvas.firstFrame = false;
                        return true;
                    }
                    case 4: {
                        // Scripted walk to (param, argA): x first, then y, one tile per 240 ms
                        // with stepping poses. From (3, 5) to (5, 2) that is two steps right, then
                        // three steps up.
                        final byte b3 = MainCanvas.tileMaps[n].actionParam[b2];
                        final byte b4 = MainCanvas.tileMaps[n].actionArgA[b2];
                        this.frameDelay(120);
                        while (this.playerX != b3) {
                            MainCanvas.facingDir = (byte)((this.playerX > b3) ? 1 : 5);
                            this.playerX += (byte)((b3 - this.playerX) / Math.abs(b3 - this.playerX));
                            MainCanvas.tileMaps[n].originX = this.playerX;
                            MainCanvas.tileMaps[n].originY = this.playerY;
                            this.frameDelay(120);
                            MainCanvas.facingDir = (byte)((MainCanvas.facingDir == 1) ? 0 : 4);
                            MainCanvas.lastPlayerX = this.playerX;
                            this.frameDelay(120);
                        }
                        while (this.playerY != b4) {
                            MainCanvas.facingDir = (byte)((this.playerY > b4) ? 3 : 7);
                            this.playerY += (byte)((b4 - this.playerY) / Math.abs(b4 - this.playerY));
                            MainCanvas.tileMaps[n].originX = this.playerX;
                            MainCanvas.tileMaps[n].originY = this.playerY;
                            this.frameDelay(120);
                            MainCanvas.facingDir = (byte)((MainCanvas.facingDir == 3) ? 2 : 6);
                            MainCanvas.lastPlayerY = this.playerY;
                            this.frameDelay(120);
                        }
                        break;
                    }
                    case 5: {
                        byte b5 = MainCanvas.tileMaps[n].actionParam[b2];
                        byte b6 = MainCanvas.tileMaps[n].actionArgA[b2];
                        // Param -1 centres the camera on object actionArgA, or on the player
                        // when that is -1 as well.
                        if (b5 == -1) {
                            if (b6 != -1) {
                                b5 = MainCanvas.tileMaps[n].objectX[b6];
                                b6 = MainCanvas.tileMaps[n].objectY[b6];
                            }
                            else {
                                b5 = this.playerX;
                                b6 = this.playerY;
                            }
                        }
                        // The camera moves one tile per 120 ms, x first, then y.
                        while (MainCanvas.tileMaps[n].originX > b5) {
                            --MainCanvas.tileMaps[n].originX;
                            this.frameDelay(120);
                        }
                        while (MainCanvas.tileMaps[n].originX < b5) {
                            ++MainCanvas.tileMaps[n].originX;
                            this.frameDelay(120);
                        }
                        while (MainCanvas.tileMaps[n].originY > b6) {
                            --MainCanvas.tileMaps[n].originY;
                            this.frameDelay(120);
                        }
                        while (MainCanvas.tileMaps[n].originY < b6) {
                            ++MainCanvas.tileMaps[n].originY;
                            this.frameDelay(120);
                        }
                        break;
                    }
                    case 6: {
                        // Dialog and wait actions stop the script. handleKey resumes it on
                        // confirm, and the dialog starts at page 0.
                        MainCanvas.targetSel = 0;
                        this.frameDelay(120);
                        return false;
                    }
                    case 7: {
                        MainCanvas.targetSel = 0;
                        this.frameDelay(120);
                        return false;
                    }
                    case 8: {
                        MainCanvas.targetSel = 0;
                        this.frameDelay(120);
                        return false;
                    }
                    case 9: {
                        // Tile change on this map: tiles[param][argA] = argB.
                        MainCanvas.tileMaps[n].tiles[MainCanvas.tileMaps[n].actionParam[b2]][MainCanvas.tileMaps[n].actionArgA[b2]] = MainCanvas.tileMaps[n].actionArgB[b2];
                        this.frameDelay(120);
                        break;
                    }
                    case 10: {
                        // Changes to an object's sprite or active flag also reset cachedKey.
                        MainCanvas.tileMaps[n].objectSprite[MainCanvas.tileMaps[n].actionParam[b2]] = MainCanvas.tileMaps[n].actionArgA[b2];
                        MainCanvas.cachedKey = -1;
                        this.frameDelay(120);
                        break;
                    }
                    case 11: {
                        MainCanvas.tileMaps[n].objectActive[MainCanvas.tileMaps[n].actionParam[b2]] = MainCanvas.tileMaps[n].actionArgA[b2];
                        MainCanvas.cachedKey = -1;
                        this.frameDelay(120);
                        break;
                    }
                    case 12: {
                        // Rewards: params from 40 give (param - 40) × 10 coins, so 45 gives 50.
                        // Lower params give one item of that id, up to 99.
                        if (MainCanvas.tileMaps[n].actionParam[b2] >= 40) {
                            MainCanvas.money += (short)((MainCanvas.tileMaps[n].actionParam[b2] - 40) * 10);
                            break;
                        }
                        if (MainCanvas.itemCounts[MainCanvas.tileMaps[n].actionParam[b2]] < 99) {
                            ++MainCanvas.itemCounts[MainCanvas.tileMaps[n].actionParam[b2]];
                            break;
                        }
                        break;
                    }
                    case 13: {
                        // Scripted battle at level param, with monsters from frame argA and flee
                        // blocked. The script continues after startLevel returns.
                        this.cannotEscape = true;
                        this.startLevel(MainCanvas.tileMaps[n].actionParam[b2], MainCanvas.tileMaps[n].actionArgA[b2]);
                        break;
                    }
                    case 14: {
                        // Opens shop category param and waits; leaving the shop resumes the
                        // script.
                        MainCanvas.state = 9;
                        MainCanvas.menuCursor = MainCanvas.tileMaps[n].actionParam[b2];
                        MainCanvas.listCursor = 0;
                        return false;
                    }
                    case 15: {
                        return false;
                    }
                    case 17: {
                        if (MainCanvas.tileMaps[n].actionParam[b2] == 99) {
                            // The companion levels up until it matches the hero's level, and its
                            // experience is set to the start of that level.
                            while (MainCanvas.stats[10] < MainCanvas.stats[0]) {
                                this.levelUp((byte)1);
                            }
                            MainCanvas.stats[51] = MainCanvas.expThreshold[MainCanvas.stats[10]];
                            break;
                        }
                        // Targeting current HP or MP (2, 4, 12, 14) fully restores both heroes;
                        // any other index gets actionArgA added.
                        if (MainCanvas.tileMaps[n].actionParam[b2] != 2 && MainCanvas.tileMaps[n].actionParam[b2] != 4 && MainCanvas.tileMaps[n].actionParam[b2] != 12 && MainCanvas.tileMaps[n].actionParam[b2] != 14) {
                            MainCanvas.stats[MainCanvas.tileMaps[n].actionParam[b2]] += MainCanvas.tileMaps[n].actionArgA[b2];
                            break;
                        }
                        MainCanvas.stats[2] = MainCanvas.stats[1];
                        MainCanvas.stats[4] = MainCanvas.stats[3];
                        MainCanvas.stats[12] = MainCanvas.stats[11];
                        MainCanvas.stats[14] = MainCanvas.stats[13];
                        break;
                    }
                    case 18: {
                        MainCanvas.facingDir = MainCanvas.tileMaps[n].actionParam[b2];
                        break;
                    }
                    case 19: {
                        MainCanvas.questText = MainCanvas.tileMaps[n].textData.substring(MainCanvas.tileMaps[n].textStart[MainCanvas.tileMaps[n].actionParam[b2]], MainCanvas.tileMaps[n].textEnd[MainCanvas.tileMaps[n].actionParam[b2]] + 1);
                        break;
                    }
                    case 20: {
                        MainCanvas.learnedSkills[MainCanvas.tileMaps[n].actionParam[b2]] = 1;
                        break;
                    }
                    case 21: {
                        MainCanvas.partyStage = MainCanvas.tileMaps[n].actionParam[b2];
                        break;
                    }
                    case 22: {
                        // Flag change: argA 110 adds one, 119 subtracts one, and any other value
                        // is stored as it is.
                        if (MainCanvas.tileMaps[n].actionArgA[b2] == 110) {
                            ++MainCanvas.eventFlags[MainCanvas.tileMaps[n].actionParam[b2]];
                            break;
                        }
                        if (MainCanvas.tileMaps[n].actionArgA[b2] == 119) {
                            --MainCanvas.eventFlags[MainCanvas.tileMaps[n].actionParam[b2]];
                            break;
                        }
                        MainCanvas.eventFlags[MainCanvas.tileMaps[n].actionParam[b2]] = MainCanvas.tileMaps[n].actionArgA[b2];
                        break;
                    }
                    case 23: {
                        // Chooses the companion: ids 1 to 3 load its sheet and name, and 0 keeps
                        // the default manSprites art.
                        MainCanvas.heroineId = MainCanvas.tileMaps[n].actionParam[b2];
                        MainCanvas.heroineSprites = null;
                        try {
                            switch (MainCanvas.heroineId) {
                                case 1: {
                                    MainCanvas.heroineSprites = new SpriteSheet(0, this.getClass().getResourceAsStream("/guanling.dz"), 176, 208);
                                    MainCanvas.companionName = "\u5173\u94c3";
                                    break;
                                }
                                case 2: {
                                    MainCanvas.heroineSprites = new SpriteSheet(0, this.getClass().getResourceAsStream("/shenxiaodie.dz"), 176, 208);
                                    MainCanvas.companionName = "\u6c89\u5c0f\u8776";
                                    break;
                                }
                                case 3: {
                                    MainCanvas.heroineSprites = new SpriteSheet(0, this.getClass().getResourceAsStream("/baiyiping.dz"), 176, 208);
                                    MainCanvas.companionName = "\u767d\u5fc6\u840d";
                                    break;
                                }
                            }
                        }
                        catch (Exception ex4) {
                            System.out.println("heroine err");
                            break;
                        }
                        break;
                    }
                    case 24: {
                        try {
                            // Loads scene param onto map argA with the player at (argB, argC).
                            this.loadChapterAt(MainCanvas.tileMaps[n].actionParam[b2], MainCanvas.tileMaps[n].actionArgA[b2], MainCanvas.tileMaps[n].actionArgB[b2], MainCanvas.tileMaps[n].actionArgC[b2]);
                            return false;
                        }
                        catch (IOException ex5) {
                            MainCanvas.screenId = 15;
                            return false;
                        }
                    }
                    case 25: {
                        // Sets a tile through TileMap.setTile on the map in play.
                        MainCanvas.tileMaps[MainCanvas.currentMap].setTile(MainCanvas.tileMaps[n].actionParam[b2], MainCanvas.tileMaps[n].actionArgA[b2], MainCanvas.tileMaps[n].actionArgB[b2]);
                        this.frameDelay(120);
                        break;
                    }
                }
                // Action types not handled above are skipped.
                ++MainCanvas.actionIndex;
            }
            // Type-0 groups run once: they are disabled after finishing.
            if (MainCanvas.tileMaps[n].groupType[this.activeGroup] == 0) {
                MainCanvas.tileMaps[n].groupType[this.activeGroup] = -1;
            }
            this.activeGroup = -1;
            MainCanvas.actionIndex = -1;
            return true;
        }
        catch (Exception ex) {
            return true;
        }
    }
    
    /**
     * Writes the save as a fresh store and tells whether it was written. Record 1 holds 177 fixed
     * bytes and then the item counts, and record 2 the quest text as UTF. The tile state of every
     * map follows when the scene index is below 100, and the flag array is the last record. The
     * store is deleted first so record ids start again at 1, because loadGame fetches records by
     * those ids.
     */
    private boolean saveGame(final byte b) {
        try {
            RecordStore.deleteRecordStore("dwtyRMS");
        }
        catch (RecordStoreException ex) {
        }
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("dwtyRMS", true);
            final byte[] array = new byte[177 + MainCanvas.itemCounts.length];
            // Header: scene, map, position, party size and the task text's byte length.
            array[0] = b;
            array[1] = MainCanvas.currentMap;
            array[2] = this.playerX;
            array[3] = this.playerY;
            array[4] = MainCanvas.partyStage;
            array[5] = (byte)MainCanvas.questText.getBytes().length;
            // Values are split into hundreds and remainder so each part fits a signed byte. Money
            // 1234 is stored as 12 and 34, and loadGame rebuilds it as 12*100+34. The split
            // round-trips any value up to 12799, because the hundreds part must stay within 127.
            // Experience, capped at 28000, is stored as its high and low byte instead.
            array[6] = (byte)(MainCanvas.money / 100);
            array[7] = (byte)(MainCanvas.money % 100);
            for (int i = 0; i < 20; ++i) {
                array[8 + i * 2] = (byte)(MainCanvas.stats[i] / 100);
                array[8 + i * 2 + 1] = (byte)(MainCanvas.stats[i] % 100);
            }
            array[48] = (byte)(MainCanvas.stats[50] >> 8);
            array[49] = (byte)MainCanvas.stats[50];
            array[50] = (byte)(MainCanvas.stats[51] >> 8);
            array[51] = (byte)MainCanvas.stats[51];
            // Item counts for every id go to the bytes from 177 on.
            for (int j = 0; j < MainCanvas.itemCounts.length; ++j) {
                array[177 + j] = MainCanvas.itemCounts[j];
            }
            // Equipment goes at 83–88, skills at 89–102, and switches at 103–166 as 0 or 1.
            for (int k = 0; k < 6; ++k) {
                array[83 + k] = MainCanvas.equipped[k];
            }
            for (int l = 0; l < 14; ++l) {
                array[89 + l] = MainCanvas.learnedSkills[l];
            }
            for (int n = 0; n < 64; ++n) {
                array[103 + n] = (byte)(MainCanvas.switches[n] ? 1 : 0);
            }
            // The current HP and MP of both heroes are stored again at 167–174. loadGame reads
            // these after the stats loop, so these copies win.
            array[167] = (byte)(MainCanvas.stats[2] / 100);
            array[168] = (byte)(MainCanvas.stats[2] % 100);
            array[169] = (byte)(MainCanvas.stats[4] / 100);
            array[170] = (byte)(MainCanvas.stats[4] % 100);
            array[171] = (byte)(MainCanvas.stats[12] / 100);
            array[172] = (byte)(MainCanvas.stats[12] % 100);
            array[173] = (byte)(MainCanvas.stats[14] / 100);
            array[174] = (byte)(MainCanvas.stats[14] % 100);
            // Facing at byte 175 and companion id at byte 176.
            array[175] = MainCanvas.facingDir;
            array[176] = MainCanvas.heroineId;
            open.addRecord(array, 0, array.length);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream out2 = new DataOutputStream(out);
            out2.writeUTF(MainCanvas.questText);
            final byte[] byteArray = out.toByteArray();
            open.addRecord(byteArray, 0, byteArray.length);
            // Tile state per map: the tiles column by column, then the object sprite, object
            // active and group type arrays, whose lengths come from the loaded maps.
            if (b < 100) {
                out.reset();
                for (int n2 = 0; n2 < MainCanvas.mapCount; ++n2) {
                    for (byte b2 = 0; b2 < MainCanvas.tileMaps[n2].width; ++b2) {
                        for (byte b3 = 0; b3 < MainCanvas.tileMaps[n2].height; ++b3) {
                            out2.writeByte(MainCanvas.tileMaps[n2].tiles[b2][b3]);
                        }
                    }
                    out2.write(MainCanvas.tileMaps[n2].objectSprite);
                    out2.write(MainCanvas.tileMaps[n2].objectActive);
                    out2.write(MainCanvas.tileMaps[n2].groupType);
                }
                final byte[] byteArray2 = out.toByteArray();
                open.addRecord(byteArray2, 0, byteArray2.length);
            }
            // The flags go last, as record 4 when tile state was written.
            open.addRecord(MainCanvas.eventFlags, 0, MainCanvas.eventFlags.length);
            return true;
        }
        catch (RecordStoreException ex2) {
        }
        catch (IOException ex3) {}
        finally {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (RecordStoreException ex4) {}
        }
        return false;
    }
    
    /**
     * Restores a save. It first loads the saved chapter so the maps exist, then overlays position,
     * switches, party, stats, items, equipment, skills, task text, tile state and flags.
     * Afterwards it reads the music and difficulty stores, reloads the companion sheet and sets
     * the music to match. Without a save store, only those last steps run.
     */
    private void loadGame() {
        if (hasRecord("dwtyRMS")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("dwtyRMS", false);
                final byte[] record = store.getRecord(1);
                this.loadChapter((byte)(record[0] % 100));
                // Scene values of 100 or more keep the chapter's start position and fresh tiles,
                // and restore switches 0–8 only.
                if (record[0] < 100) {
                    MainCanvas.currentMap = record[1];
                    this.playerX = record[2];
                    this.playerY = record[3];
                    for (int i = 0; i < 64; ++i) {
                        MainCanvas.switches[i] = (record[103 + i] == 1);
                    }
                }
                else {
                    for (int j = 0; j < 9; ++j) {
                        MainCanvas.switches[j] = (record[103 + j] == 1);
                    }
                }
                MainCanvas.partyStage = record[4];
                // The hundreds and remainder bytes are recombined.
                MainCanvas.money = (short)(record[6] * 100 + record[7]);
                for (int k = 0; k < 20; ++k) {
                    MainCanvas.stats[k] = (short)(record[8 + k * 2] * 100 + record[8 + k * 2 + 1]);
                }
                // The low byte is masked to undo sign extension. 300 is stored as 1 and 44 and
                // rebuilt as (1 << 8) | 44. 200 is stored as the byte -56 and read back as 200.
                MainCanvas.stats[50] = (short)(record[48] << 8 | record[49] & 0xFF);
                MainCanvas.stats[51] = (short)(record[50] << 8 | record[51] & 0xFF);
                // The later copies of current HP and MP overwrite the values from the stats loop.
                MainCanvas.stats[2] = (short)(record[167] * 100 + record[168]);
                MainCanvas.stats[4] = (short)(record[169] * 100 + record[170]);
                MainCanvas.stats[12] = (short)(record[171] * 100 + record[172]);
                MainCanvas.stats[14] = (short)(record[173] * 100 + record[174]);
                MainCanvas.facingDir = record[175];
                MainCanvas.heroineId = record[176];
                for (int l = 0; l < MainCanvas.itemCounts.length; ++l) {
                    MainCanvas.itemCounts[l] = record[177 + l];
                }
                for (int n = 0; n < 6; ++n) {
                    MainCanvas.equipped[n] = record[83 + n];
                }
                for (int n2 = 0; n2 < 14; ++n2) {
                    MainCanvas.learnedSkills[n2] = record[89 + n2];
                }
                final byte[] record2 = store.getRecord(2);
                MainCanvas.questText = new DataInputStream(new ByteArrayInputStream(record2)).readUTF();
                if (record[0] < 100) {
                    final byte[] record3 = store.getRecord(3);
                    final ByteArrayInputStream in = new ByteArrayInputStream(record3);
                    final DataInputStream in2 = new DataInputStream(in);
                    for (int n3 = 0; n3 < MainCanvas.mapCount; ++n3) {
                        for (byte b2 = 0; b2 < MainCanvas.tileMaps[n3].width; ++b2) {
                            for (byte b3 = 0; b3 < MainCanvas.tileMaps[n3].height; ++b3) {
                                MainCanvas.tileMaps[n3].tiles[b2][b3] = in2.readByte();
                            }
                        }
                        // Each array is filled to its loaded length, in the order saveGame wrote
                        // them.
                        in2.read(MainCanvas.tileMaps[n3].objectSprite);
                        in2.read(MainCanvas.tileMaps[n3].objectActive);
                        in2.read(MainCanvas.tileMaps[n3].groupType);
                    }
                }
                MainCanvas.lastPlayerX = this.playerX;
                MainCanvas.lastPlayerY = this.playerY;
                // The camera and the sprite images follow the restored map and position.
                MainCanvas.tileMaps[MainCanvas.currentMap].originX = this.playerX;
                MainCanvas.tileMaps[MainCanvas.currentMap].originY = this.playerY;
                this.prepareMap(MainCanvas.currentMap);
                // The saved flag record replaces the array.
                MainCanvas.eventFlags = store.getRecord(4);
            }
            catch (IOException ex4) {
                MainCanvas.screenId = 15;
                this.repaint();
                // After a failed load, the pending key is dropped once it is released.
                if (MainCanvas.keyUp) {
                    MainCanvas.pendingKey = -1000;
                }
            }   
            catch (RecordStoreException ex2) {
            }
            finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                }
                catch (RecordStoreException ex5) {}
            }
        }
        try {
            final RecordStore open2 = RecordStore.openRecordStore("sound", false);
            final byte[] array2 = open2.getRecord(1);
            MainCanvas.soundOn = (array2[0] == 1);
            open2.closeRecordStore();
            // If either store is missing, both settings fall back together: music on and normal
            // difficulty.
            final RecordStore open3 = RecordStore.openRecordStore("difficult", false);
            final byte[] array3 = open3.getRecord(1);
            MainCanvas.hardMode = (array3[0] == 1);
            open3.closeRecordStore();
        }
        catch (RecordStoreException ex3) {
            MainCanvas.soundOn = true;
            MainCanvas.hardMode = false;
        }
        MainCanvas.heroineSprites = null;
        try {
            switch (MainCanvas.heroineId) {
                case 1: {
                    MainCanvas.heroineSprites = new SpriteSheet(0, this.getClass().getResourceAsStream("/guanling.dz"), 176, 208);
                    MainCanvas.companionName = "\u5173\u94c3";
                    break;
                }
                case 2: {
                    MainCanvas.heroineSprites = new SpriteSheet(0, this.getClass().getResourceAsStream("/shenxiaodie.dz"), 176, 208);
                    MainCanvas.companionName = "\u6c89\u5c0f\u8776";
                    break;
                }
                case 3: {
                    MainCanvas.heroineSprites = new SpriteSheet(0, this.getClass().getResourceAsStream("/baiyiping.dz"), 176, 208);
                    MainCanvas.companionName = "\u767d\u5fc6\u840d";
                    break;
                }
            }
        }
        catch (Exception ex6) {
            System.out.println("heroine err");
        }
        try {
            if (MainCanvas.soundOn) {
            	bgmPlayer.setMediaTime(0);
	            bgmPlayer.start();
            }
            else {
            	bgmPlayer.stop();
            }
        }
        catch (Exception ex7) {
        }
    }
    
    /**
     * Draws the screen named by screenId with the shared font, then any wipe over it. Some screens
     * pace themselves inside paint by sleeping and asking for the next repaint. Exceptions end the
     * frame quietly.
     */
    public final void paint(final Graphics graphics) {
        try {
            graphics.setFont(MainCanvas.font);
            switch (MainCanvas.screenId) {
                case 1: {
                    this.drawScreen(graphics);
                    break;
                }
                case 2: {
                    // A full battle paint also sleeps 200 ms, which paces the turn animations
                    // driven by frameDelay.
                    if (this.needRedraw) {
                        this.drawBattleView(graphics);
                        Thread.sleep(200L);
                    }
                    else {
                        this.drawHud(graphics, MainCanvas.activeHero, MainCanvas.uiCursor);
                    }
                    if (showRetryMessage) {
                        // The retry notice shows for 30 paints, then the title returns.
                        if (retryFrames < 30) {
                            retryFrames++;
                            drawMessage(graphics, "大侠，重新来过吧！");
                        }
                        if (retryFrames == 30) {
                            showRetryMessage = false;
                            retryFrames = 0;
                            showTitle();
                        }
                        this.repaint();
                    }
                    
                    break;
                }
                case 11: {
                    animFrame++;                    
                    // Intro: 120 paints, 60 ms apart.
                    if (animFrame < 120) {
                    	diceAnimation.render(graphics);
                		 try {
                        	Thread.sleep(60);
                         } 
                         catch (Exception e) {
                        }
                    	repaint();
                    	break;
                	}
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    // After a cursor move, menuImages[5] shows for five paints, 100 ms apart,
                    // before the row's own image.
                    if(titleFrame < 5) {
                        graphics.drawImage(menuImages[5], 120, 90, 0);
                        titleFrame ++;
                        repaint();
                        try {
                            Thread.sleep(100);
                        } 
                        catch (Exception e) {
                        }
                        break;
                    }
                    graphics.drawImage(menuImages[titleIndex], 120, 90, 0);
                    break;
                }
                case 12: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 208);
                    try {
                        if (this.logoImage == null) {
                            this.logoImage = Image.createImage("/logo.png");
                        }
                    }
                    catch (Exception ex2) {
                    }
                    try {
                        if (this.titleImage == null) {
                            this.titleImage = Image.createImage("/l0.png");
                        }
                    }
                    catch (Exception ex3) {
                    }
                    try {
                        if (this.logo1Image == null) {
                            this.logo1Image = Image.createImage("/LOGO1.png");
                        }
                    }
                    catch (Exception ex4) {
                    }
                    // Splash order: ticks 0–9 show the centred l0 image, 10–19 the logo, and 20 on
                    // the third image. Before tick 20, the backdrop from the constructor is drawn
                    // centred over them.
                    if (MainCanvas.splashTick >= 0 && MainCanvas.splashTick < 10) {
                        graphics.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 208 - this.titleImage.getHeight() >> 1, 0);
                    }
                    if (MainCanvas.splashTick >= 10 && MainCanvas.splashTick < 20) {
                        graphics.drawImage(this.logoImage, 0, 0, 0);
                    }
                    if (MainCanvas.splashTick >= 20) {
                        graphics.drawImage(this.logo1Image, 1, 208 - this.titleImage.getHeight() >> 1, 0);
                        break;
                    }
                    graphics.drawImage(this.backgroundImage, 88, 104, 3);
                    break;
                }
                case 13: {
                    this.drawHelpText(graphics);
                    break;
                }
                case 14: {
                    this.drawLoading(graphics);
                    break;
                }
                case 15: {
                    this.drawError(graphics);
                    break;
                }
                case 16: {
                    this.drawMusicToggle(graphics);
                    break;
                }
                case 99: {
                    this.drawDifficulty(graphics);
                    break;
                }
            }
            if (MainCanvas.wipeRows > 0) {
                this.drawWipeRows(graphics);
            }
            if (MainCanvas.wipeCols > 0) {
                this.drawWipeCols(graphics);
            }
        }
        catch (Exception ex) {}
    }
    
    private void drawMusicToggle(final Graphics graphics) {
        MenuBar.drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("音乐:    ").append(MainCanvas.soundOn ? "开" : "关").toString(), 88, 94, 17);
    }
    
    private void drawDifficulty(final Graphics graphics) {
        MenuBar.drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("难易度:    ").append(MainCanvas.hardMode ? "困难" : "正常").toString(), 88, 94, 17);
    }
    
    /**
     * Held keys repeat through this callback, renewing the pending key.
     */
    public final void keyRepeated(final int n) {
        MainCanvas.pendingKey = n;
        MainCanvas.keyUp = false;
    }
    
    /**
     * Key code 35, the '#' key, quits at any time; other keys count only once the splash reaches
     * tick 30.
     */
    public final void keyPressed(final int n) {
        if (n == 35) {
            try {
            	 RPGMIDlet.instance.destroyApp(true);
                 RPGMIDlet.instance.notifyDestroyed();
            }
            catch (Exception ex) {
            	System.out.println("aaaaaaaaaa");
            }
        }
        if (MainCanvas.splashTick >= 30) {
            MainCanvas.pendingKey = n;
            MainCanvas.keyUp = false;
        }
    }
    
    /**
     * Release lets processKey clear the pending key after its next use.
     */
    public final void keyReleased(final int n) {
        MainCanvas.keyUp = true;
    }
    
    /**
     * Handles one key for the current screen. Soft keys and -1000 pass as they are; other keys go
     * through getGameAction, with the 1, 3, 7 and 9 keys forced to left, up, down and right. It
     * returns false only for no key outside the first frame, so the loop can idle. Otherwise it
     * handles the key, paints for 120 ms and returns true.
     */
    private boolean processKey(final int n) {
        try {
            // No key matters only on the first frame after a load, where it lets entry triggers
            // run.
            if (n == -1000 && !MainCanvas.firstFrame) {
                return false;
            }
            this.needRedraw = true;
            int n2 = 0;
            if (n == -1000 || n == -6 || n == -7) {
                n2 = n;
            }
            else {
                try {
                    n2 = this.getGameAction(n);
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                // Codes 49, 51, 55 and 57 are the '1', '3', '7' and '9' keys.
                if (n == 51) {
                    n2 = 1;
                }
                else if (n == 49) {
                    n2 = 2;
                }
                else if (n == 57) {
                    n2 = 5;
                }
                else if (n == 55) {
                    n2 = 6;
                }
            }
            // Walking keys on the field leave keyUp as it is, so pendingKey survives this pass.
            // The player keeps stepping until keyReleased sets keyUp; every other key is
            // consumed once.
            if (MainCanvas.screenId != 1 || MainCanvas.state != 0 || (n2 != 2 && n2 != 5 && n2 != 1 && n2 != 6)) {
                MainCanvas.keyUp = true;
            }
            switch (MainCanvas.screenId) {
                case 1: {
                    this.handleKey(n2);
                    break;
                }
                case 2: {
                    this.handleMenu(n2);
                    break;
                }
                case 11: {
                    switch (n2) {
                        case -6:
                        case 8:
                            // Confirm during the intro skips it. After that, confirm opens the
                            // chosen title row: the difficulty picker and then a new game, load,
                            // music, help, or exit.
                            if (animFrame < 120) {
                                animFrame = 121;
                                diceAnimation = null;
                                System.gc();
                            } else {
                            	 switch (MainCanvas.titleIndex) {
                                 case 0: {
                                     MainCanvas.screenId = 99;
                                     break;
                                 }
                                 case 1: {
                                     this.backgroundImage = null;
                                     for (int n12 = 0; n12 < 6; ++n12) {
                                         this.menuImages[n12] = null;
                                     }
                                     this.loadGame();
                                     break;
                                 }
                                 case 2: {
                                     MainCanvas.screenId = 16;
                                     break;
                                 }
                                 case 3: {
                                     MainCanvas.screenId = 13;
                                     MenuBar.setup(0, MainCanvas.menuTitles, null, 44);
                                     this.helpLines = wrapText(MainCanvas.helpTexts[0], 140, MainCanvas.font, '\n');
                                     break;
                                 }
                                 case 4: {
                                     this.exitRequested = true;
                                     break;
                                 }
                                 }
                            }
                            break;
                        case 1: {
                            --MainCanvas.titleIndex;
                            // Continue is skipped when no save store exists.
                            if (MainCanvas.titleIndex == 1 && !hasRecord("dwtyRMS")) {
                                --MainCanvas.titleIndex;
                            }
                            if (MainCanvas.titleIndex == -1) {
                                MainCanvas.titleIndex = 4;
                            }
                            MainCanvas.titleFrame = 0;
                            break;
                        }
                        case 6: {
                            ++MainCanvas.titleIndex;
                            if (MainCanvas.titleIndex == 1 && !hasRecord("dwtyRMS")) {
                                ++MainCanvas.titleIndex;
                            }
                            if (MainCanvas.titleIndex == 5) {
                                MainCanvas.titleIndex = 0;
                            }
                            MainCanvas.titleFrame = 0;
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    // Any key leaves the splash for the title and frees the splash images.
                    this.showTitle();
                    this.logoImage = null;
                    this.titleImage = null;
                    this.logo1Image = null;
                    System.gc();
                    break;
                }
                case 13: {
                    // Page size for scrolling, using font height + 6 where drawHelpText's window
                    // uses + 4.
                    final byte b = (byte)(165 / (MainCanvas.fontHeight + 6) - 1);
                    switch (n2) {
                        case -7: {
                            MainCanvas.screenId = 11;
                            this.helpLines = null;
                            break;
                        }
                        case 1: {
                            if (MainCanvas.listCursor > 0) {
                                --MainCanvas.listCursor;
                            }
                            break;
                        }
                        case 6: {
                            if (MainCanvas.listCursor < this.helpLines.length - b) {
                                ++MainCanvas.listCursor;
                            }
                            break;
                        }
                        default: {
                            // A tab switch reloads the lines and plays a column wipe in and out,
                            // 100 ms per step.
                            if (MenuBar.handleKey(n2)) {
                                MainCanvas.listCursor = 0;
                                this.helpLines = wrapText(MainCanvas.helpTexts[MenuBar.selected], 150, MainCanvas.font, '\n');
                                for (MainCanvas.wipeCols = 1; MainCanvas.wipeCols <= 4; ++MainCanvas.wipeCols) {
                                    this.frameDelay(100);
                                }
                                for (MainCanvas.wipeCols = 4; MainCanvas.wipeCols >= 0; --MainCanvas.wipeCols) {
                                    this.frameDelay(100);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 14: {
                    switch (n2) {
                        case -6:
                        case 8: {
                            try {
                                // On the loading screen, confirm loads chapter saveSlot, and left
                                // and right choose it.
                                this.loadChapter(this.saveSlot);
                            }
                            catch (Exception ex) {
                            }
                            break;
                        }
                        case 2: {
                            --this.saveSlot;
                            if (this.saveSlot < 0) {
                                this.saveSlot = 0;
                            }
                            break;
                        }
                        case 5: {
                            ++this.saveSlot;
                            if (this.saveSlot > (byte)this.spawnPoints.length - 1) {
                                this.saveSlot = (byte)(this.spawnPoints.length - 1);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 15: {
                    // The right soft key returns to the title.
                    if (n2 == -7) {
                        this.showTitle();
                    }
                    break;
                }
                case 16: {
                    switch (n2) {
                        case -6:
                        case 8: {
                            // Same toggle and persistence as the system menu's music row.
                            MainCanvas.soundOn = !MainCanvas.soundOn;
                            try {
                                RecordStore.deleteRecordStore("sound");
                            }
                            catch (RecordStoreException ex5) {
                            }
                            try {
                                final RecordStore open2 = RecordStore.openRecordStore("sound", true);
                                final byte[] array2 = new byte[1];
                                array2[0] = (byte)(MainCanvas.soundOn ? 1 : 0);
                                open2.addRecord(array2, 0, array2.length);
                                open2.closeRecordStore();
                            }
                            catch (RecordStoreException ex6) {}
                            try {
                                if (MainCanvas.soundOn) {
                                	final InputStream stream =  this.getClass().getResourceAsStream("sad.mid");
                                	try {
                       		            if (bgmPlayer != null) {
                       		                bgmPlayer.close();
                       		                bgmPlayer = null;
                       		            }
                        		        bgmPlayer = Manager.createPlayer(stream, "audio/midi");
                        		        bgmPlayer.setLoopCount(-1);
                        		        bgmPlayer.start();
                        			}catch (Exception ex) {
                                    }
                                }
                                else if (bgmPlayer != null) {
                		            bgmPlayer.close();
                		            bgmPlayer = null;
                		            System.gc();
                                }
                            }
                            catch (Exception ex7) {}
                            break;
                        }
                        case -7: {
                            MainCanvas.screenId = 11;
                            break;
                        }
                    }
                    break;
                }
                case 99: {
                    switch (n2) {
                        case -6:
                        case 8: {
                            // Confirm stores the chosen difficulty as one byte, frees the title
                            // images and starts a new game.
                            try {
                                RecordStore.deleteRecordStore("difficult");
                            }
                            catch (RecordStoreException ex) {
                            }
                            try {
                                final RecordStore open = RecordStore.openRecordStore("difficult", true);
                                final byte[] array = new byte[1];
                                array[0] = (byte)(MainCanvas.hardMode ? 1 : 0);
                                open.addRecord(array, 0, array.length);
                                open.closeRecordStore();
                            }
                            catch (RecordStoreException ex) {}
                            this.backgroundImage = null;
                            for (int n3 = 0; n3 < 6; ++n3) {
                                this.menuImages[n3] = null;
                            }
                            this.startNewGame();
                            break;
                        }
                        case 2: {
                            MainCanvas.hardMode = !MainCanvas.hardMode;
                            break;
                        }
                        case 5: {
                            MainCanvas.hardMode = !MainCanvas.hardMode;
                            break;
                        }
                        case -7: {
                            MainCanvas.screenId = 11;
                            break;
                        }
                    }
                    break;
                }
            }
            // Every handled key paints and waits 120 ms.
            this.frameDelay(120);
            // A released key is consumed; a held one is handled again on the next pass.
            if (MainCanvas.keyUp) {
                MainCanvas.pendingKey = -1000;
            }
            return true;
        }
        catch (Exception ex3) {
            return true;
        }
    }
    
    /**
     * Loads the title backdrop and the six menu images, then opens the title on row 0.
     */
    private void showTitle() {
        this.logoImage = null;
        this.backgroundImage = this.loadImage("/m.dz");
        for (int i = 0; i < 6; ++i) {
            this.menuImages[i] = this.loadImage(new StringBuffer().append("/menu").append(i).append(".dz").toString());
        }
        MainCanvas.screenId = 11;
        MainCanvas.titleIndex = 0;
    }
    
    /**
     * New game: reset the party, load scene 0, then set story flag 1 to 0. A load failure shows
     * the error screen.
     */
    private void startNewGame() {
        this.resetState();
        try {
            this.loadScene((byte)0);
            MainCanvas.eventFlags[1] = 0;
        }
        catch (IOException ex) {
            MainCanvas.screenId = 15;
            this.repaint();
        }
    }
    
    /**
     * Game loop on the first thread: loads the sprite sheet, runs the splash and starts the music.
     * It then feeds pendingKey to processKey until exit. Later threads only blink the loading
     * screen.
     */
    public final void run() {
        try {
            if (this.threadStarted) {
                // extra threads only animate the loading screen
                while (MainCanvas.screenId == 14) {                	
                    this.repaint();
                    this.loadingBlink = !this.loadingBlink;
                    Thread.sleep(100L);
                }
                return;
            }
            this.threadStarted = true;
            
            this.loadManSprites();
            // The splash runs until tick 30, where key code 53 is injected; screen 12 treats any
            // key as leaving it. That is 19 ticks of 150 ms and 11 of 100 ms, about 4 seconds.
            while (MainCanvas.pendingKey == -1000 && MainCanvas.splashTick < 100) {
                ++MainCanvas.splashTick;
                this.repaint();
                if (MainCanvas.splashTick < 20) {
                    Thread.sleep(150L);
                }
                else {
                    Thread.sleep(100L);
                }
                if (MainCanvas.splashTick == 30) {
                    MainCanvas.pendingKey = 53;
                }
            }
            if (MainCanvas.soundOn) {
                final InputStream stream =  this.getClass().getResourceAsStream("sad.mid");
            	try {
   		            if (bgmPlayer != null) {
   		                bgmPlayer.close();
   		                bgmPlayer = null;
   		            }
    		        bgmPlayer = Manager.createPlayer(stream, "audio/midi");
    		        bgmPlayer.setLoopCount(-1);
    		        bgmPlayer.start();
    			}catch (Exception ex) {
                }
            }
            while (!this.exitRequested) {
                // With no key, the battle command bar repaints every 300 ms showing only the HUD;
                // other screens sleep 100 ms.
                if (!this.processKey(MainCanvas.pendingKey)) {
                    if (MainCanvas.screenId == 2 && MainCanvas.uiMode == 0) {
                        this.frameDelay(300);
                        this.needRedraw = false;
                    }
                    else {
                        Thread.sleep(100L);
                    }
                }
            }
            // On exit, the music stops and the MIDlet is destroyed.
            try {
            	 bgmPlayer.stop();
            }
            catch (Exception ex2) {}
           
            RPGMIDlet.instance.destroyApp(true);
            RPGMIDlet.instance.notifyDestroyed();
        }
        catch (InterruptedException ex3) {}
    }
    
    /**
     * Repaints synchronously, then sleeps for the rest of n ms: if painting took 40 ms,
     * frameDelay(120) sleeps 80. Game logic calls it between steps so each state change is seen.
     */
    private void frameDelay(final int n) {
        final long currentTimeMillis = System.currentTimeMillis();
        System.gc();
        this.repaint();
        this.serviceRepaints();
        final long n2;
        if ((n2 = System.currentTimeMillis() - currentTimeMillis) < n) {
            try {
                Thread.sleep(n - n2);
            }
            catch (InterruptedException ex2) {
            }
        }
    }
    
    /**
     * Value from 0 to n - 1. The unsigned shift drops the sign bit, so the remainder is never
     * negative, and an n of 0 throws ArithmeticException.
     */
    private static int randomInt(final int n) {
        return (random.nextInt() >>> 1) % n;
    }
    
    /**
     * True when a record store with this name exists.
     */
    private static boolean hasRecord(final String s) {
        final String[] listRecordStores;
        if ((listRecordStores = RecordStore.listRecordStores()) != null) {
            for (byte b = 0; b < listRecordStores.length; ++b) {
                if (listRecordStores[b].equals(s)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Returns null when the image resource cannot be read.
     */
    public final Image loadImage(final String s) {
        try {
            return Image.createImage(s);
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * Splits s into lines no wider than n pixels, breaking early at each separator c, which is
     * dropped. A separator at the start of a line yields an empty line. For a width that fits
     * three characters, "abcdef" gives "abc" and "def".
     */
    private static String[] wrapText(final String s, final int n, final Font font, final char c) {
    	Vector vector = new Vector();
        int i = 0;
        final int length = s.length();
        while (i < length) {
            if (s.charAt(i) == c) {
                vector.addElement("");
                ++i;
                continue;
            }
            boolean b = false;
            for (int n2 = 1; i + n2 < length; ++n2) {
                if (s.charAt(i + n2) == c) {
                    vector.addElement(s.substring(i, i + n2));
                    i += n2 + 1;
                    b = true;
                    break;
                }
                if (font.charsWidth(s.toCharArray(), i, n2 + 1) > n) {
                    vector.addElement(s.substring(i, i + n2));
                    i += n2;
                    b = true;
                    break;
                }
            }
            if (!b) {
                vector.addElement(s.substring(i));
                break;
            }
        }
        final String[] array = new String[vector.size()];
        for (int k = 0; k < array.length; ++k) {
            array[k] = (String)vector.elementAt(k);
        }
        return array;
    }
    
    /**
     * Hiding the canvas closes the music player and stops any held key.
     */
    public final void hideNotify() {
    	if (bgmPlayer != null && MainCanvas.soundOn && bgmPlayer != null) {
            bgmPlayer.close();
            bgmPlayer = null;
            System.gc();
        }
        MainCanvas.keyUp = true;
    }
    
    /**
     * Showing the canvas again, outside the splash, rebuilds and starts the music. The next paint
     * redraws the full battle scene.
     */
    public final void showNotify() {
        if (MainCanvas.screenId != 12) {
            if ( bgmPlayer != null && MainCanvas.soundOn) {
                try {
                	bgmPlayer.setMediaTime(0);
                    bgmPlayer.start();
                }
                catch (Exception ex) {
                }
            }
            if (MainCanvas.soundOn) {
            	final InputStream stream =  this.getClass().getResourceAsStream("sad.mid");
            	try {
   		            if (bgmPlayer != null) {
   		                bgmPlayer.close();
   		                bgmPlayer = null;
   		            }
    		        bgmPlayer = Manager.createPlayer(stream, "audio/midi");
    		        bgmPlayer.setLoopCount(-1);
    		        bgmPlayer.start();
    			}catch (Exception ex) {
                }
            }
        }
        this.needRedraw = true;
        this.repaint();
    }
    /**
     * Same loading steps as loadScene, but questText is kept. It is used by event action 1,
     * loadGame and the chapter picker.
     */
    private void loadChapter(final byte sceneIndex) throws IOException {
        MainCanvas.sceneIndex = sceneIndex;
        TileMap.sprites = null;
        MainCanvas.screenId = 14;
        this.repaint();
        this.serviceRepaints();
        // As in loadScene, the helper thread repaints the loading screen until screenId becomes 1.
        new Thread(this).start();
        MainCanvas.autoSaving = 0;
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.sceneTable[sceneIndex][0]);
        resourceAsStream.skip(2L);
        MainCanvas.mapCount = (byte)resourceAsStream.read();
        MainCanvas.faceX = -1;
        MainCanvas.faceY = -1;
        MainCanvas.triggerId = -1;
        MainCanvas.tileMaps = new TileMap[MainCanvas.mapCount];
        for (byte b = 0; b < MainCanvas.mapCount; ++b) {
        	MainCanvas.tileMaps[b] = new TileMap();
        	MainCanvas.tileMaps[b].load(resourceAsStream, b);
        }
        MainCanvas.lastPlayerX = (this.playerX = (byte)resourceAsStream.read());
        MainCanvas.lastPlayerY = (this.playerY = (byte)resourceAsStream.read());
        MainCanvas.facingDir = (byte)resourceAsStream.read();
        MainCanvas.tileMaps[0].originX = this.playerX;
        MainCanvas.tileMaps[0].originY = this.playerY;
        resourceAsStream.close();
        final InputStream resourceAsStream2 = this.getClass().getResourceAsStream(this.sceneTable[sceneIndex][1]);
        MainCanvas.currentMap = 0;
        TileMap.sprites = new SpriteSheet(0, resourceAsStream2, 176, 208);
        // Scene switches from 10 up reset, as in loadScene.
        for (int i = 10; i < MainCanvas.switches.length; ++i) {
            MainCanvas.switches[i] = false;
        }
        resourceAsStream2.close();
        InputStream resourceAsStream3 = null;
        if (!this.sceneTable[sceneIndex][2].equals("")) {
            resourceAsStream3 = this.getClass().getResourceAsStream(this.sceneTable[sceneIndex][2]);
        }
        MainCanvas.monsterSprites = new SpriteSheet(0, resourceAsStream3, 176, 208);
        resourceAsStream3.close();
        this.prepareMap(MainCanvas.currentMap);
        MainCanvas.screenId = 1;
        MainCanvas.menuCursor = 0;
        MainCanvas.listCursor = 0;
        MainCanvas.state = 0;
        MainCanvas.cachedOriginX = -1;
        MainCanvas.cachedOriginY = -1;
        MainCanvas.cachedKey = -1;
        MainCanvas.stepCounter = -1;
        MainCanvas.actionIndex = -1;
        this.activeGroup = -1;
        MainCanvas.targetSel = -1;
        MainCanvas.firstFrame = true;
    }
    /**
     * Loads scene sceneIndex but starts on map currentMap at (startX, startY), with the camera
     * there. The file's start position is read and then replaced. The facing byte is not read, so
     * facingDir keeps its value.
     */
    private void loadChapterAt(final byte sceneIndex, final byte currentMap, final byte startX, final byte startY) throws IOException {
        MainCanvas.sceneIndex = sceneIndex;
        TileMap.sprites = null;
        MainCanvas.screenId = 14;
        this.repaint();
        this.serviceRepaints();
        new Thread(this).start();
        MainCanvas.autoSaving = 0;
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.sceneTable[sceneIndex][0]);
        resourceAsStream.skip(2L);
        MainCanvas.mapCount = (byte)resourceAsStream.read();
        MainCanvas.faceX = -1;
        MainCanvas.faceY = -1;
        MainCanvas.triggerId = -1;
        MainCanvas.tileMaps = new TileMap[MainCanvas.mapCount];
        for (byte b2 = 0; b2 < MainCanvas.mapCount; ++b2) {
        	MainCanvas.tileMaps[b2] = new TileMap();
        	MainCanvas.tileMaps[b2].load(resourceAsStream, b2);
        }
        MainCanvas.lastPlayerX = (this.playerX = (byte)resourceAsStream.read());
        MainCanvas.lastPlayerY = (this.playerY = (byte)resourceAsStream.read());
        // The target map's camera starts on the requested position rather than the file's start.
        MainCanvas.tileMaps[currentMap].originX = startX;
        MainCanvas.tileMaps[currentMap].originY = startY;
        resourceAsStream.close();
        final InputStream resourceAsStream2 = this.getClass().getResourceAsStream(this.sceneTable[sceneIndex][1]);
        MainCanvas.currentMap = currentMap;
        TileMap.sprites = new SpriteSheet(0, resourceAsStream2, 176, 208);
        for (int i = 10; i < MainCanvas.switches.length; ++i) {
            MainCanvas.switches[i] = false;
        }
        resourceAsStream2.close();
        InputStream resourceAsStream3 = null;
        if (!this.sceneTable[sceneIndex][2].equals("")) {
            resourceAsStream3 = this.getClass().getResourceAsStream(this.sceneTable[sceneIndex][2]);
        }
        MainCanvas.monsterSprites = new SpriteSheet(0, resourceAsStream3, 176, 208);
        this.prepareMap(currentMap);
        resourceAsStream3.close();
        // The file's start position is replaced by the requested one before the field resumes.
        this.playerX = startX;
        MainCanvas.lastPlayerX = startX;
        this.playerY = startY;
        MainCanvas.lastPlayerY = startY;
        this.prepareMap(MainCanvas.currentMap);
        MainCanvas.screenId = 1;
        MainCanvas.menuCursor = 0;
        MainCanvas.listCursor = 0;
        MainCanvas.state = 0;
        MainCanvas.cachedOriginX = -1;
        MainCanvas.cachedOriginY = -1;
        MainCanvas.cachedKey = -1;
        MainCanvas.stepCounter = -1;
        MainCanvas.actionIndex = -1;
        this.activeGroup = -1;
        MainCanvas.targetSel = -1;
        MainCanvas.firstFrame = true;
    }

}
