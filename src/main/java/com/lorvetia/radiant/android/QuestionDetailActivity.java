package com.lorvetia.radiant.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.lorvetia.radiant.android.Fragments.QuestionDetailFragment;
import com.lorvetia.radiant.android.Fragments.RADIANTImageFragment;
import com.lorvetia.radiant.android.TouchListeners.TouchListener;
import com.lorvetia.radiant.shared.Question;

/**
 * An activity representing a single Question detail screen. This activity is
 * only used on handset devices. On tablet-size devices, item details are
 * presented side-by-side with a list of items in a {@link QuestionListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link QuestionDetailFragment}.
 */
public class QuestionDetailActivity extends RADIANTActivity implements RADIANTImageFragment.FragmentCallbackListener,
																	   QuestionDetailFragment.QuestionAnsweredListener,
																	   TouchListener.OnLongPressListener{
	
	String TAG = "QuestionDetailActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_detail);

		// Hide the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(false);
		// Leaves the action bar without a title on this screen.
		setTitle("");
		
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Forwards the caller's item_id unchanged. It is the same key QuestionListActivity
			// uses for the fragment in two-pane mode.
			arguments.putString("item_id",
					getIntent().getStringExtra("item_id"));
			QuestionDetailFragment fragment = new QuestionDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.question_detail_container, fragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;
		switch(id){
			case android.R.id.home:
				// Consume the Home button without navigating.
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Image and long-press callbacks are accepted but cause no action on this screen.
	 */
	@Override
	public void fragmentCallback(String location, String group) {
	}

	@Override
	public void questionAnswered(Question q) {
		// get_answered() must be non-null here, since toString() is called on it.
		Log.e(TAG,q.get_answered().toString());
		Intent answered = new Intent();
        // The list activity reads this back under the same AnsweredQuestion key, using the
        // quesAnswered request code. Question travels as a Serializable extra.
        answered.putExtra("AnsweredQuestion", q);
        setResult(RESULT_OK, answered);
        // Finishing returns to the list, which then moves to the next unanswered question.
        finish();
	}
	@Override
	public void onLongPressListener() {
		
	}
	

}
