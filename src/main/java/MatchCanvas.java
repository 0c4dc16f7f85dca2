/*
 * Runs a tennis game on a full-screen canvas. A thread started in the constructor loops in run():
 * it turns the elapsed time into a clamped Q12 frameStep, then either advances the menu screens
 * through updateScreen or moves the player and steps the match through updatePlayer and
 * updateState, and finally repaints. While mode is MODE_MENU, keys go to onKey and paint goes to
 * drawScreen; the screen number, cursor, menuItems and nextScreen fields are shared between
 * buildMenu, setScreen and the draw helpers. During a match the ball is integrated with the
 * fixed-point helpers (4096 stands for 1.0), and the rule checks in updateBallState and
 * handleBounce call triggerMessage; after a pause, awardPoint applies the point to scores packed
 * with the player in the high byte and the opponent in the low byte. Settings and match progress
 * are written to record stores as fixed byte layouts, and the AiController held in court owns the
 * player units that much of the match code reads and drives.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class MatchCanvas extends FullCanvas implements Runnable
{
	/**
	 * Point that updateShadow builds the ball basis from; computeViewBasis aims from here at the
	 * ball.
	 */
	static final Vector3 VIEW_POINT = new Vector3( 0, 125923, -261968 );
	/**
	 * Starting ball position. initPhysics copies its coordinates into a new ballPos, so moving the
	 * ball does not move this shared constant.
	 */
	static final Vector3 START_POSITION = new Vector3( 7373, 6554, -49152 );

	/**
	 * Values of mode. MODE_MENU sends keys to onKey and paint to drawScreen; every other value
	 * paints the court and is advanced by updateState, mostly on timers kept in messageStart and
	 * resultStart.
	 */
	private static final byte MODE_MENU = 1;
	private static final byte MODE_GAMEPLAY = 2;
	/**
	 * Set by triggerMessage. The ball keeps flying for 1000 ms before awardPoint applies
	 * messageType.
	 */
	private static final byte MODE_RESULT = 3;
	/**
	 * Shown for 4000 ms after a point, with commentary and the score panel.
	 */
	private static final byte MODE_CHANGEOVER = 4;
	/**
	 * Set by startMatch and replaced at once by setUpMatch, which moves to MODE_LOADING.
	 */
	private static final byte MODE_PRACTICE = 5;
	private static final byte MODE_END = 6;
	private static final byte MODE_LOADING = 7;

	/**
	 * Target length of one loop pass in milliseconds. run sleeps away whatever time the pass did
	 * not use, so 50 gives at most about 20 passes a second.
	 */
	private int frameDelay;
	private long lastSyncTime;
	/**
	 * Time of the previous pass, which run subtracts to get the step. startMatch sets it to 0, and
	 * the clamp in run keeps the oversized first step within range.
	 */
	private long lastFrameTime;
	private long pauseStartTime;
	/**
	 * Elapsed time of the last pass in Q12 seconds, kept between 204 and 810 by run. Ball physics
	 * and unit movement are scaled by it.
	 */
	private int frameStep;
	/**
	 * Direction flags from handleGameAction: 8 up, 4 down, 2 left, 1 right. Each press assigns the
	 * value rather than ORing it in, so one direction is held at a time, and a release sets 0.
	 */
	private int keyDirection;
	/**
	 * Set on each key press. keyReleased writes -666 to both during play, and updatePlayer
	 * compares lastKeyCode with lobKey.
	 */
	private int lastKeyCode;
	/**
	 * Game action of the last pressed key. drawOptions and the options screen show a pressed arrow
	 * while keyHeld is set and this is LEFT (2) or RIGHT (5).
	 */
	private int lastGameAction;
	private boolean keyHeld;
	/**
	 * Shot key codes chosen by setKeyLayout; the values 49 to 57 are the character codes of '1' to
	 * '9'.
	 */
	private int lobKey;
	private int driveKey;
	private int sliceKey;
	/**
	 * Games per set, each packed as player games << 8 | opponent games, indexed by currentSet.
	 * Example: player 6, opponent 4 gives 0x0604.
	 */
	protected int[] setScores = new int[ 5 ];
	/**
	 * Tie-break points, packed the same way as setScores. Reset when a tie-break starts and when
	 * it ends.
	 */
	private int tiebreakScore;
	/**
	 * Points of the current game, packed as player << 8 | opponent, each 0 to 5. Values 1, 2 and 3
	 * are drawn as 15, 30 and 40, 4 as advantage, and 5 marks a game just won until the changeover
	 * clears it.
	 */
	private int gameScore;
	private boolean inTiebreak;
	/**
	 * Index of the set being played; awardPoint raises it when a set ends.
	 */
	protected byte currentSet;
	/**
	 * Match statistics counted by the rule code and listed on the statistics screen, screen 8.
	 */
	protected int firstServesIn;
	protected int secondServesIn;
	protected int doubleFaults;
	protected int pointsLost;
	protected int unforcedErrors;
	protected int netWinners;
	protected int baselineWinners;
	protected int winners;
	/**
	 * Canvas size, read once in the constructor. It is static so static helpers and other classes
	 * can read it.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private byte mode;
	private boolean matchOver;
	/**
	 * Mode that restoreMode returns to when the suspend menu resumes play.
	 */
	private byte savedMode;
	/**
	 * Q12 ground restitution for the next bounce. startMatch passes 2949; for 2458 and 2621,
	 * updateBallState also damps the z speed once and then resets this to 2949.
	 */
	protected int shotPower;
	/**
	 * True while the player's serve has not yet landed in; opponentTurn does the same for the
	 * opponent's serve. handleBounce and updateBallState clear them once the serve is in or the
	 * ball turns back.
	 */
	protected boolean playerTurn;
	protected boolean opponentTurn;
	/**
	 * True from triggerMessage until the result pause ends; paint shows the message box while it
	 * is set.
	 */
	private boolean showingMessage;
	/**
	 * True during the changeover, so drawMatchHud shows the game-won box and updateState waits
	 * 4000 ms.
	 */
	private boolean resultShown;
	/**
	 * Serve attempt: 1 first serve, 2 second serve, above 2 a double fault. handleBounce sets 3 on
	 * a rally bounce on the player's half, so later net or landing faults are not counted as serve
	 * faults.
	 */
	private byte hitCount;
	/**
	 * Server as a unit index: 0 the player, 2 the opponent. It changes after each game and, in a
	 * tie-break, after odd point totals.
	 */
	private byte serveSide;
	/**
	 * Result code stored by triggerMessage for awardPoint: 0 point to the player, 2 point to the
	 * opponent, 4 replay the point.
	 */
	private byte messageType;
	/**
	 * Bounces of the current shot on the receiving side. updateBallState resets them by direction
	 * of travel, and they are cleared after each result pause.
	 */
	protected int opponentBounces;
	protected int playerBounces;
	/**
	 * Message for the result box: 0 to 4 select texts[50 + messageId]. checkSetWinner writes 5 for
	 * a player win and 6 for a loss, and 7 is written by setUpMatch and after a replay.
	 */
	private int messageId;
	private long messageStart;
	private long resultStart;
	/**
	 * Linesman pose: 26 shifts the left judge's frame, 13 the right judge's, and 0 shows both at
	 * rest. Set when a ball lands wide of a side line.
	 */
	private byte ballMarker;
	/**
	 * The loop in run continues only while this equals its own thread, so clearThread or
	 * releaseResources setting null ends it after the current pass.
	 */
	private volatile Thread gameThread;
	/**
	 * Checked by run; while it is true the match logic is frozen but repainting goes on.
	 */
	private volatile boolean paused;
	/**
	 * Holds the player units with their states and positions. The match code reads units[0] for
	 * the player and units[2] for the opponent, with 1 and 3 added in doubles.
	 */
	private AiController court;
	private Image titleImage;
	private Image splashImage;
	private Image backgroundImage;
	private Image arrowsImage;
	private Image pointerImage;
	/**
	 * Static images are loaded once by loadImages and kept across matches; only null entries are
	 * loaded again.
	 */
	public static Image ballImage;
	public static Image stadiumImage;
	/**
	 * Atlas drawn with a clip rectangle and a negative offset to cut out digits, bitmap letters,
	 * the score panel, the net, message boxes and commentator faces.
	 */
	private static Image digitsImage;
	/**
	 * Player sprite sheets. loadImages fills the homeMale and otherMale fields when tour is 0 and
	 * the Female ones otherwise.
	 */
	static Image homeMaleFront;
	static Image homeMaleRun;
	static Image homeMaleSmash;
	static Image homeMaleOther;
	static Image homeFemaleFront;
	static Image homeFemaleRun;
	static Image homeFemaleSmash;
	static Image homeFemaleOther;
	static Image otherMaleOther;
	static Image otherMaleSmash;
	static Image otherFemaleOther;
	static Image otherFemaleSmash;
	static Image linesmanImage;
	static Image homeFaceData;
	static Image homeRunData;
	static Image homeSmashData;
	static Image homeOtherData;
	static Image outSideData1;
	static Image outSideData2;
	/**
	 * Ball position before the latest step. updateBallState compares it with ballPos to find plane
	 * crossings, and reflectBall interpolates between the two.
	 */
	protected Vector3 ballPosPrev;
	protected Vector3 ballPos;
	protected Vector3 ballVel;
	/**
	 * Scratch vector reused by reflectBall for the direction of travel.
	 */
	protected Vector3 tmpVec;
	/**
	 * Unit axes rewritten by computeViewBasis on each updateShadow call.
	 */
	private Vector3 axisZ;
	private Vector3 axisX;
	private Vector3 axisY;
	/**
	 * While true, stepBall adds gravity to ballVel.y each step.
	 */
	private boolean floating;
	/**
	 * Screen positions from updateShadow: X1/Y1 for the shadow and X2/Y2 for the ball. W/H are the
	 * 3-pixel clip drawBall uses.
	 */
	private int shadowX2;
	private int shadowY2;
	private int shadowX1;
	private int shadowY1;
	private int shadowW;
	private int shadowH;
	private int spareIndex;
	private int spareCounter;
	/**
	 * Q12 step multiplier set by setBallSpeed. stepBall uses it outside serve states, and
	 * updateBallState uses it for the lift after a bounce.
	 */
	private int ballSpeed;
	/**
	 * Screen the back key returns to. setScreen sets it from the screen being entered; screens it
	 * doesn't list keep the old value.
	 */
	private int nextScreen;
	/**
	 * Current menu screen number. It also indexes texts for the header, so a screen's title is the
	 * text with the same index.
	 */
	private int screen;
	/**
	 * Lets static screens paint their background and all rows once, then redraw only the rows that
	 * changed. setScreen and showNotify clear it.
	 */
	private boolean screenDrawn;
	/**
	 * When true, buildMenu(0) builds the suspend menu in place of the start menu.
	 */
	private boolean altMenu;
	private long lastTransitionTime;
	/**
	 * Stage counter: 1 to 3 for the intro on screen -1, and 1 or 2 for the two pages of match
	 * options on screen 26.
	 */
	private byte phase;
	private byte prevCursor;
	private byte cursor;
	/**
	 * Number of rows the cursor wraps over on the current screen.
	 */
	private int menuCount;
	/**
	 * Text indices of the rows on the current screen. 100 marks an unused row, which drawMenuItems
	 * skips.
	 */
	private short[] menuItems;
	/**
	 * First line that drawMultiline shows on scrolling pages. allocSlot also resets it so
	 * commentary starts at its first line.
	 */
	private int menuScroll;
	private String selectedName;
	private String[] texts;
	/**
	 * Choices for the coming match. quickPlay selects which of the saved copies below they are
	 * read from and written to.
	 */
	protected boolean quickPlay;
	protected byte tour;
	protected boolean doublesMode;
	protected byte scoringRule;
	protected byte level;
	/**
	 * Persisted choices, one set for quick play and one for career. buildMenu(9) restores them,
	 * screen 26 changes them, and saveSettings writes them.
	 */
	private byte savedTour;
	private byte savedDoubles;
	private byte savedScoring;
	private byte savedLevel;
	private byte savedAutoRun;
	private byte savedCareerTour;
	private byte savedCareerDoubles;
	private byte savedCareerScoring;
	private byte savedCareerLevel;
	private byte savedCareerAutoRun;
	private boolean soundOn;
	private boolean musicOn;
	private boolean hintsOn;
	/**
	 * Both start true. awardPoint reads them to allow deuce and advantage, and to start a
	 * tie-break at 6-6.
	 */
	private boolean advantageScoring = true;
	private boolean tiebreakEnabled = true;
	private boolean matchWon;
	/**
	 * In-bounds bounces over the whole rally. 14 or more selects long-rally commentary; 0 together
	 * with message 2 for the player selects a quick-point line. Cleared when the changeover ends.
	 */
	protected int rallyBounces;
	/**
	 * False from the start of a changeover until a commentary line is picked, so the same line
	 * stays on screen for the whole pause.
	 */
	private boolean commentaryChosen = true;
	/**
	 * Index into texts of the chosen commentary line.
	 */
	private int pageIndex = 0;
	/**
	 * One bit per opponent index 0 to 14 already given out by allocBit, so a career doesn't repeat
	 * opponents until the bits are cleared.
	 */
	protected int usedBits;
	/**
	 * One bitmask per commentary group, named after the group's first text index; a set bit means
	 * that line was already shown. setUpMatch clears all of them.
	 */
	protected int usedMask67;
	protected int usedMask81;
	protected int usedMask95;
	protected int usedMask109;
	protected int usedMask123;
	protected int usedMask138;
	protected int usedMask152;
	/**
	 * Indices into names or altNames. In singles playerTwo is the opponent; in doubles playerOne
	 * partners the player, and playerTwo and playerThree are the opponents.
	 */
	protected byte playerOne;
	protected byte playerTwo;
	protected byte playerThree;
	/**
	 * Scroll limit for screen 15: the line count of text 166 minus 7, set when the texts are
	 * loaded.
	 */
	protected int maxGames;
	/**
	 * Name lists for tour 0 and tour 1. An entry stays null if its resource record was empty.
	 */
	private String[] names;
	private String[] altNames;
	/**
	 * Characters of the bitmap font and of keypad entry. Its indices line up with the width tables
	 * below and with keyToChar.
	 */
	private String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,/[]";
	/**
	 * Start x of each letter in the atlas. There is one more entry than letters, so a width is the
	 * next entry minus this one. Example: 'B' is index 1, drawn from x 5 with width 10 - 5 = 5.
	 */
	private int[] widthsStd = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 41, 45, 50, 54, 59, 64, 69, 74, 79, 84, 89, 94, 99, 104, 111, 116, 121, 126, 127, 128, 133, 133, 133 };
	/**
	 * Narrower letter positions, used instead while mode is MODE_LOADING.
	 */
	private int[] widthsSmall = { 0, 4, 8, 12, 16, 20, 24, 28, 32, 33, 36, 40, 43, 48, 52, 56, 60, 64, 68, 72, 75, 79, 84, 89, 94, 99, 103, 104, 105, 110, 112, 114 };
	/**
	 * Name shown in the match. savedName is the one loaded from or saved to settings; a new game
	 * asks for a name when it is null.
	 */
	private String playerName;
	private String savedName;

	/** Raw persisted bytes from the most recent readStore call, or null. */
	private byte[] saveBytes;

	/**
	 * Tracks loaded in phase 2 of the intro; releaseResources stops and deallocates them.
	 */
	private Player themeMidi;
	private Player winMidi;
	private Player loseMidi;
	private Player victoryMidi;
	private Player startupMidi;
	private Sound beepSound;
	protected Sound hitSound;
	/**
	 * Width in pixels of the intro progress bar, 0 to 165.
	 */
	private int splashProgress;
	private Font normalFont;
	private Font boldFont;
	/**
	 * Keypad text entry state. cursorPos is the slot being edited, lastKey the previous digit,
	 * letterIndex the next letter on that key, textLength the characters in inputBuffer, and
	 * letterPending whether the letter at the cursor can still be cycled.
	 */
	private byte cursorPos;
	private byte lastKey;
	private byte letterIndex;
	private byte maxLength;
	private byte textLength;
	private boolean letterPending;
	private long letterTime;
	private StringBuffer inputBuffer;

	/**
	 * Q12 fixed point: a real value is stored times 4096, so FIXED_ONE is 1.0 and FIXED_MASK
	 * (4095) keeps the fraction bits.
	 */
	private static int FIXED_SHIFT = 12;
	private static int STEP_SHIFT = 4;
	private static int FIXED_ONE = 1 << FIXED_SHIFT;
	private static int FIXED_MASK = FIXED_ONE - 1;
	private static int POINT_LIMIT = 10000;
	public static final int MAX_VALUE = 0x7fffffff;
	public static final int NEG_MAX_VALUE = 0x80000001;

	/**
	 * @return true if the copy succeeded
	 */
	private boolean arrayCopySafe( Object src, int srcPos, Object dest, int destPos, int length )
	{
		// Any exception from the copy (null array, bad range or type mismatch) becomes false.
		// loadSettings keeps the name only when this returns true.
		try
		{
			System.arraycopy( src, srcPos, dest, destPos, length );
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Stores val big-endian, most significant byte first. Example: 0x01020304 becomes bytes 01 02
	 * 03 04 at pos to pos + 3.
	 */
	private void writeInt( byte[] buf, int pos, int val )
	{
		if ( pos + 3 > buf.length )
			return;

		buf[ pos ] = (byte) ( ( val >> 24 ) & 0xFF );
		buf[ pos + 1 ] = (byte) ( ( val >> 16 ) & 0xFF );
		buf[ pos + 2 ] = (byte) ( ( val >> 8 ) & 0xFF );
		buf[ pos + 3 ] = (byte) ( val & 0xFF );
	}

	/**
	 * Read a big-endian 32-bit integer.
	 * 
	 * @return the value, or 0 if the buffer is too short
	 */
	private int readInt( byte[] buf, int pos )
	{
		if ( pos + 3 > buf.length )
			return 0;

		// Each byte is masked with 0xFF before shifting so a negative byte can't sign-extend into
		// the higher bits. Example: bytes FF 00 00 01 give 0xFF000001.
		return ( ( ( buf[ pos ] & 0xFF ) << 24 ) | ( ( buf[ pos + 1 ] & 0xFF ) << 16 ) | ( ( buf[ pos + 2 ] & 0xFF ) << 8 ) | ( buf[ pos + 3 ] & 0xFF ) );
	}

	/**
	 * Write player identity and match state to record store slot 1.
	 * 
	 * @param quickGame
	 *                true for quick game, false for career
	 */
	private void saveGame( boolean quickGame )
	{
		// Fixed 68-byte layout that loadGame reads back at the same offsets. Bytes 0 to 2 hold the
		// player indices, 3 and 7 the tie-break and game scores, 11 the set, 12 to 43 the eight
		// statistics, 44 to 54 single-byte flags, 55 to 66 three set scores, and 67 the tie-break
		// flag.
		byte[] data = new byte[ 68 ];

		data[ 0 ] = playerOne;
		data[ 1 ] = playerTwo;
		data[ 2 ] = playerThree;

		writeInt( data, 3, tiebreakScore );
		writeInt( data, 7, gameScore );

		data[ 11 ] = currentSet;
		writeInt( data, 12, firstServesIn );
		writeInt( data, 16, secondServesIn );
		writeInt( data, 20, doubleFaults );
		writeInt( data, 24, pointsLost );
		writeInt( data, 28, unforcedErrors );
		writeInt( data, 32, netWinners );
		writeInt( data, 36, baselineWinners );
		writeInt( data, 40, winners );

		// flags are stored as single bytes
		data[ 44 ] = mode;
		data[ 45 ] = doublesMode ? (byte) 1 : 0;
		data[ 46 ] = tour;
		data[ 47 ] = scoringRule;
		data[ 48 ] = level;
		data[ 49 ] = court.autoRun ? (byte) 1 : 0;
		data[ 50 ] = quickPlay ? (byte) 1 : 0;
		data[ 51 ] = playerTurn ? (byte) 1 : 0;
		data[ 52 ] = opponentTurn ? (byte) 1 : 0;

		data[ 53 ] = hitCount;
		data[ 54 ] = serveSide;

		// Only the first three of the five set entries are stored; loadGame restores the same
		// three and leaves the others unchanged.
		writeInt( data, 55, setScores[ 0 ] );
		writeInt( data, 59, setScores[ 1 ] );
		writeInt( data, 63, setScores[ 2 ] );

		data[ 67 ] = inTiebreak ? (byte) 1 : 0;

		// Quick play and career each have their own store, so saving one leaves the other's
		// progress in place.
		if ( quickGame )
			writeStore( "qgsav", data );
		else
			writeStore( "tsav", data );
	}

	/**
	 * Read player identity and match state from record store slot 1.
	 * 
	 * @param quickGame
	 *                true for quick game, false for career
	 * @return true if the save was loaded, false if no save exists
	 */
	private boolean loadGame( boolean quickGame )
	{
		// readStore sets saveBytes, or sets it to null when the store is missing or unreadable.
		// That null is the only case reported as false here.
		if ( quickGame )
			readStore( "qgsav" );
		else
			readStore( "tsav" );

		if ( null == saveBytes )
			return false;

		playerOne = saveBytes[ 0 ];
		playerTwo = saveBytes[ 1 ];
		playerThree = saveBytes[ 2 ];

		tiebreakScore = readInt( saveBytes, 3 );
		gameScore = readInt( saveBytes, 7 );

		currentSet = saveBytes[ 11 ];
		firstServesIn = readInt( saveBytes, 12 );
		secondServesIn = readInt( saveBytes, 16 );
		doubleFaults = readInt( saveBytes, 20 );
		pointsLost = readInt( saveBytes, 24 );
		unforcedErrors = readInt( saveBytes, 28 );
		netWinners = readInt( saveBytes, 32 );
		baselineWinners = readInt( saveBytes, 36 );
		winners = readInt( saveBytes, 40 );

		// When play resumes from the menu, onKey goes on to startMatch, which sets mode again, so
		// on that path the stored mode byte is replaced.
		mode = saveBytes[ 44 ];
		doublesMode = saveBytes[ 45 ] == 1;
		tour = saveBytes[ 46 ];
		scoringRule = saveBytes[ 47 ];
		level = saveBytes[ 48 ];
		court.autoRun = saveBytes[ 49 ] == 1;
		quickPlay = saveBytes[ 50 ] == 1;
		playerTurn = saveBytes[ 51 ] == 1;
		opponentTurn = saveBytes[ 52 ] == 1;

		hitCount = saveBytes[ 53 ];
		serveSide = saveBytes[ 54 ];

		setScores[ 0 ] = readInt( saveBytes, 55 );
		setScores[ 1 ] = readInt( saveBytes, 59 );
		setScores[ 2 ] = readInt( saveBytes, 63 );

		inTiebreak = saveBytes[ 67 ] == 1;
		return true;
	}

	/**
	 * Persist user preferences (sound, music, hints, menu choices) and optional player name.
	 */
	private void saveSettings()
	{
		// The record is the 13 setting bytes followed by the name's bytes. With no name it is
		// exactly 13 bytes long.
		int nameLen = 0;
		if ( null != playerName )
			nameLen = playerName.length();

		// settings bytes followed by the player name
		byte[] data = new byte[ 13 + nameLen ];

		data[ 0 ] = soundOn ? (byte) 1 : 0;
		data[ 1 ] = musicOn ? (byte) 1 : 0;
		data[ 2 ] = hintsOn ? (byte) 1 : 0;
		data[ 3 ] = savedTour;
		data[ 4 ] = savedDoubles;
		data[ 5 ] = savedScoring;
		data[ 6 ] = savedLevel;
		data[ 7 ] = savedAutoRun;
		data[ 8 ] = savedCareerTour;
		data[ 9 ] = savedCareerDoubles;
		data[ 10 ] = savedCareerScoring;
		data[ 11 ] = savedCareerLevel;
		data[ 12 ] = savedCareerAutoRun;

		// The name is copied as the bytes from String.getBytes, after byte 12. loadSettings reads
		// everything past byte 12 back as the name.
		if ( 0 != nameLen )
			arrayCopySafe( playerName.getBytes(), 0, data, 13, nameLen );

		writeStore( "settings", data );
	}

	/**
	 * Restore persisted preferences; a missing or short record clears the saved name.
	 */
	private void loadSettings()
	{
		readStore( "settings" );

		// A missing or short record leaves every setting at its current value and only clears
		// savedName, so a new game asks for a name.
		if ( null == saveBytes || saveBytes.length < 13 )
		{
			savedName = null;
			return;
		}

		soundOn = saveBytes[ 0 ] == 1;
		musicOn = saveBytes[ 1 ] == 1;
		hintsOn = saveBytes[ 2 ] == 1;
		savedTour = saveBytes[ 3 ];
		savedDoubles = saveBytes[ 4 ];
		savedScoring = saveBytes[ 5 ];
		savedLevel = saveBytes[ 6 ];
		savedAutoRun = saveBytes[ 7 ];
		savedCareerTour = saveBytes[ 8 ];
		savedCareerDoubles = saveBytes[ 9 ];
		savedCareerScoring = saveBytes[ 10 ];
		savedCareerLevel = saveBytes[ 11 ];
		savedCareerAutoRun = saveBytes[ 12 ];

		// the player name follows the settings, at most 8 bytes
		int nameLen = saveBytes.length - 13;
		// The name length is whatever follows the 13 setting bytes. Example: an 18-byte record
		// gives 5 name bytes; name bytes past the eighth are dropped.
		if ( nameLen == 0 )
			return;

		if ( nameLen > 8 )
			nameLen = 8;

		byte[] nameBytes = new byte[ nameLen ];
		// Both savedName and playerName take the loaded name, so a new game can skip name entry.
		if ( arrayCopySafe( saveBytes, 13, nameBytes, 0, nameLen ) )
		{
			savedName = new String( nameBytes );
			playerName = savedName;
		}
	}

	/**
	 * Delete a persisted record store by name.
	 * 
	 * @param storeName
	 *                store identifier
	 */
	private void deleteStore( String storeName )
	{
		// Errors, such as deleting a store that doesn't exist, are ignored.
		if ( null == storeName )
			return;
		try
		{
			RecordStore.deleteRecordStore( storeName );
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Overwrite a persisted record store with data.
	 * 
	 * @param storeName
	 *                store identifier
	 * @param data
	 *                bytes to write
	 * @return true on success
	 */
	private boolean writeStore( String storeName, byte[] data )
	{
		RecordStore rs;
		rs = null;
		boolean result;
		result = true;

		if ( null == storeName || null == data )
			return false;
		try
		{
			try
			{
				// Deleting first means the reopened store is empty, so the single new record
				// becomes record 1, which readStore fetches. A failed delete, as when there is no
				// store yet, is ignored.
				RecordStore.deleteRecordStore( storeName );
			}
			catch ( Exception e )
			{
			}
			rs = RecordStore.openRecordStore( storeName, true );
			// Writing needs strictly more free space than the record's length; otherwise nothing
			// is added and false is returned.
			if ( rs.getSizeAvailable() > data.length )
			{
				rs.addRecord( data, 0, data.length );
			}
			else
				result = false;
		}
		catch ( Exception e )
		{
			result = false;
		}
		// The store is closed even after a failed write, and a failed close also reports false.
		try
		{
			if ( null != rs )
				rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			result = false;
		}

		return result;
	}

	/**
	 * Read a persisted store; sets saveBytes on success.
	 * 
	 * @param storeName
	 *                store identifier
	 * @return true on success
	 */
	private boolean readStore( String storeName )
	{
		RecordStore rs;
		rs = null;
		boolean result;
		result = true;

		if ( null == storeName )
			return false;
		try
		{
			rs = RecordStore.openRecordStore( storeName, false );
			// Only record 1 is read, matching the single record that writeStore leaves.
			saveBytes = rs.getRecord( 1 );
		}
		catch ( Exception e )
		{
			result = false;
		}
		try
		{
			if ( null != rs )
				rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			result = false;
		}
		// On any failure saveBytes is cleared, so callers can test it for null instead of checking
		// the return value.
		if ( !result )
			saveBytes = null;

		return result;
	}

	/**
	 * Reset text entry state. Called when initiating character input.
	 */
	public void resetTextInput()
	{
		letterPending = false;
		cursorPos = 0;
		letterIndex = 0;
		// -1 matches no digit, so the first key after a reset is never taken as a repeat.
		lastKey = -1;
		letterTime = System.currentTimeMillis();
		inputBuffer.delete( 0, inputBuffer.length() );
		textLength = 0;
	}

	/**
	 * Map a key and letter offset to the character from letters.
	 * 
	 * @param keyCode
	 *                keypad digit
	 * @param offset
	 *                letter offset on this key
	 */
	private char keyToChar( int keyCode, int offset )
	{
		// Each digit key 2 to 9 covers a run of letters: base is the first index and count how
		// many. Example: key 7 with offset 3 gives letters[15 + 3], 'S'; key 9 with offset 0 gives
		// 'W'.
		int base = 0;
		int count = 3;
		char result;
		result = 0;

		switch ( keyCode )
		{
		case 2:
			base = 0;
			break;
		case 3:
			base = 3;
			break;
		case 4:
			base = 6;
			break;
		case 5:
			base = 9;
			break;
		case 6:
			base = 12;
			break;
		case 7:
			base = 15;
			count = 4;
			break;
		case 8:
			base = 19;
			break;
		case 9:
			base = 22;
			count = 4;
			break;
		}

		// An offset at or past the key's count leaves result as 0, which typeKey treats as nothing
		// to insert.
		if ( offset < count )
			result = letters.charAt( base + offset );

		return result;
	}

	/**
	 * Number of letter cycles for keyCode. 7 and 9 have four letters.
	 */
	private int letterCount( int keyCode )
	{
		// Gives the number of letters on each key so typeKey can wrap letterIndex; keys without
		// letters return -1.
		switch ( keyCode )
		{
		case 7:
		case 9:
			return 4;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			return 3;
		}
		return -1;
	}

	/** Commit the in-progress letter typed into the input buffer. */
	private synchronized void commitLetter()
	{
		letterPending = false;

		// The cursor moves on but stops at maxLength - 1, the last slot, so committing never moves
		// it past the buffer's range.
		if ( cursorPos < maxLength - 1 )
			cursorPos++;

		letterIndex = 0;
	}

	/** Commit the current pending letter if its timeout has expired. */
	public synchronized void commitIfExpired()
	{
		// updateScreen calls this every frame while the name screen is shown, so a letter is fixed
		// 1000 ms after its last press even without another key.
		if ( letterPending && System.currentTimeMillis() - letterTime >= 1000 )
			commitLetter();
	}

	/**
	 * Insert or replace a character in the input buffer for the given keypad digit.
	 * 
	 * @param symbol
	 *                keypad digit 0 to 9
	 */
	public synchronized void typeKey( int symbol )
	{
		// if there is a pending letter, and sufficient time has passed, move cursor

		if ( letterPending && System.currentTimeMillis() - letterTime >= 1000 )
			commitLetter();

		// A key is accepted while the buffer has room, or when it is full but the same key is
		// cycling the pending last letter. Example: with 8 letters and H pending on key 4, another
		// 4 replaces H with I.
		if ( textLength < maxLength || ( textLength == maxLength && letterPending && symbol == lastKey ) )
		{
			// if letter is pending using different symbol, need to move cursor

			if ( letterPending && lastKey != symbol )
				commitLetter();

			// insert new character at the current index. character replaced if letter is pending

			char newChar = keyToChar( symbol, letterIndex );
			// A key with no letter at this offset stops here, before lastKey is updated.
			if ( newChar == 0 )
				return;

			// A pending letter is swapped in place, so repeated presses of one key cycle through
			// its letters without growing the text.
			if ( letterPending )
			{
				// replace the existing character

				inputBuffer.deleteCharAt( cursorPos );
				inputBuffer.insert( cursorPos, newChar );
			}

			else
			{
				// no letter pending. insert a new character

				inputBuffer.insert( cursorPos, newChar );
				textLength++;
			}

			// set up so that the next letter can be handled

			if ( symbol > 1 )
			{
				// The letter stays pending for another 1000 ms, and letterIndex moves to the key's
				// next letter, wrapping by letterCount. Key 7 goes 0, 1, 2, 3, 0.
				letterPending = true;
				letterTime = System.currentTimeMillis();

				// check for the next letter

				letterIndex++;
				if ( letterIndex >= letterCount( symbol ) )
					letterIndex = 0;
			}

			else if ( cursorPos < maxLength - 1 )
				cursorPos++;
		}
		// Recorded even when the buffer was full, so a later press of a different key is not seen
		// as a repeat.
		lastKey = (byte) symbol;
	}

	/** Remove the character before the cursor and shrink the input buffer. */
	public synchronized void backspace()
	{
		// Committing first fixes the letter at the cursor, so the cases below act on a settled
		// position.
		if ( letterPending )
		{
			commitLetter();
		}

		if ( textLength > 0 )
		{
			// At slot 0 the character under the cursor is removed, since there is none before it.
			if ( cursorPos == 0 )
			{
				inputBuffer.deleteCharAt( 0 );
			}

			else

			if ( cursorPos == textLength - 1 )
			{
				// On the last character, that character is removed and the post-decrement steps
				// the cursor back. Example: "ABC" with the cursor on C leaves "AB" with the cursor
				// on B.
				inputBuffer.deleteCharAt( cursorPos-- );
			}

			else
			{
				// Otherwise the character before the cursor is removed and the cursor follows.
				// Example: "ABC" with the cursor after C (slot 3) removes C and leaves the cursor
				// at 2.
				cursorPos--;
				inputBuffer.deleteCharAt( cursorPos );
			}
			textLength--;
		}
	}

	/**
	 * Handle key events while entering name text.
	 * 
	 * @param keyCode
	 *                key code passed from microedition
	 * @param gameAction
	 *                game action, used when keyCode is not positive
	 */
	public synchronized void handleKeyEvent( int keyCode, int gameAction )
	{
		if ( keyCode > 0 )
		{
			// Key codes 50 to 57 are '2' to '9'; subtracting '0' gives the digit that typeKey
			// expects. Other positive codes are ignored.
			switch ( keyCode )
			{
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				typeKey( keyCode - '0' );
				break;
			}
		}

		else
		{
			// Keys without a positive code are read as game actions. LEFT (2) and RIGHT (5) move
			// the cursor after committing the pending letter.
			switch ( gameAction )
			{
			case 2:
				if ( letterPending )
					commitLetter();
				// cursorPos is a byte, so a step below 0 is caught here and set back to 0.
				cursorPos--;
				if ( cursorPos < 0 )
					cursorPos = 0;
				break;
			case 5:
				if ( letterPending )
					commitLetter();
				cursorPos++;
				// Moving right stops at the last slot and at the end of the text, so the cursor
				// can sit one slot past the last character but no further.
				if ( cursorPos >= maxLength )
					cursorPos = (byte) ( maxLength - 1 );
				else if ( cursorPos > textLength )
					cursorPos = textLength;
				break;
			}
		}
	}

	public void drawInputText( Graphics dc, int x, int y )
	{
		Font font = normalFont;

		int xPos;
		int i;
		int charWidth;
		xPos = 0;

		dc.setColor( 0xABA6AB );
		dc.drawString( inputBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT );
		// The text itself is drawn in one call; this loop only adds up character widths to find
		// where the cursor underline goes.
		for ( i = 0; i <= textLength; i++ )
		{
			// The slot just after the text holds no character, so a fixed 7-pixel width is
			// underlined there.
			if ( i == textLength )
			{
				charWidth = 7;
			}

			else
				charWidth = font.charWidth( inputBuffer.charAt( i ) );
			if ( i == cursorPos )
			{
				dc.drawLine( x + xPos, y + font.getHeight(), x + xPos + charWidth, y + font.getHeight() );
			}

			xPos += charWidth;
		}
	}

	/**
	 * Load an application resource file as a Nokia tone sound.
	 * 
	 * @param path
	 *                resource path
	 * @param size
	 *                sound data size in bytes
	 */
	private Sound loadSound( String path, int size )
	{
		DataInputStream st;
		st = null;
		int offset;
		offset = 0;

		byte[] buffer = null;
		Sound result;
		result = null;
		int readlen;
		try
		{
			// Reads up to size bytes from the resource. The loop stops at the end of the stream or
			// once the buffer is full.
			st = new DataInputStream( this.getClass().getResourceAsStream( path ) );
			if ( null == st )
				return null;
			buffer = new byte[ size ];

			do
			{
				readlen = st.read( buffer, offset, buffer.length - offset );
				offset += readlen;
			}

			while ( readlen != -1 && offset < buffer.length );
			// The buffer is handed to the platform Sound as tone data. Any exception along the way
			// makes the method return null.
			result = new Sound( buffer, Sound.FORMAT_TONE );
			result.setGain( 150 );
			st.close();
			return result;
		}
		catch ( Exception e )
		{
		}
		return result;
	}

	/**
	 * Create a MIDI player for an application resource file.
	 * 
	 * @param path
	 *                resource path
	 */
	private Player loadMidi( String path )
	{
		try
		{
			// The player is created unrealized; startPlayer realizes and prefetches it when it is
			// first played.
			return Manager.createPlayer( this.getClass().getResourceAsStream( path ), "audio/midi" );
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * Play a sound if the settings allow it for this kind of sound.
	 * 
	 * @param sound
	 *                the sound to play
	 * @param priority
	 *                1 follows the music setting, 0 and 2 to 6 follow the sound setting
	 */
	protected void playSound( Sound sound, int priority )
	{
		// Priority 1 plays only with music on; 0 and 2 to 6 play only with sound on.
		// triggerMessage plays the beep at priority 6, so it follows the sound setting; a priority
		// outside these values never plays.
		if ( musicOn && priority == 1 )
			if ( null != sound )
				sound.play( 1 );
		if ( soundOn )
		{
			switch ( priority )
			{
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			{
				if ( null != sound )
					sound.play( 1 );
				break;
			}
			}
		}
	}

	/**
	 * Play a track if the settings allow it for this kind of track.
	 * 
	 * @param track
	 *                the track to play
	 * @param priority
	 *                1 follows the music setting, 0 and 2 to 5 follow the sound setting
	 */
	protected void playMusic( Player track, int priority )
	{
		// Every call in this file passes 0, 2, 3, 4 or 5, so the theme, startup, win, lose and
		// victory tracks all follow the sound setting rather than the music setting.
		if ( musicOn && priority == 1 )
			if ( null != track )
				startPlayer( track );

		if ( soundOn )
		{
			switch ( priority )
			{
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			{
				if ( null != track )
					startPlayer( track );
				break;
			}
			}
		}
	}

	/** Realize, prefetch, and start a previously loaded MIDI Player. */
	private void startPlayer( Player track )
	{
		// The player is stepped through realize and prefetch before start. Any exception, such as
		// a track that can't be realized, leaves it silent.
		try
		{
			track.realize();
			track.prefetch();
			track.start();
		}
		catch ( Exception e )
		{
		}
	}

	/** Stop and deallocate a MIDI Player. */
	private void stopPlayer( Player track )
	{
		if ( null == track )
			return;
		try
		{
			// deallocate releases the prefetched resources, so a later startPlayer prefetches the
			// track again.
			track.stop();
			track.deallocate();
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Load any application resource files that aren't loaded already. Exits the application if one fails.
	 * 
	 * @param newType
	 *                unused; the tour of the current canvas decides which player images are loaded
	 */
	public static void loadImages( byte newType )
	{
		try
		{
			// Each image is loaded only while its field is null, so the calls at each match start
			// or resume load only what is still missing.
			if ( null == ballImage )
				ballImage = Image.createImage( "/ball.png" );

			if ( null == stadiumImage )
				stadiumImage = Image.createImage( "/stadium.png" );

			// The tour is read from the application's current canvas, so one set of player sheets
			// is loaded per match. Changing the tour later loads the other set as well.
			if ( Tennis.instance.canvas.tour == 0 )
			{
				if ( null == homeMaleFront )
					homeMaleFront = Image.createImage( "/hmf.png" );

				if ( null == homeMaleRun )
					homeMaleRun = Image.createImage( "/hmr.png" );

				if ( null == homeMaleSmash )
					homeMaleSmash = Image.createImage( "/hms.png" );

				if ( null == homeMaleOther )
					homeMaleOther = Image.createImage( "/hmo.png" );

				if ( null == otherMaleOther )
					otherMaleOther = Image.createImage( "/omo.png" );

				if ( null == otherMaleSmash )
					otherMaleSmash = Image.createImage( "/oms.png" );
			}
			else
			{
				if ( null == homeFemaleFront )
					homeFemaleFront = Image.createImage( "/hff.png" );

				if ( null == homeFemaleRun )
					homeFemaleRun = Image.createImage( "/hfr.png" );

				if ( null == homeFemaleSmash )
					homeFemaleSmash = Image.createImage( "/hfs.png" );

				if ( null == homeFemaleOther )
					homeFemaleOther = Image.createImage( "/hfo.png" );

				if ( null == otherFemaleOther )
					otherFemaleOther = Image.createImage( "/ofo.png" );

				if ( null == otherFemaleSmash )
					otherFemaleSmash = Image.createImage( "/ofs.png" );
			}

			if ( null == digitsImage )
				digitsImage = Image.createImage( "/display.png" );

			if ( null == linesmanImage )
				linesmanImage = Image.createImage( "/linesman.png" );

			// The .dat resources are also loaded through Image.createImage, so they must be in an
			// image format the platform decodes.
			if ( null == homeFaceData )
				homeFaceData = Image.createImage( "/hf_s.dat" );

			if ( null == homeRunData )
				homeRunData = Image.createImage( "/hr_s.dat" );

			if ( null == homeSmashData )
				homeSmashData = Image.createImage( "/hs_s.dat" );

			if ( null == homeOtherData )
				homeOtherData = Image.createImage( "/ho_s.dat" );

			if ( null == outSideData1 )
				outSideData1 = Image.createImage( "/os1s.dat" );

			if ( null == outSideData2 )
				outSideData2 = Image.createImage( "/os2s.dat" );
		}

		catch ( Exception e )
		{
			// A failure on any single image ends the application through Tennis.instance.exit().
			Tennis.instance.exit();
		}
	}

	/**
	 * Has an empty body; hideNotify, keyPressed and updateState call it when play stops.
	 */
	public static void resetAudio()
	{
	}

	/**
	 * Initialize the menu state so that it displays properly.
	 * 
	 * @param state
	 *                state to enter
	 */
	public void buildMenu( int state )
	{
		// Every rebuild starts with the cursor on the first row.
		prevCursor = 0;
		cursor = 0;

		// All rows are cleared to 100 first, so rows left over from a longer menu are not drawn.
		for ( int i = menuItems.length - 1; i >= 0; i-- )
			menuItems[ i ] = 100;

		// Row values are text indices. onKey dispatches on them on screen 0, so a row's text index
		// also selects its action there.
		switch ( state )
		{
		case 0:
			// With a match suspended the rows are 17 (resume), 5, 4 and 18 (save). Otherwise they
			// are 1 (quick play), 2 (career), 4 (the sound options), 5, 6 and 7 (exit), as onKey
			// handles them.
			if ( altMenu )
			{
				// suspend menu

				menuItems[ 0 ] = 17;
				menuItems[ 1 ] = 5;
				menuItems[ 2 ] = 4;
				menuItems[ 3 ] = 18;
				menuCount = 4;
				break;
			}

			// start menu

			menuItems[ 0 ] = 1;
			menuItems[ 1 ] = 2;
			menuItems[ 2 ] = 4;
			menuItems[ 3 ] = 5;
			menuItems[ 4 ] = 6;
			menuItems[ 5 ] = 7;
			menuCount = 6;
			break;
		// The quick-play and career screens share two rows: start a new match or continue a saved
		// one.
		case 1:
		case 2:
			menuItems[ 0 ] = 9;
			menuItems[ 1 ] = 10;
			menuCount = 2;
			break;
		case 4:
			// Text 24 or 25 shows each toggle's state; toggleSetting flips between them and reads
			// 24 as on.
			menuItems[ 0 ] = soundOn ? (short) 24 : (short) 25;
			menuItems[ 1 ] = musicOn ? (short) 24 : (short) 25;
			// The third row, for editing the name, is offered only once a name has been saved.
			if ( null != savedName )
			{
				// a saved player name can be edited
				menuItems[ 2 ] = 178;
				menuCount = 3;
				break;
			}

			menuCount = 2;
			break;
		case 5:
			menuItems[ 0 ] = 15;
			menuItems[ 1 ] = 16;
			menuCount = 2;
			break;
		// Restores the saved choices for the chosen mode, then shows page 1 of the options. state
		// is changed to 26 so setScreen shows the options screen.
		case 9:
			// first page of the match options, restored from the saved choices
			phase = 1;
			if ( quickPlay )
			{
				tour = savedTour;
				doublesMode = savedDoubles == 1;
				scoringRule = savedScoring;
				level = savedLevel;
				court.autoRun = savedAutoRun == 1;
			}

			else
			{
				tour = savedCareerTour;
				doublesMode = savedCareerDoubles == 1;
				scoringRule = savedCareerScoring;
				level = savedCareerLevel;
				court.autoRun = savedCareerAutoRun == 1;
			}

			menuItems[ 0 ] = 27;
			menuItems[ 1 ] = 28;
			menuCount = 2;
			state = 26;
			break;
		// Page 2 rows are scoring (30), level (31) and auto-run (29). Quick singles shows all
		// three; quick doubles drops auto-run and forces it off; career doubles keeps only
		// scoring. Career singles counts two rows, but onKey steers the cursor between rows 0 and
		// 2, skipping level.
		case 26:
			menuItems[ 0 ] = 30;
			menuItems[ 1 ] = 31;
			menuItems[ 2 ] = 29;
			if ( quickPlay )
			{
				if ( doublesMode )
				{
					menuCount = 2;
					court.autoRun = false;
					break;
				}

				menuCount = 3;
				break;
			}

			if ( doublesMode )
			{
				menuCount = 1;
				court.autoRun = false;
				break;
			}

			menuCount = 2;
			break;
		}

		// setScreen runs last so nextScreen comes from the final state, which for screen 26
		// depends on quickPlay.
		setScreen( state );
	}

	/**
	 * Keep whether the match was won and show the match statistics.
	 * 
	 * @param won
	 *                new value
	 */
	private void showStatistics( boolean won )
	{
		matchWon = won;
		// Screen 8 draws the statistics, and its footer uses matchWon to choose the left label.
		setScreen( 8 );
	}

	/**
	 * Update the display and keep track of the screen to return to.
	 * 
	 * @param newScreen
	 *                new screen
	 */
	private void setScreen( int newScreen )
	{
		// Sets where the back key leads: the top screens lead nowhere (-2), the sub-menus of the
		// start menu back to 0, the pages of screen 5 back to 5, and the options back to the
		// quick-play or career screen.
		switch ( newScreen )
		{
		case -1:
		case 0:
			nextScreen = -2;
			break;
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
			nextScreen = 0;
			break;
		case 15:
		case 16:
			nextScreen = 5;
			break;
		case 26:
			nextScreen = quickPlay ? 1 : 2;
			break;
		// Name entry returns to the screen it was opened from, read here before screen is
		// replaced.
		case 173:
			nextScreen = screen;
			break;
		// The no-save message returns to the quick-play screen when opened from screen 1, and to
		// the career screen otherwise.
		case 174:
			nextScreen = screen == 1 ? 1 : 2;
			break;
		}

		screen = newScreen;
		screenDrawn = false;
	}

	private void initGame()
	{
		// The buffer, the menu array and the texts must exist before loadSettings and the first
		// draw. maxLength caps names at 8 characters, matching the 8 bytes loadSettings keeps.
		altMenu = false;
		maxLength = 8;
		inputBuffer = new StringBuffer();
		textLength = 0;
		menuItems = new short[ 7 ];
		loadTexts();
		loadSettings();
		try
		{
			titleImage = Image.createImage( "/kuju.png" );
		}
		catch ( Exception e )
		{
		}
		phase = 1;
		lastTransitionTime = System.currentTimeMillis();
		// Screen -1 with phase 1 starts the intro that updateScreen steps through.
		setScreen( -1 );
	}

	/**
	 * Read the game texts and the player name lists. Lines of a multi-line text are separated by ';'.
	 */
	private void loadTexts()
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream( this.getClass().getResourceAsStream( "/en.utf" ) );
			// Each of the 221 texts is a short line count followed by that many UTF strings. The
			// lines of a multi-line text are joined with ';' after each line, including the last.
			// Example: two lines "A" and "B" give "A;B;".
			texts = new String[ 221 ];
			for ( int i = 0; i < 221; i++ )
			{
				texts[ i ] = "";
				short lineCount = stream.readShort();
				// maxGames is the number of lines in text 166 minus 7; it bounds scrolling on
				// screen 15.
				if ( i == 166 )
					maxGames = lineCount - 7;

				for ( int line = 0; line < lineCount; line++ )
				{
					texts[ i ] = texts[ i ] + stream.readUTF();
					if ( lineCount > 1 )
						texts[ i ] = texts[ i ] + ";";
				}
			}

			// Each name entry is a short flag, followed by the string only when the flag is
			// positive; otherwise the entry stays null.
			names = new String[ 15 ];
			for ( int i = 0; i < 15; i++ )
			{
				if ( stream.readShort() > 0 )
					names[ i ] = stream.readUTF();
			}

			altNames = new String[ 15 ];
			for ( int i = 0; i < 15; i++ )
			{
				if ( stream.readShort() > 0 )
					altNames[ i ] = stream.readUTF();
			}
		}
		catch ( Exception e )
		{
		}
		finally
		{
			try
			{
				if ( null != stream )
					stream.close();
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Toggle a sound option or start editing the saved name on the options menu.
	 * 
	 * @param index
	 *                selected menu row
	 */
	private void toggleSetting( int index )
	{
		// Only the first two rows hold an on/off value; their text flips between 24 and 25.
		if ( index < 2 )
			menuItems[ index ] = menuItems[ index ] == 24 ? (short) 25 : (short) 24;

		// The switch reads cursor, which every caller passes as index.
		switch ( cursor )
		{
		case 0:
			soundOn = menuItems[ index ] == 24;
			break;
		case 1:
			musicOn = menuItems[ index ] == 24;
			break;
		// Name editing preloads the saved name; resetTextInput has already put the cursor at slot
		// 0.
		case 2:
			resetTextInput();
			inputBuffer.append( savedName );
			textLength = (byte) savedName.length();
			setScreen( 173 );
			break;
		}
	}

	/**
	 * Handle a key on the menu screens.
	 */
	public void onKey( int keyCode, int gameAction, boolean held )
	{
		// Three branches: select (FIRE with a negative key code, or key code -6), back (-7), and
		// any other key as navigation.
		if ( gameAction == 8 && keyCode < 0 || keyCode == -6 )
		{
			switch ( screen )
			{
			case 0:
				switch ( menuItems[ cursor ] )
				{
				case 1:
				case 2:
					// Row value 1 is quick play and 2 career. The same value is also the screen
					// buildMenu shows.
					quickPlay = menuItems[ cursor ] == 1;
					buildMenu( menuItems[ cursor ] );
					break;
				case 4:
					buildMenu( 4 );
					break;
				case 5:
					buildMenu( 5 );
					break;
				case 6:
					menuScroll = 0;
					setScreen( 6 );
					break;
				case 7:
					Tennis.instance.exit();
					break;
				// Resume reloads any images still missing and returns to the saved mode.
				case 17:
					loadImages( tour );
					restoreMode();
					break;
				// buildMenu(18) matches no case, so it only clears the rows and shows screen 18,
				// the save confirmation.
				case 18:
					buildMenu( 18 );
					break;
				}
				break;
			case 1:
			case 2:
				switch ( cursor )
				{
				// A new game asks for a name first when none has been saved; otherwise it opens
				// the match options.
				case 0:
					playerName = savedName;
					if ( null == playerName )
					{
						resetTextInput();
						setScreen( 173 );
						break;
					}
					buildMenu( 9 );
					break;
				case 1:
					// Continue starts from the saved state with newGame false, so scores and
					// statistics are kept. Without a save, the no-save screen appears.
					if ( loadGame( quickPlay ) )
					{
						loadImages( tour );
						startMatch( 2949, level, false );
						break;
					}
					setScreen( 174 );
					break;
				}
				break;
			case 4:
				toggleSetting( cursor );
				break;
			case 5:
				if ( menuItems[ cursor ] == 15 )
				{
					selectedName = null;
					menuScroll = 0;
					selectedName = texts[ 166 ];
					setScreen( 15 );
					break;
				}
				menuScroll = 0;
				setScreen( 16 );
				break;
			case 8:
				// On the statistics screen, select continues a career. A win moves to the next
				// level with new opponents from allocBit; a loss replays the same level. A win
				// past level 6 clears usedBits and stays here, and a loss at level 6 does nothing.
				if ( !quickPlay )
				{
					if ( matchWon )
					{
						// next career level with new opponents
						level++;
						playerTwo = allocBit();
						if ( doublesMode )
							playerThree = allocBit();
						if ( level > 6 )
						{
							usedBits = 0;
							return;
						}
					}
					else if ( level == 6 )
						return;

					loadImages( tour );
					startMatch( 2949, level, true );
				}
				break;
			// Confirming the save stores the match, leaves the suspend state and shows the start
			// menu again.
			case 18:
				altMenu = false;
				saveGame( quickPlay );
				buildMenu( 0 );
				break;
			case 26:
				// Page 1 moves to page 2. On page 2, select starts the match, and a career begins
				// at level 0.
				if ( phase == 1 )
				{
					phase = 2;
					buildMenu( 26 );
					break;
				}
				if ( !quickPlay )
					level = 0;
				loadImages( tour );
				startMatch( 2949, level, true );
				break;
			case 173:
				// A non-empty name becomes both the current and the saved name. Entry from the
				// options screen returns there; any other entry goes on to the match options.
				if ( inputBuffer.length() > 0 )
				{
					playerName = inputBuffer.toString();
					savedName = playerName;
					if ( nextScreen != 4 )
					{
						buildMenu( 9 );
						break;
					}
					buildMenu( nextScreen );
					break;
				}
				// With an empty buffer, select is passed on as a key event, where it has no
				// effect.
				handleKeyEvent( keyCode, gameAction );
				break;
			}
		}
		else if ( keyCode == -7 )
		{
			// Back from most sub-screens rebuilds the screen stored in nextScreen.
			switch ( screen )
			{
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 9:
			case 15:
			case 16:
			case 174:
				buildMenu( nextScreen );
				break;
			// Back on the statistics screen: after a career win below level 6 the screen stays.
			// Finishing the career deletes the career save, and a quick match deletes the quick
			// save. A career loss below level 6 keeps its save, so the level can be retried.
			case 8:
				altMenu = false;
				if ( matchWon && !quickPlay )
				{
					if ( !quickPlay && level >= 6 )
					{
						deleteStore( "tsav" );
						buildMenu( 0 );
						return;
					}
					break;
				}
				if ( quickPlay )
					deleteStore( "qgsav" );
				else if ( level >= 6 )
					deleteStore( "tsav" );
				buildMenu( 0 );
				return;
			case 18:
				buildMenu( 0 );
				break;
			// On page 2, back returns to page 1 through buildMenu(9), which reloads the saved
			// choices. On page 1 it goes to nextScreen.
			case 26:
				if ( phase == 2 )
				{
					buildMenu( 9 );
					break;
				}
				buildMenu( nextScreen );
				break;
			// Back deletes a character, and leaves name entry only once the buffer is empty.
			case 173:
				if ( inputBuffer.length() > 0 )
				{
					backspace();
					break;
				}
				buildMenu( nextScreen );
				break;
			}
		}
		else
		{
			switch ( screen )
			{
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 9:
			case 26:
				// UP (1) and DOWN (6) move the cursor with wrap-around, remembering the old row so
				// drawMenuItems can redraw just the two rows involved.
				if ( gameAction == 1 )
				{
					prevCursor = cursor;
					cursor--;
					if ( cursor < 0 )
					{
						// Wrapping up from row 0 in career singles lands on row 2, not on the
						// skipped level row.
						cursor = (byte) ( menuCount - 1 );
						if ( screen == 26 && phase == 2 && !quickPlay && !doublesMode && cursor == 1 )
							cursor = 2;
					}
					// the level row is skipped in career singles
					if ( screen == 26 && phase == 2 && !quickPlay && !doublesMode && cursor == 1 )
						cursor = 0;
				}
				else if ( gameAction == 6 )
				{
					prevCursor = cursor;
					cursor++;
					if ( cursor > menuCount - 1 )
						cursor = 0;
					if ( screen == 26 && phase == 2 && !quickPlay && !doublesMode && cursor == 1 )
						cursor = 2;
				}

				// LEFT steps the value under the cursor down and RIGHT steps it up, each wrapping.
				// Every change is copied to the quick-play or career saved field so it persists.
				if ( gameAction == 2 )
				{
					if ( screen == 26 )
					{
						if ( phase == 1 )
						{
							switch ( menuItems[ cursor ] )
							{
							case 27:
								// tour has two values, 0 and 1.
								tour--;
								if ( tour < 0 )
									tour = 1;
								if ( quickPlay )
									savedTour = tour;
								else
									savedCareerTour = tour;
								break;
							case 28:
								doublesMode = !doublesMode;
								if ( quickPlay )
									savedDoubles = doublesMode ? (byte) 1 : 0;
								else
									savedCareerDoubles = doublesMode ? (byte) 1 : 0;
								break;
							}
						}
						else if ( phase == 2 )
						{
							switch ( menuItems[ cursor ] )
							{
							case 29:
								court.autoRun = !court.autoRun;
								if ( quickPlay )
									savedAutoRun = court.autoRun ? (byte) 1 : 0;
								else
									savedCareerAutoRun = court.autoRun ? (byte) 1 : 0;
								break;
							case 30:
								// scoringRule cycles through 0 to 3, which checkSetWinner maps to
								// 3, 5, 1 and 2.
								scoringRule--;
								if ( scoringRule < 0 )
									scoringRule = 3;
								if ( quickPlay )
									savedScoring = scoringRule;
								else
									savedCareerScoring = scoringRule;
								break;
							case 31:
								// level moves in steps of 2 over 0, 2 and 4. Example: 0 - 2 = -2
								// wraps to 4.
								level -= 2;
								if ( level < 0 )
									level = 4;
								if ( quickPlay )
									savedLevel = level;
								else
									savedCareerLevel = level;
								break;
							}
						}
					}
					else if ( screen == 4 )
						toggleSetting( cursor );
				}
				else if ( gameAction == 5 )
				{
					if ( screen == 26 )
					{
						if ( phase == 1 )
						{
							switch ( menuItems[ cursor ] )
							{
							case 27:
								tour++;
								if ( tour > 1 )
									tour = 0;
								if ( quickPlay )
									savedTour = tour;
								else
									savedCareerTour = tour;
								break;
							case 28:
								doublesMode = !doublesMode;
								if ( quickPlay )
									savedDoubles = doublesMode ? (byte) 1 : 0;
								else
									savedCareerDoubles = doublesMode ? (byte) 1 : 0;
								break;
							}
						}
						else if ( phase == 2 )
						{
							switch ( menuItems[ cursor ] )
							{
							case 29:
								court.autoRun = !court.autoRun;
								if ( quickPlay )
									savedAutoRun = court.autoRun ? (byte) 1 : 0;
								else
									savedCareerAutoRun = court.autoRun ? (byte) 1 : 0;
								break;
							case 30:
								scoringRule++;
								if ( scoringRule > 3 )
									scoringRule = 0;
								if ( quickPlay )
									savedScoring = scoringRule;
								else
									savedCareerScoring = scoringRule;
								break;
							case 31:
								level += 2;
								if ( level > 4 )
									level = 0;
								if ( quickPlay )
									savedLevel = level;
								else
									savedCareerLevel = level;
								break;
							}
						}
					}
					else if ( screen == 4 )
						toggleSetting( cursor );
				}
				break;
			case 6:
			case 15:
			case 16:
				// Scrolling pages move 7 lines at a time, bounded by maxGames on screen 15 and by
				// 7 elsewhere.
				if ( gameAction == 1 )
				{
					menuScroll -= 7;
					if ( menuScroll < 0 )
						menuScroll = 0;
					break;
				}
				if ( gameAction == 6 )
				{
					menuScroll += 7;
					int limit = screen == 15 ? maxGames : 7;
					if ( menuScroll > limit )
						menuScroll = limit;
				}
				break;
			case 173:
				handleKeyEvent( keyCode, gameAction );
				break;
			}
		}
	}

	/**
	 * Advance the intro sequence and the name entry timer.
	 */
	public void updateScreen( int step, boolean held )
	{
		// Only screen -1 (the intro) and screen 173 (name entry) have timed work here.
		long now = System.currentTimeMillis();
		switch ( screen )
		{
		case -1:
		{
			// Phase 3 loads the menu images and opens the start menu after 5000 ms.
			if ( phase == 3 )
			{
				try
				{
					if ( null == backgroundImage )
						backgroundImage = Image.createImage( "/uibg.png" );
					if ( null == arrowsImage )
						arrowsImage = Image.createImage( "/arrows.png" );
					if ( null == pointerImage )
						pointerImage = Image.createImage( "/pt.png" );
				}
				catch ( Exception e )
				{
				}
				if ( now - lastTransitionTime > 5000 )
					buildMenu( 0 );
				break;
			}

			// During phase 1 the first logo is shown, and the picture for phase 2 is loaded.
			if ( phase == 1 )
			{
				try
				{
					if ( null == splashImage )
						splashImage = Image.createImage( "/dhruva.png" );
				}
				catch ( Exception e )
				{
				}
			}

			// Phase 1 lasts 3300 ms and phase 2 lasts 4000 ms before the next phase starts.
			int delay = phase == 1 ? 3300 : 4000;
			if ( now - lastTransitionTime > delay )
			{
				phase++;
				// Entering phase 2 replaces the first logo with the title and loads the audio. An
				// exception skips the remaining loads in this block, and the catch ignores it.
				if ( phase == 2 )
				{
					try
					{
						titleImage = Image.createImage( "/title.png" );
						themeMidi = loadMidi( "/theme.mid" );
						hitSound = loadSound( "/hit.ott", 23 );
						hitSound.setGain( 255 );
						winMidi = loadMidi( "/win.mid" );
						loseMidi = loadMidi( "/lose.mid" );
						victoryMidi = loadMidi( "/victory.mid" );
						startupMidi = loadMidi( "/startup.mid" );
						// A tone Sound built from 880 and 800, used as the beep that
						// triggerMessage plays.
						beepSound = new Sound( 880, 800L );
						beepSound.setGain( 180 );
					}
					catch ( Exception e )
					{
					}
				}
				else if ( phase == 3 )
					playMusic( themeMidi, 0 );

				// Each new phase restarts the clock and forces a redraw.
				lastTransitionTime = System.currentTimeMillis();
				screenDrawn = false;
			}

			// the progress bar advances every other 200ms
			if ( ( now - lastTransitionTime ) / 200 % 2 == 1 )
				break;

			// The bar grows over 3800 ms, reaching 165 px before phase 2 ends. Updates are skipped
			// in every odd 200 ms window, so it advances in steps. Example at 500 ms: 500 / 200 =
			// 2 is even, so the width is 500 * 165 / 3800 = 21.
			splashProgress = (int) ( now - lastTransitionTime ) * 165 / 3800;
			if ( splashProgress > 165 )
				splashProgress = 165;
			break;
		}
		case 173:
			commitIfExpired();
			break;
		}
	}

	/**
	 * Draw a ';' separated text, one line per row, starting at the current scroll position.
	 */
	private void drawMultiline( String text, int x, int y, Graphics dc )
	{
		if ( null == text )
			return;

		int startIndex, chunkSize;
		startIndex = 0;
		int skipCount = 0;

		// The three scrolling screens draw in grey inside their box; other callers draw in white
		// with the clip reset to the whole screen.
		boolean scrollPage = screen == 15 || screen == 16 || screen == 6;
		int maxItems = 7;
		int yPos = y;

		char[] title = text.toCharArray();
		if ( null == title )
			return;

		// Line spacing is 13 px on screens taller than 204 px and 17 px otherwise.
		int jump = screenHeight > 204 ? 13 : 17;

		if ( scrollPage )
			dc.setColor( 0xABA6AB );
		else
		{
			dc.setColor( 0xFFFFFF );
			dc.setClip( 0, 0, screenWidth, screenHeight );
		}

		dc.setFont( normalFont );

		while ( skipCount < menuScroll )
		{
			// skip the lines above the scroll position

			startIndex += text.indexOf( ';', startIndex ) - startIndex + 1;
			// Each pass moves startIndex to just after the next ';', so menuScroll lines are
			// skipped.
			skipCount++;
		}

		// At most 7 lines are drawn, stopping at the end of the text.
		for ( int i = menuScroll; i < menuScroll + maxItems && startIndex < title.length; i++ )
		{
			// a text without any ';' is drawn whole

			chunkSize = text.indexOf( ';', startIndex ) - startIndex;
			// A text without ';' makes indexOf return -1, so on the first line the whole text is
			// drawn.
			if ( i == 0 && chunkSize == -1 )
				chunkSize = title.length;

			// An x of 0 centres each line on the screen; any other x left-aligns the lines at x.
			if ( x != 0 )
			{
				if ( chunkSize > 0 )
					dc.drawChars( title, startIndex, chunkSize, x, yPos, Graphics.TOP | Graphics.LEFT );
			}

			else if ( chunkSize > 0 )
				dc.drawChars( title, startIndex, chunkSize, screenWidth >> 1, yPos, Graphics.HCENTER | Graphics.TOP );

			// Steps past the line and its ';' to the start of the next line.
			startIndex += chunkSize + 1;
			yPos += jump;
		}

		// Both arrows are first drawn from their dim frames, then replaced by the bright frame
		// when there is text above or below the current page.
		if ( scrollPage && null != arrowsImage )
		{
			int numItems = screen == 15 ? maxGames : 7;

			dc.setClip( 82, 52, 13, 8 );
			dc.drawImage( arrowsImage, 69, 31, Graphics.TOP | Graphics.LEFT );
			dc.setClip( 82, 161, 13, 8 );
			dc.drawImage( arrowsImage, 82, 140, Graphics.TOP | Graphics.LEFT );

			if ( menuScroll > 0 )
			{
				// active up arrow when there is text above

				dc.setClip( 82, 52, 13, 8 );
				dc.drawImage( arrowsImage, 69, 39, Graphics.TOP | Graphics.LEFT );
			}

			if ( menuScroll < numItems )
			{
				// active down arrow when there is more text

				dc.setClip( 82, 161, 13, 8 );
				dc.drawImage( arrowsImage, 82, 148, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	/**
	 * Draw text with the bitmap font from the display image.
	 */
	private void drawText( String subString, int x, int y, Graphics g )
	{
		int index;
		int loop;
		int charXOffset;
		int charWidth;
		loop = subString.length();
		subString = subString.toUpperCase();

		for ( int i = 0; i < loop; i++ )
		{
			// Each character is looked up in letters. Characters not found, such as spaces and
			// digits, advance x by 2 px without drawing.
			index = letters.indexOf( subString.substring( i, i + 1 ) );
			if ( index != -1 )
			{
				// While loading, the smaller letters from the other atlas row are used.
				if ( mode == MODE_LOADING )
				{
					charWidth = widthsSmall[ index + 1 ] - widthsSmall[ index ];

					if ( index > widthsSmall.length )
						return;

					charXOffset = widthsSmall[ index ];
				}

				else
				{
					charWidth = widthsStd[ index + 1 ] - widthsStd[ index ];

					if ( index > widthsStd.length )
						return;

					charXOffset = widthsStd[ index ];
				}

				// The clip is the glyph's box, 7 px tall, so drawing the whole atlas shifted by
				// the glyph's x shows only that glyph.
				g.setClip( x, y, charWidth, 7 );

				// The two atlas rows differ only in their y offset: 129 for the standard font and
				// 136 for the small one.
				if ( null != digitsImage && mode != MODE_LOADING )
					g.drawImage( digitsImage, x - charXOffset, ( y - 129 ), Graphics.TOP | Graphics.LEFT );
				else if ( null != digitsImage )
					g.drawImage( digitsImage, x - charXOffset, ( y - 136 ), Graphics.TOP | Graphics.LEFT );

				// Glyphs are separated by 1 px.
				x += charWidth + 1;
			}

			else
				x += 2;
		}
	}

	private void clearBackground( Graphics g )
	{
		// The background image is centred over a black fill, so screens wider than the image get
		// black margins.
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, screenWidth, screenHeight );

		if ( null != backgroundImage )
			g.drawImage( backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER );
	}

	private void drawHeader( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );

		g.setFont( boldFont );

		g.setColor( 0x3B9B09 );
		int top = screenHeight * 5 / 100;
		// The title is the text with the screen's own number. Name entry and the no-save screen
		// show the title of the screen they return to.
		if ( screen != 174 && screen != 173 )
		{
			if ( null != texts[ screen ] )
				g.drawString( texts[ screen ], screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER );
		}

		else if ( null != texts[ nextScreen ] )
			g.drawString( texts[ nextScreen ], screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER );
	}

	private void drawFooter( Graphics g )
	{
		g.setFont( normalFont );
		g.setClip( 0, 0, screenWidth, screenHeight );
		// The left label is chosen per screen and drawn first, then the right label.
		String text = "";

		switch ( screen )
		{
		case 0:
		case 1:
		case 2:
		case 5:
			text = texts[ 20 ];
			break;
		case 4:
			text = texts[ 179 ];
			break;
		// On the statistics screen in a career, the left label depends on whether the match was
		// won. Once level 6 is reached it is empty.
		case 8:
			if ( !quickPlay )
			{
				if ( level < 6 )
				{
					if ( matchWon )
						text = texts[ 23 ];
					else
						text = texts[ 22 ];
				}

				else
				{
					// nothing allowed once the career is over
					text = "";
				}
			}
			break;
		case 18:
			text = texts[ 43 ];
			break;
		case 26:
			if ( phase == 1 )
				text = texts[ 23 ];
			else
				text = texts[ 19 ];
			break;
		case 173:
			if ( inputBuffer.length() > 0 )
				text = texts[ 175 ];
			break;
		}

		// draw the drop shadow

		g.setColor( 0x000000 );
		// Each label is drawn twice: black, one pixel down and to the right, as a shadow, then
		// green on top.
		g.drawString( text, 5, screenHeight - 3, ( Graphics.BOTTOM | Graphics.LEFT ) );
		g.setColor( 0x3B9B09 );
		g.drawString( text, 4, screenHeight - 2, ( Graphics.BOTTOM | Graphics.LEFT ) );

		text = "";
		switch ( screen )
		{
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 15:
		case 16:
		case 26:
		case 174:
			text = texts[ 21 ];
			break;

		// On the statistics screen the right label appears after a loss, in quick play, and at
		// level 6 of a career.
		case 8:
			if ( !matchWon || quickPlay )
				text = texts[ 0 ];

			if ( !quickPlay && level == 6 )
				text = texts[ 0 ];
			break;

		case 18:
			text = texts[ 44 ];
			break;

		case 173:
			if ( inputBuffer.length() == 0 )
				text = texts[ 21 ];
			else
				text = texts[ 176 ];
			break;
		}

		g.setColor( 0x000000 );
		if ( null != text )
		{
			g.drawString( text, screenWidth - 5, screenHeight - 3, ( Graphics.BOTTOM | Graphics.RIGHT ) );
			g.setColor( 0x3B9B09 );
			g.drawString( text, screenWidth - 4, screenHeight - 2, ( Graphics.BOTTOM | Graphics.RIGHT ) );
		}
	}

	/**
	 * Draw the menu rows: all unselected rows, or only the previous and current selection.
	 */
	private void drawMenuItems( boolean bAll, Graphics g )
	{
		int step, xOffset, top, y;

		// Options rows are shifted 35 px right so they sit beside their labels.
		xOffset = screen == 4 ? 35 : 0;

		step = screenHeight > 204 ? 16 : 18;

		// Row y is top + row * step. Example: on a 208 px screen, top is 208 * 33 / 100 = 68 and
		// step is 16, so row 2 is at 100.
		top = screenHeight > 204 ? ( screenHeight * 33 / 100 ) : ( screenHeight * 27 / 100 );

		g.setFont( boldFont );
		// The full pass draws every row except the selected and unused ones. The partial pass
		// redraws only the previous row in the normal colour and the current row highlighted.
		if ( bAll )
		{
			g.setColor( 0x055C00 );
			for ( int j = 0, count = menuItems.length; j < count; j++ )
			{
				y = top + j * step;
				if ( menuItems[ j ] == 100 || cursor == j )
					continue;

				// the name row of the options menu is centred
				if ( screen == 4 && j == 2 )
					xOffset = 0;

				if ( null != texts[ menuItems[ j ] ] )
					g.drawString( texts[ menuItems[ j ] ], ( screenWidth >> 1 ) + xOffset, y, Graphics.TOP | Graphics.HCENTER );
			}
			return;
		}

		// On the options screen the name row, row 2, is centred without the offset.
		if ( screen == 4 )
			xOffset = prevCursor == 2 ? 0 : 35;

		g.setColor( 0x055C00 );
		y = top + prevCursor * step;
		if ( null != texts[ menuItems[ prevCursor ] ] )
			g.drawString( texts[ menuItems[ prevCursor ] ], ( screenWidth >> 1 ) + xOffset, y, Graphics.TOP | Graphics.HCENTER );

		if ( screen == 4 )
			xOffset = cursor == 2 ? 0 : 35;

		g.setColor( 0x9E802E );
		y = top + cursor * step;
		if ( null != texts[ menuItems[ cursor ] ] )
			g.drawString( texts[ menuItems[ cursor ] ], ( screenWidth >> 1 ) + xOffset, y, Graphics.TOP | Graphics.HCENTER );
	}

	private void drawOptions( Graphics g )
	{
		int ydrift = 0;

		// Page 1 shows the tour and the singles or doubles choice. Page 2 shows scoring, level and
		// auto-run, and each label is drawn again highlighted when selected.
		if ( phase == 1 )
		{
			g.setColor( 0x055C00 );
			g.setFont( boldFont );
			g.drawString( texts[ 27 ], 18, 86 - ydrift, Graphics.TOP | Graphics.LEFT );
			g.drawString( texts[ 28 ], 18, 127 - ydrift, Graphics.TOP | Graphics.LEFT );

			g.setColor( 0x9E802E );
			switch ( menuItems[ cursor ] )
			{
			case 27:
				g.drawString( texts[ 27 ], 18, 86 - ydrift, Graphics.TOP | Graphics.LEFT );
				break;
			case 28:
				g.drawString( texts[ 28 ], 18, 127 - ydrift, Graphics.TOP | Graphics.LEFT );
				break;
			}

			if ( menuItems[ cursor ] == 28 )
				g.setColor( 0x9E802E );
			else
				g.setColor( 0x055C00 );

			g.setFont( normalFont );
			if ( doublesMode )
				g.drawString( texts[ 33 ], 116, 126 - ydrift, Graphics.TOP | Graphics.HCENTER );
			else
				g.drawString( texts[ 32 ], 116, 126 - ydrift, Graphics.TOP | Graphics.HCENTER );

			// The tour is shown as a 32 x 32 picture clipped from pointerImage, with the picture
			// row chosen by tour.
			if ( null != pointerImage )
			{
				g.setClip( 100, 74 - ydrift, 32, 32 );
				if ( tour == 0 )
					g.drawImage( pointerImage, -380, 74 - ydrift, Graphics.TOP | Graphics.LEFT );
				else
					g.drawImage( pointerImage, -380, 42 - ydrift, Graphics.TOP | Graphics.LEFT );
			}
		}

		else if ( phase == 2 )
		{
			g.setColor( 0x055C00 );
			g.setFont( boldFont );
			g.drawString( texts[ 30 ], 18, 71 - ydrift, Graphics.TOP | Graphics.LEFT );

			// Auto-run is greyed out in doubles and the level in career play, matching the rows
			// buildMenu leaves out.
			if ( doublesMode )
				g.setColor( 0x808080 );
			else
				g.setColor( 0x055C00 );

			g.drawString( texts[ 29 ], 18, 143 - ydrift, Graphics.TOP | Graphics.LEFT );

			if ( !quickPlay )
				g.setColor( 0x808080 );
			else
				g.setColor( 0x055C00 );

			g.drawString( texts[ 31 ], 18, 107 - ydrift, Graphics.TOP | Graphics.LEFT );

			g.setFont( normalFont );
			if ( menuItems[ cursor ] == 31 )
				g.setColor( 0x9E802E );
			else
				g.setColor( 0x055C00 );

			// the level is greyed out in career mode

			if ( !quickPlay )
				g.setColor( 0x808080 );

			// Only the levels set on this page, 0, 2 and 4, have a label.
			if ( level == 0 )
				g.drawString( texts[ 40 ], 116, 107 - ydrift, Graphics.TOP | Graphics.HCENTER );
			else if ( level == 2 )
				g.drawString( texts[ 41 ], 116, 107 - ydrift, Graphics.TOP | Graphics.HCENTER );
			else if ( level == 4 )
				g.drawString( texts[ 42 ], 116, 107 - ydrift, Graphics.TOP | Graphics.HCENTER );

			if ( menuItems[ cursor ] == 29 )
				g.setColor( 0x9E802E );
			else if ( doublesMode )
				g.setColor( 0x808080 );
			else
				g.setColor( 0x055C00 );

			if ( court.autoRun )
				g.drawString( texts[ 34 ], 116, 143 - ydrift, Graphics.TOP | Graphics.HCENTER );
			else
				g.drawString( texts[ 35 ], 116, 143 - ydrift, Graphics.TOP | Graphics.HCENTER );

			if ( menuItems[ cursor ] == 30 )
				g.setColor( 0x9E802E );
			else
				g.setColor( 0x055C00 );

			switch ( scoringRule )
			{
			case 0:
				g.drawString( texts[ 36 ], 116, 71 - ydrift, Graphics.TOP | Graphics.HCENTER );
				break;
			case 1:
				g.drawString( texts[ 37 ], 116, 71 - ydrift, Graphics.TOP | Graphics.HCENTER );
				break;
			case 2:
				g.drawString( texts[ 38 ], 116, 71 - ydrift, Graphics.TOP | Graphics.HCENTER );
				break;
			case 3:
				g.drawString( texts[ 39 ], 116, 71 - ydrift, Graphics.TOP | Graphics.HCENTER );
				break;
			}

			g.setColor( 0x9E802E );
			g.setFont( boldFont );

			switch ( menuItems[ cursor ] )
			{
			case 29:
				g.drawString( texts[ 29 ], 18, 143 - ydrift, Graphics.TOP | Graphics.LEFT );
				break;
			case 30:
				g.drawString( texts[ 30 ], 18, 71 - ydrift, Graphics.TOP | Graphics.LEFT );
				break;
			case 31:
				g.drawString( texts[ 31 ], 18, 107 - ydrift, Graphics.TOP | Graphics.LEFT );
				break;
			}
		}

		// left and right arrows beside the selected value

		if ( null != arrowsImage )
		{
			int offset;

			// The arrows sit at the selected row's y: 84 or 125 on page 1, and 71, 107 or 143 for
			// scoring, level or auto-run on page 2.
			if ( phase == 1 )
				offset = cursor == 0 ? 84 : 125;
			else
				offset = menuItems[ cursor ] == 30 ? 71 : menuItems[ cursor ] == 31 ? 107 : 143;

			// The clip fixes the arrow's spot on screen and the image offset picks the atlas
			// frame. A held LEFT or RIGHT draws the pressed frame, 8 px further along the atlas.
			g.setClip( 81, offset, 8, 13 );
			g.drawImage( arrowsImage, 81, offset, Graphics.TOP | Graphics.LEFT );

			g.setClip( 143, offset, 8, 13 );
			g.drawImage( arrowsImage, 127, offset, Graphics.TOP | Graphics.LEFT );

			// pressed left arrow

			if ( keyHeld && lastGameAction == 2 )
			{
				g.setClip( 81, offset, 8, 13 );
				g.drawImage( arrowsImage, 73, offset, Graphics.TOP | Graphics.LEFT );
			}

			// pressed right arrow

			if ( keyHeld && lastGameAction == 5 )
			{
				g.setClip( 143, offset, 8, 13 );
				g.drawImage( arrowsImage, 119, offset, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	/**
	 * Draw the current menu screen.
	 * 
	 * @param g
	 *                surface to draw into
	 */
	public void drawScreen( Graphics g )
	{
		// Nothing is drawn until loadTexts has run.
		if ( null == texts )
			return;

		switch ( screen )
		{
		case -1:
			if ( null != titleImage )
			{
				g.setColor( 0xFFFFFF );
				g.fillRect( 0, 0, screenWidth, screenHeight );
				g.setColor( 0x000000 );

				g.setFont( normalFont );
				// Phase 1 shows the first logo with a line of text, phase 2 the second picture
				// with a title and the progress bar, and phase 3 the title on black.
				switch ( phase )
				{
				case 1:
					if ( null != titleImage )
						g.drawImage( titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
					g.drawString( texts[ 177 ], screenWidth >> 1, screenHeight - 15, Graphics.HCENTER | Graphics.BOTTOM );
					break;
				case 2:
				{
					if ( null != splashImage )
						g.drawImage( splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );

					int top = screenHeight * 16 / 100;
					g.drawString( texts[ 55 ], screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER );

					g.setColor( 0x3B9B09 );
					g.fillRect( 5, screenHeight - 15, splashProgress, 10 );
					g.setColor( 0x000000 );
					g.drawRect( 5, screenHeight - 15, 166, 10 );
					break;
				}
				case 3:
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );

					if ( null != titleImage )
						g.drawImage( titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
					break;
				}
			}
			break;

		case 0:
		case 1:
		case 2:
		case 5:
			// These menus paint the background and all rows once after each screen change, and
			// after that only the rows that may have changed.
			if ( !screenDrawn )
			{
				clearBackground( g );
				drawHeader( g );
				drawMenuItems( true, g );
				screenDrawn = true;
			}

			drawMenuItems( false, g );
			drawFooter( g );
			break;

		case 4:
		{
			// The options screen repaints fully every frame, with the labels of rows 0 and 1
			// left-aligned at a quarter of the width.
			clearBackground( g );
			drawHeader( g );
			int hTab = screenWidth * 25 / 100;
			int step = screenHeight > 204 ? 16 : 18;
			int top = screenHeight > 204 ? ( screenHeight * 33 / 100 ) : ( screenHeight * 27 / 100 );

			g.setColor( 0x055C00 );
			g.setFont( boldFont );
			g.drawString( texts[ 11 ], hTab, top, Graphics.TOP | Graphics.LEFT );
			g.drawString( texts[ 12 ], hTab, top + step, Graphics.TOP | Graphics.LEFT );
			drawMenuItems( true, g );
			drawFooter( g );
			drawMenuItems( false, g );

			// Arrows frame the on/off value of rows 0 and 1; the row y uses 16 px per row.
			if ( null != arrowsImage && cursor != 2 )
			{
				top = top + cursor * 16 - 1;

				g.setClip( hTab + 60, top, 8, 13 );
				g.drawImage( arrowsImage, hTab + 60, top, Graphics.TOP | Graphics.LEFT );

				g.setClip( hTab + 90, top, 8, 13 );
				g.drawImage( arrowsImage, ( hTab + 90 ) - 16, top, Graphics.TOP | Graphics.LEFT );

				if ( keyHeld && lastGameAction == 2 )
				{
					g.setClip( hTab + 60, top, 8, 13 );
					g.drawImage( arrowsImage, ( hTab + 60 ) - 8, top, Graphics.TOP | Graphics.LEFT );
				}

				if ( keyHeld && lastGameAction == 5 )
				{
					g.setClip( hTab + 90, top, 8, 13 );
					g.drawImage( arrowsImage, ( hTab + 90 ) - 24, top, Graphics.TOP | Graphics.LEFT );
				}
			}
			break;
		}

		case 6:
		case 15:
		case 16:
		{
			clearBackground( g );
			drawHeader( g );
			drawFooter( g );

			if ( screen == 6 )
			{
				drawMultiline( texts[ 220 ], 15, 65, g );
				break;
			}

			if ( screen == 15 )
			{
				drawMultiline( selectedName, 15, 65, g );
				break;
			}

			// controls page: keypad digits for each shot
			int lobDigit = lobKey == 50 ? 2 : 4;
			// Shot key codes are shown as their digits. Example: lobKey 52 shows 4 and sliceKey 55
			// shows 7. driveDigit is 1 in both layouts.
			int driveDigit = driveKey == 49 ? 1 : 1;
			int sliceDigit = sliceKey == 51 ? 3 : 7;

			g.setColor( 0xABA6AB );
			g.setClip( 12, 62, 152, 90 );
			// Any scroll moves the whole controls page up 65 px, and the clip keeps it inside the
			// box.
			int ydrift = menuScroll == 0 ? 0 : 65;

			g.drawString( texts[ 169 ], 20, 65 - ydrift, Graphics.TOP | Graphics.LEFT );
			g.drawString( texts[ 180 ], 20, 81 - ydrift, Graphics.TOP | Graphics.LEFT );
			g.drawString( texts[ 170 ], 20, 97 - ydrift, Graphics.TOP | Graphics.LEFT );
			g.drawString( texts[ 171 ], 20, 113 - ydrift, Graphics.TOP | Graphics.LEFT );
			g.drawString( "" + lobDigit, screenWidth - 20, 65 - ydrift, Graphics.TOP | Graphics.RIGHT );
			g.drawString( "" + lobDigit, screenWidth - 20, 81 - ydrift, Graphics.TOP | Graphics.RIGHT );
			g.drawString( "" + driveDigit, screenWidth - 20, 97 - ydrift, Graphics.TOP | Graphics.RIGHT );
			g.drawString( "" + sliceDigit, screenWidth - 20, 113 - ydrift, Graphics.TOP | Graphics.RIGHT );

			drawMultiline( texts[ 172 ], 18, 129 - ydrift, g );
			break;
		}

		case 8:
		case 18:
		case 174:
			// These screens are static and are painted once per screen change.
			if ( !screenDrawn )
			{
				clearBackground( g );
				drawHeader( g );
				drawFooter( g );
				screenDrawn = true;
			}

			if ( screen == 18 )
			{
				g.setColor( 0x055C00 );
				g.setFont( boldFont );
				g.drawString( texts[ 45 ], screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER );
				break;
			}

			if ( screen == 8 )
			{
				// match statistics
				g.setColor( 0xABA6AB );
				g.setFont( normalFont );
				g.drawString( texts[ 60 ], 20, 55, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[ 61 ], 20, 71, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[ 62 ], 20, 87, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[ 63 ], 20, 103, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[ 64 ], 20, 119, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[ 65 ], 20, 135, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[ 66 ], 20, 151, Graphics.TOP | Graphics.LEFT );

				g.drawString( firstServesIn + "", screenWidth - 20, 55, Graphics.TOP | Graphics.RIGHT );
				g.drawString( secondServesIn + "", screenWidth - 20, 71, Graphics.TOP | Graphics.RIGHT );
				g.drawString( pointsLost + "", screenWidth - 20, 87, Graphics.TOP | Graphics.RIGHT );
				g.drawString( unforcedErrors + "", screenWidth - 20, 103, Graphics.TOP | Graphics.RIGHT );
				g.drawString( netWinners + "", screenWidth - 20, 119, Graphics.TOP | Graphics.RIGHT );
				g.drawString( baselineWinners + "", screenWidth - 20, 135, Graphics.TOP | Graphics.RIGHT );
				g.drawString( winners + "", screenWidth - 20, 151, Graphics.TOP | Graphics.RIGHT );
				break;
			}

			if ( screen == 174 )
			{
				g.setColor( 0x055C00 );
				g.setFont( boldFont );
				g.drawString( texts[ 174 ], screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER );
			}
			break;

		case 26:
			clearBackground( g );
			drawHeader( g );
			drawFooter( g );
			drawOptions( g );
			break;

		case 173:
			clearBackground( g );
			drawHeader( g );
			drawFooter( g );
			g.setColor( 0xABA6AB );
			g.drawString( texts[ 173 ], screenWidth >> 1, ( screenHeight >> 1 ) - 20, Graphics.TOP | Graphics.HCENTER );
			g.drawRect( 15, ( screenHeight >> 1 ) - 2, screenWidth - 30, 20 );
			drawInputText( g, 18, ( screenHeight >> 1 ) + 2 );
			break;
		}
	}

	public static int maxInt( int value1, int value2 )
	{
		// Returns value1 when the two are equal.
		return ( value1 >= value2 ) ? value1 : value2;
	}

	/**
	 * Convert an ordinary integer to its fixed-point equivalent.
	 * 
	 * @param nInt
	 *                integer to convert
	 * @return fixed-point number
	 */
	public static int toFixed( int nInt )
	{
		// Example: 3 becomes 12288. Values of 2^19 or more overflow.
		return ( nInt << FIXED_SHIFT );
	}

	/**
	 * Convert a fixed-point number to an ordinary integer, rounding to nearest.
	 * 
	 * @param nFixed
	 *                fixed-point number to convert
	 * @return integer result
	 */
	public static int fromFixed( int nFixed )
	{
		// Example: 1.5 (6144) becomes 6144 + 2048 = 8192, shifted down to 2; -1.5 becomes -8192,
		// shifted down to -2.
		return ( fixedWithDecimal( nFixed, 0 ) >> FIXED_SHIFT );
	}

	/**
	 * Add half a unit of the given decimal place, away from zero, for rounding.
	 * 
	 * @param nFixed
	 *                the fixed-point number to round
	 * @param nDP
	 *                number of decimal places
	 * @return the adjusted value
	 */
	public static int fixedWithDecimal( int nFixed, int nDP )
	{
		// nRound starts at 10 and gains a factor of 10 per decimal place, so 5 / nRound is half a
		// unit of that place. For nDP 0 this is 0.5, or 2048.
		int i, nRound = 10;

		for ( i = 0; i < nDP; i++ )
			nRound *= 10;
		nRound = fixedDiv( toFixed( 5 ), toFixed( nRound ) );

		// The half unit takes the sign of the value, so rounding goes away from zero.
		if ( nFixed < 0 )
			nRound = -nRound;

		return nFixed + nRound;
	}

	/** Absolute value of a 32-bit integer. */
	public static int absInt( int nTemp )
	{
		return ( ( nTemp < 0 ) ? -nTemp : nTemp );
	}

	/**
	 * Multiply two fixed-point numbers using a Q12 shift.
	 * 
	 * @param op1
	 *                first fixed-point number
	 * @param op2
	 *                second fixed-point number
	 * @return product in fixed-point format
	 */
	public static int fixedMul( int op1, int op2 )
	{
		boolean bNeg = false;
		int nShift = FIXED_SHIFT, nMask = FIXED_MASK;

		// When either operand has no fraction bits, shifting it down to an integer and multiplying
		// is exact. Example: 2.0 (8192) times 1.5 (6144) is 2 * 6144 = 12288, which is 3.0. These
		// shortcuts skip the clamp further down.
		if ( ( op1 & nMask ) == 0 ) // cheap mul if op1 is an integer value
			return ( ( op1 >> nShift ) * op2 );

		else if ( ( op2 & nMask ) == 0 ) // cheap mul if op2 is an integer value
			return ( op1 * ( op2 >> nShift ) );

		// The sign is set aside and both operands are made positive, so the shifts below work on
		// magnitudes.
		if ( ( ( op1 < 0 ) && ( op2 > 0 ) ) || ( ( op1 > 0 ) && ( op2 < 0 ) ) )
			bNeg = true;

		if ( op1 < 0 )
			op1 = -op1;

		if ( op2 < 0 )
			op2 = -op2;

		// While either operand reaches 2^(31 - nShift), both are halved and one bit of precision
		// is dropped. Example: an operand of 600000 is at least 524288, so both are halved and
		// nShift becomes 11.
		for ( ; maxInt( op1, op2 ) >= ( 1 << ( 31 - nShift ) ); nShift-- ) // reduce precision to avoid overflow during multiply
		{
			op1 >>= 1;
			op2 >>= 1;
			nMask >>= 1;
		}

		// The product is split into an integer-by-integer term, a fraction-by-fraction term and
		// two mixed terms, so no partial product overflows. The final shift restores the precision
		// dropped in the loop.
		op1 = ( ( ( ( op1 >> nShift ) * ( op2 >> nShift ) ) << nShift )
				+ ( ( ( op1 & nMask ) * ( op2 & nMask ) ) >> nShift )
				+ ( ( ( op1 & ( ~nMask ) ) * ( op2 & nMask ) ) >> nShift )
				+ ( ( ( op1 & nMask ) * ( op2 & ( ~nMask ) ) ) >> nShift )
		) << ( FIXED_SHIFT - nShift );

		// overflowed results are clamped to zero

		if ( op1 < 0 )
			return 0;

		if ( bNeg )
			op1 = -op1;

		return op1;
	}

	/**
	 * Divide two fixed-point numbers using a Q12 shift.
	 * 
	 * @param op1
	 *                numerator in fixed-point format
	 * @param op2
	 *                denominator in fixed-point format
	 * @return quotient in fixed-point format
	 */
	public static int fixedDiv( int op1, int op2 )
	{
		boolean bNeg = false;
		int nShift = FIXED_SHIFT;

		// Division by 1.0 returns op1 unchanged, and an integer divisor uses plain integer
		// division. Example: 12288 / 8192 becomes 12288 / 2 = 6144. A zero divisor also takes that
		// path and throws ArithmeticException.
		if ( op2 == FIXED_ONE ) // simple optimisation if op2 is equal to 1.0
			return op1;

		else if ( ( op2 & FIXED_MASK ) == 0 ) // cheap div if op2 is an integer value
			return op1 / ( op2 >> nShift );

		if ( ( ( op1 < 0 ) && ( op2 > 0 ) ) || ( ( op1 > 0 ) && ( op2 < 0 ) ) )
			bNeg = true;

		if ( op1 < 0 )
			op1 = -op1;

		if ( op2 < 0 )
			op2 = -op2;

		// Same scaling as in fixedMul, so op1 << nShift fits in 31 bits before dividing.
		while ( maxInt( op1, op2 ) >= ( 1 << ( 31 - nShift ) ) ) // reduce precision to avoid overflow during divide
		{
			op1 >>= 1;
			op2 >>= 1;
			nShift--;
		}

		// Shifting the numerator before the integer division keeps the fraction bits. Example 1.5
		// / 0.5: (6144 << 12) / 2048 = 12288, which is 3.0.
		op1 = ( ( ( op1 << nShift ) / op2 ) << ( FIXED_SHIFT - nShift ) );

		if ( bNeg )
			op1 = -( op1 );

		return op1;
	}

	/**
	 * Calculate the square root of a fixed-point number using Newton's method.
	 * 
	 * @param op
	 *                fixed-point input
	 * @return fixed-point square root
	 */
	public static int fixedSqrt( int op )
	{
		int i, nTemp1;

		if ( op < 0 ) // can't have -ve numbers
			throw new ArithmeticException( "Bad Input" );

		if ( op == 0 )
			return 0;

		// Newton's method starts from (op + 1.0) / 2 and repeats x = (x + op / x) / 2 sixteen
		// times. Example 4.0 (16384): 10240, then 8396, then 8194, closing in on 8192.
		nTemp1 = ( op + FIXED_ONE ) >> 1;

		// 16 iterations

		for ( i = 0; i < 16; i++ )
			nTemp1 = ( nTemp1 + fixedDiv( op, nTemp1 ) ) >> 1;

		// A negative result from the fixed-point steps is returned as 0.
		return ( nTemp1 < 0 ) ? 0 : nTemp1;
	}

	public static int fixedMulSub( int op1, int op2, int op3 )
	{
		// Used with op2 of ±1.0 to get a signed distance from a z plane. Example: with op2 -4096
		// and op3 -4096 the result is 4096 - z.
		return fixedMul( op1, op2 ) - op3;
	}

	public static int fixedDiffProduct( int op1, int op2, int op3 )
	{
		return fixedMul( op1, op2 ) - fixedMul( op2, op3 );
	}

	/**
	 * Compute the dot product of two 3D vectors in fixed-point.
	 */
	public static int dotProduct( Vector3 op1, Vector3 op2 )
	{
		return fixedMul( op1.x, op2.x ) + fixedMul( op1.y, op2.y ) + fixedMul( op1.z, op2.z );
	}

	/**
	 * Compute the cross product of two 3D vectors in fixed-point.
	 * 
	 * @param result
	 *                output vector
	 * @param op1
	 *                first vector
	 * @param op2
	 *                second vector
	 */
	public static void crossProduct( Vector3 result, Vector3 op1, Vector3 op2 )
	{
		result.x = fixedMul( op1.y, op2.z ) - fixedMul( op1.z, op2.y );
		result.y = fixedMul( op1.z, op2.x ) - fixedMul( op1.x, op2.z );
		result.z = fixedMul( op1.x, op2.y ) - fixedMul( op1.y, op2.x );
	}

	/** Rotate vector v by 90 degrees in the horizontal plane (Y stays 0). */
	public static void perpendicular( Vector3 result, Vector3 v )
	{
		// Swaps x and z and negates the new z, turning v about the vertical axis. Example: (4096,
		// 0, 0) gives (0, 0, -4096). Multiplying by FIXED_ONE takes the exact shortcut in
		// fixedMul.
		result.x = fixedMul( FIXED_ONE, v.z );
		result.y = 0;
		result.z = -fixedMul( FIXED_ONE, v.x );
	}

	/**
	 * Build an orthonormal basis looking from a point towards the ball.
	 * 
	 * @param viewDir
	 *                normalized direction from the view point to the ball (written)
	 * @param upAxis
	 *                cross product axis (written)
	 * @param groundPerp
	 *                perpendicular to viewDir on the ground (written)
	 * @param viewPoint
	 *                origin point
	 * @param ball
	 *                ball position
	 */
	public static void computeViewBasis( Vector3 viewDir, Vector3 upAxis, Vector3 groundPerp, Vector3 viewPoint, Vector3 ball )
	{
		viewDir.x = ball.x - viewPoint.x;
		viewDir.y = ball.y - viewPoint.y;
		viewDir.z = ball.z - viewPoint.z;

		// viewDir is normalised before it is rotated, so groundPerp and upAxis are built from a
		// unit vector.
		normalize( viewDir );

		perpendicular( groundPerp, viewDir );
		normalize( groundPerp );

		// groundPerp (z, 0, -x) has a zero dot product with viewDir, so the cross product of these
		// two unit vectors is itself of unit length, up to rounding.
		crossProduct( upAxis, viewDir, groundPerp );
	}

	/**
	 * Normalize a 3D vector in fixed-point. A zero-length vector stays zero.
	 * 
	 * @param op
	 *                vector to normalize (written)
	 */
	public static void normalize( Vector3 op )
	{
		if ( null == op )
			return;

		// The length is the square root of the sum of squares. Its reciprocal is taken once and
		// multiplied in, replacing three divisions. Example (3.0, 0, 4.0): the length is about 5.0
		// (20480), the reciprocal about 819, so x becomes about 3 * 819 = 2457, roughly 0.6.
		int div = fixedSqrt( fixedMul( op.x, op.x ) + fixedMul( op.y, op.y ) + fixedMul( op.z, op.z ) );

		// A zero length can't be inverted, so the vector is left as zero.
		if ( div == 0 )
		{
			op.x = 0;
			op.y = 0;
			op.z = 0;
			return;
		}

		div = fixedDiv( FIXED_ONE, div );

		op.x = fixedMul( op.x, div );
		op.y = fixedMul( op.y, div );
		op.z = fixedMul( op.z, div );
	}

	public void setBallSpeed( int speed )
	{
		ballSpeed = speed;
	}

	private void resetVelocities()
	{
		// Clears the scratch vector and the velocity and turns gravity off; callers follow this
		// with court.beginRound.
		tmpVec.set( 0, 0, 0 );
		ballVel.set( 0, 0, 0 );
		floating = false;
	}

	private void moveBall( int dx, int dy, int dz, int step )
	{
		// Moves the ball by a velocity scaled by the frame step. updatePlayer uses it so a ball
		// held at the serve moves with the player.
		ballPos.x += fixedMul( dx, step );
		ballPos.y += fixedMul( dy, step );
		ballPos.z += fixedMul( dz, step );
		updateShadow();
	}

	protected void setBallPosition( int x, int y, int z )
	{
		ballPos.set( x, y, z );
		// Copying the position into ballPosPrev leaves no travel between frames, so
		// updateBallState sees no plane crossing after the ball is placed.
		ballPosPrev.set( ballPos.x, ballPos.y, ballPos.z );
		updateShadow();
	}

	private void setShadowRect( short shadowX2, short shadowY2, short shadowX1, short shadowY1, short shadowW, short shadowH )
	{
		this.shadowX2 = shadowX2;
		this.shadowY2 = shadowY2;
		this.shadowX1 = shadowX1;
		this.shadowY1 = shadowY1;
		this.shadowW = shadowW;
		this.shadowH = shadowH;
	}

	/**
	 * Advance the ball by its velocity for one frame.
	 * 
	 * @param fixedStep
	 *                true to use a fixed step instead of the ball speed
	 */
	private void stepBall( boolean fixedStep )
	{
		// In steps where the player unit is in state 1 or 2, the fixed 819 (about 0.2) is used
		// instead of ballSpeed.
		int step = fixedStep ? 819 : ballSpeed;
		// The previous position is saved before moving, so updateBallState can test what the ball
		// crossed during this step.
		ballPosPrev.x = ballPos.x;
		ballPosPrev.y = ballPos.y;
		ballPosPrev.z = ballPos.z;

		// While floating, gravity of -2458 (about -0.6) scaled by the step is added to the
		// vertical speed.
		if ( floating )
			ballVel.y += fixedMul( -2458, step );

		ballPos.x += fixedMul( ballVel.x, step );
		ballPos.y += fixedMul( ballVel.y, step );
		ballPos.z += fixedMul( ballVel.z, step );

		// The screen position is refreshed only while the ball is above ground; updateBallState
		// moves it back up on a bounce.
		if ( ballPos.y > 0 )
			updateShadow();
	}

	public void setFloating( boolean newFloating )
	{
		floating = newFloating;
	}

	/**
	 * Project the ball and its shadow onto the screen.
	 */
	private void updateShadow()
	{
		int dist = 1024000;
		int x = ballPos.x;
		int y = ballPos.y;
		int z = ballPos.z;

		// shadow: the ball dropped onto the ground
		int sx = fixedMul( 4096, -696 ) + x;
		// The shadow is the ball moved by -696 in x and +696 in z, projected from ground level (py
		// is 0), with the height entering only the depth term.
		int sy = fixedMul( 4096, 0 ) + y;
		int sz = fixedMul( 4096, 696 ) + z;
		int height = sy;
		int px = fixedMul( sx, dist );
		int py = 0;
		int pz = fixedMul( sz, dist );
		// The point goes through a fixed three-row transform plus an offset. Then x and y are
		// divided by the depth camZ and scaled and offset into screen coordinates, and fromFixed
		// rounds them to pixels.
		int camX = fixedMul( px, 38547 ) + fixedMul( py, 0 ) + fixedMul( pz, 0 ) + 0;
		int camY = fixedMul( px, 0 ) + fixedMul( py, 34827 ) + fixedMul( pz, 16521 ) - 14007;
		int camZ = fixedMul( px, 0 ) + fixedMul( py, -1755 ) + fixedMul( pz, 3700 ) + fixedMul( -height + dist, 290657 );
		int projX = fixedDiv( camX, camZ );
		int projY = fixedDiv( camY, camZ );
		int screenX = fixedMul( projX, 339968 ) + 20480 + 339968;
		int screenY = -fixedMul( projY, 339968 ) + 172032 + 339968;
		shadowX1 = fromFixed( screenX );
		shadowY1 = fromFixed( screenY );

		// ball: an offset along the basis looking at it
		computeViewBasis( axisZ, axisY, axisX, VIEW_POINT, ballPos );
		// The ball itself is offset by -696 along axisX and +696 along axisY, the basis facing
		// VIEW_POINT, before the same transform and projection.
		int bx = ballPos.x;
		int by = ballPos.y;
		int bz = ballPos.z;
		int ax0 = fixedMul( axisX.x, 38547 ) + fixedMul( axisX.y, 0 ) + fixedMul( axisX.z, 0 );
		int ax1 = fixedMul( axisX.x, 0 ) + fixedMul( axisX.y, 34827 ) + fixedMul( axisX.z, 16521 );
		int ax2 = fixedMul( axisX.x, 0 ) + fixedMul( axisX.y, -1755 ) + fixedMul( axisX.z, 3700 );
		int ay0 = fixedMul( axisY.x, 38547 ) + fixedMul( axisY.y, 0 ) + fixedMul( axisY.z, 0 );
		int ay1 = fixedMul( axisY.x, 0 ) + fixedMul( axisY.y, 34827 ) + fixedMul( axisY.z, 16521 );
		int ay2 = fixedMul( axisY.x, 0 ) + fixedMul( axisY.y, -1755 ) + fixedMul( axisY.z, 3700 );
		int az0 = fixedMul( axisZ.x, 38547 ) + fixedMul( axisZ.y, 0 ) + fixedMul( axisZ.z, 0 );
		int az1 = fixedMul( axisZ.x, 0 ) + fixedMul( axisZ.y, 34827 ) + fixedMul( axisZ.z, 16521 );
		int az2 = fixedMul( axisZ.x, 0 ) + fixedMul( axisZ.y, -1755 ) + fixedMul( axisZ.z, 3700 );
		int b0 = fixedMul( bx, 38547 ) + fixedMul( by, 0 ) + fixedMul( bz, 0 ) + 0;
		int b1 = fixedMul( bx, 0 ) + fixedMul( by, 34827 ) + fixedMul( bz, 16521 ) - 14007;
		int b2 = fixedMul( bx, 0 ) + fixedMul( by, -1755 ) + fixedMul( bz, 3700 ) + 290657;
		int offX = -696;
		int offY = 696;
		int offZ = 0;
		int c0 = fixedMul( offX, ax0 ) + fixedMul( offY, ay0 ) + fixedMul( offZ, az0 ) + b0;
		int c1 = fixedMul( offX, ax1 ) + fixedMul( offY, ay1 ) + fixedMul( offZ, az1 ) + b1;
		int c2 = fixedMul( offX, ax2 ) + fixedMul( offY, ay2 ) + fixedMul( offZ, az2 ) + b2;
		int ballProjX = fixedDiv( c0, c2 );
		int ballProjY = fixedDiv( c1, c2 );
		int ballScreenX = fixedMul( ballProjX, 339968 ) + 20480 + 339968;
		int ballScreenY = -fixedMul( ballProjY, 339968 ) + 172032 + 339968;
		shadowX2 = fromFixed( ballScreenX );
		shadowY2 = fromFixed( ballScreenY );
		// Both sprites use a 3 x 3 clip.
		shadowW = 3;
		shadowH = 3;
	}

	private void drawBall( Graphics g )
	{
		g.setColor( 0x0E3B00 );
		// The sizes are held at 3 px or more.
		shadowW = shadowW < 3 ? 3 : shadowW;
		shadowH = shadowH < 3 ? 3 : shadowH;
		if ( null != ballImage )
		{
			// The shadow is the ball image shifted 3 px left inside a 3 x 3 clip, so a different
			// part of the image shows. The ball is drawn unshifted at its own position.
			g.setClip( shadowX1, shadowY1, shadowW, shadowH );
			g.drawImage( ballImage, shadowX1 - 3, shadowY1, Graphics.TOP | Graphics.LEFT );
			g.setClip( shadowX2, shadowY2, shadowW, shadowH );
			g.drawImage( ballImage, shadowX2, shadowY2, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Pick an unused opponent index (0-14), starting at a time-based position.
	 * 
	 * @return the index, or playerOne if all are used
	 */
	private byte allocBit()
	{
		// The search starts at the current time modulo 15 and walks forward with wrap-around,
		// taking the first free index. Example: starting at 13 with 13 and 14 taken, it checks 13,
		// 14, then 0, and returns 0.
		byte slot = (byte) ( System.currentTimeMillis() % 15 );
		for ( int i = 0; i < 15; i++ )
		{
			int bit = 1 << slot;
			if ( 0 == ( usedBits & bit ) )
			{
				usedBits |= bit;
				return slot;
			}
			slot++;
			if ( 15 == slot )
				slot = 0;
		}
		// When all 15 are taken, playerOne is returned, so an index can be handed out again.
		return playerOne;
	}

	/**
	 * Pick an unused commentary line (0-13) from the group starting at the given text index.
	 * 
	 * @return the line, or 15 if all are used
	 */
	private byte allocSlot( int base )
	{
		// Resetting the scroll makes drawMultiline start the chosen line from its top.
		menuScroll = 0;
		byte slot = (byte) ( System.currentTimeMillis() % 14 );
		int mask = 0;
		// The group's mask is picked by base. An unknown base uses 0 and stores nothing back.
		switch ( base )
		{
		case 67:
			mask = usedMask67;
			break;
		case 81:
			mask = usedMask81;
			break;
		case 95:
			mask = usedMask95;
			break;
		case 109:
			mask = usedMask109;
			break;
		case 123:
			mask = usedMask123;
			break;
		case 138:
			mask = usedMask138;
			break;
		case 152:
			mask = usedMask152;
			break;
		}

		// Same wrapping search as allocBit, over 14 lines. The chosen bit is written back to the
		// group's field.
		for ( int i = 0; i < 14; i++ )
		{
			int bit = 1 << slot;
			if ( 0 == ( mask & bit ) )
			{
				int newMask = mask | bit;
				switch ( base )
				{
				case 67:
					usedMask67 = newMask;
					break;
				case 81:
					usedMask81 = newMask;
					break;
				case 95:
					usedMask95 = newMask;
					break;
				case 109:
					usedMask109 = newMask;
					break;
				case 123:
					usedMask123 = newMask;
					break;
				case 138:
					usedMask138 = newMask;
					break;
				case 152:
					usedMask152 = newMask;
					break;
				}
				return slot;
			}
			slot++;
			if ( 14 == slot )
				slot = 0;
		}
		return 15;
	}

	public MatchCanvas()
	{
		// The static screen size is taken from this canvas, so the last canvas built sets it for
		// every static user.
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		normalFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		playerName = null;

		// These defaults are set before initGame, so a stored settings record loaded there
		// overwrites them.
		soundOn = true;
		musicOn = true;
		hintsOn = true;

		playerTurn = false;
		opponentTurn = false;
		showingMessage = false;
		resultShown = false;
		opponentBounces = 0;
		playerBounces = 0;

		// texts, settings and the first logo

		initGame();

		frameDelay = 50;
		mode = MODE_MENU;
		this.paused = false;
		this.matchOver = false;

		// The loop starts here while mode is MODE_MENU and screen is -1, so it only runs the intro
		// in updateScreen and drawScreen, which don't touch the court or ball created below.
		if ( null == gameThread )
		{
			gameThread = new Thread( this );
			gameThread.start();
		}

		// the key layout depends on the handset
		final String platformName = "Nokia3650";

		// One platform name selects key layout 0; any other name, or no property at all, selects
		// layout 1.
		String mp = System.getProperty( "microedition.platform" );
		if ( null != mp )
		{
			if ( platformName.compareTo( mp ) == 0 )
				setKeyLayout( (byte) 0 );
			else
				setKeyLayout( (byte) 1 );
		}
		else
			setKeyLayout( (byte) 1 );

		initPhysics();

		// doublesMode starts off until the options page changes it.
		doublesMode = false;
	}

	public void initPhysics()
	{
		floating = false;

		// Unit axes (4096 is 1.0), present for the first updateShadow, which rebuilds them from
		// the ball.
		axisX = new Vector3( 4096, 0, 0 );
		axisZ = new Vector3( 0, 0, 4096 );
		axisY = new Vector3( 0, 4096, 0 );

		// ballPos copies the numbers of START_POSITION, so moving the ball doesn't move the
		// constant.
		ballPos = new Vector3( START_POSITION.x, START_POSITION.y, START_POSITION.z );
		ballPosPrev = new Vector3( ballPos.x, ballPos.y, ballPos.z );

		tmpVec = new Vector3( 0, 0, 0 );
		ballVel = new Vector3( 0, 0, 0 );

		// The vectors above must exist before this first projection, which reads ballPos and the
		// axes.
		updateShadow();

		// The AiController is created last and given this canvas.
		court = new AiController( this );
	}

	/**
	 * Choose the shot keys for the handset.
	 * 
	 * @param layout
	 *                0 for the Nokia 3650 layout, 1 for other handsets
	 */
	public void setKeyLayout( byte layout )
	{
		// Layout 0 uses '2', '1' and '3' for lob, drive and slice; layout 1 uses '4', '1' and '7'.
		// Any other value keeps the previous keys.
		if ( layout == 0 )
		{
			lobKey = 50;
			driveKey = 49;
			sliceKey = 51;
		}

		else if ( layout == 1 )
		{
			lobKey = 52;
			driveKey = 49;
			sliceKey = 55;
		}
	}

	/**
	 * Release any resources.
	 */
	public void releaseResources()
	{
		// Settings are saved first, while the fields are still intact.
		saveSettings();

		if ( null != themeMidi )
			stopPlayer( themeMidi );

		if ( null != hitSound )
			hitSound.release();

		if ( null != winMidi )
			stopPlayer( winMidi );

		if ( null != loseMidi )
			stopPlayer( loseMidi );

		if ( null != victoryMidi )
			stopPlayer( victoryMidi );

		if ( null != startupMidi )
			stopPlayer( startupMidi );

		if ( null != beepSound )
			beepSound.release();

		ballPosPrev = null;
		ballPos = null;
		ballVel = null;
		tmpVec = null;
		axisZ = null;
		axisX = null;
		axisY = null;

		// run compares this field with its own thread on each pass, so clearing it ends the loop.
		gameThread = null;

		if ( null != court )
		{
			court.release();
			court = null;
		}
	}

	/**
	 * Start a match or a career level.
	 * 
	 * @param power
	 *                bounce factor of the ball
	 */
	public void startMatch( int power, byte matchLevel, boolean isMatch )
	{
		// Zero makes the first elapsed time huge; the clamp in run keeps the resulting frameStep
		// between 204 and 810.
		lastFrameTime = 0;
		keyDirection = 0;
		// 128 matches no shot key, so updatePlayer doesn't react to a stale lob key.
		lastKeyCode = 128;
		lastGameAction = 128;
		keyHeld = false;
		shotPower = power;
		// setUpMatch overwrites this and ends in MODE_LOADING.
		mode = MODE_PRACTICE;
		setUpMatch( matchLevel, isMatch );
		if ( paused )
			paused = false;
	}

	/**
	 * Clear the paused flag.
	 */
	public void resumeGame()
	{
		if ( paused )
		{
			paused = false;
		}
	}

	/** Pause the game and remember when. */
	public void pauseGame()
	{
		// run freezes the match logic while paused is set; pauseStartTime records when that began.
		paused = true;
		pauseStartTime = System.currentTimeMillis();
	}

	protected void showNotify()
	{
		// A hidden canvas may have been drawn over, so static menus are redrawn in full.
		screenDrawn = false;
		this.repaint();
		this.serviceRepaints();
	}

	protected void hideNotify()
	{
		// Leaving the screen during play pauses the game, keeps the mode for restoreMode and opens
		// the start menu, in its suspend form unless the match is over.
		if ( mode != MODE_MENU )
		{
			pauseGame();
			savedMode = mode;
			mode = MODE_MENU;
			resetAudio();
			altMenu = !matchOver;
			buildMenu( 0 );
		}
	}

	/**
	 * Return to the mode that was active before the menu was opened.
	 */
	public void restoreMode()
	{
		// Undoes what hideNotify or the back key did, returning to the stored mode.
		mode = savedMode;
		paused = false;
	}

	/**
	 * Stop the game loop.
	 */
	public void clearThread()
	{
		gameThread = null;
	}

	/**
	 * Set up the players and timers for a new match or level.
	 * 
	 * @param newGame
	 *                true to clear the scores and statistics
	 */
	public void setUpMatch( byte matchLevel, boolean newGame )
	{
		// A new match clears scores and statistics and gives the first serve to the player; a
		// continued match keeps what loadGame restored.
		if ( newGame )
		{
			tiebreakScore = 0;
			currentSet = 0;
			gameScore = 0;
			inTiebreak = false;
			playerTurn = true;
			opponentTurn = false;
			firstServesIn = 0;
			secondServesIn = 0;
			doubleFaults = 0;
			pointsLost = 0;
			unforcedErrors = 0;
			netWinners = 0;
			baselineWinners = 0;
			winners = 0;
			hitCount = 1;
			serveSide = 0;
			// a career round after the first keeps the partner and the opponents drawn for it

			if ( ( !quickPlay && level == 0 ) || quickPlay )
			{
				// Opponents are drawn afresh in quick play and at career level 0; later career
				// levels keep the ones onKey drew. In singles, playerOne is not drawn here.
				usedBits = 0;

				playerTwo = allocBit();
				if ( doublesMode )
				{
					playerOne = allocBit();

					playerThree = allocBit();
				}
			}

			// All five set entries are cleared, including the two that loadGame doesn't store.
			for ( int loop = setScores.length - 1; loop >= 0; loop-- )
				setScores[ loop ] = 0;
		}
		matchOver = false;
		// Every commentary group is cleared for the new match.
		usedMask67 = 0;
		usedMask81 = 0;
		usedMask95 = 0;
		usedMask109 = 0;
		this.usedMask123 = 0;
		usedMask138 = 0;
		usedMask152 = 0;
		// The serve courts are reset for both sides, and for the partners in doubles, before
		// beginRound places the server.
		court.units[ 0 ].serveCourt = 0;
		court.units[ 2 ].serveCourt = 0;
		if ( doublesMode )
		{
			court.units[ 1 ].serveCourt = 0;
			court.units[ 3 ].serveCourt = 0;
		}

		court.beginRound( serveSide, true );

		// The controller's speed and level both follow matchLevel.
		court.setLevelSpeed( matchLevel );
		court.setLevel( matchLevel );

		messageStart = 0;
		showingMessage = false;
		resultShown = false;
		// The intro is shown for 4000 ms from messageStart before play starts.
		mode = MODE_LOADING;
		messageStart = System.currentTimeMillis();

		lastSyncTime = System.currentTimeMillis();
		// 7 selects none of the message texts drawn by paint.
		messageId = 7;

		// Priority 5 ties the startup track to the sound setting.
		playMusic( startupMidi, 5 );
	}

	/**
	 * Bounce the ball off the ground and check it against the nets and back walls.
	 * 
	 * @param checkBounce
	 *                true to apply the rules as well as the physics
	 */
	private void updateBallState( boolean checkBounce )
	{
		int prevDistance, distance;

		// When the ball heads toward positive z, a pending opponent serve ends with message 2 and
		// nextMode 2, unless a fault message (0 or 1) is showing. The opponent's bounce count
		// restarts.
		if ( ballVel.z > 0 )
		{
			if ( opponentTurn && messageId != 0 && messageId != 1 )
			{
				opponentTurn = false;
				triggerMessage( 2, (byte) 2 );
			}

			opponentBounces = 0;
		}

		else if ( ballVel.z < 0 )
		{
			// When the ball heads toward negative z, the player's serve counts as returned and the
			// player's bounce count restarts.
			if ( playerTurn )
			{
				playerTurn = false;
			}

			playerBounces = 0;
		}

		// touch the ground

		if ( ballPos.y <= 0 && ballVel.y < 0 )
		{
			// On ground contact while falling, the vertical speed is reflected and scaled: by 2252
			// on the opponent's serve, otherwise by shotPower. Example: falling at -4096 with 2949
			// rebounds at +2949.
			if ( opponentTurn )
			{
				ballVel.y = -fixedMul( ballVel.y, 2252 );
			}

			else

			if ( shotPower == 2458 )
			{
				// Shot powers 2458 and 2621 also damp the z speed on their first bounce, to 0.5
				// and about 0.64, and then fall back to 2949.
				ballVel.y = -fixedMul( ballVel.y, shotPower );
				ballVel.z = fixedMul( ballVel.z, 2048 );
				shotPower = 2949;
			}

			else

			if ( shotPower == 2621 )
			{
				ballVel.y = -fixedMul( ballVel.y, shotPower );
				ballVel.z = fixedMul( ballVel.z, 2621 );
				shotPower = 2949;
			}

			else

				ballVel.y = -fixedMul( ballVel.y, shotPower );
			// Rebounds of 328 or less are set to zero, so the ball stops bouncing.
			if ( ballVel.y <= 328 )
				ballVel.y = 0;
			ballPos.y += fixedMul( ballVel.y, ballSpeed );

			// If one step of lift still leaves the ball below ground, it is placed at 451 so the
			// next step doesn't count another bounce.
			if ( ballPos.y < 0 )
				ballPos.y = 451;

			// The rules run only when asked; during the result pause the ball just bounces.
			if ( checkBounce )
				handleBounce();
		}

		// the net, crossed from the player's side

		prevDistance = fixedMulSub( ballPosPrev.z, -4096, -4096 );
		// distance is 4096 - z, and a crossing is the value falling past 696, that is, z rising
		// past 3400. Example: z of 3000 then 3500 gives 1096 then 596. Only balls at a height of
		// 3744 or lower are stopped.
		distance = fixedMulSub( ballPos.z, -4096, -4096 );

		if ( prevDistance > 696 && distance < 696 && ballPos.y <= 3744 )
		{
			// During the player's serve this is a fault: the second fault (hitCount above 2) is
			// message 1 and a point to the opponent, the first is message 0 and a replay (4).
			// Otherwise it is message 4 with the point to the opponent.
			if ( checkBounce )
			{
				if ( playerTurn )
				{
					hitCount++;
					if ( hitCount > 2 )
					{
						triggerMessage( 1, (byte) 2 );
						pointsLost++;
					}

					else
						triggerMessage( 0, (byte) 4 );
				}

				else
				{
					triggerMessage( 4, (byte) 2 );
				}
			}
			// The ball bounces back off the plane whether or not the rules run, so it can't pass
			// through.
			reflectBall( -4096, 1229, prevDistance, distance );
		}

		// the net, crossed from the opponent's side

		prevDistance = fixedMulSub( ballPosPrev.z, 4096, -4096 );
		// Here the distance is z + 4096, crossed when z falls past -3400. It is checked only with
		// the rules on and no opponent serve pending, and gives message 4 with the point to the
		// player.
		distance = fixedMulSub( ballPos.z, 4096, -4096 );
		if ( prevDistance > 696 && distance < 696 && ballPos.y <= 3744 && checkBounce && !opponentTurn )
		{
			triggerMessage( 4, (byte) 0 );
			reflectBall( 4096, 1229, prevDistance, distance );
		}

		// the far back wall

		prevDistance = fixedMulSub( ballPosPrev.z, -4096, -77824 );
		// The far wall: 77824 - z falls past 696 when z rises past 77128.
		distance = fixedMulSub( ballPos.z, -4096, -77824 );

		if ( prevDistance > 696 && distance < 696 )
		{
			if ( checkBounce )
			{
				if ( !playerTurn )
				{
					// Reaching the far wall after the player's shot bounced in is a winner,
					// counted as baseline or net by the player's z. With no bounce it is an
					// unforced error, as it is during the player's serve.
					if ( playerBounces != 0 )
					{
						triggerMessage( 2, (byte) 0 );
						if ( court.units[ 0 ].position.z <= -49152 )
							baselineWinners++;

						else if ( court.units[ 0 ].position.z >= -38502 )
							netWinners++;
						winners++;
					}

					else
					{
						triggerMessage( 3, (byte) 2 );
						unforcedErrors++;
					}
				}

				else
				{
					triggerMessage( 3, (byte) 2 );
					unforcedErrors++;
				}
			}
			// Any ball that reaches the wall is bounced back with the same 1229 factor.
			reflectBall( -4096, 1229, prevDistance, distance );
		}

		// the near back wall

		prevDistance = fixedMulSub( ballPosPrev.z, 4096, -92160 );
		// The near wall: z + 92160 falls past 696 when z drops past -91464. With the rules on and
		// no opponent serve pending, the point goes to the opponent.
		distance = fixedMulSub( ballPos.z, 4096, -92160 );
		if ( prevDistance > 696 && distance < 696 )
		{
			if ( checkBounce && !opponentTurn )
				triggerMessage( 2, (byte) 2 );

			reflectBall( 4096, 1229, prevDistance, distance );
		}
	}

	private void triggerMessage( int message, byte nextMode )
	{
		// Only the fault messages, 0 and 1, beep.
		switch ( message )
		{
		case 0:
		case 1:
			playSound( beepSound, 6 );
			break;
		}

		messageId = message;
		messageType = nextMode;
		// updateState lets the ball fly for 1000 ms from messageStart, then applies messageType
		// through awardPoint.
		mode = MODE_RESULT;
		showingMessage = true;
		messageStart = System.currentTimeMillis();
	}

	/**
	 * Handle a ball bounce and update shot state.
	 */
	private void handleBounce()
	{
		// A ball moving toward positive z lands on the opponent's half; one moving toward negative
		// z lands on the player's half.
		if ( ballVel.z >= 0 )
		{
			opponentBounces = 0;

			if ( playerTurn )
			{
				// player's serve must land in the opposite service box
				if ( inBounds( ballPos, 2 ) && court.units[ 0 ].serveCourt == 4 )
				{
					// While the player serves, the ball must land in service box 2 when the
					// player's serveCourt is 4, or box 3 when it is 5. First and second serves in
					// are counted by hitCount, and the serve's bounce counts as the first bounce
					// on that side.
					if ( hitCount == 1 )
						firstServesIn++;

					else if ( hitCount == 2 )
						secondServesIn++;
					playerTurn = false;
					playerBounces++;
				}

				else if ( inBounds( ballPos, 3 ) && court.units[ 0 ].serveCourt == 5 )
				{
					playerTurn = false;
					if ( hitCount == 1 )
						firstServesIn++;

					else if ( hitCount == 2 )
						secondServesIn++;

					playerBounces++;
				}

				else
				{
					// Any other landing is a fault: the second is message 1 and a point to the
					// opponent, the first is message 0 with a replay.
					hitCount++;
					if ( hitCount > 2 )
					{
						triggerMessage( 1, (byte) 2 );
						pointsLost++;
					}

					else
						triggerMessage( 0, (byte) 4 );

					// A landing wider than the side line (the doubles line in doubles) picks the
					// linesman pose: 26 on the left, 13 on the right.
					if ( doublesMode )
					{
						if ( ballPos.x < -23183 )
							ballMarker = 26;

						else if ( ballPos.x > 23183 )
							ballMarker = 13;
					}

					else
					{
						if ( ballPos.x < -17858 )
							ballMarker = 26;

						else if ( ballPos.x > 17858 )
							ballMarker = 13;
					}
				}
			}

			else
			{
				// In a rally, a player's shot whose first bounce is outside the opponent's half is
				// an unforced error and the opponent's point.
				if ( playerBounces == 0 && !inBounds( ballPos, 0 ) )
				{
					triggerMessage( 3, (byte) 2 );
					unforcedErrors++;

					if ( doublesMode )
					{
						if ( ballPos.x < -23183 )
							ballMarker = 26;
						else if ( ballPos.x > 23183 )
							ballMarker = 13;
					}

					else
					{
						if ( ballPos.x < -17858 )
							ballMarker = 26;
						else if ( ballPos.x > 17858 )
							ballMarker = 13;
					}
				}

				else
				{
					playerBounces++;
					rallyBounces++;
				}

				// A third bounce on the opponent's side means no return: a winner for the player,
				// sorted into baseline or net by the player's z.
				if ( playerBounces > 2 )
				{
					triggerMessage( 2, (byte) 0 );
					System.out.println( "bounces more than 2 " );
					if ( court.units[ 0 ].position.z <= -57344 )
						baselineWinners++;

					else if ( court.units[ 0 ].position.z >= -38502 )
						netWinners++;
					winners++;
				}
			}
		}

		else
		{
			playerBounces = 0;
			// While the opponent serves, boxes 4 and 5 pair with serveCourt 5 and 4. A landing
			// elsewhere is a fault, and the second fault gives the player the point.
			if ( opponentTurn )
			{
				if ( inBounds( ballPos, 4 ) && court.units[ 2 ].serveCourt == 5 )
				{
					opponentTurn = false;
					opponentBounces++;
				}

				else if ( inBounds( ballPos, 5 ) && court.units[ 2 ].serveCourt == 4 )
				{
					opponentTurn = false;
					opponentBounces++;
				}

				else
				{
					hitCount++;
					if ( hitCount > 2 )
					{
						triggerMessage( 1, (byte) 0 );
					}

					else
						triggerMessage( 0, (byte) 4 );
				}
			}

			else
			{
				// In a rally, hitCount becomes 3 so later faults can't count as serve faults. If
				// the opponent's shot first lands outside the player's half, the player gets the
				// point.
				hitCount = 3;
				if ( opponentBounces == 0 && !inBounds( ballPos, 1 ) )
					triggerMessage( 3, (byte) 0 );
				else
				{
					opponentBounces++;
					rallyBounces++;
				}

				// Two bounces on the player's side mean the player missed, so the point goes to
				// the opponent.
				if ( opponentBounces >= 2 )
				{
					triggerMessage( 2, (byte) 2 );
				}
			}
		}
	}

	/**
	 * Reflect the ball off a plane and move it back to the crossing point.
	 * 
	 * @param normalZ
	 *                plane normal along Z
	 * @param restitution
	 *                restitution multiplier
	 * @param prevDistance
	 *                previous distance to the plane
	 * @param distance
	 *                current distance to the plane
	 */
	private void reflectBall( int normalZ, int restitution, int prevDistance, int distance )
	{
		Vector3 normal = new Vector3();
		int newIncidence;

		// The direction of travel is the difference between the last two positions, normalised.
		tmpVec.x = ballPos.x - ballPosPrev.x;
		tmpVec.y = ballPos.y - ballPosPrev.y;
		tmpVec.z = ballPos.z - ballPosPrev.z;

		normalize( tmpVec );
		// Reflection d - 2(d·n)n with a normal along z only: newIncidence is 2(d·n), and
		// subtracting it times the normal flips the z part of the direction.
		newIncidence = fixedMul( 8192, fixedMul( tmpVec.z, normalZ ) );
		normal.x = 0;
		normal.y = 0;
		normal.z = fixedMul( normalZ, newIncidence );

		tmpVec.x = tmpVec.x - normal.x;
		tmpVec.y = tmpVec.y - normal.y;
		tmpVec.z = tmpVec.z - normal.z;

		// Each velocity component keeps its speed, takes the sign and share of the reflected
		// direction, and is scaled by restitution (1229 in every call, about 0.3).
		ballVel.x = fixedMul( fixedMul( absInt( ballVel.x ), tmpVec.x ), restitution );
		ballVel.y = fixedMul( fixedMul( absInt( ballVel.y ), tmpVec.y ), restitution );
		ballVel.z = fixedMul( fixedMul( absInt( ballVel.z ), tmpVec.z ), restitution );

		// t is how far along the step the ball crossed the 696 threshold, and the position is
		// moved back to that point. Example: distances of 1096 then 596 give t = 400 / 500 = 0.8
		// (3276), 80% of the way from the previous position.
		int x = fixedDiv( prevDistance - 696, prevDistance - distance );
		int y = 4096 - x;
		ballPos.x = fixedMul( y, ballPosPrev.x ) + fixedMul( x, ballPos.x );
		ballPos.y = fixedMul( y, ballPosPrev.y ) + fixedMul( x, ballPos.y );
		ballPos.z = fixedMul( y, ballPosPrev.z ) + fixedMul( x, ballPos.z );
	}

	/**
	 * Test a position against a court zone.
	 * 
	 * @param zone
	 *                0 and 1 the two halves, 2 to 5 the service boxes
	 * @return true if inside
	 */
	private boolean inBounds( Vector3 v, int zone )
	{
		switch ( zone )
		{
		// Zone 0 is the opponent's half, z from 0 to 52920; zone 1 is the player's half, z from 0
		// to -45875. The side lines are at ±17858 in singles and ±23183 in doubles.
		case 0:
			if ( doublesMode )
			{
				return ( v.x >= -23183 && v.x <= 23183 && v.z >= 0 && v.z <= 52920 );
			}

			return ( v.x >= -17858 && v.x <= 17858 && v.z >= 0 && v.z <= 52920 );

		case 1:
			if ( doublesMode )
			{
				return ( v.x >= -23183 && v.x <= 23183 && v.z <= 0 && v.z >= -45875 );
			}

			return ( v.x >= -17858 && v.x <= 17858 && v.z <= 0 && v.z >= -45875 );

		// Service boxes use the singles lines and split at x 0. Boxes 2 and 3 reach z 33792; boxes
		// 4 and 5 reach -27443.
		case 2:
			return ( v.x >= -17858 && v.x <= 0 && v.z >= 0 && v.z <= 33792 );

		case 3:
			return ( v.x >= 0 && v.x <= 17858 && v.z >= 0 && v.z <= 33792 );

		case 4:
			return ( v.x >= -17858 && v.x <= 0 && v.z <= 0 && v.z >= -27443 );

		case 5:
			return ( v.x >= 0 && v.x <= 17858 && v.z <= 0 && v.z >= -27443 );
		}

		return false;
	}

	/**
	 * Advance game state for the current mode.
	 */
	private void updateState()
	{
		switch ( mode )
		{
		case MODE_MENU:
			updateScreen( frameStep, keyHeld );
			break;

		// The ball steps first, then the controller moves the units, then the rules check what the
		// ball did.
		case MODE_GAMEPLAY:
			// While the player unit is in state 1 or 2, stepBall uses its fixed step.
			if ( court.units[ 0 ].state != 1 && court.units[ 0 ].state != 2 )
			{
				stepBall( false );
			}

			else
			{
				stepBall( true );
			}

			court.update( frameStep );
			updateBallState( true );
			break;

		case MODE_RESULT:
			// For 1000 ms after the message the ball keeps moving and bouncing, with the rules
			// off.
			if ( System.currentTimeMillis() - messageStart <= 1000 )
			{
				stepBall( false );
				updateBallState( false );
				break;
			}

			// Markers and bounce counts are cleared before the point is applied, so the next rally
			// starts clean.
			ballMarker = 0;
			opponentBounces = 0;
			playerBounces = 0;
			awardPoint( messageType, currentSet );

			// A finished match holds its end screen for 4000 ms.
			if ( matchOver )
			{
				mode = MODE_END;
				messageStart = System.currentTimeMillis();
				showingMessage = false;
				return;
			}

			// Points and faults other than a replay go through the changeover. A replay returns
			// straight to play with playerTurn set.
			if ( messageType != 4 )
			{
				resultShown = true;
				commentaryChosen = false;
				pageIndex = 0;
				resultStart = System.currentTimeMillis();
				mode = MODE_CHANGEOVER;
			}

			else
			{
				playerTurn = true;
				mode = MODE_GAMEPLAY;
			}

			showingMessage = false;
			break;

		case MODE_CHANGEOVER:
			if ( resultShown )
			{
				// After 4000 ms the rally count is cleared and a won game's score (5) is reset to
				// 0; the panel showed the game result during the pause.
				if ( System.currentTimeMillis() - resultStart >= 4000 )
				{
					rallyBounces = 0;

					int playerScore = ( gameScore >> 8 ) & 0x00FF;
					int aiScore = gameScore & 0x00FF;

					if ( playerScore == 5 || aiScore == 5 )
						gameScore = 0;

					resultShown = false;
					mode = MODE_GAMEPLAY;
				}
				break;
			}

			mode = MODE_GAMEPLAY;
			break;

		// After 4000 ms the menu shows the statistics, marked as won when messageId is 5.
		case MODE_END:
			if ( System.currentTimeMillis() - messageStart >= 4000 )
			{
				resetAudio();
				mode = MODE_MENU;
				showStatistics( messageId == 5 );
			}
			break;

		// Play starts after the 4000 ms match intro.
		case MODE_LOADING:
			if ( System.currentTimeMillis() - messageStart > 4000 )
			{
				mode = MODE_GAMEPLAY;
			}
			break;
		}
	}

	/**
	 * Move the player from the held direction keys.
	 * 
	 * @param nSide
	 *                index of the player's unit
	 */
	private void updatePlayer( byte nSide )
	{
		if ( mode != MODE_GAMEPLAY )
			return;

		// State 1 blocks all movement.
		if ( court.units[ nSide ].state == 1 )
			return;

		// up moves back, down moves forward

		if ( ( keyDirection >> 3 ) == 1 && !court.strokeRequested && court.units[ nSide ].state == 3 && court.units[ nSide ].position.z <= -12288 )
			court.applyVelocity( 0, court.forwardSpeed, frameStep );

		// The bit tests are exact because only one direction flag is set at a time. Up applies
		// +forwardSpeed while z is at most -12288 and down applies -forwardSpeed while z is at
		// least -59392, both only in state 3 with no stroke requested.
		if ( ( keyDirection >> 2 ) == 1 && !court.strokeRequested && court.units[ nSide ].state == 3 && court.units[ nSide ].position.z >= -59392 )
			court.applyVelocity( 0, -court.forwardSpeed, frameStep );

		// Left outside state 3 shifts the unit and the held ball together, within a limit set by
		// serveCourt. In state 3 it moves the unit as far as x -24576 or, once a stroke is
		// requested, starts the aim charge once.
		if ( ( keyDirection >> 1 ) == 1 )
		{
			if ( court.units[ nSide ].state != 3 )
			{
				court.setAnim( (byte) 6, (byte) 1, true, (byte) 0 );
				int limit = court.units[ nSide ].serveCourt == 4 ? 3277 : -14336;

				if ( court.units[ nSide ].position.x > limit )
				{
					court.applyVelocity( -4505, 0, frameStep );
					moveBall( -4505, 0, 0, frameStep );
				}
			}

			else if ( !court.strokeRequested )
			{
				if ( court.units[ nSide ].position.x > -24576 )
					court.applyVelocity( -court.sideSpeed, 0, frameStep );
			}

			else if ( court.aimMode == 0 )
			{
				court.chargeTime = System.currentTimeMillis();
				court.aimMode = 1;
			}
		}

		// Right mirrors left, with limits of 14336 or -3277 when serving and 24576 in play.
		if ( keyDirection == 1 )
		{
			if ( court.units[ nSide ].state != 3 )
			{
				court.setAnim( (byte) 6, (byte) 1, true, (byte) 0 );
				int limit = court.units[ nSide ].serveCourt == 4 ? 14336 : -3277;

				if ( court.units[ nSide ].position.x < limit )
				{
					court.applyVelocity( 4505, 0, frameStep );
					moveBall( 4505, 0, 0, frameStep );
				}
			}

			else if ( !court.strokeRequested )
			{
				if ( court.units[ nSide ].position.x < 24576 )
					court.applyVelocity( court.sideSpeed, 0, frameStep );
			}

			else if ( court.aimMode == 0 )
			{
				court.chargeTime = System.currentTimeMillis();
				court.aimMode = 2;
			}
		}

		// With no side key held and the lob key not the last one pressed, units in any state other
		// than 0, 2, 3, 4 and 10 fall back to animation 0.
		if ( ( keyDirection >> 1 ) != 1 && keyDirection != 1 && lastKeyCode != lobKey && court.units[ nSide ].state != 3 && court.units[ nSide ].state != 0 && court.units[ nSide ].state != 2
				&& court.units[ nSide ].state != 4 && court.units[ nSide ].state != 10 )
		{
			court.setAnim( (byte) 6, (byte) 0, false, (byte) 0 );
		}
	}

	private boolean hasPendingInput()
	{
		return false;
	}

	/**
	 * Award a point and update the game, set and tie-break scores.
	 * 
	 * @param side
	 *                0 for the player, 2 for the opponent, 4 to replay the point
	 * @param setIndex
	 *                index of the current set
	 */
	public void awardPoint( byte side, byte setIndex )
	{
		// A replay only resets the ball and restarts the round with the same server.
		if ( side == 4 )
		{
			resetVelocities();
			court.beginRound( serveSide, false );
			messageId = 7;
			return;
		}

		// The scorer's points go in playerScore and the other side's in opponentScore, whichever
		// side scored. The set games below are read the same way but are not swapped.
		int playerScore = ( ( side == 0 ) ? ( gameScore >> 8 ) : gameScore ) & 0x00FF;
		int opponentScore = ( ( side == 0 ) ? gameScore : ( gameScore >> 8 ) ) & 0x00FF;

		int playerSet = ( setScores[ setIndex ] >> 8 ) & 0x00FF;
		int opponentSet = setScores[ setIndex ] & 0x00FF;

		if ( !inTiebreak )
		{
			// Game points run 0, 1, 2, 3 (40), 4 (advantage), 5 (game). From 40: if the other side
			// holds advantage, it drops back to deuce; if it is at 40, the scorer gains advantage;
			// otherwise the game is won. Example: 3-3 goes to 4-3, and another point gives 5.
			switch ( playerScore )
			{
			case 0:
			case 1:
			case 2:
			case 4:
				playerScore++;
				break;
			case 3:
				// deuce and advantage
				if ( advantageScoring && opponentScore >= 3 )
				{
					if ( opponentScore == 4 )
						opponentScore--;
					else if ( opponentScore == 3 )
						playerScore++;
				}

				else
					playerScore += 2;
				break;
			}

			if ( playerScore == 5 )
			{
				// The game is won. The points are packed back with the player in the high byte,
				// and the scorer's games in the set go up by one. Example: the player winning at
				// 5-4 makes setScores 6 << 8 | 4.
				gameScore = ( side == 0 ) ? ( ( playerScore & 0xFF ) << 8 ) | ( opponentScore & 0xFF ) : ( ( opponentScore & 0xFF ) << 8 ) | ( playerScore & 0xFF );

				setScores[ setIndex ] = ( side == 0 ) ? ( ( ( ++playerSet ) & 0xFF ) << 8 ) | ( opponentSet & 0xFF ) : ( ( playerSet & 0xFF ) << 8 ) | ( ( ++opponentSet ) & 0xFF );

				if ( checkSetWinner() )
				{
					// The match is over: both units go to state 8, the music follows the result
					// and the end screen starts.
					court.units[ 0 ].state = 8;
					court.units[ 2 ].state = 8;

					if ( messageId == 5 )
					{
						if ( !quickPlay && level == 6 )
							playMusic( victoryMidi, 4 );

						else
							playMusic( winMidi, 2 );
					}

					else
						playMusic( loseMidi, 3 );
					messageStart = System.currentTimeMillis();

					mode = MODE_END;
					return;
				}

				// 6-6 starts a tie-break.
				if ( playerSet == 6 && opponentSet == 6 && tiebreakEnabled )
				{
					inTiebreak = true;
					tiebreakScore = 0;
				}

				// A set ends at 6 or more games with a 2-game lead. Example: 7-5 moves to the next
				// set; 6-5 does not.
				if ( ( playerSet >= 6 || opponentSet >= 6 ) && Math.abs( playerSet - opponentSet ) >= 2 )
					currentSet++;

				court.units[ 0 ].serveCourt = 0;
				court.units[ 2 ].serveCourt = 0;

				if ( doublesMode )
				{
					court.units[ 1 ].serveCourt = 0;
					court.units[ 3 ].serveCourt = 0;
				}

				// The serve passes to the other side after every game.
				if ( serveSide == 0 )
				{
					serveSide = 2;
					playerTurn = false;
					opponentTurn = true;
				}

				else
				{
					serveSide = 0;
					playerTurn = true;
					opponentTurn = false;
				}

				hitCount = 1;
				resetVelocities();
				court.beginRound( serveSide, true );
			}

			else
			{
				// The game isn't over yet: the new points are packed back and the same server
				// serves again.
				gameScore = ( side == 0 ) ? ( ( playerScore & 0xFF ) << 8 ) | ( opponentScore & 0xFF ) : ( ( opponentScore & 0xFF ) << 8 ) | ( playerScore & 0xFF );

				restartRally();
			}
		}

		else
		{
			playerScore = ( ( side == 0 ) ? ( tiebreakScore >> 8 ) : tiebreakScore ) & 0x00FF;
			opponentScore = ( ( side == 0 ) ? tiebreakScore : ( tiebreakScore >> 8 ) ) & 0x00FF;

			// the tie-break goes on until one side has 7 points and a lead of 2

			if ( ( ++playerScore < 7 && opponentScore < 7 ) || Math.abs( playerScore - opponentScore ) < 2 )
			{
				// The tie-break continues while neither side has 7 points or the lead is under 2.
				// Example: 7-5 ends it; 7-6 doesn't.
				tiebreakScore = ( side == 0 ) ? ( ( playerScore & 0xFF ) << 8 ) | ( opponentScore & 0xFF ) : ( ( opponentScore & 0xFF ) << 8 ) | ( playerScore & 0xFF );

				// the serve changes after every odd point
				if ( ( ( playerScore + opponentScore ) % 2 ) != 0 )
				{
					// The serve passes after odd totals, at 1-0, 2-1, 3-2 and so on, and the new
					// server gets serveCourt 4.
					if ( serveSide == 0 )
					{
						court.units[ 0 ].serveCourt = 0;
						if ( doublesMode )
							court.units[ 1 ].serveCourt = 0;

						court.units[ 2 ].serveCourt = 4;

						serveSide = 2;
						playerTurn = false;
						opponentTurn = true;
					}

					else
					{
						court.units[ 0 ].serveCourt = 4;
						court.units[ 2 ].serveCourt = 0;
						serveSide = 0;
						playerTurn = true;
						opponentTurn = false;
					}

					hitCount = 1;
					resetVelocities();
					court.beginRound( serveSide, true );
				}

				else
					restartRally();
			}

			else
			{
				// The tie-break is won: the set is recorded as won by one more game and play moves
				// to the next set.
				inTiebreak = false;
				tiebreakScore = 0;

				setScores[ setIndex ] = ( side == 0 ) ? ( ( ( ++playerSet ) & 0xFF ) << 8 ) | ( opponentSet & 0xFF ) : ( ( playerSet & 0xFF ) << 8 ) | ( ( ++opponentSet ) & 0xFF );
				if ( checkSetWinner() )
				{
					court.units[ 0 ].state = 8;
					court.units[ 2 ].state = 8;
					if ( messageId == 5 )
					{
						if ( !quickPlay && level == 6 )
							playMusic( victoryMidi, 4 );

						else
							playMusic( winMidi, 2 );
					}

					else
						playMusic( loseMidi, 3 );
					messageStart = System.currentTimeMillis();

					mode = MODE_END;
					return;
				}

				currentSet++;

				court.units[ 0 ].serveCourt = 0;
				court.units[ 2 ].serveCourt = 0;

				if ( doublesMode )
				{
					court.units[ 1 ].serveCourt = 0;
					court.units[ 3 ].serveCourt = 0;
				}

				if ( serveSide == 0 )
				{
					serveSide = 2;
					playerTurn = false;
					opponentTurn = true;
				}

				else
				{
					serveSide = 0;
					playerTurn = true;
					opponentTurn = false;
				}

				hitCount = 1;
				resetVelocities();
				court.beginRound( serveSide, true );
			}
		}
	}

	/**
	 * Check whether the match is won; sets messageId to 5 for a player win, 6 for a loss.
	 */
	private boolean checkSetWinner()
	{
		int r, points, playerSets, opponentSets;
		playerSets = opponentSets = 0;
		// scoringRule values 0 to 3 give 3, 5, 1 and 2.
		int setsToWin = 3;

		switch ( scoringRule )
		{
		case 0:
			setsToWin = 3;
			break;
		case 1:
			setsToWin = 5;
			break;
		case 2:
			setsToWin = 1;
			break;
		case 3:
			setsToWin = 2;
			break;
		}

		// three or five game matches are scored on the first set only

		if ( setsToWin == 3 || setsToWin == 5 )
		{
			// For 3 and 5, the player's and opponent's games in the first set are what is counted
			// toward the win.
			playerSets = ( setScores[ 0 ] >> 8 ) & 0x00FF;
			opponentSets = setScores[ 0 ] & 0x00FF;

			// The match ends when the games played reach the total, with the higher count winning,
			// or earlier on a 2-0 or 3-0 shutout. Example with 3: 2-0 ends at once, while 1-1
			// waits for a third game.
			if ( ( playerSets + opponentSets ) == setsToWin )
			{
				if ( playerSets > opponentSets )
				{
					messageId = 5;
					matchOver = true;
					return matchOver;
				}

				messageId = 6;
				matchOver = true;
				return matchOver;
			}

			if ( playerSets == 0 )
			{
				if ( ( setsToWin == 3 && opponentSets == 2 ) || ( setsToWin == 5 && opponentSets == 3 ) )
				{
					messageId = 6;
					matchOver = true;
					return matchOver;
				}
			}

			else if ( opponentSets == 0 && ( ( setsToWin == 3 && playerSets == 2 ) || ( setsToWin == 5 && playerSets == 3 ) ) )
			{
				messageId = 5;
				matchOver = true;
				return matchOver;
			}
		}

		else
		{
			// For 1 and 2, nothing is decided until enough sets have been played.
			if ( ( currentSet + 1 ) < setsToWin )
				return false;

			for ( r = 0; r <= currentSet; r++ )
			{
				// A set counts as won at 6 or more games with a 2-game lead, or at 7.
				points = ( setScores[ r ] >> 8 ) & 0x00FF;

				int otherPoints = setScores[ r ] & 0x00FF;

				if ( ( points >= 6 && Math.abs( points - otherPoints ) >= 2 ) || points == 7 )
					playerSets++;
				else if ( ( otherPoints >= 6 && Math.abs( points - otherPoints ) >= 2 ) || otherPoints == 7 )
					opponentSets++;
			}
		}

		// A count equal to setsToWin decides the match: messageId 5 is a player win and 6 a loss.
		if ( playerSets == setsToWin )
		{
			messageId = 5;
			matchOver = true;
		}

		else if ( opponentSets == setsToWin )
		{
			messageId = 6;
			matchOver = true;
		}

		return matchOver;
	}

	/**
	 * Start the next rally with the current server.
	 */
	private void restartRally()
	{
		hitCount = 1;

		// The server's turn flag is set, so that side's serve faults are judged.
		if ( serveSide == 0 )
		{
			playerTurn = true;
			opponentTurn = false;
		}

		else
		{
			playerTurn = false;
			opponentTurn = true;
		}

		resetVelocities();
		court.beginRound( serveSide, true );
	}

	/**
	 * Record a direction key press or release.
	 * 
	 * @param nAction
	 *                1 when pressed, 0 when released
	 */
	public void handleGameAction( int keyCode, int nAction )
	{
		// Each direction assigns keyDirection, so a release (nAction 0) clears all directions and
		// a new press replaces the old one. Under auto-run, the direction keys don't set movement.
		switch ( getGameAction( keyCode ) )
		{
		case UP:
			if ( !court.autoRun )
				keyDirection = nAction << 3;
			break;

		case LEFT:
			if ( !court.autoRun )
				keyDirection = nAction << 1;

			// With a stroke requested, LEFT and RIGHT also aim. A press records the start time and
			// the aim side; the matching release turns chargeTime into the hold time. Example: a
			// release 300 ms after the press leaves 300.
			if ( court.strokeRequested )
			{
				if ( nAction == 1 )
				{
					// pressed: start the charge
					court.chargeTime = System.currentTimeMillis();
					court.aimMode = 1;
					break;
				}

				if ( court.aimMode == 1 )
					court.chargeTime = System.currentTimeMillis() - court.chargeTime;
			}
			break;

		case RIGHT:
			if ( !court.autoRun )
				keyDirection = nAction;

			if ( court.strokeRequested )
			{
				if ( nAction == 1 )
				{
					// pressed: start the charge
					court.chargeTime = System.currentTimeMillis();
					court.aimMode = 2;
					break;
				}

				if ( court.aimMode == 2 )
					court.chargeTime = System.currentTimeMillis() - court.chargeTime;
			}
			break;

		case DOWN:
			if ( !court.autoRun )
				keyDirection = nAction << 2;
			break;
		}
	}

	/**
	 * Called when a key gets pressed.
	 */
	public void keyPressed( int keyCode )
	{
		boolean drive, slice;
		int action;
		drive = false;
		slice = false;
		action = 1;

		// Keys are ignored during the match intro and the changeover.
		if ( mode == MODE_LOADING || mode == MODE_CHANGEOVER )
			return;

		lastKeyCode = keyCode;
		lastGameAction = getGameAction( keyCode );
		keyHeld = true;

		// Any key resumes a paused match while the canvas is shown.
		if ( paused && isShown() && mode != MODE_MENU )
			restoreMode();

		if ( mode != MODE_MENU )
		{
			// After the match ends, only -6 and -7 are handled.
			if ( keyCode != -6 && keyCode != -7 && matchOver )
				return;

			// -7 opens the start menu, in its suspend form, while this canvas is the current
			// screen.
			if ( keyCode == -7 && Tennis.instance.getScreen() == this )
			{
				if ( matchOver )
					return;

				pauseGame();
				savedMode = mode;
				mode = MODE_MENU;
				resetAudio();
				altMenu = !matchOver;
				buildMenu( 0 );
			}

			// Digit keys 1 to 4 and 6 skip direction handling, so the ones the platform maps to
			// game actions don't also move the player.
			if ( keyCode != 50 && keyCode != 51 && keyCode != 49 && keyCode != 52 && keyCode != 54 )
				handleGameAction( keyCode, 1 );

			// What the lob key does depends on the unit's state: in state 5 it tosses, in state 1
			// it strikes the serve, and in state 3 it requests a stroke with neither drive nor
			// slice.
			if ( keyCode == lobKey )
			{
				if ( court.units[ 0 ].state == 5 )
					court.tossBall();
				else if ( court.units[ 0 ].state == 1 )
					court.strikeServe();
				else if ( court.units[ 0 ].state == 3 )
					court.requestStroke( drive, slice );
				return;
			}

			// The drive and slice keys request strokes only in state 3; other keys leave action at
			// 0.
			if ( keyCode == driveKey )
				drive = true;
			else if ( keyCode == sliceKey )
				slice = true;
			else
				action = 0;

			if ( action != 0 && court.units[ 0 ].state == 3 )
				court.requestStroke( drive, slice );
		}

		else
		{
			// In the menu, every press goes to onKey.
			onKey( lastKeyCode, lastGameAction, keyHeld );
		}
	}

	public void keyReleased( int keyCode )
	{
		if ( mode != MODE_MENU )
		{
			// -666 matches no key or action, so the pressed-arrow drawing and the lob check stop.
			lastKeyCode = -666;
			lastGameAction = -666;
		}

		keyHeld = false;
		// After the match ends, releases don't affect movement or aim.
		if ( matchOver )
			return;
		handleGameAction( keyCode, 0 );

		// Ends any aim charge through cancelAim once the release is recorded.
		court.cancelAim();
	}

	/**
	 * The game loop.
	 */
	public void run()
	{
		long stepStop, stepElapsed;

		Thread me = Thread.currentThread();

		try
		{
			// Loops until gameThread is replaced or cleared.
			while ( me == gameThread )
			{
				stepStop = System.currentTimeMillis();
				stepElapsed = stepStop - lastFrameTime;
				lastFrameTime = stepStop;

				// Converts elapsed milliseconds to Q12 seconds, (ms << 12) / 1000, through the
				// integer path of fixedDiv; example: 50 ms gives 204. The clamp then keeps the
				// step between 204 (50 ms) and 810 (about 198 ms).
				frameStep = fixedDiv( toFixed( (int) stepElapsed ), 4096000 );

				// keep things in reasonable bounds

				frameStep = frameStep > 810 ? 810 : ( frameStep < 204 ) ? 204 : frameStep;

				// lastSyncTime is refreshed every 3000 ms.
				if ( ( System.currentTimeMillis() - lastSyncTime ) > 3000 )
				{
					lastSyncTime = System.currentTimeMillis();
				}

				// The menu runs only its screen updates. A match runs the player and state updates
				// unless paused.
				if ( mode == MODE_MENU )
				{
					updateScreen( frameStep, keyHeld );
				}

				else if ( !paused )
				{
					updatePlayer( (byte) 0 );
					updateState();
				}

				// Repaints only while shown, and serviceRepaints waits for the paint to finish
				// before the pass goes on.
				if ( isShown() )
				{
					this.repaint( 0, 0, screenWidth, screenHeight );
					this.serviceRepaints();
				}

				stepElapsed = System.currentTimeMillis() - stepStop;

				// Sleeps for the rest of frameDelay; a pass longer than that starts the next one
				// at once.
				if ( stepElapsed < frameDelay )
					Thread.sleep( frameDelay - stepElapsed );
			}
		}
		catch ( InterruptedException ie )
		{
		}
	}

	/**
	 * Draw the score panel, the player names and, on the commentary pass, a commentary line.
	 */
	public void drawMatchHud( boolean commentaryPass, Graphics dc )
	{
		int i, k, index, temp;

		// Game points are unpacked for display; in a tie-break they are replaced further down.
		int playerGames = gameScore >> 8 & 0x000000FF;
		int opponentGames = gameScore & 0x000000FF;

		if ( commentaryPass )
		{
			// Long rallies of 14 or more bounces pick a line from group 138 after a player point
			// and from group 152 otherwise.
			if ( rallyBounces >= 14 )
			{
				// long rally commentary

				dc.setColor( 0xFFFFFF );
				dc.setFont( normalFont );

				if ( messageType == 0 )
				{
					if ( !commentaryChosen )
					{
						pageIndex = allocSlot( 138 );

						if ( pageIndex == 15 ) // every line was used
						{
							pageIndex = 0;
							usedMask138 = 0;
						}

						// In doubles or on tour 1, slots past 12 map to separate texts starting
						// after 206 or 205; other slots index the group from 138. Example: slot 13
						// in doubles gives text 207.
						if ( pageIndex > 12 && ( doublesMode || tour == 1 ) )
						{
							if ( doublesMode )
								pageIndex = 206 + ( pageIndex - 12 );
							else if ( tour == 1 )
								pageIndex = 205 + ( pageIndex - 12 );
						}

						else
							pageIndex += 138;

						commentaryChosen = true;
					}

					drawScoreBoardBg( true, dc );

					drawMultiline( texts[ pageIndex ], 55, 18, dc );
				}

				else
				{
					if ( !commentaryChosen )
					{
						pageIndex = allocSlot( 152 );

						if ( pageIndex == 15 ) // every line was used
						{
							pageIndex = 0;
							usedMask152 = 0;
						}

						// The same mapping for group 152, with slots past 7 going to texts after
						// 213 or 207. Example: slot 9 on tour 1 in singles gives 209.
						if ( pageIndex > 7 && ( doublesMode || tour == 1 ) )
						{
							if ( doublesMode )
								pageIndex = 213 + ( pageIndex - 7 );
							else if ( tour == 1 )
								pageIndex = 207 + ( pageIndex - 7 );
						}

						else
							pageIndex += 152;

						commentaryChosen = true;
					}

					drawScoreBoardBg( false, dc );

					drawMultiline( texts[ pageIndex ], 55, 18, dc );
				}
			}

			else if ( rallyBounces == 0 && messageId == 2 && messageType == 0 )
			{
				// A point won without an in-bounds rally bounce (message 2 for the player) picks a
				// line from group 123.
				dc.setColor( 0xFFFFFF );
				dc.setFont( normalFont );
				if ( !commentaryChosen )
				{
					pageIndex = allocSlot( 123 );

					if ( pageIndex == 15 ) // every line was used
					{
						pageIndex = 0;
						usedMask123 = 0;
					}

					pageIndex += 123;
					commentaryChosen = true;
				}

				drawScoreBoardBg( true, dc );

				drawMultiline( texts[ pageIndex ], 55, 18, dc );
			}
		}

		// draw the score panel background

		int j = ( screenWidth >> 1 ) - 86;
		// The panel is 172 x 41 px, centred, 6 px above the bottom, and cut from the top-left of
		// the atlas.
		k = screenHeight - 41 - 6;
		dc.setClip( j, k, 172, 41 );

		if ( null != digitsImage )
			dc.drawImage( digitsImage, j, k, Graphics.TOP | Graphics.LEFT );

		dc.setClip( 0, 0, screenWidth, screenHeight );

		// server marker

		dc.setColor( 0xC96217 );
		// A small square beside the server's name row.
		if ( serveSide == 0 )
		{
			dc.fillRect( 42, 179, 3, 3 );
		}

		else if ( serveSide == 2 )
		{
			dc.fillRect( 42, 191, 3, 3 );
		}

		int left = 42;
		int width = 53;
		int charWidth = 6;

		// player names, centred in the panel

		if ( doublesMode )
		{
			if ( tour == 0 )
			{
				// Names are centred on x 95 (left + width) using a 6 px per character estimate,
				// plus 7 px for " / " in doubles; since >> binds after +, the whole width is
				// halved. Example in singles, "ANNA": 42 + (53 - 24 / 2) = 83.
				i = left + ( width - ( playerName.length() * charWidth + 7 + names[ playerOne ].length() * charWidth >> 1 ) );
				drawText( playerName + " / " + names[ playerOne ], i, 175, dc );
				i = left + ( width - ( names[ playerTwo ].length() * charWidth + 7 + names[ playerThree ].length() * charWidth >> 1 ) );
				drawText( names[ playerTwo ] + " / " + names[ playerThree ], i, 191, dc );
			}

			else
			{
				i = left + ( width - ( playerName.length() * charWidth + 7 + altNames[ playerOne ].length() * charWidth >> 1 ) );
				drawText( playerName + " / " + altNames[ playerOne ], i, 175, dc );
				i = left + ( width - ( altNames[ playerTwo ].length() * charWidth + 7 + altNames[ playerThree ].length() * charWidth >> 1 ) );
				drawText( altNames[ playerTwo ] + " / " + altNames[ playerThree ], i, 191, dc );
			}
		}

		else
		{
			i = left + ( width - ( playerName.length() * charWidth >> 1 ) );
			drawText( playerName, i, 175, dc );
			if ( tour == 0 )
			{
				i = left + ( width - ( names[ playerTwo ].length() * charWidth >> 1 ) );
				drawText( names[ playerTwo ], i, 191, dc );
			}

			else
			{
				i = left + ( width - ( altNames[ playerTwo ].length() * charWidth >> 1 ) );
				drawText( altNames[ playerTwo ], i, 191, dc );
			}
		}

		drawText( "VS", 89, 183, dc );

		// games of each set

		dc.setColor( 0xFEB042 );

		// One column per set played, at x 8, 19 or 30, with the player's games above the
		// opponent's.
		for ( index = 0; index <= currentSet; index++ )
		{
			temp = ( setScores[ index ] >> 8 ) & 0x000000FF;
			k = setScores[ index ] & 0x000000FF;

			i = index == 0 ? 8 : index == 1 ? 19 : 30;

			int width1 = temp == 1 ? 3 : 6;
			// In the atlas, digit 0 is at 0, digit 1 at 6 (3 px wide), and digit n from 2 up at 9
			// + (n - 2) * 6. Example: 4 is at 21.
			int upos1 = temp == 0 ? 0 : temp == 1 ? 6 : 9 + ( temp - 2 ) * width1;

			dc.setClip( i, 174, width1, 9 );
			if ( null != digitsImage )
				dc.drawImage( digitsImage, i - upos1, -19, Graphics.TOP | Graphics.LEFT );

			width1 = k == 1 ? 3 : 6;
			upos1 = k == 0 ? 0 : k == 1 ? 6 : 9 + ( k - 2 ) * width1;
			dc.setClip( i, 188, width1, 9 );
			if ( null != digitsImage )
				dc.drawImage( digitsImage, i - upos1, -5, Graphics.TOP | Graphics.LEFT );
		}

		if ( resultShown )
		{
			dc.setFont( normalFont );

			// During the changeover after a won game, a box shows text 56, or text 57 when the
			// game was won during a tie-break.
			if ( playerGames == 5 || opponentGames == 5 )
			{
				if ( !inTiebreak )
				{
					index = ( screenHeight >> 1 ) - 11;
					drawLabelBox( true, index, dc );

					dc.setColor( 0xFFFFFF );
					dc.drawString( texts[ 56 ], screenWidth >> 1, index + 7, Graphics.TOP | Graphics.HCENTER );
				}

				else
				{
					index = ( screenHeight >> 1 ) - 11;
					drawLabelBox( true, index, dc );
					dc.setColor( 0xFFFFFF );
					dc.drawString( texts[ 57 ], screenWidth / 2, index + 7, Graphics.TOP | Graphics.HCENTER );
				}
			}
		}

		// A won game (5) is shown as 0-0.
		if ( playerGames == 5 || opponentGames == 5 )
		{
			playerGames = 0;
			opponentGames = 0;
		}

		if ( !inTiebreak )
		{
			drawScore( playerGames, 174, dc );
			drawScore( opponentGames, 188, dc );
		}

		else
		{
			// In a tie-break the points come from tiebreakScore, and drawScore shows them as plain
			// numbers.
			playerGames = tiebreakScore >> 8 & 0x000000FF;
			opponentGames = tiebreakScore & 0x000000FF;

			drawScore( playerGames, 174, dc );
			drawScore( opponentGames, 188, dc );
		}
	}

	/**
	 * Draw a two-digit score: 0, 15, 30, 40 or advantage during games, the plain number in a tie-break.
	 */
	private void drawScore( int value, int y, Graphics dc )
	{
		int displayX, width, offset;
		int xrem;

		if ( !inTiebreak )
		{
			// Game points map to two digits: 0 to 0 and 0, 1 to 1 and 5, 2 to 3 and 0, 3 to 4 and
			// 0.
			displayX = value == 0 ? 0 : value == 1 ? 1 : value == 2 ? 3 : value == 3 ? 4 : 0;
			xrem = value == 1 ? 5 : 0;
		}

		else
		{
			// Tie-break points draw their tens and units. Example: 12 draws 1 and 2.
			displayX = value / 10;
			xrem = value % 10;
		}

		// Advantage uses a single symbol from atlas x 57 in place of two digits.
		if ( !inTiebreak && value == 4 ) // advantage symbol
		{
			dc.setClip( 153, y, 6, 9 );

			if ( null != digitsImage )
				dc.drawImage( digitsImage, 96, y - 193, Graphics.TOP | Graphics.LEFT );
		}

		else
		{
			// Each digit uses the same atlas layout as the set columns, clipped at x 153 and 162.
			width = displayX == 1 ? 3 : 6;
			offset = displayX == 0 ? 0 : displayX == 1 ? 6 : 9 + ( displayX - 2 ) * width;

			dc.setClip( 153, y, width, 9 );
			if ( null != digitsImage )
				dc.drawImage( digitsImage, 153 - offset, y - 193, Graphics.TOP | Graphics.LEFT );

			width = xrem == 1 ? 3 : 6;
			offset = xrem == 0 ? 0 : xrem == 1 ? 6 : 9 + ( xrem - 2 ) * width;

			dc.setClip( 162, y, width, 9 );
			if ( null != digitsImage )
				dc.drawImage( digitsImage, 162 - offset, y - 193, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Draw the match introduction: the match title and, on the option and statistics screens, the players.
	 */
	private void drawMatchIntro( Graphics g )
	{
		drawScoreBoardBg( true, g );

		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setFont( boldFont );
		g.setColor( 0xFFFFFF );

		int y = 21;

		if ( quickPlay )
		{
			if ( doublesMode )
				g.drawString( texts[ 33 ], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER );
			else
				g.drawString( texts[ 32 ], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER );
		}

		else
		{
			switch ( court.levelIndex )
			{
			case 0:
			case 1:
			case 2:
			case 3:
				g.drawString( texts[ 46 ] + ( court.levelIndex + 1 ), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER );
				break;

			case 4:
				g.drawString( texts[ 47 ], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER );
				break;

			case 5:
				g.drawString( texts[ 48 ], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER );
				break;

			case 6:
				g.drawString( texts[ 49 ], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER );
				break;
			}
		}

		if ( screen == 26 || screen == 8 )
		{
			g.setClip( 13, 79, 152, 119 );

			if ( null != backgroundImage )
			{
				g.drawImage( backgroundImage, 2, 28, Graphics.TOP | Graphics.LEFT );

				// black frame around the panel

				g.setColor( 0x000000 );
				g.fillRect( 13, 79, 152, 4 );
				g.fillRect( 13, 194, 152, 4 );
				g.fillRect( 13, 83, 4, 111 );
				g.fillRect( 161, 83, 4, 111 );
			}

			if ( null != pointerImage )
			{
				g.setClip( 34, 85, 32, 32 );
				if ( tour == 0 )
					g.drawImage( pointerImage, -446, 85, Graphics.TOP | Graphics.LEFT );
				else
					g.drawImage( pointerImage, -446, 53, Graphics.TOP | Graphics.LEFT );

				g.setClip( 109, 148, 32, 32 );
				if ( tour == 0 )
					g.drawImage( pointerImage, 109 - playerTwo * 32, 148, Graphics.TOP | Graphics.LEFT );
				else
					g.drawImage( pointerImage, 109 - playerTwo * 32, 116, Graphics.TOP | Graphics.LEFT );

				if ( doublesMode )
				{
					g.setClip( 108, 85, 32, 32 );
					if ( tour == 0 )
						g.drawImage( pointerImage, 108 - playerOne * 32, 85, Graphics.TOP | Graphics.LEFT );
					else
						g.drawImage( pointerImage, 108 - playerOne * 32, 53, Graphics.TOP | Graphics.LEFT );

					g.setClip( 34, 148, 32, 32 );
					if ( tour == 0 )
						g.drawImage( pointerImage, 34 - playerThree * 32, 148, Graphics.TOP | Graphics.LEFT );
					else
						g.drawImage( pointerImage, 34 - playerThree * 32, 116, Graphics.TOP | Graphics.LEFT );
				}
			}

			g.setClip( 0, 0, screenWidth, screenHeight );
			g.setFont( boldFont );
			g.setColor( 0x055C00 );

			g.drawString( "Vs", screenWidth >> 1, 133, Graphics.TOP | Graphics.HCENTER );

			g.setFont( normalFont );

			drawText( playerName, 34, 118, g );
			if ( tour == 0 )
			{
				if ( doublesMode )
				{
					drawText( names[ playerOne ], 109, 118, g );
					drawText( names[ playerThree ], 34, 182, g );
				}

				drawText( names[ playerTwo ], 109, 182, g );
			}

			else
			{
				if ( doublesMode )
				{
					drawText( altNames[ playerOne ], 109, 118, g );
					drawText( altNames[ playerThree ], 34, 182, g );
				}

				drawText( altNames[ playerTwo ], 109, 182, g );
			}
		}
	}

	/**
	 * Draw a message box from the display image.
	 * 
	 * @param afterPlayerPoint
	 *                true for the wide box, false for the narrow one
	 * @param startPos
	 *                y offset (top)
	 */
	private void drawLabelBox( boolean afterPlayerPoint, int startPos, Graphics g )
	{
		int x;
		if ( afterPlayerPoint )
		{
			x = ( screenWidth >> 1 ) - 49;
			g.setClip( x, startPos, 98, 22 );

			if ( null != digitsImage )
				g.drawImage( digitsImage, x, startPos - 41, Graphics.TOP | Graphics.LEFT );
		}

		else
		{
			x = ( screenWidth >> 1 ) - 17;
			g.setClip( x, startPos, 35, 22 );

			if ( null != digitsImage )
				g.drawImage( digitsImage, x - 98, startPos - 41, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Draw the commentary bar at the top of the screen with one of two commentator faces.
	 */
	private void drawScoreBoardBg( boolean doubles, Graphics g )
	{
		g.setClip( 0, 0, screenWidth, 56 );

		if ( null != digitsImage )
			g.drawImage( digitsImage, 0, -73, Graphics.TOP | Graphics.LEFT );

		if ( null != digitsImage )
		{
			g.setClip( 0, 0, 42, 50 );

			if ( doubles )
				g.drawImage( digitsImage, 0, -143, Graphics.TOP | Graphics.LEFT );
			else
				g.drawImage( digitsImage, -42, -143, Graphics.TOP | Graphics.LEFT );
		}

		g.setClip( 0, 0, screenWidth, screenHeight );
	}

	public void paint( Graphics g )
	{
		if ( mode == MODE_MENU )
		{
			drawScreen( g );
			return;
		}

		boolean ballDrawn = false;

		if ( null != stadiumImage )
			g.drawImage( stadiumImage, 0, 0, Graphics.TOP | Graphics.LEFT );

		// line judges, one of them pointing when the ball went out

		if ( null != linesmanImage )
		{
			int top = 42;
			g.setClip( 44, top, 13, 19 );
			if ( ballMarker == 26 )
				g.drawImage( linesmanImage, 44 - ballMarker, top, Graphics.TOP | Graphics.LEFT );
			else
				g.drawImage( linesmanImage, 44, top, Graphics.TOP | Graphics.LEFT );

			g.setClip( 80, top, 13, 19 );
			g.drawImage( linesmanImage, 80, top, Graphics.TOP | Graphics.LEFT );
			g.setClip( 117, top, 13, 19 );
			if ( ballMarker == 13 )
				g.drawImage( linesmanImage, 104, top, Graphics.TOP | Graphics.LEFT );
			else
				g.drawImage( linesmanImage, 117, top, Graphics.TOP | Graphics.LEFT );
		}

		court.drawPlayer( g, true, (byte) 0 );
		court.drawPlayer( g, true, (byte) 2 );
		if ( doublesMode )
		{
			court.drawPlayer( g, true, (byte) 3 );
			court.drawPlayer( g, true, (byte) 1 );
		}

		court.drawOverlay( g );

		// draw back to front so the ball is hidden by nearer players

		if ( ballPos.z > court.units[ 2 ].position.z && !ballDrawn )
		{
			drawBall( g );
			ballDrawn = true;
		}

		if ( doublesMode )
		{
			if ( court.units[ 2 ].position.z > court.units[ 3 ].position.z )
			{
				court.drawPlayer( g, false, (byte) 3 );
				court.drawPlayer( g, false, (byte) 2 );
			}

			else
			{
				court.drawPlayer( g, false, (byte) 2 );
				court.drawPlayer( g, false, (byte) 3 );
			}
		}

		else
			court.drawPlayer( g, false, (byte) 2 );

		if ( ballPos.z >= -4096 && !ballDrawn && messageId == 4 )
		{
			drawBall( g );
			ballDrawn = true;
		}

		// the net

		g.setClip( 15, 116, 145, 10 );
		if ( null != digitsImage )
			g.drawImage( digitsImage, 15, 53, Graphics.TOP | Graphics.LEFT );

		if ( ballPos.z > court.units[ 0 ].position.z && !ballDrawn )
		{
			drawBall( g );
			ballDrawn = true;
		}

		if ( doublesMode )
		{
			if ( ballPos.z > court.units[ 1 ].position.z && !ballDrawn )
			{
				drawBall( g );
				ballDrawn = true;
			}

			if ( court.units[ 1 ].position.z < court.units[ 0 ].position.z )
			{
				court.drawPlayer( g, false, (byte) 0 );
				court.drawPlayer( g, false, (byte) 1 );
			}

			else
			{
				court.drawPlayer( g, false, (byte) 1 );
				court.drawPlayer( g, false, (byte) 0 );
			}
		}

		else
			court.drawPlayer( g, false, (byte) 0 );

		if ( !ballDrawn )
			drawBall( g );

		if ( mode == MODE_GAMEPLAY )
		{
			// small score box in the corner

			g.setClip( 147, 2, 24, 29 );
			g.setColor( 0x0A192C );
			g.fillRect( 147, 2, 24, 29 );
			g.setColor( 0x1F4A84 );
			g.drawRect( 147, 2, 23, 28 );
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.setColor( 0xFFFFFF );
			g.setFont( normalFont );
			if ( !inTiebreak )
			{
				drawScore( gameScore >> 8 & 0xFF, 5, g );
				drawScore( gameScore & 0xFF, 19, g );
			}

			else
			{
				drawScore( tiebreakScore >> 8 & 0xFF, 2, g );
				drawScore( tiebreakScore & 0xFF, 14, g );
			}

			g.setColor( 0xC96217 );
			g.setClip( 0, 0, screenWidth, screenHeight );
			if ( serveSide == 0 )
				g.fillRect( 149, 8, 3, 3 );
			else
				g.fillRect( 149, 22, 3, 3 );
		}

		if ( mode == MODE_LOADING )
		{
			drawMatchIntro( g );
			if ( ( screen == 1 || screen == 2 ) && cursor == 1 )
				drawMatchHud( true, g );
		}

		if ( mode == MODE_CHANGEOVER )
			drawMatchHud( true, g );

		if ( showingMessage )
		{
			g.setClip( 0, 0, screenWidth, screenHeight );
			int top = ( screenHeight >> 1 ) - 11;
			if ( messageId != 1 && messageId != 0 )
				drawLabelBox( false, top, g );
			else
				drawLabelBox( true, top, g );

			g.setColor( 0xE0E809 );
			g.setFont( normalFont );
			switch ( messageId )
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				g.drawString( texts[ 50 + messageId ], screenWidth >> 1, top + 7, Graphics.TOP | Graphics.HCENTER );
				break;
			}
		}

		if ( matchOver )
		{
			int playerSets = setScores[ 0 ] >> 8 & 0xFF;
			int opponentSets = setScores[ 0 ] & 0xFF;

			if ( !quickPlay && level == 6 )
			{
				// end of the career

				if ( messageId == 5 )
				{
					drawScoreBoardBg( true, g );
					drawMultiline( texts[ 167 ], 55, 18, g );
				}

				else
				{
					drawScoreBoardBg( false, g );
					drawMultiline( texts[ 113 ], 55, 18, g );
				}

				g.setClip( 13, 79, 152, 119 );
				if ( null != backgroundImage )
				{
					g.drawImage( backgroundImage, 2, 28, Graphics.TOP | Graphics.LEFT );
					g.setColor( 0x000000 );
					g.fillRect( 13, 79, 152, 4 );
					g.fillRect( 13, 194, 152, 4 );
					g.fillRect( 13, 83, 4, 111 );
					g.fillRect( 161, 83, 4, 111 );
				}

				if ( messageId == 5 )
				{
					g.setClip( 0, 0, screenWidth, screenHeight );
					if ( null != digitsImage )
					{
						g.setClip( 66, 100, 41, 53 );
						g.drawImage( digitsImage, -18, -43, Graphics.TOP | Graphics.LEFT );
					}

					g.setColor( 0xFFFFFF );
					g.setFont( boldFont );
					g.drawString( texts[ 168 ], screenWidth >> 1, 175, Graphics.TOP | Graphics.HCENTER );
				}

				else
				{
					g.setClip( 0, 0, screenWidth, screenHeight );
					if ( null != digitsImage )
					{
						g.setClip( 61, 98, 47, 64 );
						g.drawImage( digitsImage, -64, -40, Graphics.TOP | Graphics.LEFT );
					}
				}
			}

			else
			{
				g.setColor( 0xFFFFFF );
				g.setFont( normalFont );
				if ( messageId == 5 )
				{
					int margin = playerSets - opponentSets;
					if ( !commentaryChosen )
					{
						pageIndex = margin > 1 ? allocSlot( 81 ) : allocSlot( 67 );
						if ( pageIndex == 15 )
						{
							pageIndex = 0;
							if ( margin > 1 )
								usedMask81 = 0;
							else
								usedMask67 = 0;
						}

						if ( margin > 1 )
						{
							if ( pageIndex > 8 && ( doublesMode || tour == 1 ) )
							{
								if ( doublesMode )
									pageIndex = 190 + ( pageIndex - 8 );
								else if ( tour == 1 )
									pageIndex = 185 + ( pageIndex - 8 );
							}

							else
								pageIndex += 81;
						}

						else if ( pageIndex > 11 && ( doublesMode || tour == 1 ) )
						{
							if ( doublesMode )
								pageIndex = 183 + ( pageIndex - 11 );
							else if ( tour == 1 )
								pageIndex = 181 + ( pageIndex - 11 );
						}

						else
							pageIndex += 67;

						commentaryChosen = true;
					}

					drawScoreBoardBg( true, g );
					drawMultiline( texts[ pageIndex ], 55, 18, g );
				}

				else
				{
					int margin = opponentSets - playerSets;
					if ( !commentaryChosen )
					{
						pageIndex = margin > 1 ? allocSlot( 109 ) : allocSlot( 95 );
						if ( pageIndex == 15 )
						{
							pageIndex = 0;
							if ( margin > 1 )
								usedMask109 = 0;
							else
								usedMask95 = 0;
						}

						if ( margin > 1 )
						{
							if ( pageIndex > 11 && ( doublesMode || tour == 1 ) )
							{
								if ( doublesMode )
									pageIndex = 203 + ( pageIndex - 11 );
								else if ( tour == 1 )
									pageIndex = 201 + ( pageIndex - 11 );
							}

							else
								pageIndex += 109;
						}

						else if ( pageIndex > 10 && ( doublesMode || tour == 1 ) )
						{
							if ( doublesMode )
								pageIndex = 195 + ( pageIndex - 10 );
							else if ( tour == 1 )
								pageIndex = 198 + ( pageIndex - 10 );
						}

						else
							pageIndex += 95;

						commentaryChosen = true;
					}

					drawScoreBoardBg( false, g );
					drawMultiline( texts[ pageIndex ], 55, 18, g );
				}
			}

			if ( !quickPlay && level == 6 )
				return;

			int top = ( screenHeight >> 1 ) - 11;
			drawLabelBox( true, top, g );
			g.setColor( 0xE0E809 );
			g.setFont( boldFont );
			if ( messageId == 5 )
				g.drawString( texts[ 58 ], screenWidth >> 1, top + 7, Graphics.TOP | Graphics.HCENTER );
			else
				g.drawString( texts[ 59 ], screenWidth >> 1, top + 7, Graphics.TOP | Graphics.HCENTER );

			drawMatchHud( false, g );
		}
	}
}
