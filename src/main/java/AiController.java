import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The players on court: their positions, the serve, every stroke of the ball, the computer's play and how the players
 * are drawn. Units 0 and 1 are the user and partner, 2 and 3 the opponents. Q12 fixed point, metres and the ball's time
 * (819 a frame).
 */
final class AiController
{
	/**
	 * Animation ids index FRAME_COUNT and the sheet tables. ANIM_STROKE plus a shot kind gives 3,
	 * 4 or 5, so lob, drive and slice must stay in that order right after it.
	 */
	private static final byte ANIM_STAND = 0;
	private static final byte ANIM_RUN = 1;
	private static final byte ANIM_SERVE = 2;
	private static final byte ANIM_STROKE = 3;
	private static final byte ANIM_STANCE = 6;
	private static final byte ANIM_END = 7;

	/** Frames of each animation: stand, run, serve, lob, drive, slice, serve stance, end of match. */
	private static final byte[] FRAME_COUNT = { 1, 4, 3, 2, 2, 2, 2, 1 };

	/** Sheet of each animation for the user's side: 0 front, 1 run, 2 smash, 3 other; and its first frame there. */
	private static final byte[] HOME_SHEET = { 0, 1, 2, 3, 3, 3, 0, 3 };
	/**
	 * The frame drawn is the first frame here plus the current frame. For example, the drive
	 * starts at 2 on sheet 3 and, with two frames, uses 2 and 3.
	 */
	private static final byte[] HOME_FIRST = { 0, 0, 0, 0, 2, 4, 0, 6 };

	/** The same for the opponents, who have only the smash and other sheets. */
	private static final byte[] AWAY_SHEET = { 3, 3, 2, 3, 3, 3, 2, 3 };
	/**
	 * The run starts at frame 8 of sheet 3 and, with four frames, uses 8 to 11.
	 */
	private static final byte[] AWAY_FIRST = { 7, 8, 0, 0, 2, 4, 3, 6 };

	/**
	 * Sheets are strips of 16-pixel frames side by side, because drawPlayer shifts the sheet left
	 * by frame times FRAME_W.
	 */
	private static final int FRAME_W = 16;
	private static final int FRAME_H = 28;
	private static final int SHADOW_H = 5;

	/**
	 * This is 0.2 in Q12. hit rounds every flight time up to a multiple of it.
	 */
	private static final int BALL_STEP = 819;
	private static final int HALF_GRAVITY = 1229;
	private static final int TOSS_SPEED = 5680;
	/**
	 * Reach is 1.6 to either side and 2.6 high, in Q12.
	 */
	private static final int REACH_X = 6554;
	private static final int REACH_Y = 10650;

	/** Shot kinds, kept in the shot of the user's unit; ANIM_STROKE plus the kind is its animation. */
	private static final byte LOB = 0;
	private static final byte DRIVE = 1;
	private static final byte SLICE = 2;

	protected StateHolder[] units;
	protected boolean strokeRequested;
	protected int aimMode;
	/**
	 * Holds either a System.currentTimeMillis press time or a held duration. aimX takes values
	 * over 1000000 as the former.
	 */
	protected long chargeTime;
	protected boolean autoRun;
	protected int forwardSpeed;
	protected int sideSpeed;
	protected byte levelIndex;

	private MatchCanvas canvas;
	private Random random = new Random();
	/**
	 * Stays zero until setLevelSpeed is called, and until then the computer's players cannot move.
	 */
	private int runSpeed;
	/**
	 * A percentage: 24 at level 0, 12 at level 4. From level 8 up it is zero or less, so the
	 * computer never errs.
	 */
	private int errorRate;
	private int screenX;
	private int screenY;

	public AiController( MatchCanvas canvas )
	{
		this.canvas = canvas;
		units = new StateHolder[ 4 ];
		for ( int i = 0; i < 4; i++ )
			units[ i ] = new StateHolder();

		// These are 4.0 and 5.0 a second, used by units 0 and 1 only while they run on their own.
		forwardSpeed = 16384;
		sideSpeed = 20480;
		canvas.setBallSpeed( BALL_STEP );
	}

