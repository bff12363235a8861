/*
 * Drives a spoken hive-inspection dialog as a state machine whose history is an append-only list
 * of integer codes. The newest entry is the current state, and older entries steer branches: they
 * decide which parameter list getParm reads, where ORACLE and CHECK_REPEAT go, and which question
 * REPEAT returns to. init seeds the history and the question list. update and updateAnswer turn a
 * recognized answer code into a state, and updateState steps along the fixed flow. Apart from
 * init, questionIndex and hiveIndex move only through incrQuestion, incrHive, setQuestion and
 * reset, so the caller must advance them. Testing and auto-dialog modes, read from DataManager,
 * pick alternate branches and decide when the hive count ends the dialog.
 */
package com.d4d.anelbee.controllers;

import android.content.Context;
import android.util.Log;

import com.d4d.anelbee.models.Parameter;
import com.d4d.anelbee.models.RecognitionParameters;

import java.util.ArrayList;
import java.util.List;

public class DialogManager
{
	// -- CONST

	//Questions
	public static final int Q_NEXT_HIVE = 0;
	/**
	 * update compares recognition values with some of these codes and with the bare numbers -1, -2
	 * and -4, which equal A_NEXT_HIVE, Q_HIVE_NUM and Q_HIVE_NUM_FEEDBACK. Renumbering therefore
	 * changes which answers trigger which transitions.
	 */
	public static final int Q_HIVE_NUM = -2;
	public static final int Q_PARAM = -5;
	public static final int Q_FEEDBACK = -7;
	public static final int Q_HIVE_NUM_FEEDBACK = -4;
	public static final int Q_EXTRA_OPTIONS = -14;


	//Terminate
	public static final int END = -9;//End state
	public static final int PAUSE = -8;//Pause state
	public static final int NULL = -17;
	public static final int ERROR = -13;//Flag for caching errors

	//Actions
	public static final int REPEAT = -12;//Repeat the last question
	public static final int CHECK_HIVE_ID = -10;//Need to update the hive number
	public static final int CHECK_PARAM = -11;//Need to update the param number
	public static final int CHECK_REPEAT = -24;//Decide whether a hive or a param follows.

	//Answers
	public static final int A_NEXT_HIVE = -1;//NEXT PARAMETERS
	public static final int A_HIVE_NUM = -3;//Next state
	public static final int A_PARAM = -6;//Go check what param we need to change.
	public static final int A_EXTRA_OPTIONS = -15;//Extra params


	//TEST
	public static final int RESUME = -16;
	public static final int START = -18;
	public static final int START_TEST = -19;
	public static final int END_TEST = -21;
	public static final int ORACLE = -22;
	public static final int POOR_REC = -23;
	public static final int CREATE_HIVE = -25;//Adding hive if needed.
	public static final int ADD_PARAM = -26;//Add extra Params

	//-- FIELDS
	private List<Parameter> parameters;
	/**
	 * Read in place of parameters when the entry before the current state is A_EXTRA_OPTIONS. The
	 * END branch of update replaces it with a single end_comment question.
	 */
	private List<Parameter> extraParameters;
	private int totalQuestions;
	private int questionIndex;
	private List<Integer> stateList;
	/**
	 * checkError sets repeatFlag for a Q_PARAM value only while recognitionErrors is below this
	 * limit.
	 */
	private int errorCount = 0;
	private Integer recognitionErrors = 0;
	public Boolean recErrorFlag = false;
	public Boolean repeatFlag = false;
	public Integer delay = 3000;
	/**
	 * Counts only consecutive repeat answers: with 10, ten in a row each give REPEAT and the
	 * eleventh gives END.
	 */
	public Integer repeatMax = 10;//max number of repeats
	public Integer repeatCounter = 0;//counter of repeats
	/**
	 * isTestingModeEnd and isAutoDialogEnd become true once hiveIndex reaches this value.
	 */
	private int numTestingHives = 2;
	private int hiveIndex = 0;
	/**
	 * Static, so the most recently constructed instance sets it for all instances. It is needed to
	 * build the end_comment Parameter.
	 */
	private static Context context;

	//-- METHODS
	public DialogManager(Context _context)
	{
		context = _context;
	}

