/* Stands in for the messaging SDK's SMTP client (netscape.messaging.smtp): the callbacks SMTPClient makes
 * with each reply (code and text) when it processes the replies; error gets every reply from 400 up. */
package netscape.messaging.smtp;

public interface ISMTPSink
{
	void connect(int iCode, StringBuffer bufResponse);
	void ehlo(int iCode, StringBuffer bufResponse);
	void ehloComplete();
	void mailFrom(int iCode, StringBuffer bufResponse);
	void rcptTo(int iCode, StringBuffer bufResponse);
	void data(int iCode, StringBuffer bufResponse);
	void send(int iCode, StringBuffer bufResponse);
	void quit(int iCode, StringBuffer bufResponse);
	void error(int iCode, StringBuffer bufResponse) throws SMTPServerException;
}