	/**
	 * Place the players and the ball for a point.
	 * 
	 * @param serveSide
	 *                0 when the user serves, 2 when the opponent does
	 * @param newPoint
	 *                false for a second serve, from the same half
	 */
	public void beginRound( byte serveSide, boolean newPoint )
	{
		StateHolder server = units[ serveSide ];
		// A second serve keeps the same serveCourt, so it comes from the same half.
		if ( newPoint )
			server.serveCourt = server.serveCourt == 4 ? (byte) 5 : 4;

		// the user serves from the right at positive X, the opponent from its right at negative X
		int x = ( server.serveCourt == 4 ) == ( serveSide == 0 ) ? 7373 : -7373;
		// The server stands back at -12.0 or 14.0. The receiver, 2 - serveSide, takes the opposite
		// end and the mirrored X.
		place( serveSide, x, serveSide == 0 ? -49152 : 57344 );
		place( 2 - serveSide, -x, serveSide == 0 ? 57344 : -49152 );
		// The partners copy their teammate's mirrored X, so these two calls must follow the two
		// above.
		place( 1, -units[ 0 ].position.x, -16384 );
		place( 3, -units[ 2 ].position.x, 16384 );

		// This comes after place, which resets the state and the animation to standing.
		server.state = 5;
		setAnim( ANIM_STANCE, (byte) 0, false, serveSide );

		canvas.setBallPosition( server.position.x, MatchCanvas.START_POSITION.y, server.position.z );
		canvas.ballVel.set( 0, 0, 0 );
		// The ball only floats once it is tossed.
		canvas.setFloating( false );
		strokeRequested = false;
		aimMode = 0;
		chargeTime = 0;
	}

	private void place( int unit, int x, int z )
	{
		StateHolder u = units[ unit ];
		u.position.set( x, 0, z );
		// lastPosition is reset too, so the first frame does not see the placement as a run.
		u.lastPosition.set( x, 0, z );
		u.targetZ = z;
		// An X of 0 counts as the positive half.
		u.half = (byte) ( x < 0 ? -1 : 1 );
		u.state = 3;
		u.stateTime = 0;
		setAnim( ANIM_STAND, (byte) 0, false, (byte) unit );
	}

	/** The user tosses the ball to serve. */
	public void tossBall()
	{
		toss( (byte) 0 );
	}

	private void toss( byte unit )
	{
		units[ unit ].state = 1;
		units[ unit ].stateTime = 0;
		setAnim( ANIM_SERVE, (byte) 0, false, unit );
		// The toss is straight up. The opponent strikes once the vertical speed is no longer
		// positive.
		canvas.ballVel.set( 0, TOSS_SPEED, 0 );
		canvas.setFloating( true );
	}

	/**
	 * The user strikes the tossed ball: near the top of the toss it lands in the box diagonally opposite, struck low
	 * while rising it goes long, struck low while falling it goes into the net.
	 */
	public void strikeServe()
	{
		// This sends the ball to the box diagonally opposite. X is between 1.0 and 3.0 on that
		// side.
		int side = units[ 0 ].serveCourt == 4 ? -1 : 1;
		int x = side * ( 4096 + random.nextInt( 8192 ) );

		// A ball at 2.5 or higher goes to between 6.0 and 7.5. A rising low ball goes to 9.5, and
		// a falling one goes to a height of 0.4 at 1.0.
		if ( canvas.ballPos.y >= 10240 )
			serve( (byte) 0, x, 0, 24576 + random.nextInt( 6144 ) );
		else if ( canvas.ballVel.y > 0 )
			serve( (byte) 0, x, 0, 38912 );
		else
			serve( (byte) 0, x, 1638, 4096 );
	}