	/**
	 * The history is seeded with five copies of the start state, so look-backs of up to five
	 * entries have something to read from the first transition onward.
	 */
	public void init(List<Parameter> parm)
	{
		stateList = new ArrayList<Integer>();

		if(DataManager.getInstance().isTestingMode())
		{
			stateList.add(START_TEST);
		}else{
			stateList.add(START);
		}

		//Fill the history with the start state
		stateList.add(stateList.get(0));
		stateList.add(stateList.get(0));
		stateList.add(stateList.get(0));
		stateList.add(stateList.get(0));

		totalQuestions = parm.size();
		questionIndex = 0;
		hiveIndex = 0;
		parameters = parm;
		extraParameters = new ArrayList<>();
	
		// Outside auto-dialog mode, the hive limit is forced back to 2, overriding any earlier
		// setNumTestingHives call.
		if(!DataManager.getInstance().isAutoDialogMode())
			numTestingHives = 2;
	}

	public void setNumTestingHives(Integer val)
	{
		numTestingHives = val;
	}

	public Boolean isState(Integer s)
	{
		return s.equals(stateList.get(stateList.size() - 1));
	}

	public Boolean isPrevState(Integer s)
	{
		return s.equals(stateList.get(stateList.size() - 2));
	}

	public Boolean isStartState()
	{
		return stateList.get(stateList.size() - 1) == stateList.get(stateList.size() - 2);
	}


	public Integer getState()
	{
		return stateList.get(stateList.size() - 1);
	}

	public Integer getNumHive()
	{
		return hiveIndex;
	}

	public void setQuestion(Integer ix)
	{
		questionIndex = ix;
	}

	public Integer getQuestion()
	{
		return questionIndex;
	}

	/**
	 * Chooses the list by the entry before the current state, then indexes it with questionIndex;
	 * an index past the end of the chosen list throws.
	 */
	public Parameter getParm()
	{
		int param_state = stateList.get(stateList.size() - 2 );

		if(param_state == A_EXTRA_OPTIONS)
		{
			return extraParameters.get(questionIndex);
		}else{
			return parameters.get(questionIndex);
		}

	}

	public void incrQuestion(Integer n)
	{
		questionIndex += n;
	}

	public void incrHive()
	{
		hiveIndex++;
	}

	public void reset(Integer n)
	{
		totalQuestions = n;
		questionIndex = 0;
	}

	/**
	 * Example: in testing mode with the limit at 2, this is false until incrHive has been called
	 * twice.
	 */
	public Boolean isTestingModeEnd()
	{
		Boolean b = false;
		if(DataManager.getInstance().isTestingMode())
			if(hiveIndex >= numTestingHives){
				b = true;
			}
				
		return b;
	}

	public Boolean isAutoDialogEnd()
	{
		Boolean b = false;

		if(DataManager.getInstance().isAutoDialogMode())
			if(hiveIndex >= numTestingHives){
				b = true;
			}	

		return b;
	}

	/**
	 * With an empty parameter list, totalQuestions is 0, so this is true straight after init.
	 */
	public Boolean isHDialogEnd()
	{
		Boolean b = false;
		if(questionIndex < totalQuestions){
			b = false;
		}else{
			b = true;
		}
		return b;
	}

	public void resetError()
	{
		recErrorFlag = false;
		repeatFlag = false;
		recognitionErrors = 0;
	}

	/**
	 * Both flags are cleared first. A Q_PARAM value counts a recognition error, while an ERROR
	 * value only asks for a repeat without counting one.
	 */
	public void checkError(Integer val)
	{
		repeatFlag = recErrorFlag = false;

		if(val.equals(Q_PARAM))
		{
			Log.e("bees", "dialogManager.update error recognition");
			recErrorFlag = true;

			if(recognitionErrors < errorCount)
				repeatFlag = true;

			recognitionErrors++;
			Log.e("bees", "dialogManager.update "+stateList.get(stateList.size() - 1));
		}else if(val.equals(ERROR))
		{
			repeatFlag = true;
		}

	}

	/**
	 * In auto-dialog mode the oracle value drives the dialog instead of the recognized one.
	 * Besides the repeat (-4) and pause (-2) codes, every answer simply advances through
	 * updateState.
	 */
	public void updateAnswer(RecognitionParameters parm)
	{
		Integer next = 0;

		if(DataManager.getInstance().isAutoDialogMode())
			next = parm.oracle_value;
		else
			next = parm.value;

		// The counter resets on any answer that is not a counted repeat, so repeatMax limits only
		// an unbroken run of repeats.
		if(!(next.equals(-4) & checkRepeat() ))
			repeatCounter = 0;


		if((next.equals(-4) & checkRepeat()))//Repeat last question
		{
			if(repeatCounter < repeatMax)
			{
				setState(REPEAT);
				repeatCounter++;
			}else{
				setState(END);
			}

		}else if(next.equals(-2)){

			setState(PAUSE);

		}else{
			updateState();
		}
	}

