/*
 * Checks VisualContentComparator on a list written in its expected ascending order. It compares
 * every pair both ways and each item with itself.
 */
package com.cydarix.angels_sk.util;

import static org.junit.Assert.*;

import com.cydarix.angels_sk.entity.CONTENT_CRITICAL_LEVEL;
import com.cydarix.angels_sk.entity.CONTENT_PRIORITY_LEVEL;
import com.cydarix.angels_sk.entity.TextContent;
import com.cydarix.angels_sk.entity.VisualContent;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class VisualContentComparatorRulesTest
{
	/**
	 * Builds a text content with only the four fields the comparator is expected to use.
	 */
	static VisualContent c(boolean global, CONTENT_PRIORITY_LEVEL p, CONTENT_CRITICAL_LEVEL l, long time)
	{
		VisualContent v = new TextContent();
		v.setGlobalAlert(global);
		v.setPriorityLevel(p);
		v.setCriticalLevel(l);
		v.setCreation_datetime(new Date(time));
		return v;
	}

	@Test
	public void globalAlertsComeLastThenPriorityCriticalLevelAndCreationTime()
	{
		// Global alerts sort after all others. Among the rest, lower priority comes first whatever
		// the critical level or time, then lower critical level, then earlier creation; entries 1
		// and 2 differ only by times 1 and 2.
		List<VisualContent> sorted = Arrays.asList(
			c(false, CONTENT_PRIORITY_LEVEL.LOW, CONTENT_CRITICAL_LEVEL.VERY_HIGH, 9),
			c(false, CONTENT_PRIORITY_LEVEL.NORMAL, CONTENT_CRITICAL_LEVEL.LOW, 1),
			c(false, CONTENT_PRIORITY_LEVEL.NORMAL, CONTENT_CRITICAL_LEVEL.LOW, 2),
			c(false, CONTENT_PRIORITY_LEVEL.NORMAL, CONTENT_CRITICAL_LEVEL.HIGH, 0),
			c(false, CONTENT_PRIORITY_LEVEL.HIGH, CONTENT_CRITICAL_LEVEL.NOT_CRITICAL, 0),
			c(true, CONTENT_PRIORITY_LEVEL.LOW, CONTENT_CRITICAL_LEVEL.NOT_CRITICAL, 0),
			c(true, CONTENT_PRIORITY_LEVEL.HIGH, CONTENT_CRITICAL_LEVEL.NOT_CRITICAL, 0));
		VisualContentComparator cmp = new VisualContentComparator();
		for (int i = 0; i < sorted.size(); i++)
		{
			assertEquals(0, cmp.compare(sorted.get(i), sorted.get(i)));
			for (int j = i + 1; j < sorted.size(); j++)
			{
				// Each earlier entry must compare below each later one, and the reverse above, so
				// a pair out of order fails with its indexes.
				assertTrue(i + "<" + j, cmp.compare(sorted.get(i), sorted.get(j)) < 0);
				assertTrue(j + ">" + i, cmp.compare(sorted.get(j), sorted.get(i)) > 0);
			}
		}
	}
}
