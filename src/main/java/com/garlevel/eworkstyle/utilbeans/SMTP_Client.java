/*
 * Wraps JavaMail to compose and send one message at a time. A connect overload stores the host,
 * port and optional credentials in props and builds a Session. startMultiPartMimeMixed or
 * startMultiPartMimeAlternative then creates the message with sender, recipients, UTF-8 subject
 * and date, plus an empty multipart. The add methods fill in recipients, bodies and attachments,
 * and endMultiPartMime sets the multipart as content, sends the message and clears session. The
 * add and end methods rely on a start call having set msg and mp.
 */
package com.garlevel.eworkstyle.utilbeans;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;


public class SMTP_Client {
	
	
	
	/**
	 * Collects the body and attachment parts between a start call and endMultiPartMime.
	 */
	Multipart mp;
	MimeMessage msg;
	Session session;
	/**
	 * The two- and four-argument-free connect overloads add keys to this same object, so an
	 * earlier key persists. For example, connect(host, port) followed by connect(host) keeps the
	 * old port.
	 */
	Properties props = new Properties();
	/**
	 * Returns the fixed user and password whenever the session asks for authentication.
	 */
	static class SMTPAuthenticator extends javax.mail.Authenticator {
		  String user;
		  String pass;
		  SMTPAuthenticator(String user, String pass) {
		   super();
		   this.user = user;
		   this.pass = pass;
		  }
		  public PasswordAuthentication getPasswordAuthentication() {
		   return new PasswordAuthentication(user, pass);
		  }
		 }
	
	public void connect(String serverAddress) {
		props.put("mail.smtp.host", serverAddress);
		// getInstance creates a new session from these properties on every call.
		session = Session.getInstance(props, null);
	}
	
	public void connect(String serverAddress,String port) {
		props.put("mail.smtp.host", serverAddress);
		props.put("mail.smtp.port", port);
		session = Session.getInstance(props,null);
	}
	

	
	/**
	 * The password comes before the username in this parameter list. A null username turns
	 * authentication off and ignores the password.
	 */
	public void connect(String serverAddress,String port, String strpassword, String strusername)
	{
		// This replaces the instance properties with new ones that fall back to the JVM system
		// properties. The host, port and auth settings written below stay local to this client.
		props = new Properties(System.getProperties());
		props.put("mail.smtp.host", serverAddress);
		props.put("mail.smtp.port", port);
		if(strusername == null) {
			session = Session.getInstance(props, null);
		} else {
			props.put("mail.smtp.auth", "true");
			Authenticator auth = new SMTPAuthenticator(strusername,strpassword);
			session = Session.getInstance(props, auth);
		}
	}
	public void connect(String serverAddress,String strpassword, String strusername)
	{
		props = new Properties(System.getProperties());
		props.put("mail.smtp.host", serverAddress);
		if(strusername == null) {
			session = Session.getInstance(props, null);
		} else {
			props.put("mail.smtp.auth", "true");
			Authenticator auth = new SMTPAuthenticator(strusername,strpassword);
			session = Session.getInstance(props, auth);
		}
	}
	private void initMailTransport(String fromID, String toID)
		throws MessagingException {
		msg = new MimeMessage(session);
		// An empty fromID calls setFrom(), which takes a default sender from the session
		// properties instead of an explicit address.
		if (!"".equals(fromID))
			msg.setFrom(new InternetAddress(fromID));
		else
			msg.setFrom();
		
		msg.setRecipients(Message.RecipientType.TO,InternetAddress.parse(toID, false));
	}
	
	public void addTo(String aMailID) throws MessagingException {
		msg.addRecipients(Message.RecipientType.TO,InternetAddress.parse(aMailID, false));
	}
	
	public void addCC(String aMailID) throws MessagingException {
		msg.addRecipients(Message.RecipientType.CC,InternetAddress.parse(aMailID, false));
	}
	
	public void addBCC(String aMailID) throws MessagingException {
		msg.addRecipients(Message.RecipientType.BCC,InternetAddress.parse(aMailID, false));
	}
	public void startMultiPartMimeMixed(String fromID, String toID,String subject) throws MessagingException {
		initMailTransport(fromID, toID);
		msg.setSubject(subject,"UTF-8");
		msg.setSentDate(new Date());
		mp = new MimeMultipart();
	}
	public void startMultiPartMimeAlternative(String fromID, String toID,String subject) throws MessagingException {
		initMailTransport(fromID, toID);
		msg.setSubject(subject,"UTF-8");
			
		msg.setSentDate(new Date());
		// In multipart/alternative the parts are versions of the same content, and mail clients
		// show the last one they can render. Add plain text before HTML.
		mp = new MimeMultipart("alternative");
	}
	
	public void addMessageBody(String stringMsg) 
		throws MessagingException {
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setText(stringMsg,"UTF-8");
		mp.addBodyPart(bodyPart);
	}
	
	public void addMessageBodyAsHtml(String html_page) throws MessagingException {
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setText(html_page,"UTF-8");
		// setText labels the part text/plain, so its header is swapped for text/html with the same
		// UTF-8 charset.
		bodyPart.removeHeader("Content-Type");
	 	bodyPart.setHeader("Content-Type","text/html;charset=UTF-8");
		mp.addBodyPart(bodyPart);
		
	}

	public void addFileAsAttachment(String filename) throws MessagingException {
		MimeBodyPart bodyPart = new MimeBodyPart();
		FileDataSource source = new FileDataSource(filename);
		bodyPart.setDataHandler(new DataHandler(source));
		// The name shown for the attachment is the whole path passed in. The two-argument overload
		// keeps the disk path and the displayed name separate.
		bodyPart.setFileName(filename);
		mp.addBodyPart(bodyPart);
		
	}


	public void addFileAsAttachment(String fullfilename,String filename) throws MessagingException {
		MimeBodyPart bodyPart = new MimeBodyPart();
		FileDataSource source = new FileDataSource(fullfilename);
		bodyPart.setDataHandler(new DataHandler(source));
		bodyPart.setFileName(filename);
		mp.addBodyPart(bodyPart);
		
	}

	 public void endMultiPartMime() throws MessagingException {
		msg.setContent(mp);
		// If sending throws MessagingException, the next line is skipped and session keeps its
		// value.
		Transport.send(msg);
		session= null;
	}
	
	

}
