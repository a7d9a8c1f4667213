/*
 * A list adapter that keeps its own list of DiagDispFmt entries and builds each row from the
 * diag_list layout. add casts each item to DiagDispFmt, so any other type throws
 * ClassCastException, and the item also goes into the superclass's list. getCount and getItem read
 * the private list. getView inflates a new row on each call and fills four text fields only for
 * entries whose type is 1. Rows of any other type keep the layout's own text.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DiagArrayAdapter extends ArrayAdapter {
	
	public Context context;
	public LayoutInflater inflater;

	/**
	 * getCount and getItem read this list. add puts each entry here and into the superclass's
	 * list, so both stay the same length.
	 */
	private List<DiagDispFmt> arrayList = new ArrayList<DiagDispFmt>();

	/**
	 * These fields are overwritten on every getView call and hold only the last row's views.
	 */
	private TextView dateView, nameView, pkgView, stateView;

	@Override
	public void add(Object content) {
		DiagDispFmt diagEntry = (DiagDispFmt) content;
		arrayList.add(diagEntry);
		super.add(content);
	}

	public DiagArrayAdapter(Context context, int textViewResourceId) {
		super(context, R.layout.diag_list);
		this.context = context;
		// The inflater comes from the context passed to super, and getView uses it to build every
		// row.
		this.inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	private void addItem(DiagDispFmt fmt) {
		arrayList.add(fmt);
		super.add(fmt);
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}

	private DiagDispFmt getItemAt(int index) {
		return arrayList.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DiagDispFmt entry = getItemAt(position);
		// A new row is inflated for each position, and convertView is not reused.
		View view = this.inflater.inflate(R.layout.diag_list, parent, false);
		if (entry.type == 1) {
			dateView = (TextView) view.findViewById(R.id.diag_date);
			dateView.setText(entry.date);

			nameView = (TextView) view.findViewById(R.id.diag_name);
			nameView.setText(entry.name);

			pkgView = (TextView) view.findViewById(R.id.diag_pkg);
			pkgView.setText(entry.pkg);

			stateView = (TextView) view.findViewById(R.id.diag_state);
			stateView.setText(entry.state);
		} else {
		}

		return view;
	}

}
