/*
 * Prints debug messages to standard output prefixed "D: " and errors to standard error prefixed
 * "E: ".
 */
package br.com.meltevo.blackwallet.launcher.util;

public class Log {

	public static void d(String msg) {
		System.out.println("D: "+msg);
	}

	public static void e(String msg) {
		System.err.println("E: "+msg);
	}

}