	/**
	 * Maps a wider set of answer codes than updateAnswer; any value that matches no branch falls
	 * through to REPEAT.
	 */
	public void update(RecognitionParameters parm)
	{
		Integer next = 0;

		if(DataManager.getInstance().isAutoDialogMode())
			next = parm.oracle_value;
		else
			next = parm.value;

		if(!(next.equals(-4) & checkRepeat() ))
			repeatCounter = 0;


		if((next.equals(-4) & checkRepeat()))//Repeat last question
		{
			if(repeatCounter < repeatMax)
			{
				setState(REPEAT);
				repeatCounter++;
			}else{
				setState(END);
			}

		}else if(next.equals(A_HIVE_NUM)){

			setState(END);

		}else if(next.equals(-2)){

			setState(PAUSE);

		} else if(next.equals(CHECK_HIVE_ID)){

			if(isFirstBeeHive())
			{
				setState(Q_NEXT_HIVE);
			}else{
				setState(Q_EXTRA_OPTIONS);
			}

		}else if(next.equals(END)){

			// Ends with one closing comment question: Q_PARAM is pushed while extraParameters
			// holds only end_comment. reset(1) makes isHDialogEnd true once that single question
			// is counted.
			extraParameters = new ArrayList<>();
			extraParameters.add(new Parameter(Parameter.ParameterType.Comment, "end_comment", context));
			setState(Q_PARAM);
			reset(1);

		}else if(next.equals(CHECK_PARAM)){

			setState(Q_NEXT_HIVE);

		}else if(next.equals(-1)){

			// Unlike REPEAT, which is resolved later in updateState, this rewinds the history
			// right away, before any state is pushed for this answer.
			repeatQuestion();

		}else if(next.equals(A_PARAM)){

			updateState();

		}else{
			setState(REPEAT);
		}
	}

	public Boolean isFirstBeeHive()
	{
		return (hiveIndex == 0)?true:false;
	}

	/**
	 * Returns false only when the current state is A_PARAM, the entry two back is A_EXTRA_OPTIONS,
	 * and the current extra question is end_comment. A -4 answer to the closing comment therefore
	 * does not repeat it.
	 */
	public Boolean checkRepeat()
	{
		Boolean val = true;

		boolean answeringParam = isState(A_PARAM);
		boolean afterExtraOptions = stateList.get(stateList.size() - 3 )==A_EXTRA_OPTIONS;

		if( answeringParam & afterExtraOptions)
		{
			val = extraParameters.get(questionIndex).grammar.equals("end_comment")?false:true;
		}else{
			val = true;
		}

		return val;
	}

	public void update()
	{
		updateState();
	}

