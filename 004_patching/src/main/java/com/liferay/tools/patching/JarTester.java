/*
 * Copies each entry of a fixed JAR into a sibling file ending in ".new", reusing the source
 * manifest, and prints the elapsed seconds. Any IOException ends the run and prints its stack
 * trace.
 */
package com.liferay.tools.patching;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarTester {

	public static void main(String[] args) {
		
		try {
			
			/** Start Method Time **/
			final long startTime = System.currentTimeMillis();
			final String path = "/home/me/tmp/liferay-dxp/tomcat/webapps/ROOT/WEB-INF/shielded-container-lib/portal-impl.jar";
		
			try (JarFile jarFile = new JarFile(path)) {
		
			Manifest manifest = jarFile.getManifest();
		
			byte buffer[] = new byte[102400];
		
			// Output file
			try (JarOutputStream output = new JarOutputStream(
				new FileOutputStream(path  + ".new"), manifest)) {
		
				for (Enumeration enumeration = jarFile.entries() ; enumeration.hasMoreElements(); ) {
					JarEntry jarEntry = (JarEntry) enumeration.nextElement();
					
					// The JarOutputStream constructor already wrote the manifest, so copying it
					// again would create a duplicate entry and fail.
					if (!jarEntry.getName().equals("META-INF/MANIFEST.MF")) {
		
						try (InputStream is = jarFile.getInputStream(jarEntry)) {
		
							// Add ZIP entry to output stream.
							jarEntry.setCompressedSize(-1);
							// The compressed size was reset to -1 above so the output stream
							// recomputes it instead of trusting the source's value.
							output.putNextEntry(jarEntry);
		
							// Transfer bytes from the ZIP file to the output file
							int len;
							while ((len = is.read(buffer)) != -1) {
								output.write(buffer, 0, len);
							}
		
							output.closeEntry();
						}
					}
				}
			}
			}
			
			System.out.println("JAR File created successfully!");
			
			final long endTime = System.currentTimeMillis();
			// Converts milliseconds to seconds; for example, 2350 ms prints 2.35.
			double duration = (1.0 * (endTime - startTime)) / 1000.0;
			System.out.println(duration);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