	private void serve( byte unit, int x, int y, int z )
	{
		// Stays in state 2 for 0.3 s of follow-through; update then moves it to 3.
		units[ unit ].state = 2;
		units[ unit ].stateTime = 0;
		setAnim( ANIM_SERVE, (byte) 1, false, unit );
		canvas.shotPower = 2949;
		// The serve travels at 8.0 a second along the court.
		hit( x, y, z, shotTime( z, 32768 ) );
	}

	/**
	 * Request a stroke: struck as that shot when the ball comes within reach.
	 */
	public void requestStroke( boolean drive, boolean slice )
	{
		// The stroke waits in play until the ball is in reach. Meanwhile animate holds the racket
		// frame.
		strokeRequested = true;
		// If both flags are set, drive wins.
		units[ 0 ].shot = drive ? DRIVE : slice ? SLICE : LOB;
		setAnim( (byte) ( ANIM_STROKE + units[ 0 ].shot ), (byte) 0, false, (byte) 0 );
	}

	/** A key was released: with no shot requested, the aim is cleared. */
	public void cancelAim()
	{
		// The aim is kept while a stroke waits, because aimX is read when the ball is struck.
		if ( strokeRequested )
			return;

		aimMode = 0;
		chargeTime = 0;
	}

	/**
	 * Move the user's player.
	 * 
	 * @param x
	 *                speed across, units per second
	 * @param z
	 *                speed along the court, units per second
	 * @param step
	 *                the frame time in seconds
	 */
	public void applyVelocity( int x, int z, int step )
	{
		// For example, 16384 at a step of 204 moves 816 in Q12.
		units[ 0 ].position.x += MatchCanvas.fixedMul( x, step );
		units[ 0 ].position.z += MatchCanvas.fixedMul( z, step );
	}

	/**
	 * Start an animation; the same looping animation already playing goes on.
	 */
	public void setAnim( byte anim, byte frame, boolean loop, byte unit )
	{
		StateHolder u = units[ unit ];
		// play calls this every frame, so returning here keeps a running loop from restarting at
		// frame 0.
		if ( loop && u.looping && u.anim == anim )
			return;

		u.anim = anim;
		u.frame = frame;
		u.looping = loop;
		u.frameTime = 0;
	}

	/** The computer runs faster as the level rises. */
	public void setLevelSpeed( byte level )
	{
		// Level 0 gives 3.0 a second and level 4 gives 5.0.
		runSpeed = 12288 + level * 2048;
	}

	/** The computer errs less as the level rises. */
	public void setLevel( byte level )
	{
		levelIndex = level;
		errorRate = 24 - level * 3;
	}

	/**
	 * One frame of play.
	 * 
	 * @param step
	 *                the frame time in seconds
	 */
	public void update( int step )
	{
		for ( byte i = 0; i < 4; i++ )
		{
			// In singles, the partners neither move nor animate, and their lastPosition stays as
			// placed.
			if ( ( i & 1 ) == 1 && !canvas.doublesMode )
				continue;

			StateHolder u = units[ i ];
			u.stateTime += step;

			switch ( u.state )
			{
			case 5:
				// Only unit 2 serves by itself, after waiting 1.0 s. The user serves through
				// tossBall and strikeServe.
				if ( i == 2 && u.stateTime > 4096 )
					toss( i );
				break;

			case 1:
				if ( i == 2 && canvas.ballVel.y <= 0 )
					serveBox( i );
				break;

			case 2:
				if ( u.stateTime > 1229 )
					u.state = 3;
				break;

			// States other than 5, 1, 2 and 3, such as 8, only animate.
			case 3:
				play( i, step );
				break;
			}

			animate( i, step );
			// This must come last. The next play compares the position with it to choose between
			// run and stand.
			u.lastPosition.set( u.position.x, 0, u.position.z );
		}
	}

