/*
 * Holds one lazily created, process-wide store of per-photo like, share, comment and gift counts
 * plus like state, keyed by the photo id as a decimal string. Every count setter raises three
 * per-tab pending flags. hasPendingLocalUpdates consumes one tab's flag and records the result in
 * m_PendingLocalUpdate, which runPendingLocalUpdate reads until clearPendingLocalUpdate resets it.
 * needRefreshFriends is a one-shot flag. Only getInstance is synchronized; the maps and flags are
 * plain public fields.
 */
package com.quametro.ui.fragments;

import java.util.HashMap;

public class SocialCountsHolder 
{
	public static SocialCountsHolder m_instance = null;
	public HashMap<String, Boolean> m_LikeOrUnlike = new HashMap<String, Boolean>();
	public HashMap<String, Integer> m_LikedCount = new HashMap<String, Integer>();
	public HashMap<String, Integer> m_SharedCount = new HashMap<String, Integer>();
	public HashMap<String, Integer> m_CommentedCount = new HashMap<String, Integer>();
	public HashMap<String, Integer> m_GiftCount = new HashMap<String, Integer>();
	public boolean m_needRefreshFriends;
	
	public boolean m_FriendPendingLocalUpdate;
	public boolean m_NearbyPendingLocalUpdate;
	public boolean m_PopularPendingLocalUpdate;
	public boolean m_PendingLocalUpdate;
	
	/**
	 * Creates the instance on the first call; being synchronized, concurrent first calls cannot
	 * create two.
	 */
	public static synchronized SocialCountsHolder getInstance()
	{
		if(m_instance == null)
		{
			m_instance = new SocialCountsHolder();
		}
		
		return m_instance;
	}
	
	
	public void clearPendingLocalUpdate()
	{
		m_PendingLocalUpdate = false;
	}
	
	/**
	 * Like the other count getters, returns -1 when nothing was stored for the photo, which sets
	 * it apart from a stored zero.
	 */
	public int getCommentedCount(int photoId)
	{
		Integer value = m_CommentedCount.get(Integer.toString(photoId));
		if(value != null)
			return value.intValue();
		
		return -1;
	}
	
	public int getGiftCount(int photoId)
	{
		Integer value = m_GiftCount.get(Integer.toString(photoId));
		if(value != null)
			return value.intValue();
		
		return -1;
	}
	
	
	public int getLikedCount(int photoId)
	{
		Integer value = m_LikedCount.get(Integer.toString(photoId));
		if(value != null)
			return value.intValue();
		
		return -1;
	}
	
	
	public int getSharedCount(int photoId)
	{
		Integer value = m_SharedCount.get(Integer.toString(photoId));
		if(value != null)
			return value.intValue();
		
		return -1;
	}
	
	
	/**
	 * True when any liked, shared or commented count is stored; gift counts are not checked.
	 */
	public boolean hasAnyCountUpdates()
	{
		if(m_LikedCount.size() > 0 || m_SharedCount.size() > 0 || m_CommentedCount.size() > 0)
			return true;
		
		return false;
	}
	
	
	public boolean hasCommentUpdates()
	{
		return m_CommentedCount.size() > 0;
	}
	
	
	/**
	 * Tab 1 reads the friend flag, 2 the nearby flag and 3 the popular flag; any other index
	 * returns false. The flag is cleared as it is read, so after one setter call, calls for tabs
	 * 1, 1 and 2 return true, false and true.
	 */
	public boolean hasPendingLocalUpdates(int tabIndex)
	{
		// Reset first so the result reflects only this call.
		m_PendingLocalUpdate = false;
		
		if(tabIndex == 1)
		{
			if(m_FriendPendingLocalUpdate)
			{
				m_PendingLocalUpdate = true;
				m_FriendPendingLocalUpdate = false;
			}
		}
		else if(tabIndex == 2)
		{
			if(m_NearbyPendingLocalUpdate)
			{
				m_PendingLocalUpdate = true;
				m_NearbyPendingLocalUpdate = false;
			}
		}
		else if(tabIndex == 3)
		{
			if(m_PopularPendingLocalUpdate)
			{
				m_PendingLocalUpdate = true;
				m_PopularPendingLocalUpdate = false;
			}
		}

		return m_PendingLocalUpdate;
	}
	
	
	public boolean likedPost(int photoId)
	{
		return m_LikeOrUnlike.get(Integer.toString(photoId)).booleanValue();
	}
	
	/**
	 * Returns true once after the flag is set, then false until it is set again.
	 */
	public boolean needRefreshFriends()
	{
		if(m_needRefreshFriends)
		{
			m_needRefreshFriends = false;
			return true;
		}
		else
			return false;
	}
	
	public boolean runPendingLocalUpdate()
	{	
		return m_PendingLocalUpdate;
	}

	
	public void setCommentedCount(int photoId, int count)
	{
		m_CommentedCount.put(Integer.toString(photoId), count);
		
		turnOnPendingLocalUpdates();
	}
	
	
	public void setGiftCount(int photoId, int count)
	{
		m_GiftCount.put(Integer.toString(photoId), count);
		
		turnOnPendingLocalUpdates();
	}
	
	
	public void setLikedCount(int photoId, int count, boolean liked)
	{
		m_LikedCount.put(Integer.toString(photoId), count);
		
		// Stores the given state each time, so a later call with false records an unlike.
		if(liked == true)
		{
			m_LikeOrUnlike.put(Integer.toString(photoId), true);
		}
		else
		{
			m_LikeOrUnlike.put(Integer.toString(photoId), false);
		}
		
		turnOnPendingLocalUpdates();
	}	
	
	public void setNeedRefreshFriends(boolean needRefreshFriends)
	{
		m_needRefreshFriends = needRefreshFriends;
	}
	
	
	public void setSharedCount(int photoId, int count)
	{
		m_SharedCount.put(Integer.toString(photoId), count);
		
		turnOnPendingLocalUpdates();
	}
	
	
	/**
	 * Raises all three tab flags so each tab picks up the change once, on its own.
	 */
	public final void turnOnPendingLocalUpdates()
	{
		m_FriendPendingLocalUpdate = true;
		m_NearbyPendingLocalUpdate = true;
		m_PopularPendingLocalUpdate = true;
	}

	
}
