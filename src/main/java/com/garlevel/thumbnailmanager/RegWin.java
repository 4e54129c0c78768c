/*
 * Builds three labelled text fields in a three-by-two grid, with Ok and Cancel buttons below, and
 * listens to both buttons itself. Cancel hides the dialog at once, while Ok hides it only after
 * validateData accepts the fields, and sets keyPressed first so the caller can tell the two apart
 * once setVisible returns. The fields are read only through getData, which trims each value and
 * builds a CabinetInfo from them.
 */
package com.garlevel.thumbnailmanager;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal prompt for the cabinet to register: its name and the address of its server. After
 * setVisible returns, the caller reads keyPressed and then getData, and disposes the dialog.
 */
public class RegWin extends JDialog implements ActionListener
{
	private JTextField cabinetName, jtsIp, jtsPort;
	private JButton ok, cancel;

	public static int OK=0, CANCEL=1;
	/**
	 * Defaults to CANCEL, so closing the window without a button counts as cancel.
	 */
	public int keyPressed = CANCEL;

	public RegWin(MainView parent, boolean isModal)
	{
		super(parent, "Register Cabinet", isModal);

		cabinetName = new JTextField("", 15);
		jtsIp = new JTextField("", 15);
		jtsPort = new JTextField("", 15);
		ok = new JButton("Ok");
		cancel = new JButton("Cancel");
		ok.setActionCommand("ok_register");
		cancel.setActionCommand("cancel");
		ok.addActionListener(this);
		cancel.addActionListener(this);

		JPanel fields = new JPanel(new GridLayout(3, 2, 10, 10));
		fields.add(new JLabel("Cabinet Name"));
		fields.add(cabinetName);
		fields.add(new JLabel("Server IP"));
		fields.add(jtsIp);
		fields.add(new JLabel("Server Port"));
		fields.add(jtsPort);
		// Capping the grid at its preferred size stops the vertical box from stretching the fields
		// when the dialog grows, so the glue around it takes up the extra space.
		fields.setMaximumSize(fields.getPreferredSize());

		Box rowBox = Box.createHorizontalBox();
		rowBox.add(Box.createHorizontalStrut(20));
		rowBox.add(fields);
		rowBox.add(Box.createHorizontalStrut(20));

		Box buttonRow = Box.createHorizontalBox();
		buttonRow.add(Box.createHorizontalGlue());
		buttonRow.add(ok);
		buttonRow.add(Box.createHorizontalGlue());
		buttonRow.add(cancel);
		buttonRow.add(Box.createHorizontalGlue());

		Box mainBox = Box.createVerticalBox();
		mainBox.add(Box.createVerticalGlue());
		mainBox.add(rowBox);
		mainBox.add(Box.createVerticalGlue());
		mainBox.add(buttonRow);
		mainBox.add(Box.createVerticalGlue());
		getContentPane().add(mainBox);
		// Pressing Enter fires Ok, which goes through the same validation in actionPerformed.
		getRootPane().setDefaultButton(ok);
	}

	/**
	 * Name and IP must not be blank, and the port must be a number.
	 */
	public boolean validateData()
	{
		String error = null;
		// The checks run in order and stop at the first failure, so only one message shows; trim
		// makes a value of only spaces count as blank.
		if(cabinetName.getText().trim().equals(""))
			error = "Please specify a cabinet name.";
		else if(jtsIp.getText().trim().equals(""))
			error = "Please specify the server IP.";
		else
		{
			try
			{
				// The parsed value is thrown away, since this only checks the text: " 8080 "
				// passes after trim, while "80a" or an empty port fails.
				Integer.parseInt(jtsPort.getText().trim());
			}
			catch(NumberFormatException e)
			{
				error = "Please specify the server port as a number.";
			}
		}
		if(error != null)
			JOptionPane.showMessageDialog(this, error, "Error", JOptionPane.ERROR_MESSAGE);
		return error == null;
	}

	public CabinetInfo getData()
	{
		// This parses the port again, so it needs validateData to have accepted it; otherwise it
		// throws NumberFormatException.
		return new CabinetInfo(jtsIp.getText().trim(), Integer.parseInt(jtsPort.getText().trim()), cabinetName.getText().trim());
	}

	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equals("cancel"))
		{
			keyPressed = CANCEL;
			setVisible(false);
		}
		// When validation fails, validateData has already shown its error, and the dialog stays
		// open with keyPressed unchanged.
		if(e.getActionCommand().equals("ok_register") && validateData())
		{
			keyPressed = OK;
			setVisible(false);
		}
	}
}