	/** The opponent serves into the box diagonally opposite, now and then long or wide. */
	private void serveBox( byte unit )
	{
		// The opponent faces the other way, so serveCourt 4 gives positive X here and negative X
		// for the user.
		int side = units[ unit ].serveCourt == 4 ? 1 : -1;
		int x = side * ( 4096 + random.nextInt( 8192 ) );
		int z = -18432 - random.nextInt( 6144 );

		// With errorRate 24, 24% of serves miss, half long (Z -8.75 to -9.75) and half at X
		// ±20930.
		if ( random.nextInt( 100 ) < errorRate )
		{
			if ( random.nextInt( 2 ) == 0 )
				z = -35840 - random.nextInt( 4096 );
			else
				x = side * 20930;
		}
		serve( unit, x, 0, z );
	}

	/**
	 * A player in play runs and strikes.
	 */
	private void play( byte i, int step )
	{
		StateHolder u = units[ i ];
		Vector3 ball = canvas.ballPos;
		Vector3 vel = canvas.ballVel;
		// The user's team is at negative Z. A ball is coming when its Z speed points toward that
		// side.
		int side = i < 2 ? -1 : 1;
		boolean coming = side * vel.z > 0;
		int bounces = i < 2 ? canvas.opponentBounces : canvas.playerBounces;
		// A ball may be struck only before its second bounce on this side and while the other
		// side's turn flag is clear.
		boolean allowed = coming && ( i < 2 ? !canvas.opponentTurn : !canvas.playerTurn ) && bounces < 2;

		// how far the ball is in front of the player, towards the net
		int ahead = ( u.position.z - ball.z ) * side;
		boolean inReach = allowed && ahead >= -2048 && ahead <= 6144 && MatchCanvas.absInt( ball.x - u.position.x ) <= REACH_X && ball.y <= REACH_Y;

		// The user's player moves only with autoRun. All the others always move.
		if ( i != 0 || autoRun )
		{
			int z = u.targetZ;
			int x = ( i & 1 ) == 1 ? u.position.x : 0;

			if ( coming && ( i & 1 ) == 0 && bounces == 0 )
			{
				// wait a few steps behind where the ball will bounce
				z = bounceZ( ball, vel ) + side * 14336;
				// The target is kept between -15.0 and -3.0 for the user's team, and between 3.0
				// and 16.0 for the opponents.
				u.targetZ = z = i < 2 ? clamp( z, -61440, -12288 ) : clamp( z, 12288, 65536 );
			}
			else if ( !coming && ( i & 1 ) == 0 )
				u.targetZ = z = i < 2 ? -49152 : 57344;

			// This predicts the ball's X where it reaches the target Z. A ball slower than 0.25
			// along the court is skipped, since dividing by it would give a huge time.
			if ( coming && MatchCanvas.absInt( vel.z ) >= 1024 )
				x = ball.x + MatchCanvas.fixedMul( vel.x, MatchCanvas.fixedDiv( z - ball.z, vel.z ) );

			// a partner at the net covers its own half
			if ( ( i & 1 ) == 1 && x * u.half < 0 )
				x = 0;

			// Each axis moves at most one frame's speed toward the target, so a player never
			// overshoots it.
			int speedX = MatchCanvas.fixedMul( i < 2 ? sideSpeed : runSpeed, step );
			int speedZ = MatchCanvas.fixedMul( i < 2 ? forwardSpeed : runSpeed, step );
			u.position.x += clamp( x - u.position.x, -speedX, speedX );
			u.position.z += clamp( z - u.position.z, -speedZ, speedZ );
		}

		if ( i == 0 )
		{
			if ( strokeRequested && inReach )
			{
				strokeRequested = false;
				// aimX is evaluated in the arguments, so the aim may be cleared only after this
				// call.
				strokeTo( i, u.shot, aimX(), 0, depth( u.shot ) );
				aimMode = 0;
				chargeTime = 0;
			}
			else if ( strokeRequested && coming && ahead < -2048 )
				strokeRequested = false;
		}
		else if ( inReach )
			computerStroke( i, side );

		// Stroke and serve animations end through animate, not here.
		if ( u.anim == ANIM_STAND || u.anim == ANIM_RUN )
		{
			if ( u.position.x != u.lastPosition.x || u.position.z != u.lastPosition.z )
				setAnim( ANIM_RUN, (byte) 0, true, i );
			else
				setAnim( ANIM_STAND, (byte) 0, false, i );
		}
	}

