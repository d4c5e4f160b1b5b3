/*
 * Builds the launcher's two server addresses from the launcher.host system property, falling back
 * to a fixed default host.
 */
package br.com.meltevo.blackwallet.launcher.api;

import br.com.meltevo.blackwallet.launcher.controller.HttpController;

import java.io.IOException;

public class APIRest {

	public static String getMD5OnServer() throws IOException {
		String URL = System.getProperty("launcher.host", "https://launcher-host.example") + "/api/md5";
		try {
			return HttpController.getJSON(URL).getString("md5");
		}
		catch (Exception e){
			e.printStackTrace();
			// Any failure, including a reply without an "md5" key, becomes a message-less
			// IOException after its stack trace is printed.
			throw new IOException();
		}
	}

	public static String getDownloadURL() {
		return System.getProperty("launcher.host", "https://launcher-host.example") + "/save.bw";
	}

}
