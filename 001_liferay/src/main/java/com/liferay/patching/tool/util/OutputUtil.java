/*
 * Console output gated by one static flag that starts enabled; setConsoleEnabled(false) silences
 * both printFile and println.
 */
package com.liferay.patching.tool.util;

import com.liferay.patching.tool.service.FileService;
import com.liferay.patching.tool.service.ServiceRegistry;

import java.io.IOException;

public class OutputUtil {

	public static void printFile(String file) throws IOException {
		if (_consoleEnabled) {
			_fileService.printFile(file);
		}
	}

	public static void println() {
		if (_consoleEnabled) {
			System.out.println();
		}
	}

	public static void setConsoleEnabled(boolean consoleEnabled) {
		_consoleEnabled = consoleEnabled;
	}

	private static boolean _consoleEnabled = true;
	/**
	 * Fetched once from ServiceRegistry when the class is initialized.
	 */
	private static FileService _fileService =
		ServiceRegistry.getFileService();

}
