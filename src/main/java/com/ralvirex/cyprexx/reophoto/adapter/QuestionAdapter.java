/*
 * Binds each Question of the caller's list to a form_ql_item row: the title in Roboto Regular and
 * a check icon shown only when isAnswered is true. The list is held by reference, so marking a
 * question answered and calling notifyDataSetChanged refreshes its icon.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.util.FontHelper;

import java.util.List;

/**
 * List adapter for a form's questions: the title, and a check mark once the question is answered.
 */
public class QuestionAdapter extends BaseAdapter {

	private List<Question> questions;
	private Context context;
	private int[] colors = new int[] { 0xffeeeeee, Color.WHITE };

	public QuestionAdapter(List<Question> questions, Context context) {
		super();
		this.questions = questions;
		this.context = context;
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public Object getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.form_ql_item, parent, false);
		}

		Question question = questions.get(position);

		TextView title = (TextView) convertView.findViewById(R.id.qliTitleTxt);
		title.setText(question.getQuestionTitle());
		title.setTypeface(FontHelper.getInstance(context).getRobotoRegular());

		// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether answered or
		// not; the visibility is set on every bind, so a recycled row never keeps a stale check.
		convertView.findViewById(R.id.qliIcon)
				.setVisibility(question.isAnswered() ? View.VISIBLE : View.INVISIBLE);

		// Even positions grey, odd positions white.
		convertView.setBackgroundColor(colors[position % colors.length]);

		return convertView;
	}
}
