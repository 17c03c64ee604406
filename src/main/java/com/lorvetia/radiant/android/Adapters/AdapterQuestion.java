/*
 * Shows one numbered row per question. Linked questions show a link button, and a linked question
 * that is still locked is drawn dimmed and disabled. At construction every unlinked question is
 * marked unlocked on the Question object itself, so the caller's objects change too. A null list
 * is replaced here by an empty list.
 */
package com.lorvetia.radiant.android.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Question;

import java.util.ArrayList;
import java.util.List;

public class AdapterQuestion extends ArrayAdapter<Question> {

	AdapterQuestion adapter;
	Context context;
	/**
	 * Public; every count, item and row lookup reads it.
	 */
	public List<Question> questions;
	int layoutResourceId;

	public AdapterQuestion(List<Question> questions, int layoutResourceId,
			Context context) {

		super(context, layoutResourceId, questions);

		if (questions == null) {
			this.questions = new ArrayList<Question>();
		} else {
			this.questions = questions;
		}
		// Unlinked questions are open from the start, drawn or not.
		for (Question q : this.questions) {
			if (!q.get_linked())
				q.set_unlocked(true);
		}

		this.context = context;
		this.layoutResourceId = layoutResourceId;

	}

	@Override
	public int getCount() {
		return questions.size();
	}

	public void replaceQuestion(Question ques) {
	}

	@Override
	public Question getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return questions.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		QuesHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			// setMinimumHeight takes pixels, so 48 here is 48 px and not density-independent.
			row.setMinimumHeight(48);

			holder = new QuesHolder();
			holder.btnLinked = (Button) row.findViewById(R.id.btnLinked);
			holder.txtQuestionNum = (TextView) row
					.findViewById(R.id.txtQuestionNum);
			row.setTag(holder);
		} else {
			holder = (QuesHolder) row.getTag();
		}

		Question q = questions.get(position);
		// The number is the position plus one; for example, the third row shows "3".
		holder.txtQuestionNum.setText(Integer.toString(position + 1));

		// A row is shown fully opaque and enabled, unless its question is linked and still locked:
		// then it is half transparent and disabled. Rows are recycled, so both are set each time.
		row.setAlpha(1);
		row.setEnabled(true);
		if (q.get_linked()) {
			holder.btnLinked.setVisibility(View.VISIBLE);

			if (!q.get_unlocked()) {
				row.setAlpha(.5f);
				row.setEnabled(false);
			}
		} else {
			holder.btnLinked.setVisibility(View.GONE);
		}

		// The link button carries the question key as its tag, for click handlers.
		holder.btnLinked.setTag(q.get_key());

		return row;
	}

	static class QuesHolder {
		TextView txtQuestionNum;
		Button btnLinked;
	}
}
