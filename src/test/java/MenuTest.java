/*
 * Each test starts a new phone through Handset, walks the menus with press (a key down then up),
 * and checks the private state of MatchCanvas that Handset reads by reflection: the screen number,
 * the menu rows, the cursor, the name buffer and the scroll position. A row's text is found by
 * looking up the row in menuItems and then that entry in texts. The settings test needs
 * Handset.restart to keep the record store that destroyApp wrote to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus, as the user walks them with the phone's keys. */
public class MenuTest
{
	/**
	 * During the intro this is -1; the first test loops on that value until the intro ends.
	 */
	private static int screen() throws Exception
	{
		return Handset.getInt( "screen" );
	}

	/**
	 * menuItems holds indexes into texts, so the text of a row is texts[menuItems[row]].
	 */
	private static String item( int row ) throws Exception
	{
		String[] texts = (String[]) Handset.get( "texts" );
		short[] items = (short[]) Handset.get( "menuItems" );
		return texts[ items[ row ] ];
	}

	@Test
	public void introReachesTheMainMenuWithItsTexts() throws Exception
	{
		MatchCanvas canvas = Handset.start();
		// There are at most four passes. Each one sets the last transition 6000 ms back, so
		// updateScreen finds its timed step already due, and the loop stops once the screen leaves
		// -1.
		for ( int i = 0; i < 4 && screen() == -1; i++ )
		{
			Handset.set( "lastTransitionTime", new Long( System.currentTimeMillis() - 6000 ) );
			// 204 is the frame time Handset.step uses, 204/4096 of a second, close to 50 ms.
			canvas.updateScreen( 204, false );
		}

		assertEquals( 0, screen() );
		assertEquals( "Quick game", item( 0 ) );
		assertEquals( "Career", item( 1 ) );
		assertEquals( "Options", item( 2 ) );
		assertEquals( "Exit", item( 5 ) );
		assertNotNull( canvas.hitSound );
	}

	@Test
	public void mainMenuOpensEachSubMenuAndGoesBack() throws Exception
	{
		Handset.atMenu();
		// These are the screens opened by rows 0 to 4 in order, for example row 3 opens screen 5.
		int[] screens = { 1, 2, 4, 5, 6 };
		for ( int row = 0; row < screens.length; row++ )
		{
			Handset.press( Handset.FIRE );
			assertEquals( screens[ row ], screen() );
			Handset.press( Handset.SOFT_RIGHT );
			assertEquals( 0, screen() );
			// Going back puts the cursor on row 0 again, so row + 1 presses reach the next row.
			// For row 2 that is three presses, which reach row 3.
			for ( int i = 0; i <= row; i++ )
				Handset.press( Handset.DOWN );
		}

		// up from the first row wraps to Exit
		Handset.atMenu();
		Handset.press( Handset.UP );
		assertEquals( "Exit", item( Handset.getInt( "cursor" ) ) );
	}

	@Test
	public void nameEntryTypesMovesDeletesAndRefusesAnEmptyName() throws Exception
	{
		Handset.atMenu();
		Handset.press( Handset.FIRE );
		Handset.press( Handset.FIRE );
		// Quick game, then the first row of its menu, opens the name prompt.
		assertEquals( 173, screen() );

		// OK with nothing typed stays on the prompt
		Handset.press( Handset.SOFT_LEFT );
		assertEquals( 173, screen() );

		// multi-tap: 2 twice is B; another key moves on
		Handset.press( '2' );
		Handset.press( '2' );
		Handset.press( '3' );
		assertEquals( "BD", Handset.get( "inputBuffer" ).toString() );

		// left moves the cursor back, and a letter goes in there
		Handset.press( Handset.LEFT );
		Handset.press( '4' );
		assertEquals( "BGD", Handset.get( "inputBuffer" ).toString() );

		// the right soft key deletes
		Handset.press( Handset.SOFT_RIGHT );
		// The delete takes one character off "BGD", leaving two.
		assertEquals( 2, Handset.get( "inputBuffer" ).toString().length() );

		Handset.press( Handset.SOFT_LEFT );
		// OK with a name typed leaves the prompt.
		assertEquals( 26, screen() );
	}

