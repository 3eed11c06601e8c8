package com.liferay.tools.patching.file;

import com.liferay.tools.patching.constants.StringPool;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Asynchronous thread which collects the content of one of the system process's output streams.
 */
public class StreamGobbler extends Thread 
{
	private static Logger logger = Logger.getLogger(StreamGobbler.class);
	private IOException ioException;
	private InputStream stream;
	/**
	 * Assigned inside run, so getOutput returns "" until the thread has started reading. Read it
	 * only after join().
	 */
	private StringBuilder output;

	/**
	 * Instantiates a new stream gobbler.
	 *
	 * @param stream the stream
	 */
	public StreamGobbler(InputStream stream) 
	{
		this.stream = stream;
	}
	
	/**
	 * Gets the io exception.
	 *
	 * @return the io exception
	 */
	public final IOException getException()
	{
		return ioException;
	}
	
	/**
	 * Gets the output.
	 *
	 * @return the output
	 */
	public final String getOutput()
	{
		return (output != null ? output.toString() : "");
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override public void run() 
	{
		// The stream is drained on its own thread, so the process can keep writing while the
		// caller waits.
		try(InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(streamReader))
		{
			String line;
			output = new StringBuilder();
			while((line = bufferedReader.readLine()) != null)
			{
				output.append(line);
				// Every line, including the last, ends with StringPool.LINE_SEPARATOR whatever endings
				// the stream used.
				output.append(StringPool.LINE_SEPARATOR);
			}
		} 
		catch(IOException e)
		{
			logger.error(e);
			// Lines read before the failure stay in output.
			ioException = e;
		}
	}
}
