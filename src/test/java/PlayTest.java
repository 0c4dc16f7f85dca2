/*
 * Each test plays a quick match through Handset and steps the game loop one frame at a time,
 * reading the court's units and the canvas's ball. frame() plays for the user: in play it serves
 * or asks for a drive from the state of unit 0, and for a call or a change of ends it zeroes the
 * timer so that they pass. A stroke shows as a sign change in the ball's speed along the court
 * from one frame to the next. lastVz carries that speed between frames and is reset for each
 * match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Play on court: the serve, the strokes of both sides and the computer's running, through the game loop. */
public class PlayTest
{
	private static MatchCanvas canvas;
	private static AiController court;
	private static int lastVz;

	private static void start( boolean doubles, int level ) throws Exception
	{
		canvas = Handset.match( doubles, level );
		// court is a private field of MatchCanvas, read by reflection.
		court = (AiController) Handset.get( "court" );
		lastVz = 0;
	}

	private static int mode() throws Exception
	{
		return Handset.getInt( "mode" );
	}

	/**
	 * One frame as a user plays it: serve at the top of the toss, ask for a drive when the ball comes; the calls and
	 * the change of ends pass at once.
	 * 
	 * @return the unit that struck the ball in this frame of a rally, or -1
	 */
	private static int frame() throws Exception
	{
		switch ( mode() )
		{
		case 3:
		case 7:
			// A start time of 0 makes the call's wait already over on the next step.
			Handset.set( "messageStart", new Long( 0 ) );
			break;
		case 4:
			Handset.set( "resultStart", new Long( 0 ) );
			break;
		case 2:
			byte state = court.units[ 0 ].state;
			// In state 5 the key tosses. In state 1, once the toss stops rising, it strikes near
			// the top.
			if ( state == 5 || ( state == 1 && canvas.ballVel.y <= 0 ) )
				Handset.press( Handset.SERVE );
			else if ( state == 3 && canvas.ballVel.z < 0 && !court.strokeRequested )
				Handset.press( Handset.DRIVE );
		}
		Handset.step( 1 );

		int vz = canvas.ballVel.z;
		// Only a reversal counts, for example -3000 then +2500. A serve starts from a toss with z
		// speed 0, so it is not counted.
		boolean turned = mode() == 2 && ( ( lastVz < 0 && vz > 0 ) || ( lastVz > 0 && vz < 0 ) );
		lastVz = vz;
		if ( !turned )
			return -1;

		// Once z is rising the user's side struck, unit 0 or its partner 1. In doubles the partner
		// counts when it is nearer the ball.
		int nearest = vz > 0 ? 0 : 2;
		if ( canvas.doublesMode && distance( nearest + 1 ) < distance( nearest ) )
			nearest++;
		return nearest;
	}

	private static int distance( int unit )
	{
		// Distance on the ground, |dx| + |dz|.
		return Math.abs( court.units[ unit ].position.x - canvas.ballPos.x ) + Math.abs( court.units[ unit ].position.z - canvas.ballPos.z );
	}

	/** Toss, then strike when the toss is at its top, or low on its way up or down. */
	private static void serve( int when ) throws Exception
	{
		Handset.press( Handset.SERVE );
		assertEquals( 1, court.units[ 0 ].state );
		// For 0 the loop waits for the top of the toss. For a positive value it stops at height
		// 8192 on the way up, and for a negative one at 8192 on the way down. Both are under the
		// 10240 that strikeServe needs for a serve that lands in.
		while ( when == 0 ? canvas.ballVel.y > 0 : when > 0 ? canvas.ballPos.y < 8192 : canvas.ballVel.y > 0 || canvas.ballPos.y > 8192 )
			Handset.step( 1 );
		Handset.press( Handset.SERVE );
		// The loop gives up after 60 frames if the serve is still the player's turn.
		for ( int i = 0; i < 60 && canvas.playerTurn && mode() == 2; i++ )
			Handset.step( 1 );
	}

	/** Play until the computer strikes the ball back to the user. */
	private static void untilComputerStrikes() throws Exception
	{
		// This ends after 5000 frames even if the computer never strikes.
		for ( int i = 0; i < 5000; i++ )
			if ( frame() >= 2 )
				return;
	}

	@Test
	public void serveStruckAtTheTopOfTheTossLandsIn() throws Exception
	{
		start( false, 0 );
		assertEquals( 5, court.units[ 0 ].state );
		serve( 0 );
		assertEquals( 2, mode() );
		assertFalse( canvas.playerTurn );
		assertEquals( 1, canvas.firstServesIn );
		assertEquals( 3, court.units[ 0 ].state );
	}

	@Test
	public void lowServesFaultAndTwoAreADoubleFaultOnTheStatistics() throws Exception
	{
		start( false, 0 );

		// struck low on the way up: long
		serve( 1 );
		assertEquals( 3, mode() );
		assertEquals( 0, Handset.getInt( "messageId" ) );
		assertTrue( canvas.ballPos.z > 33792 );
		Handset.set( "messageStart", new Long( 0 ) );
		// One step passes the call and sets up the second serve.
		Handset.step( 1 );

		// the second serve, from the same half, struck low on the way down: the net
		assertEquals( 5, court.units[ 0 ].state );
		serve( -1 );
		assertEquals( 3, mode() );
		assertEquals( 1, Handset.getInt( "messageId" ) );
		assertTrue( canvas.ballPos.z < 4096 );

		final String[] shown = new String[ 1 ];
		Handset.set( "mode", new Byte( (byte) 1 ) );
		Handset.set( "screen", new Integer( 8 ) );
		// The statistics screen (mode 1, screen 8) is painted offscreen. The override keeps the
		// text drawn at y 87 right of x 100, which should be the double fault count.
		canvas.paint( new J2SEDisplayGraphics( new BufferedImage( 176, 220, BufferedImage.TYPE_INT_RGB ).createGraphics(), null )
		{
			public void drawString( String text, int x, int y, int anchor )
			{
				if ( y == 87 && x > 100 )
					shown[ 0 ] = text;
				super.drawString( text, x, y, anchor );
			}
		} );
		assertEquals( "1", shown[ 0 ] );
	}

