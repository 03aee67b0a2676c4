/*
 * Starts a Spring Boot web server, by default on port 9494, and then the JavaFX window with a
 * system tray icon. start builds the tray menu and shows a maximized scene that holds HomeScreen.
 * showApp and hideApp rebuild the tray menu so it always offers the action opposite to the
 * window's current state, plus Exit.
 */
package com.alrito.printingserver;

import com.dustinredmond.fxtrayicon.FXTrayIcon;
import com.alrito.common.utilities.LoggingConfigurator;

import java.util.Collections;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan("com.alrito.printingserver.conrtollers")
public class PrinterServerEntryPoint extends Application {
    /**
     * Captured in start; showApp and hideApp rely on it being set.
     */
    private Stage stage;
    private MenuItem hideItem;
    private FXTrayIcon trayIcon;
    private MenuItem showItem;
    private MenuItem exitItem;

    @Override
    public void start(Stage primaryStage) throws Exception {
        doSetUp();
        stage = primaryStage;
        // AWT must not be headless for the tray icon, so this is set before FXTrayIcon is created.
        System.setProperty("java.awt.headless", "false");
        showItem = new MenuItem("Show");
        hideItem = new MenuItem("Hide");
        exitItem = new MenuItem("Exit");
        trayIcon = new FXTrayIcon(primaryStage, getClass().getResource("/images/app_icon.png"));
        trayIcon.setTrayIconTooltip("Nama Printer");
        trayIcon.setApplicationTitle("Nama Printer");
        // The window opens visible, so the first menu offers Hide and Exit; Show is added only
        // after hiding.
        trayIcon.addMenuItem(hideItem);
        trayIcon.addMenuItem(exitItem);
        trayIcon.show();
        showItem.setOnAction(e -> showApp());
        hideItem.setOnAction(e -> hideApp());
        exitItem.setOnAction(e -> closeApp());
        final Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // Passing this lets the screen's Hide In Tray button call hideApp.
        Scene scene = new Scene(HomeScreen.instance(this),
                screenBounds.getWidth(), screenBounds.getHeight());
        scene.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        primaryStage.setScene(scene);
        primaryStage.setTitle("Printer Server");
        primaryStage.setMaximized(true);
        scene.getStylesheets().add(getClass().getResource("/main.css").toExternalForm());
        primaryStage.show();
        primaryStage.getIcons().add(new Image("/images/app_icon.png"));
        // Closing the window ends the whole process, including the web server, rather than hiding
        // to the tray.
        primaryStage.setOnCloseRequest(e -> closeApp());
    }

    /**
     * Tray menu actions may come from the AWT thread, so both stage and menu changes are moved to
     * the JavaFX thread.
     */
    private void showApp() {
        Platform.runLater(() -> {
            trayIcon.clear();
            trayIcon.addMenuItem(hideItem);
            trayIcon.addMenuItem(exitItem);
            stage.show();
        });
    }

    /**
     * Clears the menu first so the Show and Hide entries never appear together.
     */
    public void hideApp() {
        Platform.runLater(() -> {
            trayIcon.clear();
            trayIcon.addMenuItem(showItem);
            trayIcon.addMenuItem(exitItem);
            stage.hide();
        });
    }

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(PrinterServerEntryPoint.class);
        // Default properties have the lowest precedence, so a port given in arguments or
        // configuration overrides 9494.
        app.setDefaultProperties(Collections.singletonMap("server.port", "9494"));
        app.run(args);
        // Runs after Spring has started, and blocks until the JavaFX application exits.
        launch(args);
    }

    private void doSetUp() {
        // Called at the start of start, before any window or tray setup.
        LoggingConfigurator.configureUsingCode(false);
    }

    private void closeApp() {
        System.exit(0);
        Platform.exit();
    }
}
