/*
 * Builds the printer server's one desktop screen. It lets the user pick a printer, shows a running
 * count of printed copies, and keeps a colour-coded log of print requests. The constructor
 * registers two static methods as listeners on NamaPDFPrintUtil, so printing code can report
 * progress and request outcomes. Each listener re-posts its work with Platform.runLater and
 * changes the single shared instance's controls. Updates that arrive while that instance is still
 * null are dropped. Clicking a log row opens that entity's edit page in the system browser.
 */
package com.alrito.printingserver;

import com.alrito.common.constants.PlaceTokens;
import com.alrito.common.constants.ViewMode;
import com.alrito.common.utilities.CollectionsUtility;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.printingcommon.utils.NamaPDFPrintUtil;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.print.PrintService;

public class HomeScreen extends BorderPane {

    /**
     * The one screen that the static listeners write to; it stays null until the first call to
     * instance() finishes its constructor.
     */
    private static HomeScreen instance;
    private final ComboBox<String> printers;
    private final Button hideInTray;
    private final TextField selectedPrinter;
    private final TextArea progressMessageArea;
    private final ListView<PrintLogEntry> logListView;

    /**
     * Later calls ignore their entryPoint argument and return the screen built by the first call.
     */
    public static HomeScreen instance(PrinterServerEntryPoint entryPoint) {
        if (instance == null)
            instance = new HomeScreen(entryPoint);
        return instance;
    }

    private HomeScreen(PrinterServerEntryPoint entryPoint) {
        // The listeners are registered before the instance field is assigned, so any call that
        // arrives during construction sees null and returns without effect.
        NamaPDFPrintUtil.printProgressListener = HomeScreen::updateProgress;
        NamaPDFPrintUtil.printLogListener = HomeScreen::updateLog;
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(20);
        VBox vBox = new VBox(40);
        printers = new ComboBox<>();
        selectedPrinter = new TextField();
        progressMessageArea = new TextArea();
        logListView = new ListView<>();
        hideInTray = new Button("Hide In Tray");
        hideInTray.setOnAction(e -> entryPoint.hideApp());
        Label printersLabel = new Label("Please Select Printer");
        Label selectedPrinterLabel = new Label("Selected Printer");
        Label progressMessageLabel = new Label("Progress Message");
        // The default printer, when there is one, goes first so the combo box opens on it.
        PrintService printer = NamaPDFPrintUtil.instance().defaultPrinter();
        List<String> list = new ArrayList<>();
        if (printer != null)
            list.add(printer.getName());
        // The default is filtered out here so it is not listed twice; for example, default B with
        // available A, B, C gives the list B, A, C. With no default, every available printer is
        // kept.
        list.addAll(NamaPDFPrintUtil.instance().availablePrinters().stream().map(PrintService::getName).filter(name -> printer == null || ObjectChecker.areNotEqual(printer.getName(), name)).collect(Collectors.toList()));
        printers.getItems().addAll(list);
        printers.setValue(CollectionsUtility.getFirst(list));
        selectedPrinter.setText(printers.getValue());
        // Each choice is passed to the print utility and echoed in the read-only-looking text
        // field, so both show the same printer.
        printers.setOnAction(e -> {
            NamaPDFPrintUtil.instance().updateSelectedPrinter(printers.getSelectionModel().getSelectedItem());
            selectedPrinter.setText(printers.getSelectionModel().getSelectedItem());
        });
        grid.add(printersLabel, 0, 0);
        grid.add(printers, 1, 0);
        grid.add(selectedPrinterLabel, 0, 1);
        grid.add(selectedPrinter, 1, 1);
        grid.add(progressMessageLabel, 0, 2);
        grid.add(progressMessageArea, 1, 2);
        grid.setAlignment(Pos.CENTER);
        vBox.getChildren().addAll(grid, hideInTray);
        vBox.setAlignment(Pos.CENTER);
        setCenter(vBox);
        // Cells are reused while scrolling, so empty cells must clear both their text and their
        // colour, or a stale green or red row would remain.
        logListView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(PrintLogEntry item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                    if (item.isSuccess())
                        setStyle("-fx-background-color: #2ecc71;");
                    else
                        setStyle("-fx-background-color: #dc3545;");
                }
            }
        });
        logListView.setOnMouseClicked(event -> {
            if (logListView.getSelectionModel().isEmpty())
                return;
            final PrintLogEntry selectedItem = logListView.getSelectionModel().getSelectedItem();
            // Desktop.browse blocks the JavaFX thread under GTK, so it runs on AWT's thread
            EventQueue.invokeLater(() -> {
                try {
                    // The target address is the request's source url with the edit place token for
                    // the entity appended.
                    Desktop.getDesktop().browse(new URI(selectedItem.getFromUrl() + PlaceTokens.getEditPlaceToken(selectedItem.getEntityType(), selectedItem.getEntityId(), ViewMode.EDIT)));
                } catch (IOException | URISyntaxException e) {
                    // The checked exceptions are rethrown unchecked on the AWT thread, not on the
                    // JavaFX thread that handled the click.
                    throw new RuntimeException(e);
                }
            });
            // Clearing the selection makes a later click on blank list space hit the isEmpty
            // check, instead of reopening the last entry.
            logListView.getSelectionModel().clearSelection();
        });
        setBottom(logListView);
    }

    /**
     * Replaces the progress text with the latest total, for example "Successfully printed 3
     * copies"; it does not append.
     */
    public static void updateProgress(int totalPrintedCount) {
        if (instance == null)
            return;
        Platform.runLater(() -> instance.progressMessageArea.setText("Successfully printed " + totalPrintedCount + " copies"));
    }

    /**
     * Adds one log row for each element of the request's printParams list. All rows share the
     * request's url and the same success flag. A missing or empty list logs nothing and skips the
     * scroll.
     */
    public static void updateLog(Map<String, Object> requestBody, boolean success) {
        if (instance == null)
            return;
        Platform.runLater(() -> {
            var printParams = (List<Map<String, Object>>) requestBody.get("printParams");
            if (ObjectChecker.isEmptyOrNull(printParams))
                return;
            for (var printParam : printParams) {
                PrintLogEntry e = new PrintLogEntry();
                e.setEntityType(ObjectChecker.toStringOrEmpty(printParam.get("entityType")));
                e.setEntityCode(ObjectChecker.toStringOrEmpty(printParam.get("entityCode")));
                e.setEntityId(ObjectChecker.toStringOrEmpty(printParam.get("entityId")));
                e.setFromUrl(ObjectChecker.toStringOrEmpty(requestBody.get("url")));
                e.setSuccess(success);
                // Keep the log short by dropping the oldest half
                if (instance.logListView.getItems().size() > 100) {
                    instance.logListView.getItems().remove(0, 50);
                }
                instance.logListView.getItems().add(e);
            }
            // Scrolls to the last index so the newest entry stays in view.
            instance.logListView.scrollTo(instance.logListView.getItems().size() - 1);
        });
    }
}
