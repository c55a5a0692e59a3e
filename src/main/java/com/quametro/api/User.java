/*
 * Holds the signed-in user's identity, dialing data and credentials in one shared instance, and
 * sends chat typing notices through JabberLayer. Setting pass or udid also refreshes xpoweredby or
 * xmodel with YabbEncryptor output. clearRegistrationInfo resets the registration fields so that
 * isRegistered turns false. UserManager fills this instance from preferences and persists it.
 */
package com.quametro.api;

import com.quametro.jabber.JabberLayer;

public class User {
    /**
     * The process-wide instance that get() returns and that ApiUtils.normalizePhone reads.
     */
    public static final User instance = new User();
    public String phone;
    public String udid = "";
    public String idd = "";
    public String ccode = "";
    public String country;
    public String pin;
    public String pass;
    public String origin;
    public String xmodel;
    public String xpoweredby;
    public String id;
    /**
     * Jid currently being told that this user is composing, or null when no notice is active.
     */
    public String typing = null;
    public String chatid = null;
    public String email, ggid, fbid;
    public int point;
    /**
     * Time of the last resent composing notice; it is not reset when typing stops.
     */
    public long lastTimeSentComposing = 0L;
    public int loginType;
    public String myphone;

    /**
     * Returns the shared instance; the synchronized methods below and UserManager.load lock this
     * same object.
     */
    public static User get() {
        synchronized (instance) {
            return instance;
        }
    }

    /**
     * pass and pin become null, so isRegistered turns false. xpoweredby and xmodel become null
     * as well. The other fields become "" rather than null.
     */
    public synchronized void clearRegistrationInfo() {
        pass = null;
        xpoweredby = null;
        xmodel = null;
        pin = null;
        phone = "";
        udid = "";
        idd = "";
        ccode = "";
        country = "";
        origin = "";
        id = "";
        email = "";
        ggid = "";
        fbid = "";
        point = 0;
        loginType = 0;
        myphone = "";

    }

    public String getCCode() {
        return ccode;
    }

    public String getChatid() {
        return chatid;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFbid() {
        return fbid;
    }

    public String getGgid() {
        return ggid;
    }

    public String getId() {
        return id;
    }

    public String getIdd() {
        return idd;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getMyPhone() {
        return myphone;
    }
    public String getOrigin() {
        return origin;
    }

    public synchronized String getPass() {
        return pass;
    }

    public String getPhone() {
        return phone;
    }

    public String getPin() {
        return pin;
    }

    public int getPoint() {
        return point;
    }

    public synchronized String getUdid() {
        return udid;
    }

    public String getXModel() {
        return xmodel;
    }
    public String getXPoweredBy() {
        return xpoweredby;
    }

    /**
     * Needs both values non-null; an empty string still counts as present.
     */
    public boolean isRegistered() {
        return getPass() != null && getPin() != null;
    }

    public void setCCode(String ccode) {
        this.ccode = ccode;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFbid(String fbid) {
        this.fbid = fbid;
    }

    public void setGgid(String ggid) {
        this.ggid = ggid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdd(String idd) {
        this.idd = idd;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setMyPhone(String myphone) {
        this.myphone = myphone;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * Keeps xpoweredby in step with pass: it holds the encrypted form of pass, or null when pass
     * is null.
     */
    public synchronized void setPass(String pass) {
        this.pass = pass;
        if (pass == null) this.xpoweredby = null;
        else this.xpoweredby = YabbEncryptor.encrypt(pass);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * Sends composing notices for the jid being typed to. The first call for a jid sends one at
     * once, and while typing continues one is resent when no time has been recorded or more than
     * 3000 ms have passed. A null jid sends a stop notice to the previous jid. Switching from one
     * jid straight to another sends composing to the new jid only.
     */
    public void setTyping(String jid) {
        if (this.typing == null && jid != null) {
            JabberLayer.getInstance().setMessageComposing(jid, true);
        }
        // Resend the composing state at most every 3 seconds
        if (this.typing != null && jid != null && (this.lastTimeSentComposing <= 0L || System.currentTimeMillis() - this.lastTimeSentComposing > 3000)) {
            JabberLayer.getInstance().setMessageComposing(jid, true);
            this.lastTimeSentComposing = System.currentTimeMillis();
        }
        if (this.typing != null && jid == null) {
            JabberLayer.getInstance().setMessageComposing(this.typing, false);

        }

        this.typing = jid;
    }

    public synchronized void setUdid(String udid) {
        this.udid = udid;
        // An encryption failure is only logged and leaves xmodel null; a null udid also yields a
        // null xmodel, whatever encrypt returns.
        String xmodel;
        try {
            xmodel = YabbEncryptor.encrypt(udid);
        } catch (RuntimeException e) {
            e.printStackTrace();
            xmodel = null;
        }
        this.xmodel = udid != null ? xmodel : null;
    }

    @Override
    public String toString() {
        StringBuilder toReturn = new StringBuilder("User{");
        toReturn.append("phone=").append(getPhone());
        toReturn.append(",udid=").append(getUdid());
        if (getEmail() != null)
            toReturn.append(",email=").append(getEmail());
        if (getFbid() != null)
            toReturn.append(", fbid=").append(getFbid());
        if (getGgid() != null)
            toReturn.append(", ggid=").append(getGgid());
        if (getPin() != null)
            toReturn.append(",pin=***");
        if (getPass() != null)
            toReturn.append(",pass=***");
        if (getIdd() != null)
            toReturn.append(",idd=").append(getIdd());
        if (getCCode() != null)
            toReturn.append(",icc=").append(getCCode());
        if (getOrigin() != null)
            toReturn.append(",origin='").append(getOrigin()).append('\'');
        return toReturn.append("}").toString();
    }

    public void setPopup(boolean popup) {
    }

}
