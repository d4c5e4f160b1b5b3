/*
 * Shows a small status window and hands control to LauncherThread, which updates its label and
 * later hides the window or exits.
 */
package br.com.meltevo.blackwallet.launcher;

import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Main extends JFrame {
	
	JLabel l_status = new JLabel("Verificando atualizações...");
	
	public Main() {
		super("Black Wallet");
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 8));
		getContentPane().add(panel);
		panel.add( l_status );
		pack();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		setVisible(true);
		// The thread starts only after the label is on screen, so its status updates are visible.
		LauncherThread lt = new LauncherThread(this, l_status);
		lt.start();
	}
	
	public static void main(String[] args) {
		new Main();
	}
	
}