	/**
	 * Reads only the current state and pushes exactly one successor, except in the REPEAT case,
	 * which pushes two.
	 */
	public void updateState()
	{
		int state = stateList.get(stateList.size() - 1);

		switch(state){
			case START_TEST:
				setState(Q_NEXT_HIVE);
				break;
			case START:
				setState(Q_NEXT_HIVE);
				break;
			case END_TEST:
				setState(START);
				break;
			case Q_NEXT_HIVE:
				setState(A_NEXT_HIVE);
				break;
			case A_NEXT_HIVE:
				setState(Q_HIVE_NUM);				
				break;
			case Q_HIVE_NUM:
			{
				// ORACLE later looks at the entry before it to decide whether a hive number or a
				// parameter answer follows.
				if(DataManager.getInstance().isTestingMode())
				{
					setState(ORACLE);
				}else{
					setState(A_HIVE_NUM);
				}
				break;
			}
			case A_HIVE_NUM:
			{
				if(DataManager.getInstance().isTestingMode())
				{
					setState(CREATE_HIVE);
				}else{
					setState(Q_HIVE_NUM_FEEDBACK);
				}
				break;
			}
			case Q_HIVE_NUM_FEEDBACK:
				setState(CHECK_REPEAT);
				break;
			case Q_PARAM:
			{
				if(DataManager.getInstance().isTestingMode())
				{
					setState(ORACLE);
				}else{
					setState(A_PARAM);	
				}
				break;
			}
			case ERROR:
			{
				// Order matters: a question left to ask takes precedence, then the testing hive
				// limit, else a new hive.
				if(isHDialogEnd()){
					if(isTestingModeEnd()){
						setState(END_TEST);
					}else{
						setState(Q_NEXT_HIVE);
					}
				}else{
					setState(Q_PARAM);
				}
				break;
			}
			case POOR_REC:
				setState(NULL);
				break;
			case A_PARAM:
				if(DataManager.getInstance().isTestingMode())
				{
					setState(ADD_PARAM);
				}else{
					setState(Q_FEEDBACK);
				}
				break;
			case Q_FEEDBACK:
				setState(CHECK_REPEAT);
				break;
			case CHECK_REPEAT:
			{
				// The entry before CHECK_REPEAT tells hive-number feedback apart from parameter
				// feedback, so the preceding push order must be kept.
				int hive_state = stateList.get(stateList.size() - 2 );
				if(hive_state == Q_HIVE_NUM_FEEDBACK)
				{
					setState(CREATE_HIVE);
				}else{
					setState(ADD_PARAM);
				}

				break;
			}
			case PAUSE:
				setState(RESUME);
				break;
			case END:
				setState(NULL);
				break;
			case Q_EXTRA_OPTIONS:
				setState(A_EXTRA_OPTIONS);
				break;
			case CHECK_HIVE_ID:
				setState(Q_PARAM);
				break;
			case CHECK_PARAM:
				{
					// Precedence is: a question left to ask, then the testing limit, then the
					// auto-dialog limit, then the next hive.
					if(isHDialogEnd()){
						if(isTestingModeEnd()){
							setState(END_TEST);
						}else{
							if(isAutoDialogEnd()){
								setState(END);
							}else{
								setState(Q_NEXT_HIVE);
							}
						}
					}else{
						setState(Q_PARAM);
					}
					break;
				}
			case CREATE_HIVE:
				if(DataManager.getInstance().isTestingMode())
				{
					setState(Q_PARAM);
				}else{
					setState(CHECK_HIVE_ID);
				}
				break;
			case ADD_PARAM:
				{
					if(DataManager.getInstance().isTestingMode())
					{
						if(isHDialogEnd()){
							if(isTestingModeEnd()){
								setState(END_TEST);
							}else{
								setState(Q_NEXT_HIVE);
							}
						}else{
						setState(Q_PARAM);	
						}
					}else{
						setState(CHECK_PARAM);
					}

					break;
				}
			case ORACLE:
				{
					int hive_state = stateList.get(stateList.size() - 2 );
					if(hive_state == Q_HIVE_NUM)
					{
						setState(A_HIVE_NUM);
					}else{
						setState(A_PARAM);
					}
					break;
				}
			case REPEAT://REPEAT CASE
				{
					// Example: history ..., X, Q_NEXT_HIVE, A_NEXT_HIVE, REPEAT has Q_NEXT_HIVE
					// three back, so X and then Q_NEXT_HIVE are pushed. Q_NEXT_HIVE becomes
					// current again with X restored before it. In testing mode the question sits
					// one entry further back, because ORACLE comes between question and answer.
					if(stateList.get(stateList.size() - 3 ).equals(Q_NEXT_HIVE))
					{	
						setState(stateList.get(stateList.size() - 3 ), stateList.get(stateList.size() - 4));

					}else if(DataManager.getInstance().isTestingMode())
					{
						setState(stateList.get(stateList.size() - 4 ), stateList.get(stateList.size() - 5));
					}else{
						setState(stateList.get(stateList.size() - 3 ), stateList.get(stateList.size() - 4));
					}

					break;
				}

		}
	}

	/**
	 * Same rewind as REPEAT, but counted from the current state instead of from a REPEAT entry;
	 * testing mode again reaches one entry further back.
	 */
	public void repeatQuestion()
	{
		if(DataManager.getInstance().isTestingMode())
		{
			setState(stateList.get(stateList.size() - 5), stateList.get(stateList.size() - 6 ));
		}else{
			setState(stateList.get(stateList.size() - 4), stateList.get(stateList.size() - 5 ));
		}
	}

	/**
	 * value2 is pushed first, so value becomes the current state and value2 the entry before it,
	 * which isPrevState, getParm, CHECK_REPEAT and ORACLE read.
	 */
	public void setState(Integer value, Integer value2)
	{
		stateList.add(value2);
		stateList.add(value);
	}

	public void setState(Integer value)
	{
		stateList.add(value);
	}


}
