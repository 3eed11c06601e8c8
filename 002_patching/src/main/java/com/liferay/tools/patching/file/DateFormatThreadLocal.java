/*
 * Keeps one SimpleDateFormat per thread, created lazily on each thread's first get, so DateUtil
 * can format times without sharing one formatter across threads.
 */
package com.liferay.tools.patching.file;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class DateFormatThreadLocal extends ThreadLocal
{
	/* (non-Javadoc)
	 * @see java.lang.ThreadLocal#remove()
	 */
	@Override public final void remove()
	{
	    super.remove();
	}

	/* (non-Javadoc)
	 * @see java.lang.ThreadLocal#set(java.lang.Object)
	 */
	@Override public final void set(Object arg0)
	{
	    DateFormat fmt = (DateFormat) arg0;
	    super.set(fmt);
	}

	/* (non-Javadoc)
	 * @see java.lang.ThreadLocal#get()
	 */
	@Override public final Object get()
	{
	    return (DateFormat) super.get();
	}

	/* (non-Javadoc)
	 * @see java.lang.ThreadLocal#initialValue()
	 */
	@Override protected final Object initialValue()
	{
	    // Output has minute precision and a literal Z suffix, which matches the UTC zone set next.
	    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm'Z'");
	    fmt.setTimeZone(DateUtil.utcZone);
	    return fmt;
	}
}
