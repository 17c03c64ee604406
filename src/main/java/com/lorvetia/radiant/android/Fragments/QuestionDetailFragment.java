/*
 * Shows one question, looked up by the key in the fragment arguments, and collects its answer.
 * onAttach checks the host listener, onCreate loads the question, and onActivityCreated binds the
 * views, wires Save and calls updateNavigator. updateNavigator picks the answer widgets by
 * question type: 0 single choice, 1 multiple choice, 2 a mark on an image, 3 typed text. It also
 * locks and partly refills an already answered question, and embeds an image fragment when the
 * question has a series. Save encodes the answer as a string, marks the question answered and
 * hands it to the host activity.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.android.TouchListeners.PaintView;
import com.lorvetia.radiant.shared.Question;

/**
 * A fragment representing a single question detail screen.
 */
public class QuestionDetailFragment extends RADIANTFragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	
	/**
	 * Null means there is no question to show, and updateNavigator then hides every answer widget
	 * and the Save button.
	 */
	Question currQuestion;
	ListView lstAnswerOptions;
	TextView txtTypeAnswer;
	TextView lblMarkImage;
	TextView lblQuestion;
	Button btnSaveAnswer;
	String TAG = "QuestionDetailFragment";
	ListView parentList;
	/**
	 * Set in onAttach; the instanceof check there means it is never null once the fragment is
	 * attached.
	 */
	QuestionAnsweredListener questionListener;

    /**
     * A callback interface that Activities must implement in order to
     * be notified that a question has been answered so it can be marked as answered.
     */
    public interface QuestionAnsweredListener {
        public void questionAnswered(Question q);
    }

    /**
     * Ensure Activity implements callbacks Interface
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof QuestionAnsweredListener)) {
            // Fails at attach time rather than at the first Save, where the callback would be
            // needed.
            throw new IllegalStateException(activity.toString()
                    + " must implement QuestionAnsweredListener");
        }
        questionListener = (QuestionAnsweredListener) activity;
    }
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment is not created again on rotation, so this database lookup runs once
		// and currQuestion survives.
		setRetainInstance(true);

		// getArguments() must be non-null, so the fragment has to be created with an arguments
		// bundle; if the key is absent, currQuestion keeps its default of null.
		if (this.getArguments().containsKey(ARG_ITEM_ID)) {
			// Load the question specified by the fragment arguments.
			if(this.getArguments().getString(ARG_ITEM_ID) != null)
				currQuestion = radiant.getmDb()
					.getQuestionByKey(this.getArguments().getString(ARG_ITEM_ID), false);
			else 
				currQuestion = null;
		}

	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Views are looked up here because getView() returns the layout only after onCreateView
    	// has run.
    	lstAnswerOptions = (ListView) getView().findViewById(R.id.lstAnswerOptions);
    	txtTypeAnswer = (EditText) getView().findViewById(R.id.txtTypeAnswer);
    	lblMarkImage = (TextView) getView().findViewById(R.id.lblMarkImage);
    	btnSaveAnswer = (Button) getView().findViewById(R.id.btnSaveAnswer);
    	lblQuestion = (TextView) getView().findViewById(R.id.question_detail);
    	
    	parentList = (ListView) getActivity().findViewById(android.R.id.list);
    	
    	btnSaveAnswer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//hide keyboard
	    		 InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				// Closes the soft keyboard left open by the typed answer box before the answer is
				// read.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if(currQuestion != null){
		        	switch(currQuestion.get_questionType()){
			    		case 0: //type 0 is radio button//
			    			// Stored as the checked row position in decimal; updateNavigator reads
			    			// it back with Integer.parseInt to re-check that row. Nothing is saved
			    			// until a row is checked.
			    			if (lstAnswerOptions.getCheckedItemPosition() == ListView.INVALID_POSITION)
			    				return;
			    			currQuestion.set_answer(Integer.toString(lstAnswerOptions.getCheckedItemPosition()));
		        			break;
			    		case 1: 

			    			Gson gson = new Gson();
			    			// The checked positions are serialized to JSON with Gson;
			    			// updateNavigator does not read this form back.
			    			currQuestion.set_answer(gson.toJson(lstAnswerOptions.getCheckedItemPositions()));
			    			break;
			    		case 2:
			    			PaintView canvas = ((PaintView)getView().findViewById(R.id.paintCanvas));
			    	           
			    	        //dimensions of image
			    	        int[] imageDim = new int[4];
			    	        ImageView imgImage = (ImageView)getView().findViewById(R.id.imgImage);

			    	        float[] values = new float[9];
			    	        Matrix m = imgImage.getImageMatrix();
			    	        // The matrix translation is the offset of the drawn image inside the
			    	        // ImageView, used below to turn the touch into a fraction of the
			    	        // image.
			    	        m.getValues(values);
			    	        imageDim[0] = (int) values[Matrix.MTRANS_X];
			    	        imageDim[1] = (int) values[Matrix.MTRANS_Y];
			    	        
			    	        imageDim[2] = (int) values[Matrix.MSCALE_X] * imgImage.getWidth();
			    	        imageDim[3] = (int) values[Matrix.MSCALE_Y] * imgImage.getHeight();
			    	        
			    	        // The canvas tag holds the marked point as a PointF. Nothing is saved until
			    	        // the image is marked.
			    	        PointF touchedPoint = (PointF) canvas.getTag();
			    	        if (touchedPoint == null)
			    	        	return;

			    	        //normalize the touch
			    	        PointF percentTouch = new PointF((touchedPoint.x - imageDim[0]) / (imgImage.getWidth() - imageDim[0]*2), 
			    	        		(touchedPoint.y - imageDim[1]) / (imgImage.getHeight() - imageDim[1]*2));

			    	        // Stored as "x, y" fractions: with a view width of 1000 and a
			    	        // translation of 100, a touch at x 600 gives (600 - 100) / (1000 -
			    	        // 200) = 0.625.
			    	        currQuestion.set_answer(percentTouch.x + ", " + percentTouch.y);

			        			break;
			    		case 3:
			        			// Stores the text as typed, even if it is empty.
			        			currQuestion.set_answer(txtTypeAnswer.getText().toString());

			        			break;
			        	}
					// A type outside 0 to 3 matches no case but is still marked answered, with its
					// answer unchanged.
					currQuestion.set_answered(true);
					// The field is then cleared, so a second Save does nothing.
					questionListener.questionAnswered(currQuestion);
					currQuestion = null;
		        }
			}

		});
    	
    	// Runs after the views are bound, since it writes to all of them.
    	updateNavigator();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_question_detail,
				container, false);

		return rootView;
	}
    
    /**
     * Replaces whatever is in fragment_container with a new image fragment for the question's
     * series, tagged "RIF", with drawing tools hidden; type 2 opens with the bullseye tool and
     * every other type with move/zoom.
     */
    public void loadFragment(int n){
    	RADIANTImageFragment riFragment = new RADIANTImageFragment();
    	riFragment.setSeries(currQuestion.get_series());	
    	riFragment.hideDrawingTools(true);
    	riFragment.setTestQuestion(true);
    	riFragment.updateToolSelection((n==2)?R.drawable.bullseye:R.drawable.movezoom);

    	
    	getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, riFragment, "RIF").commit();
    }
    
    @Override
	public void onDestroyView() {
        super.onDestroyView();
           
    }
        
    /**
     * Called from onActivityCreated after the views are bound; it assumes they are non-null.
     */
    public void updateNavigator(){
    	if(this.currQuestion != null){ 

        	lblQuestion.setText(currQuestion.get_questionText());
        	
        	switch(currQuestion.get_questionType()){
        		case 0: //type 0 is radio button//
        			// The options become one radio row each, so a row position is the value that
        			// Save stores for type 0.
        			lstAnswerOptions.setAdapter(new ArrayAdapter<String>(
							this.getView().getContext(), 
							android.R.layout.simple_list_item_single_choice, 
							currQuestion.get_answerOptions()));
        			lstAnswerOptions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
        			lstAnswerOptions.setVisibility(View.VISIBLE);
        			txtTypeAnswer.setVisibility(View.GONE);
        			lblMarkImage.setVisibility(View.GONE);
        			break;
        		case 1: //type 1 is checkbox//
        			lstAnswerOptions.setAdapter(new ArrayAdapter<String>(
							this.getView().getContext(), 
							android.R.layout.simple_list_item_multiple_choice,
							currQuestion.get_answerOptions()));    
        			lstAnswerOptions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        			lstAnswerOptions.setVisibility(View.VISIBLE);
        			txtTypeAnswer.setVisibility(View.GONE);
        			lblMarkImage.setVisibility(View.GONE);
        			break;
        		case 2: //type 2 is bullseye around object//
        			lstAnswerOptions.setVisibility(View.GONE);
        			txtTypeAnswer.setVisibility(View.GONE);
        			lblMarkImage.setVisibility(View.VISIBLE);
        			break;
        		case 3: //  type 3 is type answer
        			lstAnswerOptions.setVisibility(View.GONE);
        			txtTypeAnswer.setVisibility(View.VISIBLE);
        			lblMarkImage.setVisibility(View.GONE);
        			break;
        	}
        	
        	// An answered question has Save disabled and, for types 0 and 3, its stored answer
        	// shown in a locked widget.
        	if(currQuestion.get_answered()){ //can't resubmit answer
        		btnSaveAnswer.setEnabled(false);
		   
        		switch(currQuestion.get_questionType()){
        		case 0:

        			// Integer.parseInt reads back the row saved by the type 0 branch; it throws if
        			// the stored answer is not a decimal integer.
        			lstAnswerOptions.performItemClick(lstAnswerOptions, Integer.parseInt(currQuestion.get_answer()), lstAnswerOptions.getItemIdAtPosition(Integer.parseInt(currQuestion.get_answer())));
        			lstAnswerOptions.setEnabled(false);
        			break;
        		// Types 1 and 2 get no earlier answer shown again; only Save is disabled.
        		case 1: 
        			break;
        		case 2:        			
        			break;
        		case 3:
        			txtTypeAnswer.setText(currQuestion.get_answer());
        			txtTypeAnswer.setEnabled(false);
        			break;
        		}
	        } else {
	        	// An unanswered question has Save and both input widgets enabled.
	        	btnSaveAnswer.setEnabled(true);
	        	lstAnswerOptions.setEnabled(true);
	        	txtTypeAnswer.setEnabled(true);
	        }
        	// An image fragment is embedded only when the series is non-null and non-empty;
        	// otherwise its container is hidden.
        	if(currQuestion.get_series() != null && currQuestion.get_series().size() != 0){
        		loadFragment(currQuestion.get_questionType());
        	} else {
        		this.getView().findViewById(R.id.fragment_container).setVisibility(View.GONE);
        	}
        	
    	} else {
    		// The question label is left as the layout set it, since no question text is
    		// available.
    		lstAnswerOptions.setVisibility(View.GONE);
			txtTypeAnswer.setVisibility(View.GONE);
			lblMarkImage.setVisibility(View.GONE);
    		btnSaveAnswer.setVisibility(View.GONE);
    	}
    }
}
