/*
 * Switches the self-account page to English by changing the language code and the title that the
 * parent later reads.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.R;

/**
 * The English self account (same arguments as SelfAccountViewFragment).
 */
public class SelfAccountViewEngFragment extends SelfAccountViewFragment {
    public SelfAccountViewEngFragment() {
        language = "eng";
        titleID = R.string.portfolio_self_account_eng;
    }
}
