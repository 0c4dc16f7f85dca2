import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The real host for the tests: MicroEmulator 2.0.1's own classes set up a headless phone, and the game runs on it as the
 * phone runs it. The game thread is ended, and the tests step its loop themselves.
 */
final class Handset
{
	/**
	 * These are the key codes the tests feed to keyPressed. SERVE, DRIVE and SLICE are digit keys.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int SERVE = '4';
	static final int DRIVE = '1';
	static final int SLICE = '7';

	private static final EmulatorContext CONTEXT = new EmulatorContext()
	{
		private final DeviceDisplay display = new J2SEDeviceDisplay( this );
		private final FontManager fonts = new J2SEFontManager();
		private final InputMethod input = new J2SEInputMethod();

		public DisplayComponent getDisplayComponent()
		{
			// There is no display component, so the phone runs without a window.
			return null;
		}

		public InputMethod getDeviceInputMethod()
		{
			return input;
		}

		public DeviceDisplay getDeviceDisplay()
		{
			return display;
		}

		public FontManager getDeviceFontManager()
		{
			return fonts;
		}
	};

	static Tennis tennis;
	static MatchCanvas canvas;

	/** A new phone, with an empty record store, running a new Tennis. */
	static MatchCanvas start() throws Exception
	{
		// Each start gets a fresh in-memory record store. restart keeps it, so saved settings and
		// matches survive.
		new Common( CONTEXT ).setRecordStoreManager( new MemoryRecordStoreManager() );
		DeviceFactory.setDevice( DeviceImpl.create( CONTEXT, Handset.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION ) );
		return restart();
	}

	/** A new Tennis on the same phone, its record store kept. */
	static MatchCanvas restart() throws Exception
	{
		if ( null != canvas )
			canvas.clearThread();
		MIDletBridge.setThreadMIDletContext( new MIDletContext() );
		tennis = new Tennis();
		canvas = tennis.canvas;
		// The new game's own thread is stopped too, so only step drives the loop.
		canvas.clearThread();
		Thread.sleep( 80 );
		return canvas;
	}

	/** The main menu, the intro passed. */
	static MatchCanvas atMenu() throws Exception
	{
		start().buildMenu( 0 );
		return canvas;
	}

	static void press( int keyCode )
	{
		canvas.keyPressed( keyCode );
		canvas.keyReleased( keyCode );
	}

	/** Frames of the game loop, each 50 ms long, as the loop runs them. */
	static void step( int frames ) throws Exception
	{
		set( "frameStep", new Integer( 204 ) );
		Method player = MatchCanvas.class.getDeclaredMethod( "updatePlayer", new Class[] { Byte.TYPE } );
		Method state = MatchCanvas.class.getDeclaredMethod( "updateState", new Class[ 0 ] );
		player.setAccessible( true );
		state.setAccessible( true );
		for ( int i = 0; i < frames; i++ )
		{
			// updatePlayer runs before updateState, as in the game loop. Both are private, hence
			// reflection.
			player.invoke( canvas, new Object[] { new Byte( (byte) 0 ) } );
			state.invoke( canvas, new Object[ 0 ] );
		}
	}

	/** A new quick match for the player A at level 0, 2 or 4, in play after its intro. */
	static MatchCanvas match( boolean doubles, int level ) throws Exception
	{
		atMenu();
		press( FIRE );
		press( FIRE );
		// A single press of 2 types A, the name the quick match uses.
		press( '2' );
		press( SOFT_LEFT );
		if ( doubles )
		{
			press( DOWN );
			press( RIGHT );
		}
		press( SOFT_LEFT );
		press( DOWN );
		// Each right press raises the level by 2, so level 4 needs two.
		for ( int i = 0; i < level; i += 2 )
			press( RIGHT );
		press( SOFT_LEFT );
		set( "mode", new Byte( (byte) 2 ) );
		return canvas;
	}

	/**
	 * A point to the player (0) or the opponent (2) as the loop awards it: the call, then the change of ends.
	 */
	static void point( int side ) throws Exception
	{
		set( "messageType", new Byte( (byte) side ) );
		set( "mode", new Byte( (byte) 3 ) );
		set( "messageStart", new Long( 0 ) );
		step( 1 );
		// Mode 4 means a change of ends follows the call. Zeroing resultStart ends it on the next
		// step.
		if ( getInt( "mode" ) == 4 )
		{
			set( "resultStart", new Long( 0 ) );
			step( 1 );
		}
	}

	static Object get( String name ) throws Exception
	{
		return field( name ).get( canvas );
	}

	static int getInt( String name ) throws Exception
	{
		return ( (Number) get( name ) ).intValue();
	}

	static void set( String name, Object value ) throws Exception
	{
		field( name ).set( canvas, value );
	}

	private static Field field( String name ) throws Exception
	{
		// This finds only fields declared in MatchCanvas itself, not inherited ones.
		Field f = MatchCanvas.class.getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}
}
