/*
 * Tests the match scoring rules by driving points through the Handset helper, the way the game
 * loop awards them, and reading the resulting state. Scores are packed as two bytes: side 0 in the
 * high byte and side 2 in the low one. That packing applies to points, tiebreak points and games
 * in a set. The games helper builds whole games from four straight points. over reads the
 * matchOver flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scoring rules, points awarded as the game loop awards them. */
public class ScoringTest
{
	private static void games( int side, int count ) throws Exception
	{
		// Four unanswered points win a game from love, so count * 4 points to one side gives
		// exactly count games with no deuce.
		for ( int i = 0; i < count * 4; i++ )
			Handset.point( side );
	}

	private static boolean over() throws Exception
	{
		return ( (Boolean) Handset.get( "matchOver" ) ).booleanValue();
	}

	@Test
	public void pointsDeuceAdvantageAndGame() throws Exception
	{
		MatchCanvas canvas = Handset.match( false, 0 );
		Handset.point( 0 );
		Handset.point( 2 );
		// One point each gives 0x0101: the high byte holds side 0's points and the low byte holds
		// side 2's.
		assertEquals( 0x0101, Handset.getInt( "gameScore" ) );

		Handset.point( 0 );
		Handset.point( 0 );
		Handset.point( 2 );
		Handset.point( 2 );
		assertEquals( 0x0303, Handset.getInt( "gameScore" ) );

		// advantage, back to deuce, advantage, game
		Handset.point( 2 );
		// Advantage shows as 4 against 3. The next point for side 0 drops the score back to 3-3
		// rather than raising it to 4-4.
		assertEquals( 0x0304, Handset.getInt( "gameScore" ) );
		Handset.point( 0 );
		assertEquals( 0x0303, Handset.getInt( "gameScore" ) );
		Handset.point( 0 );
		assertEquals( 0x0403, Handset.getInt( "gameScore" ) );
		Handset.point( 0 );
		// The set score packs games the same way, so 0x0100 is one game to nil for side 0.
		assertEquals( 0x0100, canvas.setScores[ 0 ] );
		assertEquals( 0, Handset.getInt( "gameScore" ) );

		// the serve goes over
		assertEquals( 2, Handset.getInt( "serveSide" ) );
		assertTrue( canvas.opponentTurn );
	}

	@Test
	public void tieBreakAtSixAll() throws Exception
	{
		MatchCanvas canvas = Handset.match( false, 0 );
		canvas.scoringRule = 2;
		for ( int i = 0; i < 6; i++ )
		{
			games( 0, 1 );
			games( 2, 1 );
		}
		assertEquals( 0x0606, canvas.setScores[ 0 ] );
		assertTrue( ( (Boolean) Handset.get( "inTiebreak" ) ).booleanValue() );

		// seven points need a lead of two
		for ( int i = 0; i < 6; i++ )
		{
			Handset.point( 0 );
			Handset.point( 2 );
		}
		Handset.point( 0 );
		// At 7-6 the lead is only one, so the tiebreak goes on. The next point makes it 8-6, and
		// the set then records 7-6 in games.
		assertEquals( 0x0706, Handset.getInt( "tiebreakScore" ) );
		assertFalse( over() );
		Handset.point( 0 );
		assertEquals( 0x0706, canvas.setScores[ 0 ] );
		assertTrue( over() );
		// messageId is 5 here, where side 0 takes the match, and 6 in the next test, where side 2
		// does.
		assertEquals( 5, Handset.getInt( "messageId" ) );
	}

	@Test
	public void matchEndsUnderEachScoringRule() throws Exception
	{
		// rule: games or sets to play, then the games of the last set that ends it
		int[][] rules = { { 0, 2 }, { 1, 3 }, { 2, 6 }, { 3, 12 } };
		for ( int r = 0; r < rules.length; r++ )
		{
			MatchCanvas canvas = Handset.match( false, 0 );
			canvas.scoringRule = (byte) rules[ r ][ 0 ];
			// One game short of each rule's target keeps the match running, and the final game
			// ends it.
			games( 2, rules[ r ][ 1 ] - 1 );
			assertFalse( "rule " + r, over() );
			games( 2, 1 );
			assertTrue( "rule " + r, over() );
			assertEquals( 6, Handset.getInt( "messageId" ) );
			assertEquals( 8, ( (AiController) Handset.get( "court" ) ).units[ 0 ].state );
		}

		// five games are played out: 3-2 ends it too
		MatchCanvas canvas = Handset.match( false, 0 );
		canvas.scoringRule = 1;
		games( 2, 2 );
		games( 0, 2 );
		assertFalse( over() );
		games( 0, 1 );
		assertTrue( over() );
		assertEquals( 5, Handset.getInt( "messageId" ) );
	}

	private static void statisticsThenLeftSoftKey() throws Exception
	{
		// Zeroing messageStart lets a single step reach screen 8.
		Handset.set( "messageStart", new Long( 0 ) );
		Handset.step( 1 );
		assertEquals( 8, Handset.getInt( "screen" ) );
		Handset.press( Handset.SOFT_LEFT );
	}

	@Test
	public void careerWinLeadsToTheNextRoundAndALossToARetry() throws Exception
	{
		Handset.atMenu();
		Handset.press( Handset.DOWN );
		Handset.press( Handset.FIRE );
		Handset.press( Handset.FIRE );
		Handset.press( '2' );
		Handset.press( Handset.SOFT_LEFT );
		Handset.press( Handset.SOFT_LEFT );
		Handset.press( Handset.SOFT_LEFT );
		AiController court = (AiController) Handset.get( "court" );
		assertEquals( 0, court.levelIndex );

		// won: the statistics offer Next, and the next round starts
		games( 0, 2 );
		statisticsThenLeftSoftKey();
		assertEquals( 1, court.levelIndex );
		assertEquals( 7, Handset.getInt( "mode" ) );
		assertEquals( 0, Handset.getInt( "gameScore" ) );

		// lost: Retry plays the same round again
		Handset.set( "mode", new Byte( (byte) 2 ) );
		// Side 2 winning two games is a loss, so Retry keeps levelIndex at 1 and resets the game
		// score.
		games( 2, 2 );
		statisticsThenLeftSoftKey();
		assertEquals( 1, court.levelIndex );
		assertEquals( 0, Handset.getInt( "gameScore" ) );
	}
}
