/*
 * Shows the detail screen for a message whose reply is a form of questions. It hands any message
 * that is not a flexible reply to MessageDetailFragment instead. setupMessageViews either loads
 * questions and then the user's earlier replies over the network, building a QuestionAdapter once
 * both arrive, or sets up a single read button for simple replies. Answers being typed are kept in
 * savedReplyValues across a pause and in the saved-state bundle, and are put back on the adapter
 * after loading. Sending checks that every question is answered, turns the answers into a JSON
 * array, asks for confirmation (and maybe a password), then posts to a payment reply endpoint or
 * the plain reply endpoint.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class FlexibleMessageDetailFragment extends BaseMessageDetailFragment {

	protected LinearListView questionListView;
	protected Button sendReplyButton;
	protected Button viewNonReplyButton;
	protected Button viewResultButton;
	/**
	 * Button for a simple read-style reply, used when the message has no reply fields; set up by
	 * updateSimpleReplyState.
	 */
	protected Button readButton;

	protected TextView expiryDateView;
	/**
	 * Expiry date shown next to the read button; the expiryDateView above belongs to the question
	 * form.
	 */
	protected TextView readExpiryDateView;

	protected QuestionAdapter questionAdapter;

	/**
	 * Filled by loadQuestions in server order; also passed to the confirm dialog as a
	 * Serializable.
	 */
	protected ArrayList<MessageQuestions> questions;
	/**
	 * Filled by loadReplies; empty rather than null when the server returns no array.
	 */
	protected ArrayList<MessageReplies> replies;

	/**
	 * Holds the stored "messagePassword" value that both send paths may send instead of asking for
	 * a password.
	 */
	protected SharedPreferences preferences;

	/**
	 * Saved-state bundle from onActivityCreated. loadReplies reads "replyValues" from it once,
	 * then sets it to null so a later reload does not apply stale answers again.
	 */
	protected Bundle savedState = null;
	/**
	 * Answers captured in onPause. loadReplies applies them after the bundle values, so when both
	 * exist these win, and then clears the field.
	 */
	protected HashMap<Integer, String> savedReplyValues;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		savedState = savedInstanceState;

		preferences = PreferenceHelper.getSharedPreferences(getActivity());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Handle clicks for buttons
		switch (v.getId())
		{
			// Opens the results screen for this message, passing only its messageID.
			case R.id.viewResultButton:
			{
				Fragment fragment = new ViewResultFragment();
				Bundle bundle = new Bundle();

				bundle.putInt("messageID", message.messageID);

				fragment.setArguments(bundle);

				pushFragment(fragment);
			}
			break;

			case R.id.sendReplyButton:
			{
				HashMap<Integer, String> replyValues = questionAdapter.getReplyValues();

				// Every question must have a non-empty answer. The loop stops at the first one
				// that lacks one, so the user is told about one question at a time. Choice
				// questions get a "select options" toast and all others get an "answer question"
				// toast, each followed by the question title in quotes.
				for (MessageQuestions question : questions) {
					if (replyValues.get(question.questionNumber).isEmpty()) {

						if (question.getQuestionType() == MessageQuestions.QuestionType.singleChoice || question.getQuestionType() == MessageQuestions.QuestionType.multipleChoice) {
							UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) + " \"" + question.questionTitle + "\"");

							return;

						} else {
							UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_answer_question) + " \"" + question.questionTitle + "\"");

							return;
						}
					}
				}

				submitReply(replyValues);
			}
			break;

			case R.id.viewNonReplyButton:
			{
				Fragment fragment = new ViewNonReplyFragment();
				Bundle bundle = new Bundle();

				bundle.putInt("messageID", message.messageID);

				fragment.setArguments(bundle);

				pushFragment(fragment);
			}
			break;

			// The read button uses its own confirm-and-send path, with no question answers.
			case R.id.readButton:
				confirmAndSendReply();
			break;
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with no parent and does not attach; the fragment manager adds the returned
		// view.
		return inflater.inflate(R.layout.fragment_flexible_detail, null);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (questionAdapter != null) {
			// Keeps the answers the user has typed so far. If the view is rebuilt and the
			// questions reload, loadReplies restores them onto the new adapter.
			savedReplyValues = questionAdapter.getReplyValues();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored under "replyValues", the key loadReplies checks in savedState after recreation.
		if (questionAdapter != null)
			outState.putSerializable("replyValues", questionAdapter.getReplyValues());

		if (message != null)
			outState.putInt("messageTypeID", message.messageTypeID);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		expiryDateView = (TextView)view.findViewById(R.id.expiryDate);
		readExpiryDateView = (TextView)view.findViewById(R.id.readExpiryDate);

		questionListView = (LinearListView)view.findViewById(R.id.questionListView);

		sendReplyButton = (Button)view.findViewById(R.id.sendReplyButton);
		viewNonReplyButton = (Button)view.findViewById(R.id.viewNonReplyButton);
		viewResultButton = (Button)view.findViewById(R.id.viewResultButton);
		readButton = (Button)view.findViewById(R.id.readButton);

		// Set button style
		UIHelpers.setButtonStyle(sendReplyButton, getContext());
		// Only the reply and read buttons get the shared style; the two status buttons keep their
		// layout look.
		UIHelpers.setButtonStyle(readButton, getContext());
	}

	@Override
	public void showPasswordInputDialog() {
		UIHelpers.MessageListTabInputPasswordInterface inputPasswordInterface = new UIHelpers.MessageListTabInputPasswordInterface() {
			@Override
			public void onCancel(Dialog dialog) {
				// Cancelling the password prompt leaves the message entirely by replacing this
				// screen with MainFragment.
				dialog.dismiss();

				switchFragment(new MainFragment());
			}

			@Override
			public void onPasswordResult(JsonElement passwordData) {
			}

			@Override
			public void run() {
			}
		};

		UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), inputPasswordInterface);
	}

	@Override
	public void setupMessageViews() {

		// Messages that are not flexible replies are shown by MessageDetailFragment, which gets
		// the same arguments. Flexible ones show a question form when they have reply fields and
		// the simple read button when they do not. The status buttons are set up in both cases.
		if (message.isFlexibleReply) {
			// Initialise UI elements
			initViews();

			if (message.hasReplyFields()) {
				// Runs asynchronously; the form appears only after both questions and replies have
				// loaded.
				startLoadingQuestions();

				// Set buttons
				updateStatusButtons();

			} else {
				// Update button states
				updateStatusButtons();

				updateSimpleReplyState();
			}

		} else {
			Fragment fragment = new MessageDetailFragment();
			fragment.setArguments(getArguments());

			switchFragment(fragment);
		}
	}

	/**
	 * True only when the user the message belongs to can make payments and is not the current
	 * user. It decides whether payment items count in hasPaymentReply and is passed to
	 * QuestionAdapter.
	 */
	public boolean isPaymentEnabled() {
		AppUser alternativePayer = AppUser.findUser(message.userID);

		return (alternativePayer.canMakePayment() && alternativePayer.userID != user.userID);
	}

	public void startLoadingQuestions() {
		loadQuestions(0);
	}

	/**
	 * attempt counts automatic retries. Attempts 0 to 4 each reschedule the next one 500 ms after
	 * a failure, so up to six requests are made before the retry dialog appears. With no network
	 * the dialog is shown at once.
	 */
	public void loadQuestions(final int attempt) {

		if (application != null && application.isNetworkAvailable()) {
			showProgress(false);

			AppManager.getMessageQuestions(message.messageID, message.userID, new AppManager.GetJsonCallback() {
			@Override
				public void onError(Exception exception) {
					exception.printStackTrace();

					// Retry automatically a few times before asking the user
					if (attempt < 5) {
						// Retries run on the application's scheduled executor rather than the UI
						// thread.
						application.getExecutor().schedule(new Runnable() {
							@Override
							public void run() {
								loadQuestions(attempt + 1);
							}
						}, 500, TimeUnit.MILLISECONDS);
					}

					else {
					hideProgress();
					showRetryDialog();
					}
			}

			@Override
			public void onSuccess(JsonElement jsonData) {
				// Anything other than a JSON array counts as a failure and offers a retry. Replies
				// are requested only after the question list is complete, because the adapter
				// needs both.
				if (jsonData.isJsonArray()) {
					questions = new ArrayList<MessageQuestions>();

						JsonArray jsonArray = jsonData.getAsJsonArray();

						for (int i = 0 ; i < jsonArray.size() ; i++) {
							JsonObject questionData = jsonArray.get(i).getAsJsonObject();
							MessageQuestions question = APIHttpClient.parseObject(questionData, MessageQuestions.class);

							questions.add(question);
						}

						loadReplies();

				} else {
					hideProgress();
					showRetryDialog();
				}
			}
		});

		} else {
			showRetryDialog();
		}
	}

	/**
	 * Reports whether any chosen answer selects a payment item, and it only looks when payment is
	 * enabled. Null answers are skipped. A multiple-choice answer such as "A--;;--B" is split into
	 * "A" and "B" and each part is tested on its own. Any other answer is tested whole, and the
	 * first match returns true.
	 */
	public boolean hasPaymentReply(HashMap<Integer, String> replyValues) {
		if (isPaymentEnabled()) {
			for (Map.Entry<Integer, String> reply : replyValues.entrySet()) {
				MessageQuestions question = questionAdapter.getQuestion(reply.getKey());
				String replyValue = reply.getValue();

				if (replyValue != null) {
					if (question.getQuestionType().equals(MessageQuestions.QuestionType.multipleChoice)) {
						// Multiple choice answers are joined with "--;;--"
						String[] multipleReplyValues = replyValue.split("--;;--");

						for (int k = 0 ; k < multipleReplyValues.length ; k++) {
							if (question.hasPaymentItem(multipleReplyValues[k]))
								return true;
						}
					} else {
						if (question.hasPaymentItem(replyValue))
							return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Builds the reply payload and works out the payment flag before the dialog opens, so later
	 * edits to the form do not change what is sent. The confirm dialog gets the JSON text,
	 * statusID and questions for display. The password interface does the actual post when the
	 * user confirms.
	 */
	public void submitReply(HashMap<Integer, String> replyValues) {

		final JsonArray replyArray = buildReplyArray(replyValues);
		final boolean hasPayment = hasPaymentReply(replyValues);

		Bundle bundle = new Bundle();

		bundle.putString("replyArray", replyArray.toString());
		bundle.putInt("statusID", message.statusID);
		bundle.putSerializable("questions", questions);

		ReplyConfirmDialogFragment newFragment = new ReplyConfirmDialogFragment();
		newFragment.setArguments(bundle);

		final UIHelpers.ConfirmPasswordInterface confirmPasswordInterface = new UIHelpers.ConfirmPasswordInterface() {
			@Override
			public void onConfirm(EditText passwordField) {
				showProgress(false);

				// Only this path sends userReply and messageReplies; the read reply in
				// confirmAndSendReply posts just the IDs and a password.
				Map<String, String> formParams = new WeakHashMap<String, String>();
				formParams.put("statusID", Integer.toString(message.statusID));
				formParams.put("messageID", Integer.toString(message.messageID));
				formParams.put("userID", Integer.toString(user.userID));
				formParams.put("userReply", "1");
				formParams.put("messageReplies", replyArray.toString());

				String passwordString = preferences.getString("messagePassword", "");

				// A password typed into the dialog is encoded before sending. With no field, the
				// stored password is sent as it is, and only when validation is on and a password
				// is stored. Otherwise no password parameter is sent.
				if (passwordField != null) {
					formParams.put("password", APIHelper.encodePassword(passwordField.getText().toString()));

					UIHelpers.hideKeyboard(getContext(), passwordField.getWindowToken());
				}
				else if (settings.enablePasswordValidation && !passwordString.equals("")) {
					formParams.put("password", passwordString);
				}

				String urlString;

				// A reply that picks a payment item goes to the payment endpoint, and success then
				// opens the payment web page instead of the success dialog.
				if (hasPayment) {
					urlString = "/api/createPaymentReply";
				} else {
					urlString = "/api/replyMessage";
				}

				APIHttpClient.post(urlString, formParams, new APIHttpClient.FutureCallback<JsonObject>() {
					@Override
					public void onGetData(int responseCode, JsonObject data) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgress();
							}
						});

						// Any status other than 200 is reported as a network error. With 200, the
						// body's "success" flag chooses between the success and error dialogs, and
						// analytics records 1 or 0 to match.
						if (responseCode != 200) {
							tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(0).build());

							UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
						}

						else {
							if (data.get("success").getAsBoolean()) {
								tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(1).build());

								if (hasPayment) {
									MessagePaymentWebFragment fragment = MessagePaymentWebFragment.newInstance(message);

									pushFragment(fragment);

								}

								else {
									UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title,
											message.modifyBeforeDeadline ? R.string.message_reply_success_message2 : R.string.message_reply_success_message, new Runnable() {
										@Override
										public void run() {
											onReplySuccess();
										}
									});
								}
							}

							else {
								tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(0).build());

								UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
							}
						}
					}

					@Override
					public void onException(int responseCode, Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgress();
							}
						});

						// The failure dialog is chosen only when an exception is present: 403
						// shows the reply error, 400 shows the missing-answer message, and any
						// other code shows a network error. The "Reply" analytics event with value
						// 0 is sent in every case.
						if (e != null) {
							if (responseCode == 403) {
								UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
							}

							else if (responseCode == 400)  {
								UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);

							}

							else {
								UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
							}

							e.printStackTrace();
						}

						tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("Reply").setValue(0).build());
					}
				});
			}

			@Override
			public void run() {
				// Confirming without a password field sends the request with no typed password, so
				// the stored-password branch in onConfirm applies.
				onConfirm(null);
			}
		};

		newFragment.setConfirmPasswordInterface(confirmPasswordInterface);

		newFragment.show(getFragmentManager(), "ReplyConfirmDialogFragment");
	}

	public void loadReplies() {

		// Replies are fetched by statusID, while questions were fetched by messageID and userID.
		AppManager.getMessageReplies(message.statusID, new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception exception) {
				exception.printStackTrace();

				hideProgress();
				showRetryDialog();
			}

			@Override
			public void onSuccess(JsonElement responseData) {
				replies = new ArrayList<MessageReplies>();

				if (responseData != null && responseData.isJsonArray()) {
					JsonArray jsonArray = responseData.getAsJsonArray();

					for (int i = 0 ; i < jsonArray.size() ; i++) {
						JsonObject replyData = jsonArray.get(i).getAsJsonObject();
						MessageReplies reply = APIHttpClient.parseObject(replyData, MessageReplies.class);

						replies.add(reply);
					}
				}

				// The adapter is built on the UI thread because it is bound to questionListView.
				// Answers from the saved bundle are applied first and answers from onPause after
				// them, so the more recent pause state wins when both exist.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateReplyButtonState();

						questionAdapter = new QuestionAdapter(getActivity(), questionListView,
								questions, replies, isPaymentEnabled());

						if (savedState != null && savedState.containsKey("replyValues")) {
							questionAdapter.setReplyValues((HashMap<Integer, String>)savedState.getSerializable("replyValues"));

							savedState = null;
						}

						if (savedReplyValues != null) {
							questionAdapter.setReplyValues(savedReplyValues);
							savedReplyValues = null;
						}

						questionListView.setAdapter(questionAdapter);

						hideProgress();
					}
				});
			}
		});
	}

	/**
	 * Shows the views tagged "reply" and the expiry date, then decides whether the form can be
	 * edited. A user who cannot reply to this message type gets a disabled list and an early
	 * return, so the send button keeps its layout state. Otherwise the list and button start
	 * disabled and are enabled only when a reply is allowed.
	 */
	public void updateReplyButtonState() {
		UIHelpers.showViewsByTag(rootView, "reply");

		if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
			expiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));

		} else {
			expiryDateView.setVisibility(View.GONE);
		}

		if (!user.canReplyMessage(message.messageTypeID)) {
			questionListView.setEnabled(false);

			return;
		}

		boolean replyEnabled = false;

		// Replying again needs an editable message that has not expired; a first reply only needs
		// it not to have expired.
		if (message.hasUserReplies()) {
			if (message.isEditable() && !message.isActualExpired()) {
				replyEnabled = true;
			}
		}

		else {
			if (!message.isActualExpired()) {
				replyEnabled = true;
			}
		}

		questionListView.setEnabled(false);

		// Set view visibility
		sendReplyButton.setVisibility(View.VISIBLE);
		sendReplyButton.setEnabled(false);
		sendReplyButton.setOnClickListener(null);

		// Handle show/hide reply button
		if (replyEnabled) {
			questionListView.setEnabled(true);

			sendReplyButton.setEnabled(true);
			sendReplyButton.setOnClickListener(this);

		} else if (message.hasUserReplies()) {
			sendReplyButton.setText(R.string.message_item_replied);

			sendReplyButton.setAlpha(0.3f);
		} else {
			sendReplyButton.setText(R.string.message_expired);
			sendReplyButton.setBackgroundColor(-1973791);
		}
	}

	/**
	 * Sends a read-style reply with no answers. Both dialog paths run replyRun. When the setting
	 * and the user both ask for reply confirmation, a password dialog appears unless validation is
	 * on and a password is already stored, in which case a plain confirm is shown and the stored
	 * password is sent.
	 */
	public void confirmAndSendReply() {
		UIHelpers.ConfirmPasswordInterface replyRun = new UIHelpers.ConfirmPasswordInterface() {
			@Override
			public void onConfirm(EditText passwordField) {
				showProgress(false);

				Map<String, String> map = new WeakHashMap<String, String>();
				map.put("statusID", Integer.toString(message.statusID));
				map.put("messageID", Integer.toString(message.messageID));
				map.put("userID", Integer.toString(user.userID));

				// Stays null unless validation is on. The else-if below tests
				// enablePasswordValidation first, so null is never compared.
				String passwordString = null;

				if (settings.enablePasswordValidation) {
					passwordString = preferences.getString("messagePassword", "");
				}

				if (passwordField != null) {
					map.put("password", APIHelper.encodePassword(passwordField.getText().toString()));

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
				}
				else if (settings.enablePasswordValidation && !passwordString.equals("")) {
					map.put("password", passwordString);
				}

				APIHttpClient.post("/api/replyMessage", map, new APIHttpClient.FutureCallback<JsonObject>() {
					@Override
					public void onGetData(int responseCode, JsonObject data) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgress();
							}
						});

						if (responseCode != 200) {
							tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(0).build());
							UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
						}

						else {
							if (data.get("success").getAsBoolean()) {
								tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(1).build());
								// Unlike submitReply, the read reply always uses the plain success
								// text, whatever modifyBeforeDeadline says.
								UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, R.string.message_reply_success_message, new Runnable() {
									@Override
									public void run() {
										onReplySuccess();
									}
								});
							} else {
								tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("ReplyResult").setValue(0).build());
								UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
							}
						}
					}

					@Override
					public void onException(int responseCode, Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgress();
							}
						});


						if (e != null) {
							if (responseCode == 403) {
								UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
							}

							else if (responseCode == 400) {
								UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
							}

							else {
								UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
							}

							e.printStackTrace();
						}

						tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("Reply").setValue(0).build());
					}
				});
			}

			@Override
			public void run() {
				onConfirm(null);
			}
		};

		if (settings.replyMessageConfirm && user.isReplyConfirm()) {
			String passwordString = preferences.getString("messagePassword", "");

			if (!settings.enablePasswordValidation || passwordString.equals("")) {
				UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, replyRun);
			}

			else {
				UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, replyRun);
			}
		}

		else {
			UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, replyRun);
		}
	}

	/**
	 * Retrying restarts loading at attempt 0, which gives a fresh set of automatic retries.
	 * Declining pops this screen.
	 */
	public void showRetryDialog() {
		UIHelpers.showConfirmDialog(getActivity(), R.string.network_retry_title, R.string.network_retry_message, new Runnable() {
			@Override
			public void run() {
				startLoadingQuestions();
			}
		}, new Runnable() {
			@Override
			public void run() {
				popFragment();
			}
		});
	}


	/**
	 * Runs only when the user can reply to this message type and the message is a simple reply;
	 * otherwise the read button is left as the layout defines it. An expired message that was
	 * never answered gets a disabled "expired" button. Otherwise the button is enabled and
	 * labelled with the configured simple-reply name. If already answered, it is relabelled
	 * "replied", faded and given no click listener, so tapping does nothing.
	 */
	public void updateSimpleReplyState() {
		if (user.canReplyMessage(message.messageTypeID) && message.isSimpleReply) {
			if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
				readExpiryDateView.setVisibility(View.VISIBLE);
				readExpiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));

			} else {
				readExpiryDateView.setVisibility(View.GONE);
			}

			if (!message.hasSimpleReplied() && message.isActualExpired()) {
				readButton.setText(R.string.message_expired);
				readButton.setBackgroundColor(-1973791);

				readButton.setVisibility(View.VISIBLE);
				readButton.setEnabled(false);
				readButton.setOnClickListener(null);

			} else {
				readButton.setEnabled(true);
				readButton.setVisibility(View.VISIBLE);
				readButton.setText(settings.getSimpleReplyName());

				if (!message.hasSimpleReplied()) {
					readButton.setOnClickListener(this);

				} else {
					readButton.setText(R.string.message_item_replied);

					readButton.setAlpha(0.3f);
					readButton.setOnClickListener(null);
				}
			}
		}
	}

	public void updateStatusButtons() {
		// The results and non-reply buttons are shown together, and only for users allowed to view
		// status for this message type.
		if (user.canViewStatus(message.messageTypeID)) {
			viewResultButton.setVisibility(View.VISIBLE);
			viewResultButton.setOnClickListener(this);

			viewNonReplyButton.setOnClickListener(this);
			viewNonReplyButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns each answer into an object holding the question ID the adapter maps from the question
	 * number, plus the raw value. For example {1:"Yes"} becomes [{"questionID": <ID of question
	 * 1>, "replyValue": "Yes"}]. The order follows HashMap iteration, not the question order.
	 */
	public JsonArray buildReplyArray(HashMap<Integer, String> replyValues) {
		JsonArray returnArray = new JsonArray();

		for (Map.Entry<Integer, String> reply : replyValues.entrySet()) {
			JsonObject replyObject = new JsonObject();

			replyObject.addProperty("questionID", questionAdapter.getQuestionID(reply.getKey()));
			replyObject.addProperty("replyValue", reply.getValue());

			returnArray.add(replyObject);
		}

		return returnArray;
	}
}
