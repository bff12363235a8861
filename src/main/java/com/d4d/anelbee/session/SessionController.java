/*
 * Runs a spoken hive-inspection dialog: it plays prompt clips through a MediaPlayer, schedules
 * speech recognition on one of two pocketsphinx-backed recognizer tasks, and writes the results
 * into an Inspection. DialogManager holds the dialog state. Clip completions and recognition
 * results call nextState, which first applies the current state's outcome in onPostStateAction and
 * then runs the new state's action in onStateAction. Recognizer readiness goes through startDialog
 * instead. Answer results land in recParams and keyword results in recParamsKeywords, and the post
 * actions copy them into the current hive inspection. start must run first, since it creates the
 * player, timer, recognizers and inspection, and stop releases them.
 */
package com.d4d.anelbee.session;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.Categories;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.DecodeConf;
import com.d4d.anelbee.controllers.DialogManager;
import com.d4d.anelbee.controllers.Grammar;
import com.d4d.anelbee.controllers.InspectionHelper;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.models.Answer;
import com.d4d.anelbee.models.Apiary;
import com.d4d.anelbee.models.AutoDialog;
import com.d4d.anelbee.models.AutoDialogs;
import com.d4d.anelbee.models.Hive;
import com.d4d.anelbee.models.Inspection;
import com.d4d.anelbee.models.Parameter;
import com.d4d.anelbee.models.RecognitionParameters;
import com.d4d.anelbee.session.sphinx.BeeRecognitionListener;
import com.d4d.anelbee.session.sphinx.BeeRecognizerTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object serves as media completion listener, media error listener and recognition listener,
 * so every event source feeds back into the same state machine.
 */
public class SessionController implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		BeeRecognitionListener
{
	/**
	 * Session codes passed to SessionListener.onStateChanged: RUNNING is zero and the others are
	 * negative; of these, only INIT, END and ERROR are sent by the code here.
	 */
	public final static int INIT = -1;
	public final static int START = -2;
	public static final int END = -3;
	public static final int ERROR = -4;
	public static final int PAUSE = -5;
	public static final int CONFIRM = -6;
	public static final int BETWEEN_HIVES = -7;
	public final static int RUNNING = 0;

	private static final String TAG = "SessionController";
	private final static int nTestHives = 1;

	private ArrayList<Parameter> 		parameters;
	private SparseArray<Hive> 			hives;
	private File 						synthesisFile;
	/**
	 * rec handles answers (hive numbers and parameter grammars); rec_keyword handles keyword
	 * grammars such as next_hive or recognition_error.
	 */
	private BeeRecognizerTask 			rec;
	private BeeRecognizerTask 			rec_keyword;
	private MediaPlayer 				mp;
	private boolean 					ttsInitialized = false;
	private Context 					context;
	private Apiary 						current_apiary;
	private String 						inspection_tag;
	/**
	 * Set by createHive from the recognized hive number.
	 */
	private String  					hiveNumber = "";
	/**
	 * The current parameter question, set in Q_PARAM; it stays null until the first parameter
	 * question, which is why several calls fall back to BeehiveNumber.
	 */
	private Parameter 					param;
	private int 						testHive = 0;
	/**
	 * While true, the ORACLE state plays a cached suggestion clip when one exists.
	 */
	private boolean 					speechCaching = true;
	private SessionListener 			sListener;
	/**
	 * onResults fills recParams in answer states and recParamsKeywords in all other states.
	 */
	private RecognitionParameters 		recParams;
	private RecognitionParameters       recParamsKeywords;
	/**
	 * Starts at 1 so that the third startDialog call begins the dialog.
	 */
	private int 						num_startDialog_called = 1;
	private Inspection 					inspection;
	/**
	 * Null until an A_NEXT_HIVE keyword of -6 opens a hive inspection; Q_HIVE_NUM uses null to
	 * pick the first-hive question and clip.
	 */
	private Inspection.HiveInspection 	hiveInspection ;
	private Assets 						assets;
	private DialogManager 				dm;
	private AutoDialogs                 autoDialogs;
	private AutoDialog                  autoDialog;
	private Timer 						timer;
	/**
	 * Length in ms of the last clip play returned; it sets when recognition is scheduled.
	 */
	private int                 		mp_duration;
	/**
	 * Added to the clip length so recognition starts before the clip ends: a 1200 ms clip
	 * schedules recognition at 1130 ms.
	 */
	private int                         rec_time_delay = -70;


