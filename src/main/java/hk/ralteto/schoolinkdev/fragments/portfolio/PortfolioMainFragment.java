/*
 * Builds the portfolio menu for the logged-in user, or for another user when the arguments carry
 * "userID". Once the activity exists, the code fetches the sections and checks whether any allows
 * student upload. It then requests the report order for the login user, and whether that request
 * succeeds or fails decides reportOrderAllowed before buildMenu runs on the UI thread. buildMenu
 * adds fixed entries chosen by permissions and customer flags, then syncs pages and appends their
 * titles. Clicks are routed by comparing the clicked label with string resources, and labels that
 * match none are mapped to pages by position.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps menuItems and pages in step with the list adapter: the fixed entries come first and the
 * page titles follow, which the offset in onItemClick depends on.
 */
public class PortfolioMainFragment extends BaseCommonListFragment implements Serializable {
	private ArrayList<String> menuItems;
	private List<PortfolioPages> pages;
	public AppUser loginUser;
	public AppUser viewUser;
	SharedPreferences preferences;
	/**
	 * Stays false unless the report-order request succeeds, so a failed sections fetch, which
	 * never makes that request, leaves the entry hidden.
	 */
	boolean reportOrderAllowed=false;

	/**
	 * When no other user is being viewed, both IDs are the login user's, so the opened screen
	 * treats the user as viewing their own data; the two self-account openers below pass their IDs
	 * the same way.
	 */
	public void openManageReportOrder() {
		Fragment fragment = new ManageReportOrderFragment();
		Bundle bundle = new Bundle();
		if (viewUser != null) {
			bundle.putInt("viewUserID", this.viewUser.userID);
			bundle.putInt("loginUserID", this.loginUser.userID);
		} else {
			bundle.putInt("viewUserID", this.loginUser.userID);
			bundle.putInt("loginUserID", this.loginUser.userID);
		}
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}

