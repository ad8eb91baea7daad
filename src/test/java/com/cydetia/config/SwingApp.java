/*
 * Builds a one-window Swing program on the event thread, with a text field, a button and a label.
 * Each component gets a name that the Swing keywords use as its locator. Clicking the button sets
 * the label to "Hello " followed by the field's text, and closing the window exits the JVM.
 */
package com.cydetia.config;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The Swing application that SwingKeywordsTest packs into a jar and launches. */
public class SwingApp {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			final JFrame frame = new JFrame("SwingApp");
			frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
			final JTextField name = new JTextField(20);
			name.setName("name");
			final JLabel out = new JLabel("none");
			out.setName("out");
			final JButton go = new JButton("Go");
			go.setName("go");
			go.addActionListener(e -> out.setText("Hello " + name.getText()));
			frame.add(name);
			frame.add(go);
			frame.add(out);
			frame.pack();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		});
	}
}
