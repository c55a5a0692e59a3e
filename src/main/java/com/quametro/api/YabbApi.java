/*
 * Turns decoded server responses into local broadcasts and updates to local stores such as the
 * chat content provider, shared preferences and manager singletons. A response enters through
 * onObject together with its request id. A shared check on errorcode -2 runs first, then a switch
 * casts the object to the class expected for that id and hands it to one handler. Most handlers
 * copy errorcode, error or payload fields into an Intent and send it through
 * LocalBroadcastManager. A few use context.sendBroadcast instead, and some only change stored
 * state. A successful import is finished off the calling thread by AsyncImportTask, which sends
 * the IMPORT broadcast itself.
 */
package com.quametro.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.MediaStorage;
import com.quametro.api.domain.Activation;
import com.quametro.api.domain.AddChat;
import com.quametro.api.domain.BadgeData;
import com.quametro.api.domain.BadgeItem;
import com.quametro.api.domain.BaseResponse;
import com.quametro.api.domain.Chat;
import com.quametro.api.domain.Chatin;
import com.quametro.api.domain.Config;
import com.quametro.api.domain.GetLocation;
import com.quametro.api.domain.GetPoint;
import com.quametro.api.domain.Getmedia;
import com.quametro.api.domain.IdRegistration;
import com.quametro.api.domain.Import;
import com.quametro.api.domain.NearBySerializable;
import com.quametro.api.domain.Post;
import com.quametro.api.domain.PostLocation;
import com.quametro.api.domain.PurchaseStickerStatus;
import com.quametro.api.domain.Putmedia;
import com.quametro.api.domain.Registration;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.BadgeManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.CreditManager;
import com.quametro.manager.GiftManager;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.PassionManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.SubscriptionManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.MediaSaverService;
import com.quametro.ui.UiUtils;
import com.quametro.util.BitmapUtils;
import com.quametro.util.DialCodes;
import com.quametro.util.VersionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Turns server responses into broadcast Intents and local state updates.
 */
public class YabbApi {

  /**
   * Set once in the constructor and used for broadcasts, service starts, preferences and every
   * manager lookup; AsyncImportTask reads it through its YabbApi reference.
   */
  public Context context;

  /**
   * Taken from the context in the constructor and passed to ChatProviderManager when chat rows and
   * media rows are written.
   */
  public ContentResolver resolver;

  /**
   * Maps a request id to the response class expected for it, with several ids sharing
   * BaseResponse. SparseArray.get returns null for a missing key, so getMapping gives null for ids
   * such as 0 or 26.
   */
  public static final SparseArray<Class<?>> mappings = new SparseArray<>();

  static {
    // Insertion order is irrelevant because SparseArray keeps its keys sorted, so putting 6 after
    // 7 and 8 changes nothing.
    mappings.put(1, Registration.class);
    mappings.put(2, Activation.class);
    mappings.put(3, Import.class);
    mappings.put(4, BaseResponse.class);
    mappings.put(5, AddChat.class);
    mappings.put(7, Chatin.class);
    mappings.put(8, BaseResponse.class);
    mappings.put(6, BaseResponse.class);
    mappings.put(9, Post.class);
    mappings.put(10, Putmedia.class);
    mappings.put(11, Getmedia.class);
    mappings.put(12, BaseResponse.class);
    mappings.put(13, BaseResponse.class);
    mappings.put(14, BaseResponse.class);
    mappings.put(15, BaseResponse.class);
    mappings.put(16, GetPoint.class);
    mappings.put(17, PostLocation.class);
    mappings.put(18, GetLocation.class);
    mappings.put(19, BaseResponse.class);
    mappings.put(20, BaseResponse.class);
    mappings.put(21, BaseResponse.class);
    mappings.put(22, BaseResponse.class);
    mappings.put(23, PurchaseStickerStatus.class);
    mappings.put(24, IdRegistration.class);
    mappings.put(25, BaseResponse.class);
  }

  /**
   * Loads the stored user into the User singleton when it is not registered yet, so later handlers
   * see the saved account. ctx must be non-null because its ContentResolver is taken right away.
   */
  public YabbApi(Context ctx) {
    context = ctx;
    User current = User.get();
    if (!current.isRegistered()) {
      UserManager.load(context, current);
    }
    resolver = ctx.getContentResolver();
  }

