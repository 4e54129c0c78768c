/*
 * Modal dialog that asks for a user name and password; MainView shows it and, once it hides, reads
 * keyPressed and the trimmed name and password. OK, or Enter in either field, accepts only when
 * the name is not blank; otherwise an error box appears and the dialog stays open, while Cancel
 * hides it with keyPressed left at CANCEL.
 */
package com.garlevel.thumbnailmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PasswordDialog extends JDialog implements ActionListener
{
	private JTextField userName;
	private JPasswordField password;
	private JLabel nameLabel,passwdLabel;
	JButton ok;
	private JButton cancel;

	Box labelBox,fieldBox,rowBox,buttonRow,mainBox;

	private MainView parent;

	/**
	 * Result codes for keyPressed, which starts at CANCEL, so a dialog closed any way other than
	 * OK reads as cancelled.
	 */
	public static int OK=0, CANCEL=1;
	public int keyPressed = CANCEL;

	public PasswordDialog(MainView parent,boolean isModal)
	{
		super(parent,"User Information", isModal);
		this.parent = parent;

		nameLabel=new JLabel("Name");
		passwdLabel=new JLabel("Password");
		userName=new JTextField("",15);
		password=new JPasswordField("",15);
		ok=new JButton("Ok");
		cancel=new JButton("Cancel");

		ok.setActionCommand("ok_passwd");
		cancel.setActionCommand("cancel");

		cancel.addActionListener(this);
		ok.addActionListener(this);

		// Releasing Enter in either field acts as clicking Ok, so it goes through the same
		// validation.
		KeyAdapter enterKeyListener = new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				if(e.getKeyCode()==KeyEvent.VK_ENTER)
					ok.doClick();
			}
		};
		userName.addKeyListener(enterKeyListener);
		password.addKeyListener(enterKeyListener);

		initView();
	}
	public boolean validateData()
	{
		// A name made only of spaces counts as empty.
		if(userName.getText().trim().equals(""))
		{
			JOptionPane.showMessageDialog(this, "Please specify a user name.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	/**
	 * Returns the name trimmed, so leading and trailing spaces never reach the caller.
	 */
	public String getName()
	{
		return(userName.getText().trim());
	}
	public String getPassword()
	{
		// The password is trimmed the same way as the name.
		return(new String(password.getText()).trim());
	}
	/**
	 * Labels and fields sit in two parallel vertical boxes, so each label lines up with its field
	 * by order, and glue spaces out the rows and buttons.
	 */
	public void initView()
	{
		labelBox=Box.createVerticalBox();
		labelBox.add(nameLabel);
		labelBox.add(Box.createVerticalGlue());
		labelBox.add(passwdLabel);

		fieldBox=Box.createVerticalBox();
		fieldBox.add(userName);
		fieldBox.add(Box.createVerticalGlue());
		fieldBox.add(password);

		rowBox=Box.createHorizontalBox();
		rowBox.add(Box.createHorizontalStrut(20));
		rowBox.add(labelBox);
		rowBox.add(Box.createHorizontalStrut(10));
		rowBox.add(fieldBox);
		rowBox.add(Box.createHorizontalStrut(20));

		buttonRow=Box.createHorizontalBox();
		buttonRow.add(Box.createHorizontalGlue());
		buttonRow.add(ok);
		buttonRow.add(Box.createHorizontalGlue());
		buttonRow.add(cancel);
		buttonRow.add(Box.createHorizontalGlue());

		mainBox=Box.createVerticalBox();
		mainBox.add(Box.createVerticalGlue());
		mainBox.add(rowBox);
		mainBox.add(Box.createVerticalGlue());
		mainBox.add(buttonRow);
		mainBox.add(Box.createVerticalGlue());

		this.getContentPane().add(mainBox);
	}
	/**
	 * Empties both fields without changing keyPressed.
	 */
	public void clear()
	{
		userName.setText("");
		password.setText("");
	}
	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equals("cancel"))
		{
			keyPressed = CANCEL;
			setVisible(false);
		}
		// Hides the dialog only after validation passes, which returns control to the modal
		// caller.
		if(e.getActionCommand().equals("ok_passwd"))
		{
			if(validateData())
			{
				keyPressed=OK;
				setVisible(false);
			}
		}
	}
}
