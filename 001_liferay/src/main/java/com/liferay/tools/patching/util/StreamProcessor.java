/*
 * Thread that drains an input stream, such as a child process's output, into a buffer, one line at
 * a time. Each line is stored followed by the platform line separator, whatever line ending the
 * stream used. The caller starts the thread and joins it before calling getOutput or getException.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.kernel.StringBundler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads a process output stream on a separate thread
 */
public class StreamProcessor extends Thread {

	public StreamProcessor(InputStream is) {
		_is = is;
	}

	public IOException getException() {
		return _ioe;
	}

	/**
	 * Returns an empty string when run has not yet created the buffer.
	 */
	public String getOutput() {
		if (_output != null) {
			return _output.toString();
		}

		return "";
	}

	@Override
	public void run() {

		try {
            try(
                InputStreamReader inputStreamReader = new InputStreamReader(_is, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {

                String line = null;

                // The buffer is created only after the reader opens, and bytes are decoded as
                // UTF-8.
                _output = new StringBundler();

                while ((line = bufferedReader.readLine()) != null) {
                    _output.append(line);
                    _output.append(StringPool.LINE_SEPARATOR);
                }
            }
		} catch (IOException ioe) {
			_log.error(ioe);

			_ioe = ioe;
		}
	}

	private static Logger _log = Logger.getLogger(StreamProcessor.class);

	private IOException _ioe;
	private InputStream _is;
	private StringBundler _output;

}
