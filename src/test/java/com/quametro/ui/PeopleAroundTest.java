package com.quametro.ui;

import static com.quametro.ReplacementServers.command;
import static com.quametro.platform.PhoneBookFriendsTest.user;
import static com.quametro.platform.PhoneBookFriendsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.PopupWindow;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.YabbEncryptor;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.SettingManager;
import com.quametro.services.InteractorService;
import com.quametro.ui.fragments.MakeFriendsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** People Nearby and Make Friends list the servers' users that the app user's filters let through. */
@RunWith(RobolectricTestRunner.class)
public class PeopleAroundTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    private static final String UDID = "0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private final long n = 5570000000L + System.nanoTime() % 1000000L * 10;
    private JSONObject me;

    /** The app user, signed up and stored as the sign-up screens store it. */
    @Before
    public void signedUp() throws Exception {
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
        me = user(String.valueOf(n), UDID);
        User u = User.get();
        u.setId(me.getString("id"));
        u.setPhone(me.getString("id"));
        u.setPass(me.getString("pass"));
        u.setPin(me.getString("pin"));
        u.setUdid(UDID);
        UserManager.save(app, u);
    }

    @After
    public void forget() {
        Connect.mSharedInstance = null;
        SettingManager.sInstance = null; // it keeps the first test's context
        User.get().clearRegistrationInfo();
    }

    /** Another user of the servers' replacement, aged age, with an avatar. */
    private JSONObject other(int i, int age) throws Exception {
        JSONObject o = user(String.valueOf(n + i), "u");
        command(o, "u", "cmd=profile&nickname=User" + i + "&bday=" + LocalDate.now().minusYears(age).minusDays(1).toString().replace("-", ""));
        Connect c = new Connect(app);
        WeLikeUser w = new WeLikeUser();
        w.userID = o.getString("id");
        c.setUser(w);
        c.SetApiKey(YabbEncryptor.encrypt(o.getString("pass")));
        assertTrue(c.updateAvatar(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) != null);
        return o;
    }

    @Test
    public void peopleNearbyListsTwoUsersNearestFirst() throws Exception {
        command(me, UDID, "cmd=geo&lat=48.10&lng=11.50");
        command(other(1, 40), "u", "cmd=geo&lat=48.30&lng=11.50");
        command(other(2, 40), "u", "cmd=geo&lat=48.11&lng=11.50");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("peopleNearbyEnable", true).commit();

        PeopleNearbyActivity nearby = Robolectric.buildActivity(PeopleNearbyActivity.class).setup().get();
        // The screen's searches run as the system runs them: the first page, then the next once the list shows its end
        // (not the location the screen posts, nor the login's contact sync).
        waitFor(() -> {
            Intent geo = shadowOf(app).getNextStartedService();
            if (geo != null && "geo".equals(geo.getStringExtra("cmd")) && !geo.hasExtra("lat"))
                Robolectric.buildService(InteractorService.class, geo).create().get().onHandleIntent(geo);
            return nearby.adapter.getCount() >= 2 && !nearby.mLoading;
        });
        assertEquals(String.valueOf(n + 2), nearby.data.get(0).phone);
        assertEquals(String.valueOf(n + 1), nearby.data.get(1).phone);
    }

    @Test
    public void makeFriendsShowsTheUsersWithinTheAgeFilterAndALikeReachesTheServerAndAPassDoesNot() throws Exception {
        other(1, 22);
        other(2, 26);
        other(3, 35);
        MakeFriendsActivity screen = makeFriendsWithTwoCards(20, 28);
        MakeFriendsFragment cards = screen.makeFriendsFragment;
        List<String> ids = new ArrayList<>();
        for (WeLikeUser w : cards.adapter.getUsers()) ids.add(w.userID);
        assertTrue(ids.toString(), ids.contains(String.valueOf(n + 1)) && ids.contains(String.valueOf(n + 2)));

        screen.findViewById(R.id.btn_like).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String liked = ids.get(0);
        waitFor(() -> likedBy(liked));

        // A pass on the next card is sent too, and is no like.
        screen.findViewById(R.id.btn_unlike).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertEquals(0, Connect.getInstance(app).getUser(ids.get(1)).likesCount);
    }

    @Test
    public void theFilterButtonOpensTheGenderFilterAndFemaleOnlyLeavesTheWoman() throws Exception {
        command(other(1, 61), "u", "cmd=profile&sex=1");
        command(other(2, 63), "u", "cmd=profile&sex=2");
        MakeFriendsActivity screen = makeFriendsWithTwoCards(60, 64);

        // The toolbar's filter button (home) opens the filter while the page shown first, Make Friends, is checked.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        PopupWindow filter = shadowOf(app).getLatestPopupWindow();
        assertTrue(filter.isShowing());
        filter.getContentView().findViewById(R.id.btn_female_only).performClick();
        waitFor(() -> screen.makeFriendsFragment.adapter.getItemCount() == 1);
        assertEquals(String.valueOf(n + 2), screen.makeFriendsFragment.adapter.getUsers().get(0).userID);
    }

    /** Make Friends opened by the app user, with ages min to max asked for, once it shows the two cards of that range. */
    private MakeFriendsActivity makeFriendsWithTwoCards(int min, int max) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ageMinValue", min).putInt("ageMaxValue", max).commit();
        WeLikeUser mine = new WeLikeUser();
        mine.userID = me.getString("id");
        mine.saveOnDisk(app);
        Connect.getInstance(app).SetApiKey(YabbEncryptor.encrypt(me.getString("pass"))); // as MainActivity sets it

        MakeFriendsActivity screen = Robolectric.buildActivity(MakeFriendsActivity.class).setup().get();
        waitFor(() -> screen.makeFriendsFragment.adapter.getItemCount() == 2);
        return screen;
    }

    /** Whether the server counts the app user's like on that user (the liked user's profile). */
    private boolean likedBy(String liked) {
        WeLikeUser user = Connect.getInstance(app).getUser(liked);
        return user != null && user.likesCount == 1;
    }
}