	private static int clamp( int value, int min, int max )
	{
		return value > max ? max : value < min ? min : value;
	}

	/** Where the ball will first touch the ground, along the court. */
	private static int bounceZ( Vector3 ball, Vector3 vel )
	{
		// This solves y + vy·t − 1229·t² = 0: 4916 is 4·1229 and 2458 is 2·1229, giving t = (vy +
		// √(vy² + 4·1229·y)) / (2·1229).
		int root = MatchCanvas.fixedSqrt( MatchCanvas.fixedMul( vel.y, vel.y ) + MatchCanvas.fixedMul( 4916, ball.y ) );
		return ball.z + MatchCanvas.fixedMul( vel.z, MatchCanvas.fixedDiv( vel.y + root, 2458 ) );
	}

	/**
	 * The computer picks a drive, slice or lob and a target in the other court; now and then, more often at low
	 * levels, the target is out or too low.
	 */
	private void computerStroke( byte unit, int side )
	{
		int roll = random.nextInt( 100 );
		// The computer plays 15% lobs, 25% slices and 60% drives.
		byte kind = roll < 15 ? LOB : roll < 40 ? SLICE : DRIVE;
		// X is within ±3.5. Z is the shot's depth less up to 1.0, toward the other end.
		int x = random.nextInt( 28672 ) - 14336;
		int z = -side * ( depth( kind ) - random.nextInt( 4096 ) );

		if ( random.nextInt( 100 ) >= errorRate )
			strokeTo( unit, kind, x, 0, z );
		else
		{
			switch ( random.nextInt( 3 ) )
			{
			case 0:
				// This goes 0.75 outside 23183 in doubles or 17858 in singles, on the side X
				// already leans to.
				strokeTo( unit, kind, ( x < 0 ? -1 : 1 ) * ( ( canvas.doublesMode ? 23183 : 17858 ) + 3072 ), 0, z );
				break;
			case 1:
				// This goes 1.0 beyond 45875 or 52920, depending on which end is aimed at.
				strokeTo( unit, kind, x, 0, -side * ( ( side > 0 ? 45875 : 52920 ) + 4096 ) );
				break;
			default:
				strokeTo( unit, kind, x, 1638, -side * 4096 );
				break;
			}
		}
	}

	/** How deep each shot goes into the other court. */
	private static int depth( byte kind )
	{
		// The depths are 9.0 for a drive, 6.5 for a slice and 9.75 for a lob.
		return kind == DRIVE ? 36864 : kind == SLICE ? 26624 : 39936;
	}

	/**
	 * Strike the ball as the given shot to (x, y, z): drive, slice or lob.
	 */
	private void strokeTo( byte unit, byte kind, int x, int y, int z )
	{
		int time;
		if ( kind == DRIVE )
		{
			canvas.shotPower = 2949;
			// The drive travels 6.5 a second along the court and the slice 4.5. The lob always
			// takes 32768, about 40 frames.
			time = shotTime( z, 26624 );
		}
		else if ( kind == SLICE )
		{
			canvas.shotPower = 2458;
			time = shotTime( z, 18432 );
		}
		else
		{
			canvas.shotPower = 2621;
			time = 32768;
		}

		hit( x, y, z, time );
		setAnim( (byte) ( ANIM_STROKE + kind ), (byte) 1, false, unit );
	}

	/** Flight time at a speed along the court. */
	private int shotTime( int z, int speed )
	{
		// For example, 81920 along the court at 26624 gives 12603.
		return MatchCanvas.fixedDiv( MatchCanvas.absInt( z - canvas.ballPos.z ), speed );
	}

