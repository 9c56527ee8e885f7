/*
 * Checks that RiskRowAdapter hides and shows rows over a backing vector of tags without dropping
 * any, and maps list positions to indexes in that vector.
 */
package com.cydarix.angels_sk.view;

import static org.junit.Assert.*;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.TAG;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RiskRowAdapterRulesTest
{
	static TAG tag(String id)
	{
		TAG t = new TAG();
		t.setID(id);
		return t;
	}

	@Test
	public void hiddenRowsAreKeptAndListPositionsSkipThem()
	{
		Vector<TAG> items = new Vector<TAG>();
		items.add(tag("a"));
		items.add(tag("b"));
		items.add(tag("c"));
		RiskRowAdapter ad = new RiskRowAdapter(RuntimeEnvironment.getApplication(), R.layout.risk_list_row, items);
		assertEquals(3, ad.getCount());
		ad.clear();
		assertEquals(0, ad.getCount());
		// clear hides every row, but the backing vector keeps its three tags.
		assertEquals(3, items.size());
		// A new TAG with ID b shows the stored b again instead of appending, so the vector stays
		// at 3 and row 0 maps to index 1.
		ad.add(tag("b"));
		assertEquals(3, items.size());
		assertEquals(1, ad.getCount());
		assertEquals(1, ad.getRealPosition(0));
		// An ID not yet in the vector is appended at index 3.
		ad.add(tag("d"));
		assertEquals("d", items.get(3).getID());
		assertEquals(2, ad.getCount());
		assertEquals(3, ad.getRealPosition(1));
		ad.remove(tag("b"));
		// Removing an ID that is not there changes nothing.
		ad.remove(tag("x"));
		assertEquals(1, ad.getCount());
		assertEquals(3, ad.getRealPosition(0));
		ad.add(tag("a"));
		assertEquals(2, ad.getCount());
		// Shown rows follow vector order, so a, added last, comes before d.
		assertEquals(0, ad.getRealPosition(0));
		assertEquals(3, ad.getRealPosition(1));
		ad.remove(tag("a"));
		ad.add(tag("c"));
		assertEquals(2, ad.getRealPosition(0));
		assertEquals(3, ad.getRealPosition(1));
	}
}