	public void openSelfAccountChi()
	{
		Fragment fragment = new SelfAccountViewFragment();
		Bundle bundle = new Bundle();
		if (viewUser != null) {
			bundle.putInt("viewUserID", this.viewUser.userID);
			bundle.putInt("loginUserID", this.loginUser.userID);
		} else {
			bundle.putInt("viewUserID", this.loginUser.userID);
			bundle.putInt("loginUserID", this.loginUser.userID);
		}
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}
	public void openSelfAccountEng()
	{
		Fragment fragment = new SelfAccountViewEngFragment();
		Bundle bundle = new Bundle();
		if (viewUser != null) {
			bundle.putInt("viewUserID", this.viewUser.userID);
			bundle.putInt("loginUserID", this.loginUser.userID);
		} else {
			bundle.putInt("viewUserID", this.loginUser.userID);
			bundle.putInt("loginUserID", this.loginUser.userID);
		}
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Without a "userID" argument viewUser stays null, which every other method reads as
		// viewing one's own portfolio.
		if (getArguments() != null && getArguments().containsKey("userID")) {
			this.viewUser = AppUser.findUser(getArguments().getInt("userID"));
		}

		this.loginUser = AppUser.getDefaultUser();
		// Both lists are created here before any callback can append to them in buildMenu or
		// addPageItems.
		this.menuItems = new ArrayList<String>();
		this.pages = new ArrayList<PortfolioPages>();
		PortfolioManager.getSections(new AppManager.GetJsonCallback() {
			@Override
			public void onSuccess(final JsonElement jsonElement) {
				runOnUiThread(new Runnable() {
					public void run() {
						boolean hasStudentUpload = false;
						JsonArray sections = jsonElement.getAsJsonArray();
						// The loop stops at the first section with isStudentUpload equal to 1,
						// since one such section is enough to offer a new request.
						for(int i=0; i<sections.size(); i++) {
							PortfolioSection section = APIHttpClient.parseObject(sections.get(i).getAsJsonObject(), PortfolioSection.class);

							if (section.isStudentUpload == 1) {
								hasStudentUpload = true;
								break;
							}
						}

						// This copy is needed because the nested anonymous callbacks can only
						// capture an effectively final value.
						final boolean finalHasStudentUpload = hasStudentUpload;
						// The report order entry is shown only if this request succeeds
						PortfolioManager.getReportOrder(loginUser.userID, new AppManager.GetJsonCallback() {
							@Override
							public void onSuccess(JsonElement jsonElement) {
								// Set before posting to the UI thread, so buildMenu already sees
								// the flag when the runnable runs.
								reportOrderAllowed=true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										buildMenu(finalHasStudentUpload);
									}
								});
							}

							@Override
							public void onError(Exception e) {
								reportOrderAllowed=false;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										buildMenu(finalHasStudentUpload);
									}
								});
							}
						});
					}
				});
			}

			@Override
			public void onError(Exception e) {
				// On failure here the menu is built as with no student-upload section, and the error
				// is shown.
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						buildMenu(false);
					}
				});
				showNetworkError();
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While the application is not ready, clicks are ignored.
		if (application.isReady()) {
			// Routing goes by the label text rather than by position, so an entry added twice by
			// buildMenu takes the same branch both times.
			if (menuItems.get(position).equals(getString(R.string.portfolio_new_request))) {
				// Removes any saved "prizesList" from the activity's private preferences before a
				// new request is opened, so the form starts empty.
				preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
				preferences.edit().remove("prizesList").commit();
				pushFragment(new PortfolioNewRequest());
			} else if (menuItems.get(position).equals(getString(R.string.portfolio_view_record))) {
				Fragment fragment = new PortfolioSelectYearFragment();
				// A user ID is passed only when viewing someone else, and the year list is
				// otherwise left without arguments.
				if (this.viewUser != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("userID", this.viewUser.userID);
					fragment.setArguments(bundle);
				}
				pushFragment(fragment);
			}
			else if (menuItems.get(position).equals(getString(R.string.portfolio_self_account_chi)))
			{
				openSelfAccountChi();
			}
			else if(menuItems.get(position).equals(getString(R.string.portfolio_self_account_eng)))
			{
				openSelfAccountEng();
			}
			else if (menuItems.get(position).equals(getString(R.string.portfolio_view_student_records))) {
				pushFragment(new PortfolioClassFragment());
			} else if(menuItems.get(position).equals(getString(R.string.portfolio_manage_report_order))){
				openManageReportOrder();
			}else {
				// Page entries follow the fixed menu entries
				PortfolioPages page = pages.get(position - (menuItems.size() - pages.size()));
				List<PortfolioPages> subPages = PortfolioPages.findSubPages(page.pageID);
				// A page with sub-pages opens a list of those sub-pages by parent ID, and a page
				// without any opens its own content by page ID.
				if (subPages.size() > 0) {
					Fragment fragment = new PortfolioPageListFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("parentPageID", page.pageID);
					fragment.setArguments(bundle);
					pushFragment(fragment);
				} else {
					Fragment fragment = new PortfolioPagesFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("pageID", page.pageID);
					fragment.setArguments(bundle);
					pushFragment(fragment);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		String menuName;
		// The title uses the customer's configured menu name if settings exist for this customer,
		// and the default portfolio string if not.
		PortfolioSettings settings = PortfolioSettings.findByCustomer(application.getCustomerInfo().customerID);
		if (settings != null) {
			menuName = settings.getMenuName();
		} else {
			menuName = getString(R.string.menu_portfolio);
		}
		if (this.viewUser == null) {
			this.setTitle(menuName);
		} else {
			// The viewed user's name is appended after " - " so the title shows whose portfolio is
			// open.
			this.setTitle(menuName + " - " + this.viewUser.getName());
		}
	}

	public void buildMenu(boolean hasStudentUpload) {
		CustomerInfo customer = application.getCustomerInfo();
		// The login user's own entries and the viewed user's entries are checked separately, so
		// when both users can apply, "view record" and the self-account entries appear twice.
		if (this.loginUser.canApplyPortfolio()) {
			this.menuItems.add(getString(R.string.portfolio_view_record));
			// The new-request entry needs both a student-upload section and the customer flag, and
			// it is offered only for the login user's own portfolio.
			if (hasStudentUpload && customer.portfolioCreateActivityShowToStudentsInApp) {
				this.menuItems.add(getString(R.string.portfolio_new_request));
			}
			if(customer.portfolioStudentDescriptionsShowToStudentsInApp) {
				this.menuItems.add(getString(R.string.portfolio_self_account_chi));
			}
			if(customer.portfolioStudentDescriptionsEngShowToStudentsInApp) {
				this.menuItems.add(getString(R.string.portfolio_self_account_eng));
			}
		}
		if (this.viewUser != null && this.viewUser.canApplyPortfolio()) {
			this.menuItems.add(getString(R.string.portfolio_view_record));
			if(customer.portfolioStudentDescriptionsShowToStudentsInApp) {
				this.menuItems.add(getString(R.string.portfolio_self_account_chi));
			}
			if(customer.portfolioStudentDescriptionsEngShowToStudentsInApp) {
				this.menuItems.add(getString(R.string.portfolio_self_account_eng));
			}
		}
		if(reportOrderAllowed) {
			this.menuItems.add(getString(R.string.portfolio_manage_report_order));
		}
		if (this.loginUser.canManagePortfolio()) {
			this.menuItems.add(getString(R.string.portfolio_view_student_records));
		}

		// The adapter is set here with the fixed entries alone, so the menu shows before the page
		// sync finishes.
		this.listView.setAdapter(new CommonListArrowAdapter(this.getActivity(), this.menuItems));

		PortfolioManager.syncPages(new AppManager.CompletionCallback() {
			@Override
			public void onError() {
			}

			@Override
			public void onSuccess() {
				// The pages are reloaded from local storage on the callback thread, and the list
				// is touched only afterwards on the UI thread.
				pages = PortfolioPages.findAllPages();
				runOnUiThread(new Runnable() {
					public void run() {
						addPageItems();
					}
				});
			}
		});
	}

	public void addPageItems() {
		if (this.pages.size() > 0) {
			for (int i = 0; i < this.pages.size(); ++i) {
				PortfolioPages page = this.pages.get(i);
				this.menuItems.add(page.getPageTitle());
			}
		}
		// A new adapter is set rather than the old one notified, so the list reflects the appended
		// titles, or stays unchanged when there are no pages.
		this.listView.setAdapter(new CommonListArrowAdapter(this.getActivity(), this.menuItems));
	}
}
