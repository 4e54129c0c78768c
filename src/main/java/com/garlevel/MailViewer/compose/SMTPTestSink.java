/*
 * Receives the SMTP client's reply callbacks for SendMessage. The connect, EHLO, MAIL FROM, RCPT
 * TO, DATA, send, RSET, NOOP and QUIT callbacks set the shared static SendMessage.status to
 * "SUCCESS", and SendMessage reads it after each processResponses call. A server error reply
 * becomes an SMTPServerException instead, so status keeps whatever value SendMessage last set. The
 * BDAT, EXPN, HELP and VRFY callbacks leave status unchanged.
 */
package com.garlevel.MailViewer.compose;

import java.util.Vector;

import netscape.messaging.smtp.ISMTPSink;
import netscape.messaging.smtp.SMTPServerException;

/*
 * Sink that records the result of the commands executed by the
 * SMTPClient in SendMessage.status; server errors are thrown.
 */
public class SMTPTestSink implements ISMTPSink {

    /**
     * Holds each EHLO response line in arrival order. It is created on the first ehlo callback, so
     * it stays null if the server never answers EHLO.
     */
    Vector m_extendedList;

    SMTPTestSink() {

    }

    // ISMTPSink overrides
    public void bdat(int      iCode,
		     StringBuffer  bufResponse) {
               
	       
    }

    public void connect(int      iCode,
			StringBuffer  bufResponse) {
		SendMessage.status="SUCCESS";
    }

    public void data(int      iCode,
		     StringBuffer  bufResponse) {

		SendMessage.status="SUCCESS";
    }

    public void ehlo(int      iCode,
		     StringBuffer  bufResponse) {
              
        if(m_extendedList == null)
                    m_extendedList = new Vector();
        m_extendedList.addElement(bufResponse.toString());
	SendMessage.status="SUCCESS";
    }

    public void ehloComplete() {
        
	SendMessage.status="SUCCESS";
    }

    /**
     * The exception carries the server's reply text out through the client call that dispatched
     * this callback, so the caller's status check for that step is never reached.
     */
    public void error(int      iCode,
			     StringBuffer  bufResponse)
						    throws SMTPServerException {

			throw new SMTPServerException(bufResponse.toString());


    }

    public void expand(int      iCode,
		       StringBuffer  bufResponse) {

    }

    public void expandComplete() {
    }

    public void help(int      iCode,
		     StringBuffer  bufResponse) {
    }

    public void helpComplete() {
    }

    public void mailFrom(int      iCode,
			 StringBuffer  bufResponse) {

		SendMessage.status="SUCCESS";
    }

    public void noop(int      iCode,
			  StringBuffer  bufResponse) {

		SendMessage.status="SUCCESS";
    }

    public void quit(int      iCode,
		     StringBuffer  bufResponse) {
	SendMessage.status="SUCCESS";
    }

    public void rcptTo(int      iCode,
		       StringBuffer  bufResponse) {

		SendMessage.status="SUCCESS";
    }


    public void reset(int      iCode,
		      StringBuffer  bufResponse) {

		SendMessage.status="SUCCESS";
    }

    public void send(int      iCode,
		     StringBuffer  bufResponse) {
	SendMessage.status="SUCCESS";
    }

    public void sendCommand(int      iCode,
			     StringBuffer  bufResponse) {
	SendMessage.status="SUCCESS";
    }

    public void sendCommandComplete() {
    }

    public void verify(int      iCode,
		       StringBuffer  bufResponse) {
    }
}
