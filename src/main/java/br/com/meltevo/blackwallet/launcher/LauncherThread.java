/*
 * Keeps the local application jar in step with the server and then starts it, all on a background
 * thread. It fetches the expected MD5, hashes data/save.bw, downloads a new copy when the two
 * differ, and checks the hash again. It then loads the jar's UI Main class in a new class loader.
 * Progress goes to the shared status label, and any failure shows a modal error dialog and then
 * exits with status 1.
 */
package br.com.meltevo.blackwallet.launcher;

import br.com.meltevo.blackwallet.launcher.api.APIRest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;

import javafx.fxml.FXMLLoader;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LauncherThread extends Thread {
	
	File jarFile = new File("data", "save.bw");
	JLabel l_status;
	JFrame frame;
	
	LauncherThread(JFrame frame, JLabel l_status) {
		this.l_status = l_status;
		this.frame = frame;
	}
	
	@Override
	public void run() {
		try {
			String md5 = APIRest.getMD5OnServer();
			// A missing or unreadable file yields an empty string, so a first run normally takes
			// the update branch.
			String localmd5 = getCurrentMD5();
			System.out.println("S:"+md5);
			System.out.println("L:"+localmd5);
			//Compare md5
			if (md5.equals(localmd5))
				launch();
			else {
				//update
				update();
				//Compare md5 of the downloaded file before running it
				if (!md5.equals(getCurrentMD5()))
					throw new IOException("MD5 mismatch after update");
				// A failed or non-200 download leaves the old or absent file in place, so the
				// check above throws before any launch.
				launch();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			showMessage("Ocorreu um erro inesperado. Por favor, verifique sua conexão e tente novamente mais tarde.");
			System.exit(1);
		}
	}
	
	private void launch() {
		frame.setVisible(false);
		try {
		    // The parent is the loader FXMLLoader uses by default, so classes the jar lacks, such
		    // as JavaFX, resolve through it.
		    URLClassLoader classLoader = new URLClassLoader(new URL[] {jarFile.toURI().toURL()}, FXMLLoader.getDefaultClassLoader());  
		    Thread.currentThread().setContextClassLoader(classLoader);
		    Class mainClass = Class.forName("br.com.meltevo.blackwallet.ui.Main", true, classLoader);
		    Object object = mainClass.newInstance();
		    Method mainMethod = mainClass.getMethod("main", String[].class);
		    // Wrapping null in an Object[] passes it as the single String[] argument; the instance
		    // is ignored for a static method.
		    mainMethod.invoke(object, new Object[] {null});
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.exit(0);
	}
	
	private void update() {
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		long total = 0;
		try {
			conn = (HttpURLConnection) new URL(APIRest.getDownloadURL()).openConnection();
			if( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				long fileLength = conn.getContentLengthLong();
				is = conn.getInputStream();
				os = new FileOutputStream(jarFile);
				byte[] data = new byte[1024*10];
				int count;
				while ((count = is.read(data, 0, data.length)) > 0) {
					total += count;
					os.write(data, 0, count);
					// Example: 5120 of 10240 bytes shows 50.00%; an unknown length of -1 shows the
					// plain text.
					setStatus(fileLength > 0 ? String.format("Atualizando... %.2f%%", 100.0*total/fileLength) : "Atualizando...");
				}
				os.flush();
			}
		}
		catch (IOException e) { e.printStackTrace(); }
		finally { try { os.close(); } catch(Exception e) {} try { is.close(); } catch(Exception e) {} try { conn.disconnect();} catch(Exception e) {} }
	}
	
	private String getCurrentMD5() {
		// Creating the data directory here lets update's FileOutputStream create the file later.
		if (!jarFile.exists())
			jarFile.getParentFile().mkdirs();
		String md5 = "";
		InputStream is = null;
		try {
			is = new FileInputStream(jarFile);
			MessageDigest digest = MessageDigest.getInstance("md5");
			int n = 0;
			byte[] buffer = new byte[4096];
			while ((n = is.read(buffer, 0, buffer.length)) > 0) {
				digest.update(buffer, 0, n);
			}
			byte[] hash = digest.digest();
			// Signum 1 keeps the value positive, and 32-digit padding keeps leading zero bytes, so
			// the lowercase text compares exactly in run.
			md5 = String.format("%032x", new BigInteger(1, hash));
		}
		catch (Exception e) { e.printStackTrace(); }
		finally { try { is.close(); } catch (Exception e) {} }
		return md5;
	}
	
	private void showMessage(String txt) {
		JOptionPane.showMessageDialog(null, txt, "Ops!", JOptionPane.ERROR_MESSAGE);
	}
	
	private void setStatus(String txt) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				l_status.setText(txt);
			}
		});
	}
	
}