	static {
		// The native recognizer library is loaded when the class loads, so a failed load stops the
		// class from being used at all.
		System.loadLibrary("pocketsphinx_jni");
	}

	/**
	 * Only stores context and assets and creates the DialogManager; the player, timer, recognizers
	 * and inspection are built in start.
	 */
	public SessionController(Context context, Assets assets) 
	{
		this.context = context;
		this.dm = new DialogManager(context);
		this.assets = assets;
	}

	public AutoDialog getAutoDialog() { return this.autoDialog; }

	/**
	 * Must run before start in auto-dialog mode, because start reads the dialog's test id. The
	 * AutoDialogs collection is made lazily on first use. This call also turns testing mode off
	 * and selects the test decoding config by the same name.
	 */
	public void setAutoDialog(Integer testId, String name) {
		if (autoDialogs == null) {
			autoDialogs = new AutoDialogs();
		}
		this.autoDialog = autoDialogs.getAutoDialog(name);
		this.autoDialog.setTestId(testId);
        dm.setNumTestingHives(this.autoDialog.getHives());

		DataManager.getInstance().setTestingMode(false);
		DecodeConf.setTestDecodeConf(name);
	}
	
	public void start(SessionListener sessionListener, Apiary apiary, ArrayList<Integer> category_id) {
		// Resetting the counter makes a restarted session wait again for both recognizers and the
		// intro clip.
		num_startDialog_called = 1;
		testHive = 0;
		// A fresh player and timer are made on every start; stop() releases both.
		mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnCompletionListener(this);
		timer = new Timer();

		File cacheDir = context.getCacheDir();
		// Target of onTtsComplete playback, kept in the app cache directory.
		synthesisFile = new File(cacheDir, "synthesis.ogg");

		current_apiary = apiary;

		inspection = new Inspection(DataManager.getInstance().getUser(context).id, current_apiary.id, context);

		if (DataManager.getInstance().isAutoDialogMode()) {
			inspection.setAutoDialogParams(autoDialog.getTestId(), autoDialog.getId());
		}

		// Locale.US keeps the digits ASCII on any device locale; the tag is the inspection start
		// time in the pattern yyyyMMdd_HHmmss.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		inspection_tag = sdf.format(new Date(inspection.started));

		// The true flag makes the keyword recognizer; both init listeners call startDialog, so
		// each ready recognizer counts toward the three calls.
		rec_keyword = new BeeRecognizerTask(inspection, new InitRecognitionListener() {
			@Override
			public void onInitRecognizer() {
				startDialog();
			}
		}, true);

		rec = new BeeRecognizerTask(inspection, new InitRecognitionListener() {
			@Override
			public void onInitRecognizer() {
				startDialog();
			}
		});

		sListener = sessionListener;
		sListener.onStateChanged(INIT);

		// Init parameters from categories
		parameters = new ArrayList<Parameter>();
		parameters.addAll(Categories.getParams(category_id));

		recParams = new RecognitionParameters();
		recParamsKeywords = new RecognitionParameters();
		// dm must be initialized with the parameter list before the first onStateAction reads its
		// state.
		dm.init(parameters);

		//Log step
		sListener.onLogMessage("*** Hive ***");

		// Only the initial state's action runs here, with no post action, because nothing has
		// happened yet to apply.
		onStateAction();

	}

	/**
	 * Without a started session there is nothing to log. The last hive is logged only if it has a
	 * hive id and at least one answer. The auto-dialog log is also written only in that case.
	 */
	public void stop() {

		// log last hive inspection
		if (inspection != null && inspection.hiveInspections.size() != 0 &&
				inspection.hiveInspections.get(inspection.hiveInspections.size() - 1).HIParam != null &&
				inspection.hiveInspections.get(inspection.hiveInspections.size() - 1).params.size() != 0) {
			Log.d("tag", "Logging last hive inspected");
			InspectionHelper.logLastHiveInspection(inspection);

			if (DataManager.getInstance().isAutoDialogMode()) {
				inspection.finish();
				InspectionHelper.logAutoDialogInspection(inspection, context);
			}
		}

		// Each resource is null-checked so stop can run before start; the player is released, so a
		// new session must go through start again.
		if (rec != null)
			rec.stop();

		if (rec_keyword != null)
			rec_keyword.stop();

		if (mp != null)
            mp.release();

		if (timer != null)
			timer.cancel();
	}

