/*
 * Plays sound resources on one channel through MMAPI players driven by a background thread. init
 * builds the static state and starts that thread; loadPlayer creates one Player per resource
 * index, enqueue writes a play request, and run, sleeping 15 ms between passes, starts the queued
 * player with its volume and loop count. resetPending and setDelay arm a countdown during which
 * run keeps the channel stopped, after which it requests music again depending on
 * GameMain.gameState. The thread ends when gameState goes negative, then stops playback and drops
 * the static arrays.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable
{

	/**
	 * Cleared when the thread ends; most entry points return early while it is false.
	 */
	private static boolean enabled;

	private static String[] mimeTypes;

	/**
	 * Players by resource index, filled by loadPlayer and handed to activePlayers when played.
	 */
	private static Player[] loadedPlayers;

	private static Player[] activePlayers;

	// channel state: 0 = stopped, 1 = prefetched, 2 = playing
	private static int[] channelStates;

	private static int[] channelVolumes;

	/**
	 * Id of the sound each channel last started; run reads it back for game state 16.
	 */
	private static int[] soundIds;

	private static int[] channelLoops;

	private static int[] channelFlags;

	/**
	 * Requests of REQUEST_LEN ints each; queueIndex holds the next one to play and queueCount how
	 * many wait.
	 */
	private static int[] requestQueue;

	private static int[] queueIndex;

	private static int[] queueCount;

	// ticks left before the music is requested again
	private static int pendingDelay;

	private static int masterVolume;

	private static int capacity;

	/**
	 * With one channel wrapIndex always yields 0, so the queue holds a single request.
	 */
	private static final int MAXCHANNEL = 1;

	// one queued request: type, sound, flags, volume, loops
	private static final int REQUEST_LEN = 5;

	private static final int REQUEST_TYPE = 0;

	private static final int REQUEST_SOUND = 1;

	private static final int REQUEST_FLAGS = 2;

	private static final int REQUEST_VOLUME = 3;

	private static final int REQUEST_LOOPS = 4;

	private static final int TICK_MS = 15;

	/**
	 * Sets playback delay
	 */
	static void setDelay(int delay)
	{
		// A value of 0 requests music on the next counted tick, and -1 turns the countdown off.
		SoundPlayer.pendingDelay = delay;
	}

	private static int wrapIndex(int index)
	{
		while(index >= SoundPlayer.MAXCHANNEL) index -= SoundPlayer.MAXCHANNEL;
		while(index < 0) index += SoundPlayer.MAXCHANNEL;
		return index;
	}

	/**
	 * Channel and slot each step by REQUEST_LEN, giving the offset (channel + slot) * 5.
	 */
	private static int queueSlot(int channel, int slot)
	{
		return channel * SoundPlayer.REQUEST_LEN + slot * SoundPlayer.REQUEST_LEN;
	}

	private static int queueValue(int ch, int requestField)
	{
		return SoundPlayer.requestQueue[SoundPlayer.queueSlot(ch, SoundPlayer.queueIndex[ch]) + requestField];
	}

	/**
	 * The other methods read the arrays created here, so this runs first; the flag argument is not
	 * read.
	 */
	static void init(int flag)
	{
		SoundPlayer.activePlayers = new Player[SoundPlayer.MAXCHANNEL];
		SoundPlayer.loadedPlayers = new Player[23];
		SoundPlayer.soundIds = new int[SoundPlayer.MAXCHANNEL];
		SoundPlayer.channelFlags = new int[SoundPlayer.MAXCHANNEL];
		SoundPlayer.channelStates = new int[SoundPlayer.MAXCHANNEL];
		SoundPlayer.channelVolumes = new int[SoundPlayer.MAXCHANNEL];
		SoundPlayer.channelLoops = new int[SoundPlayer.MAXCHANNEL];
		SoundPlayer.requestQueue = new int[SoundPlayer.REQUEST_LEN * SoundPlayer.MAXCHANNEL];
		SoundPlayer.queueIndex = new int[SoundPlayer.MAXCHANNEL];
		SoundPlayer.queueCount = new int[SoundPlayer.MAXCHANNEL];
		for(int ch = 0; ch < SoundPlayer.MAXCHANNEL; ch++)
		{
			SoundPlayer.queueIndex[ch] = 0;
			SoundPlayer.queueCount[ch] = 0;
		}
		SoundPlayer.capacity = 23;
		SoundPlayer.mimeTypes = new String[SoundPlayer.capacity];
		SoundPlayer.masterVolume = 100;
		SoundPlayer.enabled = true;
		SoundPlayer.pendingDelay = -1;
		SoundPlayer.instance = new SoundPlayer();
		SoundPlayer.playerThread = new Thread(SoundPlayer.instance);
		SoundPlayer.playerThread.start();
	}

	/**
	 * Reads entry idx from the named pack and picks a MIME type from its first bytes: the RIFF
	 * signature gives WAV, the AMR signature followed by byte 82 gives AMR, anything else MIDI. A
	 * failed createPlayer leaves the slot null.
	 */
	static void loadPlayer(String fileName, int idx)
	{
		if(!SoundPlayer.enabled || idx < 0) return;
		GameMain.openPack(fileName);
		byte[] data = GameMain.readEntry(idx);
		GameMain.closePack();
		if(!SoundPlayer.enabled) return;
		final int RIFF = 0x52494646;
		final int AMR = 0x2321414D;
		if((data[0] & 0xFF) == (RIFF >> 24 & 0xFF) && (data[1] & 0xFF) == (RIFF >> 16 & 0xFF) && (data[2] & 0xFF) == (RIFF >> 8 & 0xFF) && (data[3] & 0xFF) == (RIFF & 0xFF))
		{
			SoundPlayer.mimeTypes[idx] = "audio/x-wav";
		} else if((data[0] & 0xFF) == (AMR >> 24 & 0xFF) && (data[1] & 0xFF) == (AMR >> 16 & 0xFF) && (data[2] & 0xFF) == (AMR >> 8 & 0xFF) && (data[3] & 0xFF) == (AMR & 0xFF) && (data[4] & 0xFF) == 82)
		{
			SoundPlayer.mimeTypes[idx] = "audio/amr";
		} else
		{
			SoundPlayer.mimeTypes[idx] = "audio/midi";
		}
		try
		{
			SoundPlayer.loadedPlayers[idx] = Manager.createPlayer(new ByteArrayInputStream(data), SoundPlayer.mimeTypes[idx]);
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Stops, frees and closes the player, then clears the slot so loadPlayer can fill it again.
	 */
	static void releasePlayer(int idx)
	{
		if(!SoundPlayer.enabled || idx < 0 || SoundPlayer.loadedPlayers[idx] == null) return;
		try { SoundPlayer.loadedPlayers[idx].stop(); } catch(MediaException e) { }
		SoundPlayer.loadedPlayers[idx].deallocate();
		SoundPlayer.loadedPlayers[idx].close();
		SoundPlayer.loadedPlayers[idx] = null;
		System.gc();
	}

	/**
	 * A negative id or a volume of 0 is dropped, so a request made with the sound option off never
	 * reaches the queue. The new request replaces any waiting one, as queueCount is set to 1
	 * rather than increased; ch, type and loopCount are not stored.
	 */
	static void enqueue(int ch, int soundId, int type, int requestVolume, int loopCount)
	{
		if(soundId < 0 || requestVolume == 0) return;
		if(!SoundPlayer.enabled) return;
		// only channel 0 is queued; flags and loops are stored as fixed values
		// REQUEST_TYPE is 0, so slot is the start of the request.
		int slot = SoundPlayer.queueSlot(0, SoundPlayer.wrapIndex(SoundPlayer.queueIndex[0] + SoundPlayer.queueCount[0])) + SoundPlayer.REQUEST_TYPE;
		SoundPlayer.requestQueue[slot + SoundPlayer.REQUEST_TYPE] = 2;
		SoundPlayer.requestQueue[slot + SoundPlayer.REQUEST_SOUND] = soundId;
		SoundPlayer.requestQueue[slot + SoundPlayer.REQUEST_VOLUME] = requestVolume;
		SoundPlayer.requestQueue[slot + SoundPlayer.REQUEST_LOOPS] = 1;
		SoundPlayer.requestQueue[slot + SoundPlayer.REQUEST_FLAGS] = 0;
		SoundPlayer.queueCount[0] = 1;
	}

	static final void stopChannel(int ch)
	{
		SoundPlayer.stopAndRewind(0);
	}

	/**
	 * Marks the channel prefetched, then closeChannel, while enabled, frees the player and sets
	 * the state to 0.
	 */
	private static void stopAndRewind(int ch)
	{
		if(SoundPlayer.activePlayers[ch] == null) return;
		try
		{
			SoundPlayer.activePlayers[ch].stop();
			SoundPlayer.activePlayers[ch].setMediaTime(0L);
		}
		catch(Exception ex)
		{
		}
		SoundPlayer.channelStates[ch] = 1;
		SoundPlayer.closeChannel(ch);
	}

	public final void run()
	{
		while(GameMain.gameState >= 0)
		{
			if(SoundPlayer.enabled && !GameMain.paused && GameMain.gameState >= 5)
			{
				boolean ok = true;
				// The last id the channel played: closeChannel keeps it and resetPending sets it to 0.
				// getCurrentId would give -1 here, as the countdown below closes the player each tick.
				int lastSoundId = SoundPlayer.soundIds[0];
				// The countdown pauses in engine phase 3, in state 16 while dirty2 is set, and in
				// state 9 during phase 11.
				if(!GameMain.paused && SoundPlayer.pendingDelay >= 0 && 
						GameEngine.getInstance().phase != 3 && !(GameMain.gameState == 16 && GameEngine.getInstance().dirty2) && !(GameMain.gameState == 9 && GameEngine.getInstance().phase == 11))
				{
					SoundPlayer.pendingDelay--;
					// While ticks remain the channel is kept stopped and the queue is not served.
					if(SoundPlayer.pendingDelay > 0)
					{
						SoundPlayer.stopAndRewind(0);
						ok = false;
					} else
					{
						SoundPlayer.pendingDelay = -1;
						// States 7 and 9 request sound 0 unless dirtyFlag is set.
						if(GameMain.gameState == 7 || GameMain.gameState == 9)
						{
							if(!GameEngine.getInstance().dirtyFlag) 
							{
								SoundPlayer.enqueue(0, 0, 1, GameEngine.soundOptionOn ? 100 : 0, 0);
							}
						} else if(GameMain.gameState == 16)
						{
							// State 16 asks again for the id the channel played before this
							// countdown.
							SoundPlayer.enqueue(0, lastSoundId, 1, GameEngine.soundOptionOn ? 100 : 0, 0);
						}
					}
				}
				if(ok)
				{
					for(int ch = 0; ch < SoundPlayer.MAXCHANNEL; ch++)
					{
						// enqueue keeps queueCount at most 1, so one pass plays at most one
						// request.
						while(SoundPlayer.queueCount[ch] > 0)
						{
							try
							{
								int soundId = SoundPlayer.queueValue(ch, SoundPlayer.REQUEST_SOUND);
								int typeFlags = SoundPlayer.queueValue(ch, SoundPlayer.REQUEST_FLAGS);
								int loops = SoundPlayer.queueValue(ch, SoundPlayer.REQUEST_LOOPS);
								int requestVolume = SoundPlayer.queueValue(ch, SoundPlayer.REQUEST_VOLUME);
								SoundPlayer.closeChannel(0);
								SoundPlayer.activePlayers[ch] = SoundPlayer.loadedPlayers[SoundPlayer.queueValue(ch, SoundPlayer.REQUEST_SOUND)];
			
								if(SoundPlayer.activePlayers[ch] != null)
								{
									try
									{
										SoundPlayer.activePlayers[ch].realize();
										SoundPlayer.activePlayers[ch].prefetch();
									}
									catch(Exception ex)
									{
									}
									SoundPlayer.channelStates[ch] = 1;
								}
			
								// A stored loop count of 0 makes the player repeat, as MMAPI
								// treats -1 as endless.
								if(loops == 0)
								{
									SoundPlayer.activePlayers[ch].setLoopCount(-1);
								}
			
								try
								{
									VolumeControl volCtrl = (VolumeControl) SoundPlayer.activePlayers[0].getControl("VolumeControl");
									// Scaled by masterVolume as a percentage: 100 * 100 * 100 /
									// 10000 = 100, and a request of 50 with master 100 gives 50.
									volCtrl.setLevel(requestVolume * SoundPlayer.masterVolume * 100 / 10000);
								}
								catch(Exception ex)
								{
								}
			
								try
								{
									SoundPlayer.activePlayers[ch].start();
								}
								catch(Exception ex)
								{
								}
			
								SoundPlayer.channelStates[ch] = 2;
								SoundPlayer.channelVolumes[ch] = requestVolume;
								SoundPlayer.channelLoops[ch] = loops;
								SoundPlayer.channelFlags[ch] = typeFlags;
								SoundPlayer.soundIds[ch] = soundId;
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							// The request is consumed even when starting failed, so it is not
							// retried.
							SoundPlayer.queueIndex[0] = SoundPlayer.wrapIndex(SoundPlayer.queueIndex[0] + 1);
							SoundPlayer.queueCount[0]--;
						}
					}
				}
			}
			try
			{
				Thread.sleep(TICK_MS);
			}
			catch(Exception ex)
			{
			}
		}
		// Reached once gameState is negative; the flag is cleared first so other callers return
		// early while the arrays are dropped.
		SoundPlayer.enabled = false;
		SoundPlayer.stopAll();
		SoundPlayer.mimeTypes = null;
		for(int i = 0; i < SoundPlayer.MAXCHANNEL; i++)
		{
			SoundPlayer.closeChannel(0);
		}
		SoundPlayer.activePlayers = null;
		for(int i = 0; i < SoundPlayer.capacity; i++)
		{
			SoundPlayer.loadedPlayers[i] = null;
		}
		SoundPlayer.soundIds = null;
		SoundPlayer.channelFlags = null;
		SoundPlayer.channelStates = null;
		SoundPlayer.channelVolumes = null;
		SoundPlayer.channelLoops = null;
		SoundPlayer.playerThread = null;
		SoundPlayer.requestQueue = null;
		SoundPlayer.queueIndex = null;
		SoundPlayer.queueCount = null;
		System.gc();
	}

	/**
	 * True only while channel 0's player is in the STARTED state; ch is not read.
	 */
	protected static boolean isStarted(int ch)
	{
		if(!SoundPlayer.enabled) return false;
		if(SoundPlayer.activePlayers[0] == null) return false;
		if(SoundPlayer.activePlayers[0].getState() != Player.STARTED) return false;
		return true;
	}

	private static void closeChannel(int ch)
	{
		if(!SoundPlayer.enabled || SoundPlayer.activePlayers[ch] == null) return;
		try
		{
			SoundPlayer.activePlayers[ch].stop();
			SoundPlayer.activePlayers[ch].deallocate();
		}
		catch(Exception ex)
		{
		}
		SoundPlayer.activePlayers[ch] = null;
		System.gc();
		SoundPlayer.channelStates[ch] = 0;
	}

	static void stopAll()
	{
		for(int ch = 0; ch < SoundPlayer.MAXCHANNEL; ch++)
		{
			SoundPlayer.stopAndRewind(0);
		}
	}

	/**
	 * -1 unless channel 0 has a realized, prefetched or started player and run has marked the
	 * channel playing.
	 */
	static int getCurrentId(int ch)
	{
		if(!SoundPlayer.enabled || SoundPlayer.soundIds == null || SoundPlayer.activePlayers[0] == null)
		{
			return -1;
		}
		if((SoundPlayer.activePlayers[0].getState() != Player.STARTED && SoundPlayer.activePlayers[0].getState() != Player.PREFETCHED && SoundPlayer.activePlayers[0].getState() != Player.REALIZED)
				|| SoundPlayer.channelStates[0] != 2)
		{
			return -1;
		}
		return SoundPlayer.soundIds[0];
	}

	/**
	 * Does nothing while a sound plays; otherwise it resets the remembered id to 0 and sets a
	 * countdown of 20 counted ticks, after which run requests music again.
	 */
	static void resetPending(int ch)
	{
		if(SoundPlayer.isStarted(0)) return;
		if(SoundPlayer.enabled && SoundPlayer.soundIds != null)
			SoundPlayer.soundIds[0] = 0;
		SoundPlayer.pendingDelay = 20;
	}

	private static SoundPlayer instance;

	private static Thread playerThread;

}
