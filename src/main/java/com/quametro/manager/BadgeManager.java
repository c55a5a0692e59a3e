/*
 * Keeps the last badge JSON string in default shared preferences and parses single fields out of
 * such strings. compareBadges checks a fresh list against the stored one, so its result depends on
 * whether saveBadge has already stored the fresh string. Each parser reads from the object under
 * "data" and returns its default when a JSONException is thrown.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quametro.api.domain.BadgeItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadgeManager
{

	/**
	 * Created lazily; later calls keep the first Context.
	 */
	public static BadgeManager sInstance = null;

	public Context mContext = null;

	public BadgeManager(Context context)
	{
		mContext = context;
	}

	public static BadgeManager getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new BadgeManager(context);
		}
		return sInstance;
	}

	private static final String PROFILE_DETAILS_KEY = "badge_list";

	public void saveBadge(String badge_info_str)
	{
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = defaultPref.edit();
		editor.putString(PROFILE_DETAILS_KEY, badge_info_str);
		editor.apply();
	}

	public ArrayList<BadgeItem> loadSavedBadge()
	{
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The default is single-quoted JSON, which org.json accepts, and it parses to an empty
		// list.
		String badge_info_str = defaultPref.getString(PROFILE_DETAILS_KEY, "{'data':{'badges':[]}}");
		return getBadgesFromStr(badge_info_str);
	}

	/**
	 * Returns the new badges that are reached (levelok != 0) and whose first stored badge with the
	 * same levelid had levelok 0. Example: stored level 3 with levelok 0 and new level 3 with
	 * levelok 1 gives that badge; a level absent from the stored list is not returned.
	 */
	public ArrayList<BadgeItem> compareBadges(ArrayList<BadgeItem> new_badges)
	{
		ArrayList<BadgeItem> old_badges = loadSavedBadge();

		ArrayList<BadgeItem> badges = new ArrayList<BadgeItem>();
		for (int i = 0; i < new_badges.size(); i++)
		{
			BadgeItem new_badge = new_badges.get(i);

			if (new_badge.levelok == 0)
			{
				continue;
			}

			// the first saved badge with the same level decides
			boolean badgeFound = false;
			for (int j = 0; j < old_badges.size(); j++)
			{
				BadgeItem old_badge = old_badges.get(j);
				if (new_badge.levelid == old_badge.levelid)
				{
					badgeFound = old_badge.levelok == 0;
					break;
				}
			}

			if (badgeFound)
			{
				badges.add(new_badge);
			}
		}
		return badges;
	}

	public ArrayList<BadgeItem> getBadgesFromStr(String raw_badge_str)
	{
		ArrayList<BadgeItem> items = new ArrayList<BadgeItem>();

		try
		{
			// A parse failure part-way returns the badges read before it.
			JSONObject user_data = new JSONObject(raw_badge_str).getJSONObject("data");

			JSONArray badges = user_data.getJSONArray("badges");

			for (int i = 0; i < badges.length(); i++)
			{
				items.add(new BadgeItem(badges.getJSONObject(i)));
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return items;
	}

	public int getSubscriptionFromStr(String badge_info_str)
	{
		int tinder = 0;

		try
		{
			JSONObject user_data = new JSONObject(badge_info_str).getJSONObject("data");

			String tinder_str = user_data.getString("tinder");
			// Only JSONException is caught here, so a non-numeric "tinder" string throws
			// NumberFormatException to the caller.
			tinder = Integer.parseInt(tinder_str);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return tinder;
	}

	public int getCoinsAmountFromStr(String badge_info_str)
	{
		int coins_amount = 0;

		try
		{
			JSONObject user_data = new JSONObject(badge_info_str).getJSONObject("data");

			String coins_amount_str = user_data.getString("coins");

			coins_amount = Integer.parseInt(coins_amount_str);

		} catch (JSONException | NumberFormatException e)
		{
			e.printStackTrace();
		}

		return coins_amount;
	}

	public float getCreditAmountFromStr(String badge_info_str)
	{
		float credit_amount = 0;

		try
		{
			JSONObject user_data = new JSONObject(badge_info_str).getJSONObject("data");

			String credit_amount_str = user_data.getString("pinbalance");

			credit_amount = Float.parseFloat(credit_amount_str);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return credit_amount;
	}

	public String getCreditPinFromStr(String badge_info_str)
	{
		String credit_pin = null;

		try
		{
			JSONObject user_data = new JSONObject(badge_info_str).getJSONObject("data");

			// A missing "pin" leaves the result null.
			credit_pin = user_data.getString("pin");

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return credit_pin;
	}

	public boolean getIGStatusFromStr(String badge_info_str)
	{
		boolean ig_status = false;

		try
		{
			JSONObject user_data = new JSONObject(badge_info_str).getJSONObject("data");

			String ig_status_str = user_data.getString("ig_status");

			// Any positive integer counts as true; 0 or a negative value gives false.
			if (Integer.parseInt(ig_status_str) > 0)
				ig_status = true;

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return ig_status;
	}

	public long getMuteTimeFromStr(String badge_info_str)
	{
		long mute_expire = 0;

		try
		{
			JSONObject user_data = new JSONObject(badge_info_str).getJSONObject("data");

			// getLong also accepts a numeric string; a missing "mute" gives 0.
			mute_expire = user_data.getLong("mute");

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return mute_expire;
	}

}
