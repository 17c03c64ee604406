package com.lorvetia.radiant.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.ListView;

import com.lorvetia.radiant.android.Adapters.AdapterQuestion;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Fragments.FilePickerFragment;
import com.lorvetia.radiant.android.Fragments.QuestionDetailFragment;
import com.lorvetia.radiant.android.Fragments.QuestionListFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTImageFragment;
import com.lorvetia.radiant.android.TouchListeners.TouchListener;
import com.lorvetia.radiant.shared.Question;

import java.io.File;

/**
 * An activity representing a list of Questions. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link QuestionDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link QuestionListFragment} and the item details (if present) is a
 * {@link QuestionDetailFragment}.
 * <p>
 * This activity also implements the required {@link QuestionListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class QuestionListActivity extends CloudSync
											implements QuestionListFragment.Callbacks,
														FilePickerFragment.OnFolderSelectedListener,
														RADIANTImageFragment.FragmentCallbackListener,
														QuestionDetailFragment.QuestionAnsweredListener,
														TouchListener.OnLongPressListener
{
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	ListView quesList;
	
	/**
	 * Request code for QuestionDetailActivity. onActivityResult ignores any other code.
	 */
	private final int quesAnswered = 1001;
	private final String TAG = "QuestionListActivity";
	private BroadcastReceiver filesFound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_question_list);
		
		// Registered on the application-scope broadcaster until onDestroy. When filesFound
		// arrives, recreate() rebuilds the layout and fragments.
		LocalBroadcastManager.getInstance(radiant).registerReceiver(filesFound = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Reload the activity once the image files have been found.
				QuestionListActivity.this.recreate();
			}
		}, new IntentFilter("filesFound"));

		if(findViewById(R.id.question_detail_container) != null){
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((QuestionListFragment) getSupportFragmentManager().findFragmentById(
					R.id.question_list)).setActivateOnItemClick(true);
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(radiant).unregisterReceiver(filesFound);
		super.onDestroy();
	}

	/**
	 * Callback method from {@link QuestionListFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		if(mTwoPane){
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("item_id", id);
			QuestionDetailFragment fragment = new QuestionDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.question_detail_container, fragment)
					.commit();
		} else{
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, QuestionDetailActivity.class);
			detailIntent.putExtra("item_id", id);
			// The answer returns through onActivityResult. In two-pane mode it arrives through
			// questionAnswered instead.
			startActivityForResult(detailIntent, quesAnswered);
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			case quesAnswered:
				// data is null when the detail screen closes without setResult, for example on
				// Back. Nothing is updated in that case.
				if(data != null){
					processAnsweredQuestion((Question) data.getSerializableExtra("AnsweredQuestion"));
				}
				break;
		}
	}
	
	private void processAnsweredQuestion(Question ques){
		// Keys are matched case-insensitively. Besides copying the answer, every question whose
		// get_linkedTo names the answered key is unlocked, which lets goToNextQuestion reach it.
		int i=0;
		for (Question q : getAdapter().questions){
			if(q.get_key().equalsIgnoreCase(ques.get_key()))
			{
				getAdapter().questions.get(i).set_answer(ques.get_answer());
				getAdapter().questions.get(i).set_answered(ques.get_answered());
			}
			if(q.get_linkedTo() != null){
				if(q.get_linkedTo().equalsIgnoreCase(ques.get_key())){
					q.set_unlocked(true);
				}
			}
			i++;
		}
		// The list is redrawn before advancing, so new answers and unlocked items show first.
		getAdapter().notifyDataSetChanged();
		goToNextQuestion();
	}
	
	private ListView getList(){
		if(quesList == null){
			quesList = (ListView) findViewById(android.R.id.list);
		}
		return quesList;
	}
	
	private AdapterQuestion getAdapter(){
		return (AdapterQuestion) getList().getAdapter();
	}

	/**
	 * Opens the first question that is unlocked and unanswered, in list order. performItemClick
	 * goes through the list's click handling as a tap would. The summary is built only when no
	 * such question remains.
	 */
	public void goToNextQuestion(){
		int i=0;
    	for(Question q : getAdapter().questions){
    		if(!q.get_answered() && q.get_unlocked()){
    			getList().performItemClick(getList(), i, getList().getItemIdAtPosition(i));
    			return;
    		}
    		i++;
    	}
    	
		PreferenceManager.getDefaultSharedPreferences(QuestionListActivity.this);

		// All questions answered: e-mail a summary of the answers.
		StringBuilder answers = new StringBuilder();
		// Questions are numbered from 1, while answer options are numbered from 0. For example,
		// "Question 1" is followed by options "   0: ..." and "   1: ...".
		i=1;
		for (Question q : getAdapter().questions) {

			answers.append("Question "+i+": "+q.get_questionText()+"\n");
			// Type codes are 0 single choice, 1 multiple choice, 2 image touch and 3 free text.
			// Any other code adds no type line, but the answer is still listed.
			switch(q.get_questionType()){
				case 3:
					answers.append("Type: free text\n");
					break;
				case 1:
					answers.append("Type: select all correct answers; multiple choice\n");
					answers.append("Answer Options:\n");
					int amci = 0;
					for(String ao : q.get_answerOptions()){
						answers.append("   " + amci++ + ": " + ao+"\n");
					}
					break;
				case 0:
					answers.append("Type: select single correct answer; multiple choice\n");
					answers.append("Answer Options:\n");
					int smci = 0;
					for(String ao : q.get_answerOptions()){
						answers.append("   " + smci++ + ": " + ao+"\n");
					}
					break;
				case 2:
					answers.append("Type: touch abnormality on image\n");
					break;
			}
	
			answers.append("Answer: "+q.get_answer()+"\n");
			answers.append("\n\n");
			i++;
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
		    radiant.getmCurrentUser().getUserID() + " completed " + this.getTitle());
		sendIntent.putExtra(Intent.EXTRA_TEXT, answers.toString());
		// EXTRA_EMAIL expects an array of addresses, even for a single recipient.
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getReturnEmail() });

		// The chooser lets the user pick the sending app. Nothing is sent until they act.
		startActivity(Intent.createChooser(sendIntent, "Email:"));
		
	}
	
	public String getReturnEmail(){
		// The test's return address is read from the list fragment, which both layouts hold.
		QuestionListFragment listFrag = (QuestionListFragment) getSupportFragmentManager().findFragmentById(
				R.id.question_list);
		return listFrag.currTest.get_returnEmail();
	}

	@Override
	public void onFolderSelectedListener(File folder) {
		// Image search runs in FindImagesService from the chosen folder. The filesFound receiver
		// registered in onCreate recreates the activity when that broadcast arrives.
		setProgressBarIndeterminateVisibility(true);
		
		Intent findImage = new Intent(this, FindImagesService.class);
		findImage.putExtra("startDirectory", folder);
		startService(findImage);
	}

	@Override
	public void fragmentCallback(String location, String group) {
	}

	@Override
	public void questionAnswered(Question q) {
		// In two-pane mode the detail fragment reports answers directly, with no activity result.
		processAnsweredQuestion(q);
	}

	@Override
	public void onLongPressListener() {
		
	}
}