  /**
   * object must be a BaseResponse subclass whose runtime type matches the cast in the case for
   * requestId, or a ClassCastException is thrown. For example, requestId 2 needs an Activation and
   * ends in handleActivation.
   */
  public void onObject(int id, int requestId, Object object) {
    BaseResponse errorCheck = (BaseResponse) object;

    int errorCode = errorCheck.errorcode;

    // Errorcode -2 is checked for every request id before dispatch, and dispatch still runs
    // afterwards, so the per-request handler also sees the -2 response.
    switch (errorCode) {
      case -2: {
        if (requestId == 14) {
          LocalBroadcastManager.getInstance(context)
              .sendBroadcast(new Intent("com.quametro.ACTION_LOGOUT"));
        } else {
          // Any request other than 14 that returns -2 triggers a reset through
          // InteractorServiceHelper instead of the logout broadcast.
          new InteractorServiceHelper(context).reset(true, "");
        }
        break;
      }
      default:
        break;
    }

    // Ids with no case here, including 6, 8 and 9 from the mapping table, fall to default and
    // produce nothing beyond the -2 check above.
    switch (requestId) {
      case 1: {
        Registration reg = (Registration) object;
        handleRegistration(reg);
        break;
      }
      case 2: {
        Activation act = (Activation) object;
        handleActivation(act);
        break;
      }
      case 3: {
        Import imp = (Import) object;
        handleImport(imp);
        break;
      }
      case 5: {
        AddChat addchat = (AddChat) object;
        handleAddchat(addchat);
        break;
      }
      case 7: {
        Chatin chatin = (Chatin) object;
        handleChatin(chatin);
        break;
      }
      case 4: {
        BaseResponse profile = (BaseResponse) object;
        handleProfile(profile);
        break;
      }
      case 10: {
        Putmedia putmedia = (Putmedia) object;
        handlePutmedia(putmedia);
        break;
      }
      case 11: {
        Getmedia getmedia = (Getmedia) object;
        handleGetmedia(getmedia);
        break;
      }
      case 14: {
        BaseResponse reset = (BaseResponse) object;
        handleReset(reset);
        break;
      }
      case 19: {
        BaseResponse attach = (BaseResponse) object;
        handleAttach(attach);
        break;
      }
      case 22 : {
        BaseResponse attachVerify = (BaseResponse) object;
        handleAttachVerify(attachVerify);
        break;
      }
      case 15: {
        BaseResponse callmeback = (BaseResponse) object;
        handleCallMeBack(callmeback);
        break;
      }
      case 12: {
        BaseResponse droidreg = (BaseResponse) object;
        handleDroidreg(droidreg);
        break;
      }
      case 13: {
        BaseResponse droidunreg = (BaseResponse) object;
        handleDroidunreg(droidunreg);
        break;
      }
      case 16: {
        GetPoint getPoint = (GetPoint) object;
        handleGetPoint(getPoint);
        break;
      }
      case 17: {
        PostLocation postLocation = (PostLocation) object;
        handlePostLocation(postLocation);
        break;
      }
      case 18: {
        GetLocation getLocation = (GetLocation) object;
        handleGetLocation(getLocation);
        break;
      }
      case 20: {
        BaseResponse feedback = (BaseResponse) object;
        handleFeedback(feedback);
        break;
      }
      case 21: {
        BadgeData badgeData = (BadgeData) object;
        handleGetBadge(badgeData);
        break;
      }

      case 23 : {
        PurchaseStickerStatus status = (PurchaseStickerStatus) object;
        handleSetStickerPackStatus(status);
        break;
      }

      case 24 : {
        IdRegistration registration = (IdRegistration) object;
        handleIDRegistration(registration);
        break;
      }

      case 25 : {
        BaseResponse uploadMedia = (BaseResponse) object;
        handleUploadMedia(uploadMedia);
        break;
      }

      default: {
        break;
      }
    }
  }

