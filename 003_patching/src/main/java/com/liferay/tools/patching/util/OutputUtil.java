/*
 * Draws a console progress bar, and holds queued disclaimer messages and a console-output switch,
 * all in static state. initPercentage prints the message and an opening "[1%" and picks the step
 * size. Each add call then prints a dot or a ten-percent label. ready prints the labels still
 * missing up to 100% and the closing bracket. Disclaimers collect until printDisclaimers logs and
 * clears them.
 */
package com.liferay.tools.patching.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility methods for implementing a user friendly console output.
 *
 */
public class OutputUtil {

	public static void add() {
		if (!_set) {
			return;
		}

		// Capped at _all, so calls beyond the announced count keep hitting the last position.
		_current++;
		if (_current > _all) {
			_current = _all;
		}

		// Every third dot position gets a label instead; the first is 10%, and the cap keeps add
		// from printing past 90%.
		if (_current % (3 * _mod) == 0 && _percentage < 10) {
			System.out.flush();
			System.out.print((_percentage * 10) + "%");
			_percentage++;
			_dotCounter = 0;
		}
		else if (_current % _mod == 0) {
			System.out.flush();
			System.out.print(".");
			_dotCounter++;
		}
	}

	public static void addDisclaimer(String disclaimer) {
		_disclaimers.add(disclaimer);
	}

	public static void initPercentage(String message, int all) {
		System.out.print(message);
		_all = all;
		_current = 0;
		_dotCounter = 0;
		// Thirty dot positions span the run. With all=90, _mod is 3, so there is a dot every 3
		// calls and a label every 9. Any all below 30 gives 0, which is raised to 1 to avoid a
		// zero divisor.
		_mod = all / 30;
		_percentage = 1;

		if (_mod == 0) {
			_mod = 1;
		}

		_set = true;
		System.out.print("[1%");
	}

	public static boolean isConsoleEnabled() {
		return _consoleEnabled;
	}

	public static void printDisclaimers() {
		for (String disclaimer : _disclaimers) {
			_log.info(disclaimer);
		}

		_disclaimers.clear();
	}

	public static void printFile(String file) throws IOException {
		if (_consoleEnabled) {
			FileUtil.printFile(file);
		}
	}

	public static void println() {
		if (_consoleEnabled) {
			System.out.println();
		}
	}

	public static void ready() {
		_current = _all;
		_teardownPercentages(_percentage);
		System.out.println("]");
		_set = false;
	}

	public static void setConsoleEnabled(boolean consoleEnabled) {
		_consoleEnabled = consoleEnabled;
	}

	/**
	 * Prints each label from percentage up to 100%, first adding dots so each label follows two
	 * dots since the previous label.
	 */
	private static void _teardownPercentages(int percentage) {
		if (percentage > 10) {
			return;
		}
		if (_dotCounter == 0) {
			System.out.print("..");
		}
		else if (_dotCounter == 1) {
			System.out.print(".");
		}

		System.out.flush();
		System.out.print((percentage * 10) + "%");
		_dotCounter = 0;
		percentage++;

		_teardownPercentages(percentage);
	}

	private static Logger _log = Logger.getLogger(OutputUtil.class);

	private static int _all;
	private static boolean _consoleEnabled = true;
	private static volatile int _current;
	private static List<String> _disclaimers = new ArrayList<>();
	private static volatile int _dotCounter;
	private static int _mod;
	private static volatile int _percentage;
	private static boolean _set;

}
