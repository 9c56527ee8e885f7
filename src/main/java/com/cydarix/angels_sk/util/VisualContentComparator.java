/*
 * Orders VisualContent items: any global alert sorts after any non-alert, and otherwise items are
 * compared by priority level, then critical level, then creation datetime, in their natural order.
 */
package com.cydarix.angels_sk.util;

import com.cydarix.angels_sk.entity.VisualContent;

import java.util.Comparator;

public class VisualContentComparator implements Comparator<VisualContent>
{
	public int compare(VisualContent arg0, VisualContent arg1)
	{
		int r;
		// The same reference, including two nulls, gives 0 without calling any getter; a single
		// null argument throws.
		if(arg0 == arg1)r = 0;
		
		else if(arg0.isGlobalAlert() && !arg1.isGlobalAlert())r = 1;
		else if(arg1.isGlobalAlert() && !arg0.isGlobalAlert())r = -1;
		else
		{
			// Ordering follows compareTo of the level type; e.g. two alerts with equal priority
			// fall through to critical level.
			r = arg0.getPriorityLevel().compareTo(arg1.getPriorityLevel());
			if(r==0)
			{
				r = arg0.getCriticalLevel().compareTo(arg1.getCriticalLevel());
				if(r==0)
				{
					r = arg0.getCreationDatetime().compareTo(arg1.getCreationDatetime());
				}
			}
		}
		return r;
		
	}
}