	/**
	 * Send the ball to reach (x, y, z) after time; a ball sent to the ground (y 0) clears the net.
	 */
	private void hit( int x, int y, int z, int time )
	{
		Vector3 ball = canvas.ballPos;
		int dz = z - ball.z;

		if ( y == 0 )
		{
			// the height at the far side of the net must be over it
			int f = MatchCanvas.fixedDiv( ( dz > 0 ? 3400 : -3400 ) - ball.z, dz );
			// f is the fraction of the flight at which the ball reaches Z ±3400. Only a crossing
			// strictly between start and target is checked.
			if ( f > 0 && f < 4096 )
			{
				// The path is the straight line from start to target plus an arc of
				// HALF_GRAVITY·T²·f·(1−f), so a longer time lifts it over 4915. For example, from
				// height 4096 at -45056 to 36864, f is about 0.59, need is about 3242, and T must
				// reach about 3.3.
				int need = 4915 - MatchCanvas.fixedMul( ball.y, 4096 - f );
				if ( need > 0 )
					time = MatchCanvas.maxInt( time, MatchCanvas.fixedSqrt( MatchCanvas.fixedDiv( need, MatchCanvas.fixedMul( HALF_GRAVITY, MatchCanvas.fixedMul( f, 4096 - f ) ) ) ) );
			}

			// just under the ground, so that it bounces on the frame it arrives
			y = -205;
		}

		// a whole number of frames
		time = ( time / BALL_STEP + 1 ) * BALL_STEP;

		// Rounding always adds at least one frame: 12603 becomes 16·819 = 13104, and an exact
		// 12285 becomes 13104 too.
		canvas.ballVel.set( MatchCanvas.fixedDiv( x - ball.x, time ), MatchCanvas.fixedDiv( y - ball.y, time ) + MatchCanvas.fixedMul( HALF_GRAVITY, time + BALL_STEP ), MatchCanvas.fixedDiv( dz, time ) );
		canvas.setFloating( true );
		canvas.playSound( canvas.hitSound, 0 );
	}

	/**
	 * Where the user's aim sends the ball across: the longer left or right was held, the wider.
	 */
	private int aimX()
	{
		// while the key is held chargeTime is when it was pressed, once released how long it was held
		long held = chargeTime > 1000000L ? System.currentTimeMillis() - chargeTime : chargeTime;
		// Holding is capped at 2 s, so the offset reaches at most 32000. A 300 ms hold gives 4800.
		int offset = (int) ( held > 2000 ? 2000 : held ) * 16;
		// aimMode 1 aims left (negative), 2 aims right (positive), and anything else aims
		// straight.
		return aimMode == 1 ? -offset : aimMode == 2 ? offset : 0;
	}

	private void animate( byte unit, int step )
	{
		// the racket stays back while the user's stroke waits for the ball
		StateHolder u = units[ unit ];
		if ( unit == 0 && strokeRequested )
			return;

		u.frameTime += step;
		// With steps of 204, this passes after three frames (612), not two (408).
		if ( u.frameTime < 410 )
			return;

		u.frameTime = 0;
		if ( ++u.frame < FRAME_COUNT[ u.anim ] )
			return;

		if ( u.looping )
			u.frame = 0;
		else if ( u.anim >= ANIM_SERVE && u.anim < ANIM_STANCE && u.state == 3 )
			setAnim( ANIM_STAND, (byte) 0, false, unit );
		else
			u.frame = (byte) ( FRAME_COUNT[ u.anim ] - 1 );
	}

