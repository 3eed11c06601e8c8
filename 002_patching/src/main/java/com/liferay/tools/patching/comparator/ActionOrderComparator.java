package com.liferay.tools.patching.comparator;

import java.util.Comparator;

/**
 * Puts "~remove#" entries before "~append#" entries, otherwise sorts by natural order.
 */
public final class ActionOrderComparator implements Comparator<String>
{
	@Override
	public final int compare(String first, String second)
	{
		if (first.startsWith("~remove#"))
		{
			// A "~remove#" entry sorts ahead of an "~append#" entry; every other pair, including
			// two removes, falls back to plain string order.
			if ((!second.startsWith("~remove#")) && (second.startsWith("~append#"))) {
				return -1;
			}
		}
		else if ((first.startsWith("~append#")) && (second.startsWith("~remove#"))) {
			// Mirror of the case above, so the ordering stays symmetric.
			return 1;
		}
		return first.compareTo(second);
	}
}
