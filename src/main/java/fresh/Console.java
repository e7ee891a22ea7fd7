package fresh;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A debug window: each line entered is handed to the listener, and the window shows whether it
 * was handled. Closing it hands focus back to the listener.
 */
@SuppressWarnings("serial")
public class Console extends JFrame implements ActionListener {
	private ConsoleListener listener;
	private JTextArea output = new JTextArea();
	private JTextField input = new JTextField();

	public Console(ConsoleListener listenerX) {
		super("Console");
		listener = listenerX;
		output.setEditable(false);
		input.addActionListener(this);
		getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
		getContentPane().add(input, BorderLayout.SOUTH);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				listener.requestFocus();
			}
		});
		setSize(400, 250);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String text = input.getText();
		input.setText("");
		boolean handled = listener.translate(text);
		output.append("> " + text + (handled ? "\nhandled\n" : "\nnot handled\n"));
	}
}
