/*
 * Wraps a SharedPreferences instance to keep the access token and its secret, the logged-in user's
 * profile fields and a last-version string. authorized() treats the user as logged in only when
 * token, secret, name, id and icon are all present. Those values are written by storeAccessToken
 * and storeLoginInfo, and un_authorized clears every key. Each write builds an Editor and calls
 * commit, which writes synchronously.
 */
package com.lordenia.douban.persistence;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lordenia.douban.model.User;

public class PreferencesManager {
    public static final String ACCESS_TOKEN_PREFS_NAME = "dftoken";
    public static final String ACCESS_TOKEN_SECRET_PREFS_NAME = "dftsecret";
    public static final String CURRENT_USER_PREFS_NAME = "login";
    public static final String CURRENT_USER_DOUBAN_ID_PREFS_NAME = "doubanid";
    public static final String CURRENT_USER_LOCATION = "location";
    public static final String CURRENT_USER_ICON = "icon";
    public static final String CURRENT_USER_DOUBAN_URL = "doubanurl";
    public static final String PREFS_NAME = "MyPrefsFile";
    private SharedPreferences sharedPreferences;

    public PreferencesManager(SharedPreferences sharedPreferences){
        this.sharedPreferences = sharedPreferences;
    }
    /**
     * The stored location and profile URL are not required. Because -1 is the default for a
     * missing id, a stored id of -1 also counts as not authorized.
     */
    public boolean authorized(){
       String accessToken = getStringSetting(ACCESS_TOKEN_PREFS_NAME, null);
       String accessTokenSecret = getStringSetting(ACCESS_TOKEN_SECRET_PREFS_NAME, null);
       
       String user = getStringSetting(CURRENT_USER_PREFS_NAME, null);
       int doubanId = getIntSetting(CURRENT_USER_DOUBAN_ID_PREFS_NAME, -1);
       getStringSetting(CURRENT_USER_LOCATION, null);
       String icon = getStringSetting(CURRENT_USER_ICON, null);
       
       if(accessToken != null && accessTokenSecret != null && user != null && doubanId != -1 && icon != null ){
           return true;
       }else {
           return false;
       }
       
    }   
    
    /**
     * Clears every key in these preferences, including last_ver and any settings saved through the
     * generic save methods, not only the login data.
     */
    public void un_authorized(){
       Editor editor = sharedPreferences.edit();
       editor.clear();
       editor.commit();
    }
    
    /**
     * Missing values come back as null, and as -1 for the id. It does not check authorized()
     * first.
     */
    public User getCurrentUser() {
        User user = new User();
        user.setCity(getStringSetting(CURRENT_USER_LOCATION, null));
        user.setIcon(getStringSetting(CURRENT_USER_ICON, null));
        user.setName(getStringSetting(CURRENT_USER_PREFS_NAME, null));
        user.setDoubanId(getIntSetting(CURRENT_USER_DOUBAN_ID_PREFS_NAME, -1));
        user.setDoubanURL(getStringSetting(CURRENT_USER_DOUBAN_URL, null));
        return user;
    }
    
    public void storeAccessToken(String token, String tokenSecret) {
        Editor editor = sharedPreferences.edit();
        editor.putString(ACCESS_TOKEN_PREFS_NAME, token);
        editor.putString(ACCESS_TOKEN_SECRET_PREFS_NAME, tokenSecret);
        editor.commit();
    }
    
    /**
     * SharedPreferences treats putString with null as removing the key, so a user without an icon
     * leaves authorized() returning false afterwards.
     */
    public void storeLoginInfo(User user) {
        Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_USER_PREFS_NAME, user.getName());
        editor.putInt(CURRENT_USER_DOUBAN_ID_PREFS_NAME, user.getDoubanId());
        editor.putString(CURRENT_USER_LOCATION, user.getCity());
        editor.putString(CURRENT_USER_ICON, user.getIcon());
        editor.putString(CURRENT_USER_DOUBAN_URL, user.getDoubanURL());
        editor.commit();
    }
    
    private int getIntSetting(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }
    private SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
    public boolean getBooleanSetting(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }
    /**
     * Returns an empty string when no version has been stored.
     */
    public String getLastVersion() {
        return getStringSetting("last_ver", "");
    }
    /**
     * SharedPreferences.getString throws ClassCastException if the key holds a value of another
     * type.
     */
    public String getStringSetting(String key, String defaultValue) {
        return getSharedPreferences().getString(key, defaultValue);
    }
    public void saveBooleanSetting(String key, boolean value) {
        Editor edit = getSharedPreferences().edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
    public void saveIntSetting(String key, int value) {
        Editor edit = getSharedPreferences().edit();
        edit.putInt(key, value);
        edit.commit();
    }  
    public void saveStringSetting(String key, String value) {
        Editor edit = getSharedPreferences().edit();
        edit.putString(key, value);
        edit.commit();
    }
    public void updateLastVersion(String version) {
        saveStringSetting("last_ver", version);
    }
    /**
     * Returns the stored user name, or null when not logged in.
     */
    public String getCurrentLoginHandler() {
        return sharedPreferences.getString(CURRENT_USER_PREFS_NAME, null);
    }
    public String getAccessToken() {
        return sharedPreferences.getString(ACCESS_TOKEN_PREFS_NAME, null);
    }
    public String getAccessTokenSecret() {
        return sharedPreferences.getString(ACCESS_TOKEN_SECRET_PREFS_NAME, null);
    }
}