	/**
	 * Returns the clip length in ms, floored at 500, or -1 after reporting ERROR for a null or
	 * empty path or any playback exception. Callers schedule recognition only for a positive
	 * result.
	 */
	private int play(String file) {
        boolean is_auto = DataManager.getInstance().isAutoDialogMode();

		if (file == null || file.isEmpty()) {
			sListener.onStateChanged(ERROR);
			return -1;
		}

		try {
			// reset returns the player to its idle state, which is the only state in which
			// setDataSource accepts a new source.
			mp.reset();
			mp.setDataSource(file);
			mp.prepare();

			int mp_duration = mp.getDuration();
			// The floor keeps a lead for recognition on very short clips: a 300 ms clip counts as
			// 500, so recognition is scheduled at 430 ms.
			if (mp_duration < 500) mp_duration = 500;

            // without synthesis playback, jump to the end of the clip
            if (is_auto && !autoDialog.playSynthesis())
                mp.seekTo(mp_duration - 20);

			// When playback ends, onCompletion moves the dialog on.
			mp.start();

			return mp_duration;
		}
		catch (Exception e) {
			MyLogger.Instance().error("ERROR -> SessionController -> play", e);
			sListener.onStateChanged(ERROR);
		}
		return -1;
	}

	/**
	 * The synthesized file is played only when nothing is playing; otherwise the request is
	 * dropped.
	 */
	public void onTtsComplete() {
		if (!mp.isPlaying()) {
			play(synthesisFile.getAbsolutePath());
		}
	}

	/**
	 * Uses the hive-number answer left in recParams. In auto-dialog mode the audio file is
	 * replaced by a label built from the hive count, for example "autoDialog-3" for hive 3.
	 */
	public void createHive(){
		Hive last = new Hive();
		last.number = String.valueOf(recParams.value);
		last.apiaryId = current_apiary.id;
		hiveNumber = last.number;
		if (DataManager.getInstance().isAutoDialogMode()) {
			recParams.audioFile = String.format("autoDialog-%s",dm.getNumHive());
		}
		hiveInspection.setHiveIdInspection(hiveNumber, recParams.oracle, recParams.oracle_value, recParams.audioFile, recParamsKeywords.audioFile, 0);

	}

	public void nextQuestion(){
		// The question id comes from the recognizer's "question" entry stored by onResults.
		Parameter.ParameterType questionType = Parameter.ParameterType.parse(recParams.question);

		// a zero Brood answer skips the following question
		if ((questionType == Parameter.ParameterType.Brood) && (recParams.value == 0)) {
			hiveInspection.addInspectedParam(param.type, recParams. value, recParams.oracle, recParams.oracle_value, recParams.audioFile, recParamsKeywords.audioFile, 0);
			dm.incrQuestion(2);
		}
		else {
			hiveInspection.addInspectedParam(param.type, recParams. value, recParams.oracle, recParams.oracle_value, recParams.audioFile, recParamsKeywords.audioFile, 0);
			dm.incrQuestion(1);
		}

	}