	@Test
	public void soundAndMusicAreKeptForANewTennis() throws Exception
	{
		Handset.atMenu();
		// Two presses move down from Quick game to Options, in row 2.
		Handset.press( Handset.DOWN );
		Handset.press( Handset.DOWN );
		Handset.press( Handset.FIRE );
		assertEquals( 4, screen() );
		assertEquals( "On", item( 0 ) );

		Handset.press( Handset.FIRE );
		Handset.press( Handset.DOWN );
		// FIRE switches row 0. DOWN then RIGHT switches row 1.
		Handset.press( Handset.RIGHT );
		assertEquals( "Off", item( 0 ) );
		assertEquals( "Off", item( 1 ) );

		// the phone closes the game, which saves its settings
		Handset.tennis.destroyApp( true );

		// buildMenu(4) opens the options screen straight away on the new Tennis, whose settings
		// come from the kept store.
		Handset.restart().buildMenu( 4 );
		assertEquals( "Off", item( 0 ) );
		assertEquals( "Off", item( 1 ) );
	}

	@Test
	public void quitWithSaveThenContinueRestoresTheMatch() throws Exception
	{
		// nothing saved yet
		Handset.atMenu();
		Handset.press( Handset.FIRE );
		Handset.press( Handset.DOWN );
		Handset.press( Handset.FIRE );
		// With nothing saved, the second row of the Quick game menu leads to screen 174 and not
		// into a match.
		assertEquals( 174, screen() );

		MatchCanvas canvas = Handset.match( false, 0 );
		Handset.point( 0 );
		Handset.point( 0 );
		int score = Handset.getInt( "gameScore" );
		// Two points to the player read as 2 << 8, which is 512.
		assertEquals( 2 << 8, score );

		// the phone hides the game, which pauses; quit and save
		canvas.hideNotify();
		assertEquals( "Resume", item( 0 ) );
		// UP from the first row wraps to the last one, row 3.
		Handset.press( Handset.UP );
		assertEquals( "Quit match", item( 3 ) );
		Handset.press( Handset.FIRE );
		assertEquals( 18, screen() );
		Handset.press( Handset.SOFT_LEFT );
		assertEquals( 0, screen() );

		// gameScore is cleared so that its value after Continue can only come from the save.
		Handset.set( "gameScore", new Integer( 0 ) );
		Handset.press( Handset.FIRE );
		Handset.press( Handset.DOWN );
		Handset.press( Handset.FIRE );
		assertEquals( score, Handset.getInt( "gameScore" ) );
		assertEquals( 7, Handset.getInt( "mode" ) );
		assertTrue( canvas.quickPlay );
	}

	@Test
	public void helpAndAboutPagesScroll() throws Exception
	{
		Handset.atMenu();
		for ( int i = 0; i < 3; i++ )
			Handset.press( Handset.DOWN );
		Handset.press( Handset.FIRE );
		Handset.press( Handset.FIRE );
		assertEquals( 15, screen() );

		// the rules scroll seven lines at a time, to their last page
		int last = Handset.getInt( "maxGames" );
		assertTrue( last >= 7 );
		for ( int i = 0; i < 10; i++ )
			Handset.press( Handset.DOWN );
		assertEquals( last, Handset.getInt( "menuScroll" ) );
		Handset.press( Handset.UP );
		assertEquals( last - 7, Handset.getInt( "menuScroll" ) );

		Handset.press( Handset.SOFT_RIGHT );
		Handset.press( Handset.SOFT_RIGHT );
		// Two backs reach the main menu, and four rows down opens screen 6, as in the table above.
		for ( int i = 0; i < 4; i++ )
			Handset.press( Handset.DOWN );
		Handset.press( Handset.FIRE );
		assertEquals( 6, screen() );
		Handset.press( Handset.DOWN );
		Handset.press( Handset.DOWN );
		assertEquals( 7, Handset.getInt( "menuScroll" ) );
		Handset.press( Handset.UP );
		assertEquals( 0, Handset.getInt( "menuScroll" ) );
		assertFalse( ( (String[]) Handset.get( "texts" ) )[ 220 ].length() == 0 );
	}
}
