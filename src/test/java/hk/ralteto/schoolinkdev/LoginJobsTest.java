package hk.ralteto.schoolinkdev;

import org.junit.Test;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginJobsTest extends Harness {

    @Test
    public void signsInWithUsernameAndPasswordToTheLandingPage() throws Exception {
        MainActivity activity = signIn(1, "parent01", "parent123");
        assertEquals(102, AppUser.getDefaultUser().userID);
        Class<?> landing = app.getCustomerInfo().isDefaultLandingPage() ? MainFragment.class : AppMenuFragment.class;
        assertTrue(String.valueOf(content(activity)), landing.isInstance(content(activity)));
    }
}
