/*
 * Provides static HTTP helpers built on HttpURLConnection. Each call opens a fresh connection with
 * Connection: close, reads the whole body, and disconnects in finally. Bodies are read as UTF-8,
 * except that getString follows a charset named in Content-Type. Failures are rethrown as
 * IOException with the original message after any server error body is logged through Log.e.
 * getString alone retries, up to three attempts.
 */
package br.com.meltevo.blackwallet.launcher.controller;

import br.com.meltevo.blackwallet.launcher.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpController {

	/**
	 * Reads one char at a time until -1; callers wrap the stream in a BufferedReader, so this
	 * doesn't hit the socket per char. It doesn't close the reader.
	 */
	private static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	public static JSONObject getJSON(String url) throws IOException {
		InputStream is = null;
		HttpURLConnection c = null;
		JSONObject json = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.addRequestProperty("Connection", "close");
			is = c.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			json = new JSONObject();
			// getInputStream already throws for status 400 and above; other non-200 codes, such as
			// 204, return the empty object made above.
			if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
				json = new JSONObject(jsonText);
			}
		}
		catch (Exception e) {
			InputStream es = c.getErrorStream();
			if (es != null) {
				InputStreamReader err = new InputStreamReader(es);
				Log.e(readAll(err));
			}
			throw new IOException(e.getMessage());
		}
		finally {
			try { is.close(); }
			catch (Exception e) {}
			c.disconnect();
		}
		return json;
	}
	
	public static String getString(String url) throws IOException {
		for (int i=0; i<3; i++) {
			InputStream is = null;
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(url).openConnection();
				c.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:61.0) Gecko/20100101 Firefox/61.0");
				c.addRequestProperty("Connection", "close");
				Charset charset = Charset.forName("UTF-8");
				String contentType = c.getContentType();
				
				if (contentType != null) {
					// Example: "text/html; charset=ISO-8859-1" selects ISO-8859-1; with no match,
					// UTF-8 stays.
					Pattern pat = Pattern.compile("charset=([\\d\\w-]+)");
					Matcher m = pat.matcher(contentType);
					if (m.find())
						charset = Charset.forName(m.group(1));
				}
				
				is = c.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, charset));
				// The body is fully read before finally closes the stream and disconnects.
				return readAll(rd);
			}
			catch (Exception e) {
				Log.d("Falhou: "+url);
				// Waits a random 0 to 49 ms before the next attempt.
				int sl = (int)(50*(new Random()).nextDouble());
				try { Thread.sleep(sl); } catch (Exception e2){}
				// On the third attempt the failure is logged with any error body and rethrown, so
				// no further attempt occurs.
				if (i == 2) {
					InputStream es = c.getErrorStream();
					if (es != null) {
						InputStreamReader err = new InputStreamReader(es);
						Log.e(readAll(err));
					}
					throw new IOException(e.getMessage());
				}
			}
			finally {
				try { is.close(); }
				catch (Exception e) {}
				c.disconnect();
			}
		}
		// A fallback: every pass through the loop either returns or, on the third attempt, throws.
		throw new IOException("Retries Expired!");
	}
	
	public static JSONArray getJSONArray(String url) throws IOException {
		InputStream is = null;
		HttpURLConnection c = null;
		JSONArray tmp = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.addRequestProperty("Connection", "close");
			is = c.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			// The raw reply is logged at debug level before parsing, so malformed JSON can be seen
			// in the log.
			Log.d(jsonText);
			tmp = new JSONArray(jsonText);
		}
		catch (Exception e) {
			InputStream es = c.getErrorStream();
			if (es != null) {
				InputStreamReader err = new InputStreamReader(es);
				Log.e(readAll(err));
			}
			throw new IOException(e.getMessage());
		}
		finally {
			try { is.close(); }
			catch (Exception e) {}
			c.disconnect();
		}
		return tmp;
	}
	
	public static JSONObject postJSON(String url, JSONObject body) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection c = null;
		JSONObject tmp = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.addRequestProperty("Content-Type", "application/json");
			c.addRequestProperty("Connection", "close");
			// With doOutput set, writing the body makes the request a POST; the response is read
			// only after the body is flushed.
			os = c.getOutputStream();
			os.write(body.toString().getBytes(Charset.forName("UTF-8")));
			os.flush();
			is = c.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			Log.d(jsonText);
			tmp = new JSONObject(jsonText);
		}
		catch (Exception e) {
			InputStream es = c.getErrorStream();
			if (es != null) {
				InputStreamReader err = new InputStreamReader(es);
				Log.e(readAll(err));
			}
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		finally { c.disconnect(); }
		return tmp;
	}
	
	/**
	 * Same flow as postJSON, but sends and parses a JSON array.
	 */
	public static JSONArray postJSONArray(String url, JSONArray array) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection c = null;
		JSONArray tmp = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.addRequestProperty("Content-Type", "application/json");
			c.addRequestProperty("Connection", "close");
			os = c.getOutputStream();
			os.write(array.toString().getBytes(Charset.forName("UTF-8")));
			os.flush();
			is = c.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			Log.d(jsonText);
			tmp = new JSONArray(jsonText);
		}
		catch (Exception e) {
			InputStream es = c.getErrorStream();
			if (es != null) {
				InputStreamReader err = new InputStreamReader(es);
				Log.e(readAll(err));
			}
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		finally { c.disconnect(); }
		return tmp;
	}

}
