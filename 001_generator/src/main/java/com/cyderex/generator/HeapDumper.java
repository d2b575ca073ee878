package com.cyderex.generator;

import java.io.File;
import java.lang.management.ManagementFactory;

/**
 * Utility to perform heap dump using the JMap command line.
 * 
 */
public class HeapDumper {
	
	/**
	 * Performs an heapdump to disk.
	 */
	public static void performDump(File dumpFile) throws Throwable {
		System.gc();
		String jvmPid = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name is read as "pid@host"; the text before the last '@' is taken as the
		// process id.
		String pid = jvmPid.substring(0, jvmPid.lastIndexOf('@'));
		String javaHome = "C:/Java/jdk1.6.0_11";
		String command = javaHome + "/bin/jmap -dump:format=b,file=" + dumpFile.getAbsolutePath() + " " + pid;
		System.out.println("running command: " + command);
		Process process = Runtime.getRuntime().exec(command);
		System.out.println("Heap dump executed (" + dumpFile.getAbsolutePath() + ")");
		// The start value can never equal a real file length, so the first non-empty size never
		// ends the wait.
		long prevSize = Long.MIN_VALUE;
		// Polls every 10 s and stops once the file size is unchanged between two checks. It fails
		// if jmap has exited without writing anything. It keeps waiting while the file is empty
		// and jmap is still running.
		while (true) {
			Thread.sleep(10000);
			long size = dumpFile.length();
			if (size == 0 && !process.isAlive()) {
				throw new IllegalStateException("Heap dump not written (jmap exit code " + process.exitValue() + ")");
			}
			if (size > 0) {
				if (size == prevSize) {
					// it seems size has not been changed since last check/sleep -> dump ends
					// another 10seconds sleep before really exit (to let jmap process terminate)
					Thread.sleep(10000);
					break;
				}
			}
			prevSize = size;
		}
	}
	
}
