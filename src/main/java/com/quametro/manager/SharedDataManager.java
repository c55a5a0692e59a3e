/*
 * Holds one process-wide hashtag list in which no two entries share a tag_title.
 */
package com.quametro.manager;

import com.quametro.api.domain.Hashtag;

import java.util.ArrayList;
import java.util.List;

public class SharedDataManager {
    public static SharedDataManager mInstance;
    public ArrayList<Hashtag> mHashtags = new ArrayList<>();

    public static SharedDataManager getInstance(){
        if(mInstance==null){
            mInstance = new SharedDataManager();
        }

        return mInstance;
    }

    /**
     * Each incoming item is checked against the list as it grows, so duplicates inside the
     * argument are dropped too and the first occurrence wins.
     */
    public void addHashtags(List<Hashtag> hashtags){
        int i, j;
        for (i = 0; i < hashtags.size(); i ++){
            Hashtag item1 = hashtags.get(i);
            boolean isFound = false;
            for (j = 0; j < mHashtags.size(); j ++){
                Hashtag item2 = mHashtags.get(j);
                if(item1.tag_title.equals(item2.tag_title)){
                    isFound = true;
                    break;
                }
            }
            if(!isFound){
                mHashtags.add(item1);
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Hashtag> getHashtags(){
        return mHashtags;
    }
}
