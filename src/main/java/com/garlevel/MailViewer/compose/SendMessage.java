/*
 * Delivers one message to an SMTP server by taking the client through connect, MAIL FROM, RCPT TO,
 * DATA, the body stream and QUIT, with a processResponses call after each command so the
 * SMTPTestSink callbacks run. Those callbacks set the static status to "SUCCESS"; after each step
 * status is checked and then cleared, so every step has to set it again itself. Both methods
 * return "1" on success, a message naming the step that was refused, or "0:" plus the text of an
 * IOException. Once the client exists, both disconnect it on every exit path.
 */
package com.garlevel.MailViewer.compose;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import netscape.messaging.smtp.SMTPClient;

public class SendMessage{

    /**
     * Written by the SMTPTestSink callbacks and read here after each command. Because it is
     * static, one value is shared by every SendMessage and every sink.
     */
    static String status=null;

    /**
     * submitfile must name a file that already holds the complete message, headers and body,
     * because its contents are sent as the message data after DATA.
     */
    public String transmitMessage (String smtp_addr,String smtp_port,String frm,String to,String submitfile){

		String ret="1";
		SMTPClient smtp = null;
                try{
                    // Create SMTP client
                    SMTPTestSink sink = new SMTPTestSink();
                    smtp = new SMTPClient(sink);

                    // Set timeout
                    smtp.setTimeout(50000);

                    // connect to SMTP host
		    connect(smtp,smtp_addr,smtp_port);
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="could not connect to SMTP server";
			return(ret);
		    }
		    // Clearing status makes the next check fail unless that command's own callback sets
		    // "SUCCESS" again. Without this, a step whose callback never fired would pass on the
		    // previous step's value.
		    status="";
		
                    // Build new command -- this sets sender
		    smtp.mailFrom(frm,null);
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="SMTP:not a valid sender";
			return(ret);
		    }
		    status="";
		
                    // Provide recipient
		    smtp.rcptTo(to,null);
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="SMTP:recipient not valid";
			return(ret);
		    }
		    status="";
		
                    // Start message data; the body stream is sent next
		    smtp.data();
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="SMTP:error sending data";
			return(ret);
		    }
		    status="";

		
                    // Open stream for input message
                    FileInputStream fis = new FileInputStream(submitfile);
		
                    // Send input stream to SMTP server
		    try{
			smtp.send(fis);
			smtp.processResponses();
		    }finally{
			// Closing in finally releases the file handle even when send or processResponses
			// throws.
			fis.close();
		    }
			
		    if(! status.equals("SUCCESS")){
			ret="SMTP:error while sending message";
			return(ret);
		    }
		    status="";

                    smtp.quit();
	            smtp.processResponses();

               }catch (IOException e){
               	  // The "0:" prefix marks failures reported as IOException, which keeps them apart
               	  // from the "SMTP:" texts of refused steps.
               	  ret="0:"+e.getMessage();
               }finally{
               	  // This also runs on the early returns, so a session abandoned after a refused
               	  // step is still disconnected. Errors from disconnect are ignored so they cannot
               	  // replace ret.
               	  if(smtp!=null){
               	      try{
               	          smtp.disconnect();
               	      }catch (Exception e){
               	      }
               	  }
               }
               return(ret);
    }

    /**
     * Runs the same sequence as transmitMessage, but the body comes from fis, which this method
     * reads and never closes. The caller keeps ownership of the stream and must close it.
     */
    public String transmitNotification (String smtp_addr,String smtp_port,String frm,String to,InputStream fis){

		String ret="1";
		SMTPClient smtp = null;
                try{
                    // Create SMTP client
                    SMTPTestSink sink = new SMTPTestSink();
                    smtp = new SMTPClient(sink);

                    // Set timeout
                    smtp.setTimeout(50000);
                    smtp.setChunkSize(1048576); // chunk size = 1MB

                    // connect to SMTP host
		    connect(smtp,smtp_addr,smtp_port);
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="could not connect to SMTP server";
			return(ret);
		    }
		    status="";
		
                    // Build new command -- this sets sender
		    smtp.mailFrom(frm,null);
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="SMTP:not a valid sender";
			return(ret);
		    }
		    status="";
		
                    // Provide recipient
		    smtp.rcptTo(to,null);
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="SMTP:recipient not valid";
			return(ret);
		    }
		    status="";
		
                    // Start message data; the body stream is sent next
		    smtp.data();
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="SMTP:error sending data";
			return(ret);
		    }
		    status="";
		
                    // Send input stream to SMTP server
		    smtp.send(fis);
	            smtp.processResponses();
			
		    if(! status.equals("SUCCESS")){
			ret="SMTP:error while sending message";
			return(ret);
		    }
		    status="";

                    smtp.quit();
	            smtp.processResponses();

               }catch (IOException e){
               	  ret="0:"+e.getMessage();
               }finally{
               	  if(smtp!=null){
               	      try{
               	          smtp.disconnect();
               	      }catch (Exception e){
               	      }
               	  }
               }
               return(ret);
    }

    /** Connects to the port given, or to the client's default SMTP port when none is given. */
    private static void connect(SMTPClient smtp,String smtp_addr,String smtp_port) throws IOException{
		// A null, empty or all-blank port uses the one-argument connect; " 2525 " is trimmed and
		// connects to port 2525.
		if(smtp_port==null || smtp_port.trim().length()==0){
			smtp.connect(smtp_addr);
		}else{
			smtp.connect(smtp_addr,Integer.parseInt(smtp_port.trim()));
		}
    }
}
