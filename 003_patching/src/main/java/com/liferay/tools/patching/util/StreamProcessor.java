/*
 * Drains an input stream as UTF-8 lines on its own thread, so a caller starts it, joins it, and
 * then reads getOutput and getException. Every line, the last included, is followed by
 * StringPool.LINE_SEPARATOR. An IOException is logged and kept rather than thrown.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.constants.StringPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads the given input stream into a string on its own thread.
 */
public class StreamProcessor extends Thread {

	public StreamProcessor(InputStream is) {
		_is = is;
	}

	public IOException getException() {
		return _ioe;
	}

	public String getOutput() {
		if (_output != null) {
			return _output.toString();
		}

		return "";
	}

	@Override
	public void run() {
		try {
			try (InputStreamReader isr = new InputStreamReader(_is, "UTF-8")) {
				try (BufferedReader br = new BufferedReader(isr)) {
					String line = null;

					// The builder is created only once both readers are open. Until then, or if
					// they fail to open, getOutput returns "".
					_output = new StringBuilder();

					while ((line = br.readLine()) != null) {
						_output.append(line);
						_output.append(StringPool.LINE_SEPARATOR);
					}
				}
			}
		}
		catch (IOException ioe) {
			_log.error(ioe);

			_ioe = ioe;
		}
	}

	private static Logger _log = Logger.getLogger(
		StreamProcessor.class);

	private IOException _ioe;
	private InputStream _is;
	private StringBuilder _output;

}
