/*
 * Stores users as database rows: one default (signed-in) user and any number of related users,
 * told apart by the isDefault column. createOrUpdateUser keeps one row per userID and at most one
 * default row. handleJSONArray uses it to replace the related users and leaves the default user
 * alone. The permission getters and the two message type checks read the stored row.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in (default) user and the related users. Fields are the server's user JSON; the
 * message type rights are comma lists of messageTypeIDs.
 */
@Table(name = "AppUsers")
public class AppUser extends Model implements Serializable {
    @Column(name = "userID")
    public int userID;
    @Column(name = "nameEng")
    String nameEng;
    @Column(name = "nameChi")
    String nameChi;
    @Column(name = "nameSChi")
    String nameSChi;
    @Column(name = "userType")
    String userType;
    @Column(name = "isGuest")
    public boolean isGuest;
    /**
     * At most one row has this set, and createOrUpdateUser keeps it that way.
     */
    @Column(name = "isDefault")
    boolean isDefault;
    @Column(name = "hideUserTab")
    boolean hideUserTab;
    @Column(name = "canChangePassword")
    boolean canChangePassword;
    @Column(name = "canMakePayment")
    boolean canMakePayment;
    @Column(name = "isReplyConfirm")
    boolean isReplyConfirm;
    @Column(name = "canMarkAttendance")
    boolean canMarkAttendance;
    @Column(name = "canSubmitHomework")
    boolean canSubmitHomework;
    @Column(name = "canManageHomework")
    boolean canManageHomework;
    @Column(name = "canApplyPortfolio")
    boolean canApplyPortfolio;
    @Column(name = "canManagePortfolio")
    boolean canManagePortfolio;
    /**
     * Comma lists without spaces, checked by canReplyMessage and canViewStatus.
     */
    @Column(name = "replyMessageTypes")
    String replyMessageTypes;
    @Column(name = "viewStatusMessageTypes")
    String viewStatusMessageTypes;

    public static AppUser getDefaultUser() {
        // The boolean column holds 0 or 1, so isDefault is matched as 1. Returns null when no
        // default user is stored.
        return new Select().from(AppUser.class).where("isDefault = ?", 1).executeSingle();
    }

    public static AppUser findUser(int userID) {
        return new Select().from(AppUser.class).where("userID = ?", userID).executeSingle();
    }

    public static List<AppUser> getAllUsers() {
        return new Select().from(AppUser.class).execute();
    }

    public static List<AppUser> getRelatedUsers() {
        return new Select().from(AppUser.class).where("isDefault = ?", 0).execute();
    }

    /**
     * A new default user replaces the previous one; a user stays default when it also comes as a
     * related user.
     */
    public static AppUser createOrUpdateUser(JsonObject json, boolean isDefault) {
        // Example: user 5 is the default and arrives again among the related users (isDefault
        // false). old is user 5, so the new row stays default. A new default user 7 instead
        // deletes every default row first.
        AppUser user = APIHttpClient.parseObject(json, AppUser.class);
        AppUser old = findUser(user.userID);
        user.isDefault = isDefault || (old != null && old.isDefault);
        if (isDefault)
            new Delete().from(AppUser.class).where("isDefault = ?", 1).execute();
        // The old row for this userID is deleted before the save, so one row per userID remains.
        if (old != null)
            old.delete();
        user.save();
        return user;
    }

    /**
     * Replaces the related users.
     */
    public static void handleJSONArray(JsonArray array) {
        // Related rows are deleted first, so users missing from the array disappear; the default
        // row is never touched here.
        new Delete().from(AppUser.class).where("isDefault = ?", 0).execute();
        for (int i = 0; i < array.size(); i++)
            createOrUpdateUser(array.get(i).getAsJsonObject(), false);
    }

    public String getName() {
        return LanguageHelper.getLocalizedString(nameEng, nameChi, nameSChi);
    }

    public String getUserType() {
        return userType;
    }

    public boolean hideUserTab() {
        return hideUserTab;
    }

    public boolean canChangePassword() {
        return canChangePassword;
    }

    public boolean canMakePayment() {
        return canMakePayment;
    }

    public boolean isReplyConfirm() {
        return isReplyConfirm;
    }

    public boolean canMarkAttendance() {
        return canMarkAttendance;
    }

    public boolean canSubmitHomework() {
        return canSubmitHomework;
    }

    public boolean canManageHomework() {
        return canManageHomework;
    }

    public boolean canApplyPortfolio() {
        return canApplyPortfolio;
    }

    public boolean canManagePortfolio() {
        return canManagePortfolio;
    }

    public boolean canReplyMessage(int messageTypeID) {
        // Wrapping both sides in commas matches whole IDs only: with "3,12", 12 matches and 1 does
        // not. A null list becomes ",null," and matches nothing. A space after a comma stops the
        // ID after it from matching.
        return ("," + replyMessageTypes + ",").contains("," + messageTypeID + ",");
    }

    public boolean canViewStatus(int messageTypeID) {
        return ("," + viewStatusMessageTypes + ",").contains("," + messageTypeID + ",");
    }
}
