/*
 * Keeps a per-message countdown record in a map keyed by message ID, saves it to a file with Kryo,
 * and deletes the message and its media once the countdown runs out. setMessageTimeout creates or
 * resets an entry and saves it, start() arms it, and tick() runs each second while the timer
 * exists. Each tick lowers the count, flags the entry once it drops below zero, removes the
 * message and its media on the next tick, and drops the entry one tick later. Every map access
 * except load's clear and save's loop is inside synchronized(info).
 */
package com.quametro.providers;

import android.content.Context;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.quametro.MediaStorage;
import com.quametro.models.TimeBomb;
import com.quametro.util.UtilDisplay;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TimeBombManager
{
	/**
	 * Created on first getInstance call; later calls return it and ignore their Context.
	 */
	public static TimeBombManager sInstance = null;

	public static TimeBombManager getInstance(Context context)
	{
		if (null == sInstance) {
			sInstance = new TimeBombManager(context);
		}

		return sInstance;
	}

	public HashMap<String, TimeBomb> info;
	public Context mContext;
	public Timer mTimeBombTimer;

	public TimeBombManager(Context context)
	{
		info = new HashMap<>();

		mTimeBombTimer = null;
		mContext = context;
		// The countdown timer starts as soon as the manager is built.
		enterForeground();
	}

	public void enterBackground()
	{
		if (mTimeBombTimer != null) {
			mTimeBombTimer.cancel();
			// A cancelled Timer cannot be rescheduled, so the field is nulled to let
			// enterForeground build a new one.
			mTimeBombTimer.purge();
			mTimeBombTimer = null;
		}
	}

	public void enterForeground()
	{
		if (mTimeBombTimer == null) {
			mTimeBombTimer = new Timer();
			// Starts at once and repeats every 1000 ms, so timeout counts seconds; tick is handed
			// to UtilDisplay.dispatch rather than run on the timer thread.
			mTimeBombTimer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					UtilDisplay.dispatch(() -> tick());
				}
			}, 0, 1000);
		}
	}

	/**
	 * Returns -1 for an unknown message, otherwise the seconds left.
	 */
	public int getWhisperTimeout(String messageID)
	{
		synchronized (info) {
			TimeBomb tb = info.get(messageID);
			if (null == tb) {
				return -1;
			}

			return tb.timeout;
		}
	}

	public boolean isDeleted(String messageID)
	{
		synchronized (info) {
			TimeBomb tb = info.get(messageID);
			return (null != tb && tb.isDeleted);
		}
	}

	public boolean isStarted(String messageID)
	{
		synchronized (info) {
			TimeBomb tb = info.get(messageID);
			return (null != tb && tb.isStarted);
		}
	}

	/**
	 * Any entry counts, including one already marked deleted.
	 */
	public boolean isWhisper(String messageID)
	{
		synchronized (info) {
			TimeBomb tb = info.get(messageID);
			return (null != tb);
		}
	}

	/**
	 * Reads alternating String key and TimeBomb pairs until a read fails, keeping every pair read
	 * before that; a missing file leaves the map empty.
	 */
	public void load(Context context)
	{
		String location = context.getFilesDir().toString();
		location += "/timebomb.data";

		Kryo kryo = new Kryo();
		String messageId = "";

		info.clear();

		synchronized (info) {
			try {
				Input input = new Input(new FileInputStream(location));
				while (true) {
					TimeBomb tb = null;

					try {
						messageId = kryo.readObject(input, String.class);
					}
					catch (Exception ex) {
						messageId = null;
					}

					if (null == messageId) {
						break;
					}

					try {
						tb = kryo.readObject(input, TimeBomb.class);
					}
					catch (Exception ex) {
						tb = null;
					}

					if (null == tb) {
						break;
					}

					info.put(messageId, tb);
				}

				input.close();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Rewrites the whole file as key-then-TimeBomb pairs, the order load expects; a null context
	 * writes nothing.
	 */
	public void save(Context context)
	{
		if (null == context) {
			return;
		}

		String location = context.getFilesDir().toString();
		location += "/timebomb.data";

		try {
			Kryo kryo = new Kryo();
			try (Output output = new Output(new FileOutputStream(location))) {
			for (String key : info.keySet()) {
				TimeBomb tb = info.get(key);
				if (null == tb) {
					continue;
				}

				kryo.writeObject(output, key);
				kryo.writeObject(output, tb);
			}

			output.close();
			}
		}
		catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	public void setMessageTimeout(String messageID, int timeout, Context context)
	{
		synchronized (info) {
			TimeBomb tb = info.get(messageID);
			if (null == tb) {
				tb = new TimeBomb();
			}

			// A deleted entry keeps its state until tick removes it from the map.
			if (tb.isDeleted) {
				// can't reset at this point
				return;
			}

			tb.timeout = timeout;
			// A reset countdown stays paused until start() is called again.
			tb.isStarted = false;
			tb.shouldDelete = false;
			tb.isDeleted = false;

			info.put(messageID, tb);
			save(context);
		}
	}

	public void start(String messageID)
	{
		synchronized (info) {
			TimeBomb tb = info.get(messageID);
			if (null == tb) {
				return;
			}

			// Not saved here; the next tick saves it, because a started entry always sets saving.
			tb.isStarted = true;
		}
	}

	/**
	 * Returns true when any entry changed, in which case the file was saved.
	 */
	public final boolean tick() {
		synchronized (info) {
			boolean saving = false;

			Iterator<String> it = info.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				TimeBomb tb = info.get(key);
				if (null == tb) {
					continue;
				}

				if (tb.isDeleted) {
					// no need to keep taking up space
					it.remove();
					saving = true;
					continue;
				}

				if (!tb.isStarted) {
					continue;
				}

				// shouldDelete was set by an earlier tick, so the deletion happens one tick after
				// the count runs out.
				if (tb.shouldDelete) {
					tb.isDeleted = true;

					String mediaURL = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), key);
					if (null != mediaURL && mediaURL.length() > 0) {
						MediaStorage.getInstance().remove(mediaURL);
					}

					ChatProviderManager.removeMessage(mContext.getContentResolver(), key);
					saving = true;
					continue;
				}

				// With timeout 2: ticks take it to 1, 0, then -1, which is clamped to 0 and
				// flagged; the fourth tick deletes the message and the fifth drops the entry.
				tb.timeout -= 1;

				if (tb.timeout < 0) {
					tb.timeout = 0;
					tb.shouldDelete = true;
				}

				saving = true;
			}

			if (saving) {
				save(mContext);
			}

			return saving;
		}
	}
}
