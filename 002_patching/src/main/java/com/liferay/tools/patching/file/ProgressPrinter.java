package com.liferay.tools.patching.file;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * All state is static, so only one progress display can be active at a time.
 */
public class ProgressPrinter 
{
	private static Logger logger = Logger.getLogger(ProgressPrinter.class);
	private static int totalSteps;
	/**
	 * This flag affects only printMessage and newLine. start, tick and finish print regardless of
	 * it.
	 */
	private static boolean enabled = true;
	private static volatile int current;
	private static List messages = new ArrayList();
	private static volatile int dotCount;
	private static int stepSize;
	private static volatile int percentage;
	private static boolean active;
	
	/**
	 * Starts displaying an activity indication.
	 * 
	 * @param message the message to display
	 * @param totalSteps the total number of steps for this activity
	 */
	public static void start(String message, int totalSteps)
	{
		System.out.print(message);
		ProgressPrinter.totalSteps = totalSteps;
		current = 0;
		dotCount = 0;
		// Thirty dot positions across the run, at least 1 step each. Example: with 300 steps, a
		// dot prints every 10 ticks and a percentage label every 30 ticks.
		stepSize = totalSteps/30;
		percentage = 1;
		if(stepSize == 0)
			stepSize = 1;
		active = true;
		System.out.print("[1%");
	}
	
	/**
	 * Call for each step to indicate progress. Indication may not be displayed every call.
	 */
	public static void tick()
	{
		if(!active)
			return;
		// Clamped so that extra ticks beyond the total cannot push the counter further.
		if(++current > totalSteps)
			current = totalSteps;
		// Labels stop at 90%. The remaining labels up to 100% are printed by finish.
		if(current%(stepSize * 3) == 0 && percentage < 10)
		{
			System.out.flush();
			System.out.print(percentage * 10 + "%");
			percentage++;
			dotCount = 0;
		}
		else if(current%stepSize == 0)
		{
			System.out.flush();
			System.out.print(".");
			dotCount++;
		}
	}
	
	/**
	 * Queues a log message which can be printed to the log after the progress display output.
	 * 
	 * @param msg the message to queue
	 */
	public static void queueMessage(String msg)
	{
		messages.add(msg);
	}

	/**
	 * Flush the queue of log messages and use the logger to output the messages. 
	 */
	public static void flushMessages()
	{
		for(Iterator it = messages.iterator(); it.hasNext();)
		{
			String msg = (String) it.next();
			logger.info(msg);
		}
		messages.clear();
	}
	
	/**
	 * Completes the progress display.
	 */
	public static void finish()
	{
		current = totalSteps;
		completeProgress(percentage);
		System.out.println("]");
		active = false;
	}
	
	/**
	 * Provides a simple method of writing information to the console that can be suppressed
	 * with {@link #setEnabled}.
	 * 
	 * @param resourceName the resource whose text is printed
	 */
	@SneakyThrows
	public static void printMessage(String resourceName)
	{
		if(enabled)
			FileUtil.printResource(resourceName);
	}
	
	/**
	 * Outputs a new line character if printing is enabled.
	 */
	public static void newLine()
	{
		if(enabled)
			System.out.println();
	}
	
	private static void completeProgress(int percentage)
	{
		int i = percentage;
		for(; i <= 10; i++)
		{
			// Pads each segment to two dots before its label, matching the spacing printed by
			// tick.
			if(dotCount == 0)
				System.out.print("..");
			else if(dotCount == 1)
				System.out.print(".");
			System.out.flush();
			System.out.print(i * 10 + "%");
			dotCount = 0;
		}
	}
	
	/**
	 * Sets the enabled state of the progress indication and console printing.
	 * 
	 * @param enabled true if the progress indication is to be displayed
	 */
	public static void setEnabled(boolean enabled)
	{
		ProgressPrinter.enabled = enabled;
	}
}
