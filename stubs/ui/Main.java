// Stand-in for the application class that LauncherThread.launch() loads from data/save.bw;
// the real application is not part of this project. Build its jar for the stand-in server:
//   javac -d target/app stubs/ui/Main.java && jar cf target/save.jar -C target/app .
package br.com.meltevo.blackwallet.ui;

public class Main {

	public static void main(String[] args) {
		System.out.println("Stand-in application started");
	}

}
