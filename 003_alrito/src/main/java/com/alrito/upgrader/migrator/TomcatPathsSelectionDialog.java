/*
 * Shows a Swing window in which the user picks a source Tomcat 9 folder and a target Tomcat 10
 * folder. The fields start with the given defaults, or with fixed Windows install paths when those
 * are null or empty. The window is built later on the event dispatch thread, so the method returns
 * at once. The chosen paths reach the caller only through the callback, and only on OK; Cancel or
 * closing the window calls nothing. Each Browse button opens selectFolder, which fills its field
 * from a directory chooser.
 */
package com.alrito.upgrader.migrator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class TomcatPathsSelectionDialog {

    public static void promptForTomcatsFoldersSelection(String defaultTomcat9Path, String defaultTomcat10Path, BiConsumer<String, String> callback) {
        SwingUtilities.invokeLater(() -> {
            var frame = new JFrame("Select Tomcat Folders");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setSize(800, 200);

            var panel = new JPanel(new GridBagLayout());
            var constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(5, 10, 5, 10);

            var tomcat9PathField = new JTextField(40);
            var tomcat10PathField = new JTextField(40);
            var tomcat9Default = defaultTomcat9Path;
            if(defaultTomcat9Path == null || defaultTomcat9Path.isEmpty())
                tomcat9Default = "C:\\Program Files\\Apache Software Foundation\\Tomcat 9.0";
            var tomcat10Default = defaultTomcat10Path;
            if(defaultTomcat10Path == null || defaultTomcat10Path.isEmpty())
                tomcat10Default = "C:\\Program Files\\Apache Software Foundation\\Tomcat 10.1";
            tomcat9PathField.setText(tomcat9Default);
            tomcat10PathField.setText(tomcat10Default);

            var tomcat9Button = new JButton("Browse ...");
            var tomcat10Button = new JButton("Browse ...");
            var okButton = new JButton("OK");
            var cancelButton = new JButton("Cancel");

            tomcat9Button.addActionListener(e -> selectFolder(tomcat9PathField, "Please select tomcat 9 (SOURCE) path"));

            tomcat10Button.addActionListener(e -> selectFolder(tomcat10PathField, "Please select tomcat 10 (TARGET) path"));

            // Both fields are read before the frame is disposed, and their raw text is passed on
            // unchecked. The callback runs on the event dispatch thread.
            okButton.addActionListener(e -> {
                var tomcat9Path = tomcat9PathField.getText();
                var tomcat10Path = tomcat10PathField.getText();
                frame.setVisible(false);  // Hide the frame
                frame.dispose();          // Release its resources
                callback.accept(tomcat9Path, tomcat10Path);
            });

            cancelButton.addActionListener(e -> {
                frame.setVisible(false);  // Hide the frame
                frame.dispose();          // Release its resources
            });

            // Rows 0 and 1 hold a label, field and Browse button, and rows 2 and 3 hold OK and
            // Cancel across all three columns. GridBagLayout copies the constraints on each add,
            // so one object can be changed between adds, and the gridwidth of 3 set for OK still
            // applies to Cancel.
            constraints.gridx = 0;
            constraints.gridy = 0;
            panel.add(new JLabel("Tomcat 9 (SOURCE):"), constraints);
            constraints.gridx = 1;
            panel.add(tomcat9PathField, constraints);
            constraints.gridx = 2;
            panel.add(tomcat9Button, constraints);

            constraints.gridx = 0;
            constraints.gridy = 1;
            panel.add(new JLabel("Tomcat 10 (TARGET):"), constraints);
            constraints.gridx = 1;
            panel.add(tomcat10PathField, constraints);
            constraints.gridx = 2;
            panel.add(tomcat10Button, constraints);

            constraints.gridx = 0;
            constraints.gridy = 2;
            constraints.gridwidth = 3;
            panel.add(okButton, constraints);
            constraints.gridy = 3;
            panel.add(cancelButton, constraints);

            frame.add(panel);
            frame.setVisible(true);
        });
    }

    /**
     * The typed path is walked up to its nearest existing ancestor, so the chooser opens somewhere
     * real. For example, a missing "...\Tomcat 10.1" under an existing parent opens at that parent
     * with nothing preselected. An existing folder is both the start point and the preselection.
     */
    public static void selectFolder(JTextField textField, String title) {
        File selected = new File(textField.getText());
        while (!selected.exists() && selected.getParentFile() != null)
            selected = selected.getParentFile();
        var fileChooser = new JFileChooser(selected.getAbsolutePath());
        fileChooser.setDialogTitle(title);
        if(selected.exists())
            fileChooser.setSelectedFile(selected);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // With a null parent the dialog is not tied to the frame. The field changes only when the
        // user approves, so cancelling keeps the old text.
        int result = fileChooser.showOpenDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            var selectedFile = fileChooser.getSelectedFile();
            textField.setText(selectedFile.getAbsolutePath());
        }
    }

}