	/** Project a point on the ground to the screen, as MatchCanvas projects the ball. */
	private void project( int x, int z )
	{
		// The results go to screenX and screenY, which drawPlayer and drawOverlay read right after
		// the call.
		int b0 = MatchCanvas.fixedMul( x, 38547 );
		int b1 = MatchCanvas.fixedMul( z, 16521 ) - 14007;
		int b2 = MatchCanvas.fixedMul( z, 3700 ) + 290657;
		screenX = MatchCanvas.fromFixed( MatchCanvas.fixedMul( MatchCanvas.fixedDiv( b0, b2 ), 339968 ) + 20480 + 339968 );
		screenY = MatchCanvas.fromFixed( -MatchCanvas.fixedMul( MatchCanvas.fixedDiv( b1, b2 ), 339968 ) + 172032 + 339968 );
	}

	/**
	 * Draw a player at its projected feet: its shadow, or its body in the frame of its animation.
	 */
	public void drawPlayer( Graphics g, boolean shadow, byte unit )
	{
		StateHolder u = units[ unit ];
		boolean home = unit < 2;
		// The end-of-match pose always shows its first frame.
		byte anim = u.state == 8 ? ANIM_END : u.anim;
		int frame = ( home ? HOME_FIRST : AWAY_FIRST )[ anim ] + ( u.state == 8 ? 0 : u.frame );
		Image image = sheet( home, ( home ? HOME_SHEET : AWAY_SHEET )[ anim ], shadow );
		// A sheet that is not loaded leaves the player undrawn.
		if ( null == image )
			return;

		project( u.position.x, u.position.z );
		int x = screenX - ( FRAME_W >> 1 );
		int y = shadow ? screenY - ( SHADOW_H >> 1 ) : screenY - FRAME_H;
		// The clip shows a single frame, or a shadow centred on the feet. It is reset to the whole
		// screen afterwards so later drawing is not cut.
		g.setClip( x, y, FRAME_W, shadow ? SHADOW_H : FRAME_H );
		g.drawImage( image, x - frame * FRAME_W, y, Graphics.TOP | Graphics.LEFT );
		g.setClip( 0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight );
	}

	private Image sheet( boolean home, int kind, boolean shadow )
	{
		// Tour 0 uses the male sheets, any other tour the female ones.
		boolean male = canvas.tour == 0;
		if ( !home )
		{
			if ( shadow )
				return kind == 2 ? MatchCanvas.outSideData2 : MatchCanvas.outSideData1;
			if ( kind == 2 )
				return male ? MatchCanvas.otherMaleSmash : MatchCanvas.otherFemaleSmash;
			return male ? MatchCanvas.otherMaleOther : MatchCanvas.otherFemaleOther;
		}

		switch ( kind )
		{
		case 0:
			return shadow ? MatchCanvas.homeFaceData : male ? MatchCanvas.homeMaleFront : MatchCanvas.homeFemaleFront;
		case 1:
			return shadow ? MatchCanvas.homeRunData : male ? MatchCanvas.homeMaleRun : MatchCanvas.homeFemaleRun;
		case 2:
			return shadow ? MatchCanvas.homeSmashData : male ? MatchCanvas.homeMaleSmash : MatchCanvas.homeFemaleSmash;
		}
		return shadow ? MatchCanvas.homeOtherData : male ? MatchCanvas.homeMaleOther : MatchCanvas.homeFemaleOther;
	}

	/**
	 * While a shot is requested, mark where the aimed shot is headed.
	 */
	public void drawOverlay( Graphics g )
	{
		if ( !strokeRequested )
			return;

		// The mark sits at the shot's depth at positive Z, as a 7 by 5 pixel cross.
		project( aimX(), depth( units[ 0 ].shot ) );
		g.setClip( 0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight );
		g.setColor( 0xFFFF00 );
		g.drawLine( screenX - 3, screenY, screenX + 3, screenY );
		g.drawLine( screenX, screenY - 2, screenX, screenY + 2 );
	}

	/** Drop the units and what is held. */
	public void release()
	{
		for ( int i = 0; i < 4; i++ )
			units[ i ].clearStates();

		// After release, update and drawing throw, since units is null.
		units = null;
		random = null;
		canvas = null;
	}
}
