/*
 * Displays one friend-request row, with the other user's avatar and name, and lets the reader
 * accept or reject the request. setUser binds a FriendInfo and calls reloadView, which either
 * shows Accept and Reject or a disabled-looking "Sent" state. Accept or Reject shows a progress
 * dialog and sends manageFriendRequest. On success the reply goes to parseResponse, which rewrites
 * the cached incoming and outgoing request maps and then notifies the UpdateItemListener. Clicking
 * the row or the avatar opens that user's profile.
 */
package com.quametro.ui.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.models.FriendInfo;
import com.quametro.ui.PersonActivity;
import com.quametro.util.StringUtils;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestListItem extends RelativeLayout implements View.OnClickListener {
    /**
     * Called after parseResponse has saved both request maps to the cache, so the owner can
     * refresh its list from them.
     */
    public interface UpdateItemListener {
        void OnUpdateItemListener();
    }

	/**
	 * Set by setUser. onClick reads its userId, so a click before binding has no user to act on.
	 */
	public FriendInfo mUser;
	public TextView mTxtViewUserName;
    public CircleImageView imgViewUserAvatar;
	public Button btnAccept, btnReject;
	/**
	 * Created in onFinishInflate and shared by the accept and reject requests. It is cancelable
	 * and closes on an outside touch, so it may already be gone when a response arrives.
	 */
	public ProgressDialog mProgress;
	
	public UpdateItemListener listener;

	public RequestListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onClick(View v) {
		if (v == btnAccept) {
			// On failure the dialog is only dismissed. The cache and listener stay untouched, so
			// the row keeps showing the request.
			mProgress.show();
			Connect.getInstance(getContext()).manageFriendRequest("accept",
					mUser.userId, new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            try {
                                mProgress.dismiss();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] array) {
							String responseString = new String(array);
							// Parsing runs before the dismiss, so the listener has already been
							// called by the time the dialog closes.
							parseResponse(responseString);
                            try {
                                mProgress.dismiss();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
						}
					});

		} else if (v == btnReject) {
			mProgress.show();
			Connect.getInstance(getContext()).manageFriendRequest("reject",
					mUser.userId, new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            try {
                                mProgress.dismiss();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] array) {
                            String responseString = new String(array);
                            parseResponse(responseString);
                            try {
                                mProgress.dismiss();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    });
		} else {
			// Reached from a click on the row itself or on the avatar, both of which use this
			// handler.
			Intent intent = new Intent(getContext(), PersonActivity.class);
	        intent.putExtra("userID", mUser.userId);
	        getContext().startActivity(intent);
		}
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		mProgress=new ProgressDialog(getContext());
		mProgress.setCanceledOnTouchOutside(true);
        mProgress.setCancelable(true);
		
		mTxtViewUserName=(TextView) findViewById(R.id.textViewUserUsername);
        imgViewUserAvatar = (CircleImageView)findViewById(R.id.imgViewUserAvatar);
		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnReject = (Button) findViewById(R.id.btnReject);
		
		// Registering the whole row lets a click anywhere outside the two buttons open the
		// profile.
		setOnClickListener(this);
		imgViewUserAvatar.setClickable(true);
        imgViewUserAvatar.setOnClickListener(this);
		btnAccept.setOnClickListener(this);
		btnReject.setOnClickListener(this);
	}
	
	/**
	 * Expects an object with a "data" member that holds "requests" and "requested" objects, each
	 * keyed by user ID. If the top level or "data" fails to parse, nothing is saved and the
	 * listener is not called.
	 */
	public final void parseResponse(String response) {
		try {
			JSONObject object = new JSONObject(response);
			JSONObject dataObject=object.getJSONObject("data");
			JSONObject requestObject=null;
			try {
				requestObject=dataObject.getJSONObject("requests");
				Map<String, FriendInfo> users = new HashMap<String, FriendInfo>();
				// Entries that fail to parse as FriendInfo are skipped, so the saved map can be
				// smaller than the object's key count.
				Iterator<String> iterator=requestObject.keys();
				while (iterator.hasNext()) {
					String userId = iterator.next();
					try {
						FriendInfo friendInfo = new FriendInfo(requestObject.getJSONObject(userId));
						users.put(userId, friendInfo);
					}catch (JSONException e) {
						
					}
				}
				ContactsCacheManager.savRequestsInfo(getContext(), users);
		    }catch (JSONException e) {
		    	// A missing or malformed "requests" section saves null rather than keeping the
		    	// older cached map. The "requested" section is then still parsed on its own.
		    	ContactsCacheManager.savRequestsInfo(getContext(), null);
		    }
			
			try {
				requestObject=dataObject.getJSONObject("requested");
				Map<String, FriendInfo> users = new HashMap<String, FriendInfo>();
				Iterator<String> iterator=requestObject.keys();
				while (iterator.hasNext()) {
					String userId = iterator.next();
					try {
						FriendInfo friendInfo = new FriendInfo(requestObject.getJSONObject(userId));
						users.put(userId, friendInfo);
					}catch (JSONException e) {
						
					}
				}
				ContactsCacheManager.saveRequestedInfo(getContext(), users);
		    }catch (JSONException e) {
		    	ContactsCacheManager.saveRequestedInfo(getContext(), null);
		    }
			
			// Called once after both cache saves, even when one or both sections saved null.
			if (listener != null) {
				listener.OnUpdateItemListener();
			}
		} catch (JSONException e) {}
	}

	public void setListener(UpdateItemListener listener) {
		this.listener = listener;
	}
	
	public void setUser(boolean isTypeRequest, FriendInfo user) {
		mUser = user;
		reloadView(isTypeRequest);
	}
	
	public final void reloadView(boolean isTypeRequest) {
		// A null or empty avatar, or the literal string "null", shows the default image. Any other
		// value is loaded as given, with no scheme added.
		if(mUser.avatar!=null
				&&!mUser.avatar.equals("null")
				&&mUser.avatar.length()>0
				) {
			RequestOptions options = new RequestOptions()
					.placeholder(R.drawable.empty_avatar)
					.skipMemoryCache(false)
					.override(96, 96)
					.dontAnimate()
					.centerCrop();
			try {
				Glide.with(getContext())
						.load(mUser.avatar)
						.apply(options)
						.into(imgViewUserAvatar);
			} catch (RuntimeException e) {
			}
		}else {
			imgViewUserAvatar.setImageDrawable(getResources().getDrawable(R.drawable.empty_avatar));
		}
		
		if(!TextUtils.isEmpty(mUser.username)) {
			mTxtViewUserName.setText(StringUtils.firstCapitalName(this.mUser.username));
		}else {
			mTxtViewUserName.setText(getResources().getString(R.string.string_no_name));
		}
		// The click listener is set again here because the same row may first be bound as "Sent",
		// which removed it. Without this, Accept would stay inert after rebinding as a request.
		if(isTypeRequest) {
			this.btnAccept.setText("Accept");
			this.btnAccept.setOnClickListener(this);
			this.btnReject.setVisibility(View.VISIBLE);
		}else {
			this.btnAccept.setText("Sent");
			// With its listener removed, the "Sent" button no longer reaches onClick, so no accept
			// request can be sent from it.
			this.btnAccept.setOnClickListener(null);
			this.btnReject.setVisibility(View.GONE);
		}
	}
}