	@Test
	public void eachSideStrikesInARally() throws Exception
	{
		start( false, 0 );
		court.autoRun = true;
		boolean user = false;
		boolean computer = false;
		for ( int i = 0; i < 5000 && !( user && computer ); i++ )
		{
			int unit = frame();
			user |= unit == 0;
			computer |= unit == 2;
		}
		assertTrue( computer );
		assertTrue( user );
	}

	private static int aimedLanding( int key ) throws Exception
	{
		// There are at most 20 tries. aimX multiplies the time held by 16, so holding the key 300
		// ms aims about 4800 units to one side.
		for ( int i = 0; i < 20; i++ )
		{
			untilComputerStrikes();
			Handset.press( Handset.DRIVE );
			canvas.keyPressed( key );
			Thread.sleep( 300 );
			canvas.keyReleased( key );
			// The loop waits while the ball still comes in, then follows the stroke until its
			// vertical speed turns from falling to rising, which marks the bounce.
			while ( mode() == 2 && canvas.ballVel.z < 0 )
				Handset.step( 1 );
			int fall = 0;
			while ( mode() == 2 && canvas.ballVel.z > 0 && !( fall < 0 && canvas.ballVel.y > 0 ) )
			{
				fall = canvas.ballVel.y;
				Handset.step( 1 );
			}

			// where the stroke bounces, unless it was volleyed first
			if ( canvas.ballVel.z > 0 && fall < 0 && canvas.ballVel.y > 0 )
				return canvas.ballPos.x;
		}
		throw new AssertionError( "the user never struck" );
	}

	@Test
	public void strokeAimedLeftLandsLeftOfOneAimedRight() throws Exception
	{
		start( false, 4 );
		court.autoRun = true;
		int left = aimedLanding( Handset.LEFT );
		int right = aimedLanding( Handset.RIGHT );
		assertTrue( left + " " + right, left < 0 && right > 0 );
	}

	@Test
	public void autoRunMovesTheUsersPlayer() throws Exception
	{
		start( false, 4 );
		untilComputerStrikes();
		int x = court.units[ 0 ].position.x;
		int z = court.units[ 0 ].position.z;
		Handset.step( 3 );
		// Without autoRun, play never moves unit 0, and no key is held.
		assertEquals( x, court.units[ 0 ].position.x );
		assertEquals( z, court.units[ 0 ].position.z );

		court.autoRun = true;
		Handset.step( 3 );
		assertTrue( x != court.units[ 0 ].position.x || z != court.units[ 0 ].position.z );
	}

	/**
	 * This returns the largest move along the court the opponent makes in one frame over ten
	 * frames after the serve. Each frame is capped at fixedMul(runSpeed, 204), for example 612 at
	 * a runSpeed of 12288.
	 */
	private static int fastestRun( int level ) throws Exception
	{
		start( false, level );
		serve( 0 );
		int fastest = 0;
		for ( int i = 0; i < 10; i++ )
		{
			int z = court.units[ 2 ].position.z;
			Handset.step( 1 );
			fastest = Math.max( fastest, Math.abs( court.units[ 2 ].position.z - z ) );
		}
		return fastest;
	}

	@Test
	public void higherLevelRunsFaster() throws Exception
	{
		int easy = fastestRun( 0 );
		assertTrue( easy > 0 );
		assertTrue( fastestRun( 4 ) > easy );
	}

	@Test
	public void doublesPartnerStrikes() throws Exception
	{
		start( true, 0 );
		assertTrue( canvas.doublesMode );
		assertFalse( court.autoRun );
		boolean partner = false;
		// Up to 20000 frames are played, until frame() names unit 1 or 3 as the one that struck.
		for ( int i = 0; i < 20000 && !partner; i++ )
		{
			int unit = frame();
			partner = unit == 1 || unit == 3;
		}
		assertTrue( partner );
	}

	@Test
	public void loadImagesLoadsBothTours() throws Exception
	{
		MatchCanvas canvas = Handset.start();
		Tennis tennis = Tennis.instance;
		// Images for both tours are loaded in turn. The Tennis instance must stay the same, and
		// every image field must end up set.
		for ( byte tour = 0; tour < 2; tour++ )
		{
			canvas.tour = tour;
			MatchCanvas.loadImages( tour );
		}
		assertSame( tennis, Tennis.instance );
		Object[] images = { MatchCanvas.ballImage, MatchCanvas.stadiumImage, MatchCanvas.homeMaleFront, MatchCanvas.homeMaleRun, MatchCanvas.homeMaleSmash,
				MatchCanvas.homeMaleOther, MatchCanvas.homeFemaleFront, MatchCanvas.homeFemaleRun, MatchCanvas.homeFemaleSmash, MatchCanvas.homeFemaleOther,
				MatchCanvas.otherMaleOther, MatchCanvas.otherMaleSmash, MatchCanvas.otherFemaleOther, MatchCanvas.otherFemaleSmash, MatchCanvas.linesmanImage,
				MatchCanvas.homeFaceData, MatchCanvas.homeRunData, MatchCanvas.homeSmashData, MatchCanvas.homeOtherData, MatchCanvas.outSideData1,
				MatchCanvas.outSideData2, Handset.get( "digitsImage" ) };
		for ( int i = 0; i < images.length; i++ )
			assertNotNull( "image " + i, images[ i ] );
	}
}
