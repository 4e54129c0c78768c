package com.garlevel.MailViewer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * The mail servers src/test/resources/mail/start-mail-servers.sh starts: POP3 on 127.0.0.1:110 and
 * SMTP on 127.0.0.1:25, with the mailbox mailtest (password mailtest, mailtest@localhost).
 */
public class MailServers
{
	public static boolean running()
	{
		try(Socket pop3 = new Socket("127.0.0.1", 110); Socket smtp = new Socket("127.0.0.1", 25))
		{
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/** Takes every message out of the mailbox, in the order it holds them. */
	public static List<MimeMessage> takeAll() throws Exception
	{
		Store store = Session.getInstance(new Properties()).getStore("pop3");
		store.connect("127.0.0.1", 110, "mailtest", "mailtest");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		List<MimeMessage> messages = new ArrayList<MimeMessage>();
		for(Message message : inbox.getMessages())
		{
			messages.add(new MimeMessage((MimeMessage) message));
			message.setFlag(Flags.Flag.DELETED, true);
		}
		inbox.close(true);
		store.close();
		return messages;
	}
}
