/*
 * Shows a service's questions as input views, gathers the answers and posts them, with a location,
 * to the UserNotificationInsert service on a background thread. Questions, answers, the selected
 * service id and the picker settings are static and shared across instances, so a dialog reopened
 * for the same service reuses the loaded questions and restores earlier answers. onCreateView
 * inflates layoutId, reads the arguments and either shows the cached questions or starts a
 * QueryTask. onActivityCreated sets up the window and the send button. onResume restores answers
 * and attaches listeners that call collectAnswers on every change. Subclasses set layoutId before
 * calling onCreateView and fill objectId and objectName.
 */
package it.zalledor.free2move.usernotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.query.QueryItem;
import it.zalledor.free2move.business.query.QueryRequest;
import it.zalledor.free2move.business.query.QueryTask;
import it.zalledor.free2move.business.query.Report;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserNotificationDialog extends BaseDialogFragment {

	/**
	 * Read by onCreateView; subclasses replace it before calling super.onCreateView.
	 */
	protected int layoutId = R.layout.user_notification;

	/**
	 * The three picker settings are static, so a setter call affects every later dialog. They set
	 * the NumberPicker range or the RatingBar star count.
	 */
	private static int pickerMinValue = 0;
	private static int pickerMaxValue = 10;
	private static int pickerDefaultValue = 6;
	private final static int MODE_NUMBER = 1;
	private final static int MODE_RATING = 2;
	/**
	 * showQuestions, collectAnswers, onResume and attachAnswerListeners all switch on this, so it
	 * has to stay unchanged while a dialog is open.
	 */
	private static int questionMode = MODE_NUMBER;
	/**
	 * The last question list loaded, belonging to selectedServiceId; it is cleared after a send.
	 */
	private static ArrayList<QueryItem> questions;
	/**
	 * The service that the static questions and answers belong to; 0 means none.
	 */
	protected static int selectedServiceId = 0;
	protected int serviceId;
	JSONObject response = null;
	protected String objectId = null;
	protected String objectName = null;
	protected View rootView;
	private SendClickListener clickListener = new SendClickListener();
	/**
	 * Entry k answers the k-th child of the questions layout, because onResume restores them by
	 * child index.
	 */
	private static QueryRequest[] answers = new QueryRequest[0];
	private Thread sendThread;
	private QueryTask questionTask;

	private final class SendClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			collectAnswers();
		}
	}

	/**
	 * Rebuilds the whole answers array from the current views in child order, using the QueryItem
	 * tag to choose how to read each one. An unknown type keeps "". For a rating of 3.6,
	 * Math.round gives 4, stored as "4".
	 */
	private void collectAnswers() {

		LinearLayout questionsLayout = (LinearLayout) rootView
				.findViewById(R.id.user_notification__questions_layout);

		int questionsCount = questionsLayout.getChildCount();
		QueryRequest[] newAnswers = new QueryRequest[questionsCount];

		QueryItem question;

		for (int k = 0; k < questionsCount; k++) {
			View questionView = questionsLayout.getChildAt(k);
			question = (QueryItem) questionView.getTag();

			String value = "";

			// question types: 1 numeric, 2 yes/no, 4 free text
			switch (question.type) {
			case 1:

				switch (questionMode) {
				case MODE_NUMBER:
					NumberPicker picker = (NumberPicker) questionView
							.findViewById(R.id.user_notification_question_picker);
					value = String.valueOf(picker.getValue());
					break;
				case MODE_RATING:
					RatingBar rating = (RatingBar) questionView
							.findViewById(R.id.user_notification_question_rating);
					value = String.valueOf(Math.round(rating.getRating()));
					break;
				}

				break;

			case 2:
				ToggleButton toggleButton = (ToggleButton) questionView
						.findViewById(R.id.user_notification_question_button);

				// onResume compares the stored text with the checked string to restore the toggle
				// state.
				value = toggleButton.isChecked() ? getString(R.string.usernotification_togglebutton_checked)
						: getString(R.string.usernotification_togglebutton_unchecked);

				break;
			case 4:
				TextView textView = (TextView) questionView
						.findViewById(R.id.user_notification_question_textview);
				value = String.valueOf(textView.getText());
				break;

			}

			newAnswers[k] = new QueryRequest(question.itemId, value);
		}

		answers = newAnswers;
	}

	public static UserNotificationDialog newInstance() {

		UserNotificationDialog dialog = new UserNotificationDialog();

		return dialog;

	}

	/**
	 * Set the minimum selectable value of a number picker <br/>
	 * Default is 0
	 */
	public static void setPickerMinOne() {
		pickerMinValue = 1;
	}

	/**
	 * Set the maximum selectable value of a number picker <br/>
	 * Default is 10
	 */
	public static void setPickerMaxSeven() {
		pickerMaxValue = 7;
	}

	/**
	 * Set the default value of a number picker <br/>
	 * Default is 6
	 */
	public static void setDefaultFour() {
		pickerDefaultValue = 4;
	}

	/**
	 * Use a RatingBar for numeric values
	 */
	public static void useRatingMode() {
		questionMode = MODE_RATING;
	}

	/**
	 * Adds one tagged view per question. Types other than 1, 2 and 4 get no view, so the child
	 * count can be lower than queries.size(), and the send handler posts only when the two counts
	 * match.
	 */
	public final void showQuestions(ArrayList<QueryItem> queries) {

		LinearLayout questionsLayout = (LinearLayout) rootView
				.findViewById(R.id.user_notification__questions_layout);

		View questionView = null;

		for (QueryItem question : queries) {
			switch (question.type) {
			case 1:

				switch (questionMode) {
				case MODE_NUMBER:
					questionView = getActivity().getLayoutInflater().inflate(
							R.layout.user_notification_question_num, null);
					NumberPicker picker = (NumberPicker) questionView
							.findViewById(R.id.user_notification_question_picker);
					picker.setMinValue(pickerMinValue);
					picker.setMaxValue(pickerMaxValue);
					picker.setValue(pickerDefaultValue);
					break;
				case MODE_RATING:
					questionView = getActivity().getLayoutInflater().inflate(
							R.layout.user_notification_question_rating, null);
					RatingBar ratingBar = (RatingBar) questionView
							.findViewById(R.id.user_notification_question_rating);
					// Max and star count are both pickerMaxValue, so the defaults give 10 stars
					// with 6 filled.
					ratingBar.setMax(pickerMaxValue);
					ratingBar.setNumStars(pickerMaxValue);
					ratingBar.setRating(pickerDefaultValue);
					break;
				default:
					questionView = null;
					break;
				}

				break;

			case 2:
				questionView = getActivity().getLayoutInflater().inflate(R.layout.user_notification_question_bool,
						null);
				break;
			case 4:
				questionView = getActivity().getLayoutInflater().inflate(R.layout.user_notification_question_text,
						null);
				break;
			default:
				questionView = null;

				break;
			}

			if (questionView != null) {
				questionsLayout.addView(questionView);
				TextView text = (TextView) questionView
						.findViewById(R.id.user_notification_question_text);
				// Shows "-" when a question has no label.
				text.setText(question.query != null ? question.query.text : "-");

				questionView.setTag(question);
			}
		}

		// With no questions the send button stays hidden and a message is shown instead.
		if (queries.size() > 0) {
			// Show the send button
			rootView.findViewById(R.id.user_notification__send_button).setVisibility(
					View.VISIBLE);

		} else {
			// Show a message
			rootView.findViewById(R.id.user_notification_no_questions_text)
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// keep the keyboard hidden when the dialog is shown
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		getDialog().setTitle(getString(R.string.usernotification__title));

		getDialog().setCanceledOnTouchOutside(true);

		final ImageButton sendButton = ((ImageButton) rootView
				.findViewById(R.id.user_notification__send_button));
		sendButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {

				// Starts from the city's location and replaces it with the device position when
				// one is known.
				LabeledPoint currentPosition = AppSettings.getInstance(getActivity())
						.currentPosition;

				LatLng location = AppSettings.getInstance(getActivity())
						.getCurrentCity().location;

				if (currentPosition != null) {
					location = currentPosition.position;
				}

				Date reportDate = new Date();

				// Refreshes answers from the views just before the count check.
				collectAnswers();

				// Sends only when there is one answer for each loaded question.
				if (answers != null && answers.length == questions.size()) {

					// A missing object id or name is sent as "".
					Report report = new Report(serviceId,
							(objectId != null) ? objectId : "",
							(objectName != null) ? objectName : "", reportDate,
							location.latitude,
							location.longitude, answers.clone());

					// The shared state is reset before the request, so the next dialog loads the
					// questions again even if this send fails.
					selectedServiceId = 0;
					questions = null;
					answers = new QueryRequest[0];

					String url = AppSettings.getInstance(getActivity())
							.getCurrentCity().getService("UserNotificationInsert").url;

					try {
						JSONObject requestObj = new JSONObject();
						requestObj.put(
								"session",
								SignatureUtils
										.computeTimeSignature(getString(R.string.parameters__authentication_password)));
						requestObj.put("notification", report.toJson());

						requestObj.toString();

						// Resolved here on the main thread so the toast runnable needs no fragment
						// state.
						final Context appContext = getActivity().getApplicationContext();
						final String successText = getString(R.string.usernotification_sent);
						final String errorText = getString(R.string.usernotification_not_sent);

						// Bound to the main looper so the toast is shown on the UI thread.
						Handler responseHandler = new Handler(Looper.getMainLooper());

						sendThread = new Thread() {
							public final void run() {
								boolean sendResult = false;

								try {
									// Salva il momento dell'ultimo invio
									AppSettings settings = AppSettings.getInstance(getActivity());
									// The key ends with the service id, so service 5 writes
									// "PREF_KEY__USERNOTIFICATIONLASTSEND5". It is written before
									// the request, so the time is stored even when the post fails.
									SharedPreferences.Editor editor = settings.preferences.edit();
									editor.putLong("PREF_KEY__USERNOTIFICATIONLASTSEND" + serviceId,
											new Date().getTime());
									editor.commit();

									response = HttpHelper.postJson(
											url,
											requestObj);

									String.format("%s",
											response.toString());

									// Any exception leaves sendResult false, so the error text is
									// shown.
									sendResult = response
											.getBoolean("SendNotificationResult");

								} catch (Exception e) {

									e.printStackTrace();
								} finally {
									// Running in finally means a toast appears whether the request
									// succeeded or failed.
									final String text = sendResult ? successText
											: errorText;
									responseHandler.post(new Runnable() {
										public void run() {
											try {
												ToastHelper.showToast(appContext, text);
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									});
								}
							}
						};

						sendThread.start();

						// The dialog closes right after the thread starts; the request goes on by
						// itself.
						dismiss();

					} catch (JSONException e1) {
						e1.printStackTrace();

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(layoutId, null);
		
		if (!isTablet) {
			// Applied only when isTablet is false.
			rootView.setMinimumWidth(1000);
		}

		LatLngBounds cityBounds = AppSettings.getInstance(getActivity())
				.getCurrentCity().bounds;

		Bundle args = getArguments();
		if (args != null) {
			serviceId = args.getInt("USER_NOTIFICATION_SERVICE_ID");
			objectId = args.getString("USER_NOTIFICATION_OBJECT_ID");
			objectName = args.getString("USER_NOTIFICATION_OBJECT_NAME");
		}

		// selectedServiceId is set only when a load succeeds, so after a failed load the next
		// dialog requests the questions again.
		if (serviceId == selectedServiceId && questions != null) {
			showQuestions(questions);
		} else {
			questionTask = new QueryTask(cityBounds,
					AppSettings.getInstance(getActivity())
							.getCurrentCity().getService("UserNotificationQuestionList").url,
					serviceId, Locale.getDefault().getDisplayLanguage(Locale.US),
					getResources().getBoolean(R.bool.parameters__use_post_method), 
					SignatureUtils.computeTimeSignature(this
							.getString(R.string.parameters__authentication_password))) {
				protected final void runSearch() {
				};

				@SuppressWarnings("unchecked")
				protected final void onPostExecute(Object result) {

					ArrayList<QueryItem> queries = (ArrayList<QueryItem>) result;

					if (queries != null) {
						String.format("Question onPostExecute");

						// Stored before the isAdded check, so a dialog closed during the load
						// still fills the cache.
						selectedServiceId = serviceId;
						UserNotificationDialog.questions = queries;

						// A dialog closed before the load ends keeps the questions for the next one.
						if (isAdded()) {
							showQuestions(queries);
							// Needed here because onResume may have run before the views existed.
							attachAnswerListeners();
						}
					}
				};
			};

			questionTask.execute();
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		LinearLayout questionsLayout = (LinearLayout) rootView
				.findViewById(R.id.user_notification__questions_layout);

		// Answers left in the static array by an earlier dialog for this service that closed
		// without sending are written back into the views. Numeric values are parsed back, so "7"
		// sets the picker to 7.
		if (serviceId == selectedServiceId && answers.length > 0) {
			for (int k = 0; k < questionsLayout.getChildCount(); k++) {
				View questionView = questionsLayout.getChildAt(k);
				QueryItem question = (QueryItem) questionView.getTag();

				QueryRequest answer = answers[k];

				switch (question.type) {
				case 1:

					switch (questionMode) {
					case MODE_NUMBER:

						NumberPicker picker = (NumberPicker) questionView
								.findViewById(R.id.user_notification_question_picker);
						picker.setValue(Integer.valueOf(answer.value));

						break;
					case MODE_RATING:
						RatingBar ratingBar = (RatingBar) questionView
								.findViewById(R.id.user_notification_question_rating);
						ratingBar.setRating(Integer.valueOf(answer.value));

						break;
					}

					break;
				case 2:
					ToggleButton toggleButton = (ToggleButton) questionView
							.findViewById(R.id.user_notification_question_button);

					toggleButton.setChecked(answer.value
							.equals(getString(R.string.usernotification_togglebutton_checked)));

					break;
				case 4:
					TextView textView = (TextView) questionView
							.findViewById(R.id.user_notification_question_textview);
					textView.setText(answer.value);
					break;
				}
			}
		}

		// Called on every resume, so the views always end up with change listeners.
		attachAnswerListeners();
	}

	/**
	 * Attaches the input listeners to the question views currently shown.
	 */
	private void attachAnswerListeners() {

		LinearLayout questionsLayout = (LinearLayout) rootView
				.findViewById(R.id.user_notification__questions_layout);

		// Each listener calls collectAnswers, so answers follows every change.
		for (int k = 0; k < questionsLayout.getChildCount(); k++) {
			View questionView = questionsLayout.getChildAt(k);
			QueryItem question = (QueryItem) questionView.getTag();

			switch (question.type) {
			case 1:

				switch (questionMode) {
				case MODE_NUMBER:

					NumberPicker picker = (NumberPicker) questionView
							.findViewById(R.id.user_notification_question_picker);
					picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

						public final void onValueChange(NumberPicker picker, int oldVal,
								int newVal) {
							collectAnswers();
						}
					});

					break;
				case MODE_RATING:

					RatingBar ratingBar = (RatingBar) questionView
							.findViewById(R.id.user_notification_question_rating);
					ratingBar
							.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

								public final void onRatingChanged(RatingBar ratingBar,
										float rating, boolean fromUser) {

									// Pushes a rating below the minimum back up: after
									// setPickerMinOne, dragging to 0 gives 1.
									if (rating < pickerMinValue) {
										ratingBar.setRating(pickerMinValue);
									}

									collectAnswers();
								}
							});

					break;
				}

				break;
			case 2:
				ToggleButton toggleButton = (ToggleButton) questionView
						.findViewById(R.id.user_notification_question_button);

				toggleButton.setOnClickListener(new View.OnClickListener() {

					public final void onClick(View v) {
						collectAnswers();
					}
				});

				break;
			case 4:
				TextView textView = (TextView) questionView
						.findViewById(R.id.user_notification_question_textview);

				// This adds a watcher rather than replacing one, so each call of this method adds
				// another, and each of them re-collects the answers.
				textView.addTextChangedListener(new TextWatcher() {

					public final void onTextChanged(CharSequence s, int start, int before,
							int count) {

					}

					public final void beforeTextChanged(CharSequence s, int start, int count,
							int after) {

					}

					public final void afterTextChanged(Editable s) {
						collectAnswers();

					}
				});

				break;

			}
		}

		// Takes a snapshot even if the user changes nothing: three numeric questions at the
		// default give "6", "6", "6".
		collectAnswers();
	}

}