	/**
	 * Reached only through nextState; it records the result of the state just finished and moves
	 * dm on to the next state.
	 */
	public void onPostStateAction(){
		if (dm.isState(DialogManager.A_NEXT_HIVE)) {
			// A keyword value of -6, or in auto-dialog mode an expected oracle value of -6, starts
			// a new hive: the previous hive is logged, dm counts the hive, and a new hive
			// inspection opens holding the keyword result. Any other value is only recorded
			// against the current hive, if one exists.
			if ( (recParamsKeywords.value == -6) | (DataManager.getInstance().isAutoDialogMode() && (recParamsKeywords.oracle_value == -6)) ) {
				if (inspection.hiveInspections.size() != 0){
					Log.d("tag", "Logging last hive inspected");
					InspectionHelper.logLastHiveInspection(inspection);
				}
				dm.incrHive();
				hiveInspection = inspection.startHiveInspection(recParamsKeywords.value , recParamsKeywords.oracle, recParamsKeywords.oracle_value, recParamsKeywords.audioFile, 0);
				hiveInspection.addInspectedKeywordParam(Parameter.ParameterType.NextHive, Parameter.ParameterType.NextHive, recParamsKeywords.value, recParamsKeywords.oracle, recParamsKeywords.oracle_value, recParamsKeywords.audioFile);
			}else{
				if (hiveInspection != null)
					hiveInspection.addInspectedKeywordParam((param == null) ? Parameter.ParameterType.BeehiveNumber : param.type, Parameter.ParameterType.NextHive, recParamsKeywords.value, recParamsKeywords.oracle, recParamsKeywords.oracle_value, recParamsKeywords.audioFile);
			}
			// dm chooses the next state from the keyword result.
			dm.update(recParamsKeywords);
		}
		else if (dm.isState(DialogManager.CHECK_REPEAT)) {
			// With no parameter asked yet, the recognition-error keyword is booked against the
			// hive number.
			if (param == null) {
				hiveInspection.addInspectedKeywordParam(Parameter.ParameterType.BeehiveNumber, Parameter.ParameterType.RecError, recParamsKeywords.value, recParamsKeywords.oracle, recParamsKeywords.oracle_value, recParamsKeywords.audioFile);
			}
			else {
				hiveInspection.addInspectedKeywordParam(param.type, Parameter.ParameterType.RecError, recParamsKeywords.value, recParamsKeywords.oracle, recParamsKeywords.oracle_value, recParamsKeywords.audioFile);
			}
			// dm judges the keyword; repeatFlag decides between asking the same question again and
			// advancing.
			dm.checkError(recParamsKeywords.value);
			if (dm.repeatFlag)
				dm.repeatQuestion();
			else
				dm.update();
		}
		else if (dm.isState(DialogManager.CHECK_HIVE_ID)) {
			// A flagged error marks the hive id as wrong, and the dialog goes to ERROR instead of
			// advancing.
			if (dm.recErrorFlag) {
				hiveInspection.setHiveIdError();
				dm.resetError();
				dm.setState(DialogManager.ERROR);
			}
			else {
				dm.resetError();
				dm.update();
			}

		}
		else if (dm.isState(DialogManager.CHECK_PARAM)) {
			if (dm.recErrorFlag) {
				// Boolean answers are flipped rather than discarded, so a rejected 1 is stored as
				// 0; other grammars mark the answer as an error.
				if (!param.grammar.equals("boolean")){
					hiveInspection.setInspectedParamError(param.type);
				}
				else{
					recParams.value = (recParams.value == 1) ? 0 : 1;
					hiveInspection.updateInspectedParam(param.type, recParams.value);
				}

				dm.resetError();
				dm.setState(DialogManager.ERROR);
			}
			else {
				dm.resetError();
				dm.update();
			}

		}
		else if (dm.isState(DialogManager.A_EXTRA_OPTIONS)) {
			hiveInspection.addInspectedKeywordParam(param.type, Parameter.ParameterType.ExtraOptions, recParamsKeywords.value, recParamsKeywords.oracle, recParamsKeywords.oracle_value, recParamsKeywords.audioFile);
			dm.update(recParamsKeywords);
		}
		else if (dm.isState(DialogManager.RESUME)) {
			hiveInspection.addInspectedKeywordParam(param.type, Parameter.ParameterType.Resume, recParamsKeywords.value, recParamsKeywords.oracle, recParamsKeywords.oracle_value, recParamsKeywords.audioFile);
			dm.update(recParamsKeywords);
		}
		else if (dm.isState(DialogManager.A_HIVE_NUM) | dm.isState(DialogManager.A_PARAM)) {
			// Only negative answer values are also kept as keyword entries; updateAnswer always gets
			// the full result.
			if (recParams.value < 0)
				hiveInspection.addInspectedKeywordParam(dm.isState(DialogManager.A_HIVE_NUM) ? Parameter.ParameterType.BeehiveNumber : param.type, dm.isState(DialogManager.A_HIVE_NUM) ? Parameter.ParameterType.BeehiveNumber : param.type, recParams.value, recParams.oracle, recParams.oracle_value, recParams.audioFile);
			dm.updateAnswer(recParams);
		}
		else if (dm.isState(DialogManager.END)) {
			// dm is updated before END is reported to the listener.
			dm.update();
			sListener.onStateChanged(END);
		}
		else if (dm.isState(DialogManager.END_TEST)) {
			// Leaving test mode restarts the dialog from START with the same parameters.
			DataManager.getInstance().setTestingMode(false);
			dm.init(parameters);
			dm.setState(DialogManager.START);
		}
		else if (dm.isState(DialogManager.POOR_REC)) {
			// Unlike END, poor recognition reports END before dm is updated.
			sListener.onStateChanged(END);
			dm.update();
		}
		else {
			dm.update();
		}
	}