  /**
   * With a payload, every activation field goes into one Bundle under a key of the same name,
   * together with errorcode and error. Without a payload, only error and errorcode are set as
   * plain extras, so receivers can tell the two shapes apart by whether keys such as "id" are
   * present.
   */
  public final void handleActivation(Activation act) {
    Intent intent = new Intent("com.quametro.ACTIVATE");

    if (act.data != null) {
      Bundle b = new Bundle();

      b.putInt("errorcode", act.errorcode);
      b.putString("error", act.error);
      b.putString("phone", act.data.phone);
      b.putString("id", act.data.id);
      b.putString("pass", act.data.pass);
      b.putString("pin", act.data.pin);
      b.putSerializable("stickerid", act.data.stickerid);
      b.putString("bday", act.data.bday);
      b.putSerializable("hidden", act.data.hidden);
      b.putSerializable("badges", act.data.badges);
      b.putLong("mute", act.data.mute);
      b.putInt("nosound", act.data.nosound);
      b.putInt("nosoundgroup", act.data.nosoundgroup);
      b.putInt("novibro", act.data.novibro);
      b.putInt("notext", act.data.notext);
      b.putInt("nowlike", act.data.nowlike);
      b.putInt("nowcomment", act.data.nowcomment);
      b.putInt("nowfollow", act.data.nowfollow);
      b.putInt("noacall", act.data.noacall);
      b.putInt("novcall", act.data.novcall);
      b.putInt("nearby", act.data.nearby);
      b.putString("nickname", act.data.nickname);
      b.putString("origin", act.data.origin);
      b.putInt("sex", act.data.sex);
      b.putInt("noprivate", act.data.noprivate);
      b.putInt("coins", act.data.coins);
      // The balance arrives as text and is parsed into a float; for example, "12.5" becomes 12.5f.
      b.putFloat("pinbalance", Float.parseFloat(act.data.pinbalance));
      // The integer status is collapsed to a boolean: any positive value gives true, and 0 or a
      // negative value gives false.
      b.putBoolean("ig_status", act.data.ig_status > 0);
      b.putString("ig_token", act.data.ig_token);
      b.putInt("tinder", act.data.tinder);
      b.putString("email", act.data.email);
      b.putString("myphone", act.data.myphone);
      b.putString("ggid", act.data.ggid);
      b.putString("fbid", act.data.fbid);
      b.putString("avatar", act.data.avatar);
      b.putInt("hash", act.data.hash);
      Config conf = act.data.config;
      // Config keys are added only when the server sent a config. Each read sits in its own try,
      // so a RuntimeException on one field still lets the remaining fields be added.
      if (conf != null) {
        try {
          b.putInt("is_avatar_required", act.data.config.is_avatar_required);
        } catch (RuntimeException e) {
        }
        try {
          b.putString("instagram_message", act.data.config.instagram_message);
        } catch (RuntimeException e) {
        }
        try {
          b.putInt("xlog", act.data.config.xlog);
        } catch (RuntimeException e) {
        }
        try {
          b.putInt("jlog", act.data.config.jlog);
        } catch (RuntimeException e) {
        }
      }

      intent.putExtras(b);
    } else {
      intent.putExtra("error", act.error);
      intent.putExtra("errorcode", act.errorcode);
    }

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * All returned chats are written to the provider before ADDCHAT is sent, and count is always the
   * full array length. With one chat, its chatid goes under "chatid". With several, only entries
   * whose errorcode is 1 go into "chatids". For example, errorcodes 1, 0, 1 give count 3 and two
   * ids, and the extra is left out when none succeeded.
   */
  public final void handleAddchat(AddChat addchat) {
    if (addchat.data != null) {
      ChatProviderManager.updateChats(resolver, addchat.data);
      Intent intent = new Intent("com.quametro.ADDCHAT");
      intent.putExtra("count", addchat.data.length);
      if (addchat.data.length == 1) {
        intent.putExtra("chatid", addchat.data[0].data.chatid);
      } else {
        List<String> chatIds = new ArrayList<>(addchat.data.length);
        for (Chat chat : addchat.data) {
          if (chat.errorcode == 1) {
            chatIds.add(chat.data.chatid);
          }
        }
        if (chatIds.size() > 0) {
          String[] strings = new String[chatIds.size()];
          chatIds.toArray(strings);
          intent.putExtra("chatids", strings);
        }
      }

      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    } else {
      // A response without data sends FAILURE only when its errorcode is not 1; errorcode 1 with
      // no data sends nothing.
      if (addchat.errorcode != 1) {
        Intent intent = new Intent("com.quametro.FAILURE");
        intent.putExtra("error", addchat.error);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
    }
  }

  /**
   * Errorcode 1 stores the chat and broadcasts its id. Any other code shows the server error text
   * as a long toast and sends FAILURE with no extras.
   */
  public final void handleChatin(Chatin chatin) {
    if (chatin.errorcode == 1) {
      ChatProviderManager.updateChats(resolver, chatin.data);
      Intent intent = new Intent("com.quametro.CHATIN");
      intent.putExtra("chatid", chatin.data.data.chatid);

      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    } else {
      UiUtils.longToast(context, chatin.error);
      Intent intent = new Intent("com.quametro.FAILURE");

      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  /**
   * On success, the saving work and the IMPORT broadcast are done by AsyncImportTask on the shared
   * thread pool, so they may still be running when this method returns. The JabberLayer call below
   * runs at once on the current thread and does not wait for the task. On failure, IMPORT is sent
   * directly with errorcode and error.
   */
  public final void handleImport(Import imp) {
    if (imp.errorcode == 1) {
      new AsyncImportTask(this, imp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

      try {
        // A JSONException here is printed and swallowed, so the import task already started keeps
        // running.
        JabberLayer.getInstance().YabbApiSend();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      Intent intent = new Intent("com.quametro.IMPORT");
      intent.putExtra("errorcode", imp.errorcode);
      intent.putExtra("error", imp.error);

      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  public final void handleProfile(BaseResponse response) {
    Intent intent = new Intent("com.quametro.PROFILE");
    intent.putExtra("error", response.error);
    intent.putExtra("errorcode", response.errorcode);

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Errorcode 1 records the server message id for the media key. Errorcode 2 sets status 5 when
   * JabberLayer reports active and 0 otherwise. Any other code sets status 6. The numbers are
   * passed to the provider as they stand.
   */
  public final void handlePutmedia(Putmedia putmedia) {
    if (putmedia.errorcode == 1) {
      ChatProviderManager.updateMedia(resolver, putmedia.data.key, putmedia.data.messageid);
    } else if (putmedia.errorcode == 2) {
      ChatProviderManager.updateMediaMessageStatus(resolver, putmedia.data.key,
          JabberLayer.getInstance().isActive() ? 5 : 0);
    } else {
      ChatProviderManager.updateMediaMessageStatus(resolver, putmedia.data.key, 6);
    }
  }

  /**
   * A response without data does nothing. Otherwise MediaSaverService is always started with the
   * message id, and the URL, thumbnail and gallery steps run only when a media name is present.
   */
  public final void handleGetmedia(Getmedia getmedia) {
    if (getmedia.data == null) {
      return;
    }

    Intent intent = new Intent(context, MediaSaverService.class);
    intent.setAction("com.quametro.SAVE_MEDIA");
    intent.putExtra("messageid", getmedia.data.messageid);

    if (getmedia.data.mediaName != null) {
      ChatProviderManager.setMediaUrl(context.getContentResolver(), getmedia.data.messageid, getmedia.data.mediaName);

      intent.putExtra("media_name", getmedia.data.mediaName);

      // The thumbnail key strips ".jpg" and ".mp4" and appends "-thumb", so "abc.jpg" becomes
      // "abc-thumb". String.replace removes every occurrence, so "a.jpg.mp4" becomes "a-thumb".
      String thumbId = getmedia.data.mediaName.replace(".jpg", "").replace(".mp4", "") + "-thumb";

      // The file is decoded at the 256 by 256 request size only when the cache has no bitmap under
      // that key, so repeated downloads reuse the cached thumbnail.
      if (MediaStorage.getInstance().getBitmap(thumbId) == null) {
        Bitmap thumb = BitmapUtils.decodeSampledBitmapFromFile(MediaStorage.getInstance().getMediaPath(getmedia.data.mediaName),
            256, 256);
        MediaStorage.getInstance().putBitmap(thumbId, thumb);
      }

      // Autosave to the gallery is on unless the preference has been explicitly set to false.
      if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable-photo_autosave", true)) {
        MediaStorage.saveMediaToGallery(context, getmedia.data.mediaName);
      }
    }

    // When VersionUtils.hasO() is true, the service is started as a foreground service; otherwise
    // startService is used. The same intent is sent either way.
    if (VersionUtils.hasO()) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * Only errorcode and error are forwarded; the rest of the registration response is not read
   * here.
   */
  public final void handleRegistration(Registration reg) {
    Intent intent = new Intent("com.quametro.REGISTER");

    intent.putExtra("errorcode", reg.errorcode);
    intent.putExtra("error", reg.error);

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * A reset response sends no broadcast. For request 14, the logout broadcast in onObject on
   * errorcode -2 is the only reaction.
   */
  public final void handleReset(BaseResponse reset) {
    // no intents
  }

  /**
   * Forwards error and errorcode for an attach request in every case.
   */
  public final void handleAttach(BaseResponse attach) {
    Intent intent = new Intent("com.quametro.ATTACH");

    intent.putExtra("error", attach.error);
    intent.putExtra("errorcode", attach.errorcode);

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Forwards error and errorcode for a call-me-back request in every case.
   */
  public final void handleCallMeBack(BaseResponse callmeback) {
    Intent intent = new Intent("com.quametro.CALLMEBACK");

    intent.putExtra("error", callmeback.error);
    intent.putExtra("errorcode", callmeback.errorcode);

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Uses context.sendBroadcast, a system broadcast, so receivers registered only with
   * LocalBroadcastManager do not get DROIDREG. On success no extras are set, so receivers treat a
   * missing errorcode as success.
   */
  public final void handleDroidreg(BaseResponse droidreg) {
    Intent intent = new Intent("com.quametro.DROIDREG");

    if (droidreg.errorcode != 1) {
      intent.putExtra("error", droidreg.error);
      intent.putExtra("errorcode", droidreg.errorcode);
    }

    context.sendBroadcast(intent);
  }

  /**
   * Follows the same extras rule as handleDroidreg, but the broadcast is local.
   */
  public final void handleDroidunreg(BaseResponse droidunreg) {
    Intent intent = new Intent("com.quametro.DROIDUNREG");

    if (droidunreg.errorcode != 1) {
      intent.putExtra("error", droidunreg.error);
      intent.putExtra("errorcode", droidunreg.errorcode);
    }

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Makes sure the stored user is loaded, then, only on errorcode 1, parses the summary text into
   * the point total; for example, "150" sets 150. No broadcast is sent.
   */
  public final void handleGetPoint(GetPoint point) {
    User current = User.get();
    if (!current.isRegistered()) {
      UserManager.load(context, current);
    }

    if (point.errorcode == 1) {
      current.setPoint(Integer.parseInt(point.data.summary));
    }
  }

  /**
   * Always forwards error and errorcode, and like DROIDREG it goes out as a system broadcast
   * rather than a local one.
   */
  public final void handlePostLocation(PostLocation location) {
    Intent intent = new Intent("com.quametro.POST_LOCATION");
    intent.putExtra("error", location.error);
    intent.putExtra("errorcode", location.errorcode);
    context.sendBroadcast(intent);
  }

  /**
   * Nearby data is wrapped in NearBySerializable so it can travel as a single Serializable extra;
   * without data, error fields are sent instead.
   */
  public final void handleGetLocation(GetLocation location) {
    Intent intent = new Intent("com.quametro.GET_LOCATION");
    if (location.data != null) {
      intent.putExtra("data", new NearBySerializable(location.data));
    } else {
      intent.putExtra("error", location.error);
      intent.putExtra("errorcode", location.errorcode);
    }

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Forwards error and errorcode for attach verification in every case.
   */
  public final void handleAttachVerify(BaseResponse attachVerify) {
    Intent intent = new Intent("com.quametro.ATTACHVERIFY");

    intent.putExtra("error", attachVerify.error);
    intent.putExtra("errorcode", attachVerify.errorcode);

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Forwards error and errorcode for feedback in every case.
   */
  public final void handleFeedback(BaseResponse feedback) {
    Intent intent = new Intent("com.quametro.FEEDBACK");

    intent.putExtra("error", feedback.error);
    intent.putExtra("errorcode", feedback.errorcode);

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * The whole badge state arrives as one string body. BadgeManager parses each value out of it,
   * and each value is pushed into its owning manager: the credit PIN and amount, coins,
   * subscription and the Instagram import flag. newBadges is computed before saveBadge(body) runs
   * and is sent under "new_badges".
   */
  public final void handleGetBadge(BadgeData badge) {
    String body = badge.body;

    ArrayList<BadgeItem> badges = BadgeManager.getInstance(context).getBadgesFromStr(body);
    ArrayList<BadgeItem> newBadges = BadgeManager.getInstance(context).compareBadges(badges);

    long muteTime = BadgeManager.getInstance(context).getMuteTimeFromStr(body);

    String creditPin = BadgeManager.getInstance(context).getCreditPinFromStr(body);
    CreditManager.getInstance(context).setPIN(creditPin);

    float creditAmount = BadgeManager.getInstance(context).getCreditAmountFromStr(body);
    CreditManager.getInstance(context).setCreditAmount(creditAmount);

    int coins = BadgeManager.getInstance(context).getCoinsAmountFromStr(body);
    GiftManager.getInstance(context).setCoinAmount(coins);

    int tinder = BadgeManager.getInstance(context).getSubscriptionFromStr(body);
    SubscriptionManager.getInstance(context).setSubscription(tinder);

    boolean igStatus = BadgeManager.getInstance(context).getIGStatusFromStr(body);
    SettingManager.getInstance(context).setEnableImportInstagram(igStatus);

    // The mute time is stored under "mute_setting"; apply writes it asynchronously, so a read soon
    // after may come from the in-memory copy.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putLong("mute_setting", muteTime);
    editor.apply();

    BadgeManager.getInstance(context).saveBadge(body);

    Intent intent = new Intent("com.quametro.GETBADGE");
    intent.putExtra("new_badges", newBadges);

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * A static nested class holding only a WeakReference, so a queued task does not keep YabbApi or
   * its Context alive. If the reference has been cleared when the task runs, it returns at once
   * and no IMPORT broadcast is sent.
   */
  public static class AsyncImportTask extends AsyncTask<Void, Void, Void> {

    public WeakReference<YabbApi> activityReference;
    public Import im;

    public AsyncImportTask(YabbApi api, Import imp) {
      activityReference = new WeakReference<>(api);
      im = imp;
    }

    @Override
    public Void doInBackground(Void... voids) {
      YabbApi api = activityReference.get();

      if (api == null) {
        return null;
      }

      // Stays false unless the dial-codes version check asks for a refresh, and the codes are
      // rebuilt only after all the cache and version saves below.
      boolean updateDialCodes = false;
      if (im.data != null) {
        updateDialCodes = DialCodes.getInstance().checkVersionCode(api.context, im.data.dialcodes_version);
        ContactsCacheManager.saveCacheWithInfo(api.context, im.data.statuses);
        ContactsCacheManager.savRequestsInfo(api.context, im.data.requests);
        ContactsCacheManager.saveRequestedInfo(api.context, im.data.requested);

        // Each manager is handed its own version number from the import payload.
        CreditManager.getInstance(api.context).checkVersion(im.data.yabboutrates_version);
        GiftManager.getInstance(api.context).checkVersion(im.data.coins_version);
        SubscriptionManager.getInstance(api.context).checkVersion(im.data.tinder_version);
        PassionManager.getInstance(api.context).checkVersion(im.data.passions_version);

        // Flags are stored as booleans where only exactly 1 counts as true; for example, xlog 2 is
        // saved as false. handleActivation forwards the raw integers instead.
        if (im.data.config != null) {
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(api.context).edit();
          editor.putBoolean("is_avatar_required", 1 == im.data.config.is_avatar_required);
          editor.putString("instagram_message", im.data.config.instagram_message);
          editor.putBoolean("xlog", 1 == im.data.config.xlog);
          editor.putBoolean("jlog", 1 == im.data.config.jlog);
          editor.apply();
        }
      }

      // The existing codes are cleared before initCodes reloads them, so no old entries remain
      // mixed with the new ones.
      if (updateDialCodes) {
        DialCodes.getInstance().clear(api.context);
        DialCodes.getInstance().initCodes(api.context);
      }

      // The broadcast always carries the response's errorcode and error; the extras below are
      // added only when data is present.
      Intent intent = new Intent("com.quametro.IMPORT");
      intent.putExtra("errorcode", im.errorcode);
      intent.putExtra("error", im.error);

      if (im.data != null) {
        // promo_data is a four-element array in the fixed order ver, txtver, promo, url, and it is
        // sent only when txtver is non-null.
        if (im.data.txtver != null) {
          intent.putExtra("promo_data", new String[]{im.data.ver, im.data.txtver, im.data.promo, im.data.url});
        }

        intent.putExtra("irate", im.data.irate);
        intent.putExtra("iscor", im.data.iscor);
        intent.putExtra("notifCount", im.data.notifcount);
        // The unread count goes both into the broadcast and into NotificationManager, so later
        // readers do not depend on the Intent.
        NotificationManager.getInstance(api.context).setUnreadNotificationCount(im.data.notifcount);
      }

      LocalBroadcastManager.getInstance(api.context).sendBroadcast(intent);

      // handleSync receives false when the error text contains "same" and true otherwise, and it
      // is called from the background thread after the broadcast.
      JabberLayer.getInstance().handleSync(!im.error.contains("same"));

      return null;
    }
  }

  /**
   * password stays the empty string when there is no data or the server password is empty, so the
   * "password" extra is always present.
   */
  public final void handleSetStickerPackStatus(PurchaseStickerStatus status) {
    String password = "";
    if (status.data != null && !status.data.password.isEmpty()) {
      password = status.data.password;
    }
    Intent intent = new Intent("com.quametro.SETSTICKERPACKSTATUS");
    intent.putExtra("password", password);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * With data, each registration field becomes its own extra and no errorcode is added; without
   * data, only error and errorcode are sent.
   */
  public final void handleIDRegistration(IdRegistration registration) {
    Intent intent = new Intent("com.quametro.ID_REGISTRATION");
    if (registration.data != null) {
      intent.putExtra("pass", registration.data.pass);
      intent.putExtra("pin", registration.data.pin);
      intent.putExtra("phone", registration.data.phone);
      intent.putExtra("id", registration.data.id);
      intent.putExtra("nickname", registration.data.nickname);
      intent.putExtra("bday", registration.data.bday);
      intent.putExtra("stickerid", registration.data.stickerid);
      intent.putExtra("origin", registration.data.origin);
      intent.putExtra("badges", registration.data.badges);
      intent.putExtra("nowlike", registration.data.nowlike);
      intent.putExtra("nowfollow", registration.data.nowfollow);
      intent.putExtra("nowcomment", registration.data.nowcomment);
      intent.putExtra("nosoundgroup", registration.data.nosoundgroup);
      intent.putExtra("nosound", registration.data.nosound);
      intent.putExtra("sex", registration.data.sex);
      intent.putExtra("noprivate", registration.data.noprivate);
      intent.putExtra("nearby", registration.data.nearby);
      intent.putExtra("email", registration.data.email);
      intent.putExtra("fbid", registration.data.fbid);
      intent.putExtra("ggid", registration.data.ggid);
      intent.putExtra("avatar", registration.data.avatar);
      intent.putExtra("myphone", registration.data.myphone);
      intent.putExtra("hash", registration.data.hash);
    } else {
      intent.putExtra("error", registration.error);
      intent.putExtra("errorcode", registration.errorcode);
    }
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Only the errorcode is forwarded; error text is not included.
   */
  public final void handleUploadMedia(BaseResponse media) {
    Intent intent = new Intent("com.quametro.MEDIA_UPLOAD");
    intent.putExtra("errorcode", media.errorcode);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Returns the class registered for the action id, or null when the id was never put in mappings.
   */
  public static Class<?> getMapping(int action) {
    return mappings.get(action);
  }

  /**
   * Collects the activation, profile, registration and FAILURE actions. FAILURE is also sent by
   * handleAddchat and handleChatin, so a receiver using this filter gets those failures too.
   */
  public static IntentFilter createRegisterEventIntentFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.quametro.ACTIVATE");
    filter.addAction("com.quametro.PROFILE");
    filter.addAction("com.quametro.REGISTER");
    filter.addAction("com.quametro.FAILURE");
    return filter;
  }
}
