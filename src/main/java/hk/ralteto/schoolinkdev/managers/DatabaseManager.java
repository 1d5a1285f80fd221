/*
 * Builds the ActiveAndroid configuration for the app's single SQLite database and remembers the
 * application context for code that has no context of its own. getConfiguration sets the shared
 * field, so getContext returns null until it has run. The model list is the full set of tables the
 * database knows.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;

import com.activeandroid.Configuration;

import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.course.CourseGroups;
import hk.ralteto.schoolinkdev.models.course.CoursePeriods;
import hk.ralteto.schoolinkdev.models.course.CourseRooms;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;

/**
 * The database and every model table in it, so all tables exist from the first start.
 */
public class DatabaseManager {
    /**
     * Shared by every caller and set only by getConfiguration.
     */
    private static Context context;

    /**
     * The application context the database was configured with (the managers' calls that get none).
     */
    public static Context getContext() {
        // Null until getConfiguration has run.
        return context;
    }

    public static Configuration getConfiguration(Context ctx) {
        // The application context is kept instead of ctx, so the static field never holds on to an
        // Activity that was passed in.
        context = ctx.getApplicationContext();
        // A model class gets a table only if it is listed here, so a new Model subclass needs an
        // entry too. The file name is fixed, and changing it would open a new, empty database.
        return new Configuration.Builder(ctx)
                .setDatabaseName("SchooLink.db")
                .addModelClasses(
                        AppUser.class,
                        CustomerInfo.class,
                        AppSetting.class,
                        AppMenuItems.class,
                        StartupPage.class,
                        Pages.class,
                        HWSetting.class,
                        MessageTypes.class,
                        Messages.class,
                        StampSettings.class,
                        SPESettings.class,
                        ChatGroups.class,
                        ChatMessages.class,
                        ChatUsers.class,
                        CoursePeriods.class,
                        CourseGroups.class,
                        CourseRooms.class,
                        CourseSchedules.class,
                        CourseScheduleMap.class,
                        CourseSemesters.class,
                        SemesterCalendars.class,
                        PortfolioPages.class,
                        PortfolioSettings.class)
                .create();
    }
}
