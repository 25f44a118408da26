package com.velvetec.tabs.mytc.listAdapters;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list made of sections: each section is one header row with its label, then the rows of its own
 * adapter. Sections are added before the adapter is given to the list and are never merged, so a
 * label (which may be null) can repeat.
 */
public class MyTCListAdapter extends BaseAdapter {

	private ArrayList<String> labels = new ArrayList<String>();
	private ArrayList<Adapter> sections = new ArrayList<Adapter>();
	private LayoutInflater inflater;
	private int headerLayout;

	public MyTCListAdapter(Context context) {
		this(context, R.layout.list_header);
	}

	// The header layout's root must be a TextView.
	protected MyTCListAdapter(Context context, int headerLayout) {
		inflater = LayoutInflater.from(context);
		this.headerLayout = headerLayout;
	}

	public void addSection(String label, Adapter adapter) {
		labels.add(label);
		sections.add(adapter);
	}

	/**
	 * Where a list position falls: {section index, row in that section's adapter}, row -1 being
	 * the section's header.
	 */
	private int[] locate(int position) {
		int section = 0;
		while (position > sections.get(section).getCount()) {
			position -= sections.get(section).getCount() + 1;
			section++;
		}
		return new int[] { section, position - 1 };
	}

	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections) {
			count += 1 + adapter.getCount();
		}
		return count;
	}

	// A header gives its label; a row gives the object its section adapter shows.
	public Object getItem(int position) {
		int[] place = locate(position);
		if (place[1] < 0) {
			return labels.get(place[0]);
		}
		return sections.get(place[0]).getItem(place[1]);
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	// Headers cannot be clicked.
	public boolean isEnabled(int position) {
		return locate(position)[1] >= 0;
	}

	// Type 0 is the header; each section then has its own range, so a recycled row only goes
	// back to the adapter that made it.
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter adapter : sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	public int getItemViewType(int position) {
		int[] place = locate(position);
		if (place[1] < 0) {
			return 0;
		}
		int type = 1;
		for (int i = 0; i < place[0]; i++) {
			type += sections.get(i).getViewTypeCount();
		}
		return type + sections.get(place[0]).getItemViewType(place[1]);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] place = locate(position);
		if (place[1] >= 0) {
			return sections.get(place[0]).getView(place[1], convertView, parent);
		}
		TextView header = (TextView) convertView;
		if (header == null) {
			header = (TextView) inflater.inflate(headerLayout, parent, false);
		}
		header.setText(labels.get(place[0]));
		return header;
	}
}
