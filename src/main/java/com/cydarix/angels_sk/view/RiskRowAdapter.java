/*
 * Lists risk tags by hiding rows instead of deleting them. A parallel vector of flags marks each
 * stored tag as shown or hidden. Add, remove and clear only change these flags or append a new
 * tag. getCount counts the shown flags, and getView maps a list position to a stored index before
 * it fills in the icon, name, shortened description and criticality icon. Every mutator except
 * removeAll sends both a data-changed and an invalidated notification.
 */
package com.cydarix.angels_sk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.CONTENT_CRITICAL_LEVEL;
import com.cydarix.angels_sk.entity.TAG;

import java.util.Collection;
import java.util.Vector;

public class RiskRowAdapter extends ArrayAdapter<TAG>{

	private Vector<TAG> items;
	/**
	 * Kept index-aligned with items: entry i is true when items[i] is shown. Every method here
	 * grows or clears both vectors together.
	 */
	private Vector<Boolean> items_visibility;

	public RiskRowAdapter(Context context, int textViewResourceId, Vector<TAG> items) {
		super(context, textViewResourceId, items);
		this.items = items;

		items_visibility= new Vector<Boolean>();

		for(int i =0;i<this.items.size();i++)
			items_visibility.add(true);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.risk_list_row, null);            
		}

		// Turns the visible position into a stored index. For flags [T,F,T], position 1 maps to
		// index 2.
		position= getRealPosition(position);

		TAG o = items.get(position);
		Boolean visible = items_visibility.get(position);     

		if (o != null && visible){


			ImageView iv = (ImageView) v.findViewById(R.id.risk_listview_row_icon);
			TextView tt = (TextView) v.findViewById(R.id.risk_listview_row_name);
			TextView tt2 = (TextView) v.findViewById(R.id.risk_listview_row_description);
			ImageView iv2 = (ImageView) v.findViewById(R.id.risk_listview_row_critical);

			if (iv != null) {
				//TODO: where the label of the category is in XML and/or database?
				if(o.getRisk_attached().getCategory().getId().equals("1"))
					iv.setImageResource(R.drawable.warning);
				else if(o.getRisk_attached().getCategory().getId().equals("2"))
					iv.setImageResource(R.drawable.warning);
				else if(o.getRisk_attached().getCategory().getId().equals("3"))
					iv.setImageResource(R.drawable.warning);
				else if(o.getRisk_attached().getCategory().getId().equals("4"))
					iv.setImageResource(R.drawable.warning);
				else if(o.getRisk_attached().getCategory().getId().equals("5"))
					iv.setImageResource(R.drawable.warning);
				else if(o.getRisk_attached().getCategory().getId().equals("6"))
					iv.setImageResource(R.drawable.warning);
				else if(o.getRisk_attached().getCategory().getId().equals("ban"))
					iv.setImageResource(R.drawable.ban);
				else if(o.getRisk_attached().getCategory().getId().equals("need"))
					iv.setImageResource(R.drawable.need);
				else if(o.getRisk_attached().getCategory().getId().equals("emergency"))
					iv.setImageResource(R.drawable.emergency);
				
			}
			if (tt != null) {
				tt.setText(o.getRisk_attached().getName());
			}
			if (tt2 != null) {
				String desc=o.getRisk_attached().getDescription();
				
				// A description longer than 90 characters is cut to its first 90 plus "...". A
				// 120-character text therefore shows 93 characters.
				if(desc.length()>90)
					tt2.setText(desc.substring(0, 90)+"...");
				else
					tt2.setText(desc);
			}


			// Any level not listed falls back to the same icon as NOT_CRITICAL.
			switch(o.getRisk_attached().getCritical_level()){

			case NOT_CRITICAL:
				iv2.setImageResource(R.drawable.critical_no);
				break;
			case LOW:
				iv2.setImageResource(R.drawable.critical_low);
				break;
			case MEDIUM:
				iv2.setImageResource(R.drawable.critical_medium);
				break;
			case HIGH:
				iv2.setImageResource(R.drawable.critical_high);
				break;
			case VERY_HIGH:
				iv2.setImageResource(R.drawable.critical_very_high);
				break;
			default:
				iv2.setImageResource(R.drawable.critical_no);
				break;
			}

		}

		return v;
	}

	/**
	 * Matches by ID, not by object identity. If a tag with the same ID is already stored, only its
	 * flag is set back to true and the stored object stays. Otherwise the tag is appended with a
	 * shown flag.
	 */
	private void _add(TAG object){

		for(int i=0;i<items.size();i++){
			if(items.get(i).getID().equals(object.getID())){
				//already contained, needs to re-show
				items_visibility.remove(i);
				items_visibility.add(i, true);
				return;
			}
		}

		items.add(object);
		items_visibility.add(true);

	}

	@Override
	public void add(TAG object) {

		_add(object);

		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	@Override
	public void addAll(Collection<? extends TAG> collection) {
		for(TAG o : collection)
			_add(o);

		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	/**
	 * Hides every row but keeps the tags, so adding a tag with the same ID later shows it again
	 * without a duplicate.
	 */
	@Override
	public void clear() {

		items_visibility.clear();
		for(int i =0;i<items.size();i++){
			items_visibility.add(false);
		}

		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	@Override
	public void remove(TAG object) {

		// Only the first tag with a matching ID is hidden. An unknown ID leaves the adapter
		// unchanged and sends no notification.
		for(int i=0;i<items.size();i++){
			if(items.get(i).getID().equals(object.getID())){
				//contained, needs to be hidden
				items_visibility.remove(i);
				items_visibility.add(i, false);
				notifyDataSetChanged();
				notifyDataSetInvalidated();
				break;
			}
		}

	}

	@Override
	public int getCount() {

		int real_size= 0;

		for(int i=0;i<items_visibility.size();i++){

			if(items_visibility.get(i)==true)
				real_size++;

		}

		return real_size;
	}

	/**
	 * Counts the hidden flags up to position, then steps forward one index per hidden flag,
	 * skipping any hidden entry it lands on. For flags [F,T,F,T], position 1 has one hidden flag
	 * up to it: the first step lands on hidden index 2, the next on index 3, so it returns 3.
	 */
	public int getRealPosition(int position){


		int hElements = getHiddenCountUpTo(position);
		int diff=0;

		for(int i=0;i<hElements;i++)
		{
			diff++;
			if(items_visibility.get(position+diff)==false)
				i--;

		}

		return position+diff;
	}

	private int getHiddenCountUpTo(int location)
	{
		int count = 0;
		// Counts hidden flags from index 0 up to and including location.
		for (int i = 0; i <= location; i++)
			if (items_visibility.get(i) == false)
				count++;
		return count;
	}


	/**
	 * Empties both vectors and, unlike the other mutators, sends no notification itself.
	 */
	public void removeAll() {


		items.clear();
		items_visibility.clear();
	}
}
