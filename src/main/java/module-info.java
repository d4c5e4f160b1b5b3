/**
 * Declares the launcher module, requiring Swing, JavaFX and the JSON library and exporting its
 * four launcher packages.
 */
module bwlauncher {
	requires java.desktop;
	requires java.base;
	requires javafx.fxml;
	requires javafx.base;
	requires javafx.controls;
	requires javafx.swing;
	requires javafx.graphics;
	requires json;
	exports br.com.meltevo.blackwallet.launcher.api;
	exports br.com.meltevo.blackwallet.launcher.util;
	exports br.com.meltevo.blackwallet.launcher.controller;
	exports br.com.meltevo.blackwallet.launcher;
}
