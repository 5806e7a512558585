/*
 * List adapter over categories filtered by a keyword: elements holds all categories and rows holds
 * the shown ones, and every mutator reruns filter before notifying observers, so rows always
 * follows elements and keyword. Each row shows the name and an indicator that is visible only when
 * the category has subcategories.
 */
package pl.mivelio.alegratka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.mivelio.alegratka.model.Category;
import pl.renmenix.alegratka.R;

public class CategoryChooserAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * The list passed to the constructor, not a copy; removeAll and addAll change the caller's
	 * list too.
	 */
	private final ArrayList<Category> elements;
	private final ArrayList<Category> rows = new ArrayList<Category>();
	/**
	 * An empty keyword matches every name, since every string contains the empty string.
	 */
	private String keyword = "";

	public CategoryChooserAdapter(Context context, ArrayList<Category> data) {
		this.context = context;
		this.elements = data;
		// Fills rows before the first getCount so a new adapter shows all categories.
		filter();
	}

	public void removeAll() {
		elements.clear();
		filter();
		notifyDataSetChanged();
	}

	public void addAll(List<Category> categories) {
		elements.addAll(categories);
		filter();
		notifyDataSetChanged();
	}

	/** Keeps only the categories whose name contains the keyword, ignoring case. */
	public void setKeyword(CharSequence keyword) {
		// Lowercased once here while names are lowercased in filter; example: keyword "Car"
		// matches both "Cars" and "Sidecar".
		this.keyword = keyword.toString().toLowerCase();
		filter();
		notifyDataSetChanged();
	}

	private void filter() {
		rows.clear();
		for (Category category : elements) {
			if (category.getName().toLowerCase().contains(keyword)) {
				rows.add(category);
			}
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Category getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the filtered rows, so the same category gets another id after
		// the keyword changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_region, parent, false);
			// the row itself takes the clicks, as a list item
			View indicator = convertView.findViewById(R.id.category_indicator);
			indicator.setFocusable(false);
			indicator.setClickable(false);
		}
		Category category = rows.get(position);
		((TextView) convertView.findViewById(R.id.category_title)).setText(category.getName());
		// INVISIBLE keeps the indicator's space, so titles line up whether or not it is shown.
		convertView.findViewById(R.id.category_indicator).setVisibility(
				category.getSubCategories().isEmpty() ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}
}
