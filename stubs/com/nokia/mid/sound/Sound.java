// Stand-in for the Nokia UI API's Sound, which the handset supplies. A frequency sound plays through
// javax.microedition.media.Manager.playTone; tone data (a ringing tone) stands in for the handset's sound device
// and plays nothing.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	private int frequency;
	private long duration;
	private int gain = 255;

	/**
	 * The tone data is ignored, so a ringing-tone Sound plays nothing here, whereas the Nokia
	 * Sound plays it.
	 */
	public Sound( byte[] data, int type )
	{
		// the tone data is the handset's sound device's to play
	}

	public Sound( int frequency, long duration )
	{
		this.frequency = frequency;
		this.duration = duration;
	}

	public void setGain( int gain )
	{
		this.gain = gain;
	}

	public void play( int loops )
	{
		if ( frequency <= 0 )
			return;

		// MIDI note 69 is 440 Hz, twelve notes an octave
		int note = (int) Math.round( 69 + 12 * Math.log( frequency / 440.0 ) / Math.log( 2 ) );
		try
		{
			for ( int i = 0; i < loops; i++ )
				Manager.playTone( note, (int) duration, gain * 100 / 255 );
		}
		catch ( Exception e )
		{
		}
	}

	public void release()
	{
		frequency = 0;
	}
}