	/**
	 * Carries out the current state: prompt states play a clip and wait for onCompletion, answer
	 * states wait for onResults from scheduled recognition, and internal states act and call
	 * nextState at once. That recursion continues until a waiting state is reached.
	 */
	public void onStateAction(){

		if (dm.isState(DialogManager.START)) { //START intro
			if (!DataManager.getInstance().isOracleMode()) {
				play(Assets.CLIP_INTRO);
			}
			else {
				play(Assets.CLIP_INTRO);
			}
		}
		else if (dm.isState(DialogManager.START_TEST)) { //START intro test
			if (!DataManager.getInstance().isOracleMode()) {
				play(Assets.CLIP_INTRO_TEST);
			}
			else {
				play(Assets.CLIP_INTRO_TEST);
			}
		}
		else if (dm.isState(DialogManager.Q_NEXT_HIVE)) { //RUNNING

			// Restarts the question loop for the new hive.
			dm.reset(parameters.size()); // loop inspection
			sListener.onLogMessage("*** Hive ***");


			if (!DataManager.getInstance().isOracleMode()) {
				if (dm.isFirstBeeHive() | DataManager.getInstance().isTestingMode()){
					play(Assets.CLIP_BETWEEN2); // 1st time after -> START intro
				}
				else {
					play(Assets.CLIP_BETWEEN);
				}

			}
			else {
				if (dm.isFirstBeeHive() | DataManager.getInstance().isTestingMode()) {
					play(Assets.CLIP_BETWEEN2);
				}
				else {
					play(Assets.CLIP_BETWEEN);
				}
			}

		}

		else if (dm.isState(DialogManager.A_NEXT_HIVE)) { //NEXT hive?
			// NextHive serves as both the question id and the backup id.
			recognizeKeywords("next_hive", Parameter.ParameterType.NextHive.getValue(), Parameter.ParameterType.NextHive.getValue());
		}

		else if (dm.isState(DialogManager.Q_HIVE_NUM)) { //START hive number question
			String hiveQuestion = (hiveInspection == null) ? inspection.getHiveNumberQuestion() : inspection.getNextHiveNumberQuestion();

			recParams.reset();
			if (!DataManager.getInstance().isOracleMode()) {
				Log.e("SessionController", hiveQuestion);
			}
			else {
				Log.e("SessionController", hiveQuestion);
			}

			//play audio
			if (!DataManager.getInstance().isOracleMode()) {
				mp_duration = play((hiveInspection == null) ? Assets.CLIP_HIVE : Assets.CLIP_NEXT);
			}
			else {
				mp_duration = play((hiveInspection == null) ? Assets.CLIP_HIVE : Assets.CLIP_NEXT);
			}
			// In testing mode, or when the clip failed to play, no recognition is scheduled.
			if (!DataManager.getInstance().isTestingMode() && mp_duration > 0) {
				// The task runs on the Timer's own thread, so recognition starts off the caller's
				// thread once the clip is nearly done.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						recognize("numbers", Parameter.ParameterType.BeehiveNumber.getValue());
					}
				}, mp_duration+rec_time_delay);
			}
		}

		else if (dm.isState(DialogManager.A_HIVE_NUM)) { //END Current Hive
		}

		else if (dm.isState(DialogManager.Q_HIVE_NUM_FEEDBACK)){ //ERROR
			// The keyword recognizer is started before the feedback clip plays.
			recognizeKeywords("recognition_error", Parameter.ParameterType.RecError.getValue(), Parameter.ParameterType.BeehiveNumber.getValue());
			Integer feedback_number = (DataManager.getInstance().isAutoDialogMode()) ? recParams.oracle_value : recParams.value;
			play(String.format("%s/0.ogg", Assets.FEEDBACK_PATH));
		}

		else if (dm.isState(DialogManager.Q_PARAM)){ // parameter question
			// dm returns the parameter for the current question; null ends the session with ERROR.
			param =  dm.getParm();
			if (param == null) {
				sListener.onStateChanged(ERROR);
				return;
			}
			sListener.onLogMessage("-- " + param.type + " --");

			String question = param.getQuestions().get(0);

			recParams.reset();
			if (!DataManager.getInstance().isOracleMode()) {
				Log.e("SessionController", question);
			}
			else {
				Log.e("SessionController", question);
			}

			//play audio
			if (!DataManager.getInstance().isOracleMode()) {
				mp_duration = play(assets.getClipForParam(param.type));
			}
			else {
				mp_duration = play(assets.getClipForParam(param.type));
			}
			if (!DataManager.getInstance().isTestingMode() && mp_duration > 0) {
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// param is read when the timer fires, not when the task is scheduled.
						recognize(param.grammar, param.type.getValue());
					}
				}, mp_duration+rec_time_delay);
			}
		}
		else if(dm.isState(DialogManager.CREATE_HIVE)){
			// recognized hive
			createHive();
			// Internal state with no audio: the hive is stored, then the dialog advances
			// immediately.
			nextState();
		}
		else if(dm.isState(DialogManager.CHECK_HIVE_ID)){
			// recognized hive right
			nextState();
		}

		else if (dm.isState(DialogManager.A_PARAM)){

		}

		else if (dm.isState(DialogManager.Q_FEEDBACK)){ // feedback on the recognized answer
			Log.e("tag", String.valueOf(param.type.getValue()));
			recognizeKeywords("recognition_error", Parameter.ParameterType.RecError.getValue(), param.type.getValue());
			Integer feedback_number = (DataManager.getInstance().isAutoDialogMode()) ? recParams.oracle_value : recParams.value;
			if (param.type.getText().equals("comment")) {
				// Only the comment parameter has per-answer feedback clips, named
				// typeId_value.ogg, for example 7_2.ogg for type 7 and value 2; the value is the
				// oracle's in auto-dialog mode. Every other parameter plays typeId.ogg.
				play(String.format("%s/%d_%d.ogg", Assets.FEEDBACK_PATH, param.type.getValue(), feedback_number));
			}else{
				play(String.format("%s/%d.ogg", Assets.FEEDBACK_PATH, param.type.getValue()));
			}
		}

		else if (dm.isState(DialogManager.ADD_PARAM)){ // NEXT question
			// The answer is stored and the question index advanced before the post action runs.
			nextQuestion();
			nextState();

		}
		else if (dm.isState(DialogManager.CHECK_PARAM)){ // NEXT question right
			nextState();
		}
		else if (dm.isState(DialogManager.PAUSE)){ // INSPECTION PAUSED
			Log.e(TAG, inspection.getPausedInspectionPrompt());
			// The dialog moves on when this clip completes.
			play(Assets.CLIP_PAUSED);

		}
		else if (dm.isState(DialogManager.RESUME)){ // INSPECTION RESUME question
			// Before any parameter question, the backup id falls back to BeehiveNumber.
			recognizeKeywords("inspection_resume", Parameter.ParameterType.Resume.getValue(), (param == null) ? Parameter.ParameterType.BeehiveNumber.getValue() : param.type.getValue());
		}

		else if (dm.isState(DialogManager.A_EXTRA_OPTIONS)) { //ASK Extra Options
			recognizeKeywords("extra_options", Parameter.ParameterType.NextHive.getValue(), (param == null) ? Parameter.ParameterType.BeehiveNumber.getValue() : param.type.getValue());
		}


		else if (dm.isState(DialogManager.ORACLE)) {
			String grammar;
			String question;
			Answer answer_aux;
			// Read before nextState below can move the dialog on.
			final boolean afterHiveQuestion = dm.isPrevState(DialogManager.Q_HIVE_NUM);
			if (dm.isPrevState(DialogManager.Q_HIVE_NUM)){
				question = "";
				// After a hive question, the suggested answer and grammar come from the
				// inspection; otherwise they come from the current parameter.
				answer_aux = inspection.getRandomAnswer();
				grammar = "numbers";
			}else {
				question = param.getQuestions().get(0);
				answer_aux = param.getRandomAnswer();
				grammar = param.grammar;
			}

			recParams.reset();
			recParams.oracle = answer_aux.getString();
			// The grammar id and oracle value name the suggestion clip; grammar 2 with value 5
			// gives 2_5.ogg under SUGGESTION_PATH.
			Integer grammar_id = Grammar.getInstance().getGrammarType(grammar);
			recParams.oracle_value = answer_aux.getValue();
			if (!speechCaching) {
				Log.e("SessionController", param.getFeedback(recParams.value));
				String.format("%s %s.", context.getString(R.string.say), recParams.oracle);
			}
			else if (new File(String.format("%s/%d_%d.ogg", Assets.SUGGESTION_PATH, grammar_id, recParams.oracle_value)).exists()) {
				mp_duration = play(String.format("%s/%d_%d.ogg", Assets.SUGGESTION_PATH, grammar_id, recParams.oracle_value));
			}
			else {
				// no suggestion to play: listen at once
				mp_duration = -rec_time_delay;
				nextState();
			}
			// A suggestion clip that failed to play leaves nothing to listen after.
			if (mp_duration > 0) {
				// Recognition starts rec_time_delay before the suggestion ends; with no
				// suggestion, 70 − 70 gives a 0 ms delay.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The grammar follows the question asked before this state.
						if (afterHiveQuestion)
							recognize("numbers", Parameter.ParameterType.BeehiveNumber.getValue());
						else
							recognize(param.grammar, param.type.getValue());
					}
				}, mp_duration+rec_time_delay);
			}

		}
		else if (dm.isState(DialogManager.END_TEST)) { //END Test mode
			// This state and the states below it through Q_EXTRA_OPTIONS only log a prompt and
			// hand over to their post actions.
			Log.e("SessionController", "Test Mode: END Test Mode.");
			nextState();
		}
		else if (dm.isState(DialogManager.POOR_REC)) { //END Test mode with poor recognition
			Log.e("SessionController", "Test Mode: Poor recognition...");
			nextState();
		}
		else if (dm.isState(DialogManager.END)) { // END: the post action ends the session
			Log.e(TAG, inspection.getEndOfInspectionPrompt());
			nextState();
		}
		else if (dm.isState(DialogManager.REPEAT)) { // REPEAT: the post action returns to the question
			Log.e(TAG, inspection.getRepeatInspectionPrompt());
			nextState();
		}
		else if (dm.isState(DialogManager.ERROR)) { // ERROR: the post action goes on with the next question or hive
			Log.e(TAG, inspection.getErrorInspectionPrompt());
			nextState();
		}
		else if (dm.isState(DialogManager.Q_EXTRA_OPTIONS)) { // EXTRA OPTIONS question: the post action listens for the answer
			Log.e(TAG, inspection.getExtraOptionsInspectionPrompt());
			nextState();
		}
		else if (dm.isState(DialogManager.CHECK_REPEAT)) {
			// wait before stopping the keyword recognizer
			try {
				// Blocks the calling thread for dm.delay ms before the keyword recognizer is
				// stopped; if interrupted, the stack trace is printed and the stop happens at
				// once.
				Thread.sleep(dm.delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			rec_keyword.stopRecognizer();
		}
	}

	/**
	 * The order matters: the post action moves dm to a new state, and the action then runs for
	 * that new state.
	 */
	private void nextState(){
		onPostStateAction();
		onStateAction();
	}

	// the dialog starts on the third call: both recognizers ready and the first clip finished
	private void startDialog(){
		// Before the first step, auto-dialog mode clears both recognizers' mic flags and applies
		// the dialog's real-time decoding setting.
		if (num_startDialog_called == 3) {
			if (DataManager.getInstance().isAutoDialogMode()) {
				rec_keyword.setMicFlag(false);
				rec_keyword.setRealTimeFlag(autoDialog.isRealTimeDecode());
				rec.setMicFlag(false);
				rec.setRealTimeFlag(autoDialog.isRealTimeDecode());
			}
			nextState();
		}
		else {
			num_startDialog_called++;
		}
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e("bees", "Clip finished: Called on Completion");

		// still starting: the clip counts toward startDialog
		if (dm.isStartState()) {
			startDialog();

		}
		else {
			nextState();
		}
	}


	@Override
	public void onResults (Bundle results) {

		Log.e("bees", "recognizer.onResults " + results);
		// Missing integer entries become Integer.MIN_VALUE.
		if (dm.isState(DialogManager.ORACLE) | dm.isState(DialogManager.A_HIVE_NUM) | dm.isState(DialogManager.A_PARAM)){
			recParams.hyp 		 = results.getString("hyp");
			recParams.question   = results.getInt("question",Integer.MIN_VALUE);
			recParams.value 	 = results.getInt("value",Integer.MIN_VALUE);
			recParams.audioFile  = results.getString("audioFile");

		}
		else {
			recParamsKeywords.hyp 		  = results.getString("hyp");
			recParamsKeywords.question   = results.getInt("question",Integer.MIN_VALUE);
			recParamsKeywords.value 	  = results.getInt("value",Integer.MIN_VALUE);
			recParamsKeywords.audioFile  = results.getString("audioFile");
		}

		Log.e("bees", "recognizer.onResults " + dm.getState());
		// nextState runs before the log line, so the message follows whatever states the chain
		// passed through; a missing score logs as 0.
		nextState();
		sListener.onLogMessage("   {" + results.getString("hyp") + ", " + results.getInt("score") + ", " + results.getInt("value", Integer.MIN_VALUE) + "} ");

	}

	/**
	 * Clears the previous keyword result. In auto-dialog mode it feeds the recorded answer for
	 * hive index getNumHive() − 1 (hive 2 uses dialog 1), sets the expected text, and parses the
	 * expected value with the inspection for hive numbers or with param otherwise.
	 */
	private void recognize (String gram_name, int q_id) {

		recParamsKeywords.reset();

		if (DataManager.getInstance().isAutoDialogMode()) {
			int idxHiveDialog = (dm.getNumHive() - 1);
			rec.setAudioStream(autoDialog.getAutoHiveDialog(idxHiveDialog).getAudioAnswer(q_id));
			recParams.oracle = autoDialog.getAutoHiveDialog(idxHiveDialog).getTextAnswer(q_id);
			if (dm.isState(DialogManager.Q_HIVE_NUM) | dm.isPrevState(DialogManager.Q_HIVE_NUM))
				recParams.oracle_value = inspection.getValue(recParams.oracle);
			else
				recParams.oracle_value = param.getValue(recParams.oracle);

		}

		rec.setRecognitionListener(this);
		rec.recognize(gram_name, q_id, recParams.oracle, dm.getNumHive());
	}


	/**
	 * Next-hive keywords use getNumHive() without the minus one because they are asked for the
	 * hive about to start. For example, on hive 2 the next-hive keyword reads dialog 2 while other
	 * keywords read dialog 1.
	 */
	private void recognizeKeywords (String gram_name, int q_id, int q_id_bkp) {

		recParamsKeywords.reset();
		if(DataManager.getInstance().isAutoDialogMode())
		{
			int idxHiveDialog = (q_id == Parameter.ParameterType.NextHive.getValue()) ? (dm.getNumHive()):(dm.getNumHive() - 1);

			if (autoDialog.getAutoHiveDialog(idxHiveDialog).isAudioAnswer(q_id)) {

				rec_keyword.setAudioStream(autoDialog.getAutoHiveDialog(idxHiveDialog).getAudioAnswer(q_id));
				recParamsKeywords.oracle = autoDialog.getAutoHiveDialog(idxHiveDialog).getTextAnswer(q_id);
				recParamsKeywords.oracle_value = Grammar.getInstance().getValueOfWord("general", recParamsKeywords.oracle);
				rec_keyword.setRecognitionListener(this);
				rec_keyword.recognizeKeyword(gram_name);
			}
			else{
				// With no recorded answer for this keyword, a value of -4 and an empty audio file
				// are stored, and the dialog advances synchronously.
				recParamsKeywords.value = -4;
				recParamsKeywords.audioFile = "";
				nextState();
			}
		}
		else {
			rec_keyword.setRecognitionListener(this);
			rec_keyword.recognizeKeyword(gram_name);
		}

	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		ttsInitialized = false;
		mp.release();
		return false;
	}


}
