/*
 * Parses one stored mail file with the Netscape MIME parser and writes its pieces as files in an
 * output directory, returning "1" on success or an error text, most of them prefixed "0::".
 * parseEntireMessageFile starts showObject, which recurses through messages, multiparts, basic
 * parts and embedded message/rfc822 parts, naming each output file by a dotted part path such as
 * "1.0" or "1.2". The first text part of a message goes into a "Main" .nmsg file that begins with
 * From/To/Subject/Date/Cc tags, a later alternative part is appended to that file, and other parts
 * are written as attachment files. The top message's headers and a reformatted Received date are
 * also handed to the caller's MessageHeaders. When the parser rejects a partial subtype,
 * handlePartialSubType reads the headers by hand and saves the raw body instead. The flags in
 * fields are not reset by parseEntireMessageFile, so a second parse on the same instance starts
 * with them already set.
 */
package com.garlevel.MailViewer.checkmessages;

import com.garlevel.MailViewer.util.MessageHeaders;
import com.garlevel.MailViewer.util.UtilityFunctions;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.messaging.mime.MIMEBasicPart;
import netscape.messaging.mime.MIMEException;
import netscape.messaging.mime.MIMEMessage;
import netscape.messaging.mime.MIMEMessagePart;
import netscape.messaging.mime.MIMEMultiPart;
import netscape.messaging.mime.MIMEParser;

/*
 This class is use for parsing the message.Parsing of message will be done according to MIME standard as in rfc822.
*/
public class NewMessageParserRecurs
{
	/**
	 * Path of the input message; handlePartialSubType opens it a second time.
	 */
	private String sMsgFile;
	/**
	 * After the constructor this always ends with the separator, so file names can be concatenated
	 * directly onto it.
	 */
	private String sOutDir;
	/**
	 * True once the Main file for the current message has been written; an embedded rfc822 part
	 * clears it so that message gets its own Main file.
	 */
	private boolean msgHeaderRead = false;
	/**
	 * Set after the first MIMEMessage's headers are read, so nested messages never overwrite the
	 * values in msgHdrs.
	 */
	private boolean topHeadersRead = false;
	/**
	 * Header tags of the most recently visited message, rebuilt from the From tag on each
	 * MIMEMessage and written at the start of its Main file.
	 */
	private String sXMLHeaders = "";
	private final int sBuffSize = 1024 * 10;
	private int messageCount = 1;
	/**
	 * One read buffer of sBuffSize (10240) bytes, shared by every part copy this instance makes.
	 */
	private byte bytData[];
	/**
	 * Set to the exception text when a multipart child cannot be fetched; parseEntireMessageFile
	 * declares a local of the same name, so this field is not what it returns.
	 */
	private String errStatus = "";
	/**
	 * Last path segment of sMsgFile; it forms part of every Main file name.
	 */
	private String mainFile = "";
	private MessageHeaders msgHdrs = null;
	/**
	 * True while the second or a later child of a multipart/alternative is being visited; it makes
	 * the next basic part append to the Main file as <Htmlcontent>, and it is cleared after one
	 * such append.
	 */
	private boolean boolAltenative = false;
	/**
	 * The error of the first part that could not be written; it fails the whole parse.
	 */
	private String writeError = null;
	private String fileSep = System.getProperty("file.separator");

	/*
	The constructor of the class to set the required values.
	Here sMsgFile is the name of the message File.
	sOutDir is the directory where the parsed data will be saved.*/
	public NewMessageParserRecurs(String sMsgFile,String sOutDir)
	{
		this.sMsgFile = sMsgFile;
		this.sOutDir = sOutDir;
		// For example "out" becomes "out/" on a system that uses "/" as the separator.
		if(!this.sOutDir.endsWith(fileSep))
		{
			this.sOutDir = this.sOutDir+fileSep;
		}
		// With no separator in the path, lastIndexOf gives -1 and mainFile is the whole string;
		// "dir/m1.msg" gives "m1.msg".
		int inx = sMsgFile.lastIndexOf(fileSep);
		mainFile = sMsgFile.substring(inx+1);
		bytData = new byte[sBuffSize];
	}

	/*
	This function does parsing the message file.
	This returns the parse status*/
	public String parseEntireMessageFile(MessageHeaders msgHdrs)
	{
		// This local shadows the field of the same name.
		String errStatus="";
		MIMEParser parser = new MIMEParser();
		this.msgHdrs = msgHdrs;
		MIMEMessage mimeMessage = null;
		InputStream msgStream = null;
		try{
			msgStream = new FileInputStream(sMsgFile);
			try{
				mimeMessage = parser.parseEntireMessage(msgStream);
			}
			catch(MIMEException mimeEx){
				msgStream.close();
                                // A partial subtype is recognised only by this exact exception
                                // text. The stream is closed first because handlePartialSubType
                                // reopens the file through RandomAccessFile.
                                if(mimeEx.getMessage().equals("Error: Unsupported Partial SubType")){
                                        return handlePartialSubType();
                                }
				return mimeEx.getMessage();
			}
			// The root path is "1". A single-part body becomes "1.0", and the children of a
			// multipart body become "1.0", "1.1" and so on.
			errStatus = showObject(mimeMessage,"1");
			// The multipart loops in showObject return "1" even when a child failed to write, so a
			// recorded write error replaces that result here.
			if(writeError != null)
				errStatus = writeError;
			msgStream.close();
		}
		catch(FileNotFoundException fileNotFoundEx){
			errStatus = "Parser:file not found::" + fileNotFoundEx.getMessage();
		}       
                catch(IOException ioEx){
			errStatus = "0::" + ioEx.getMessage();
		}
		return errStatus;
        }

	
	/*This method display all the parse messages and save it to the
	directory which is specified during constructor initialization*/
	/*This method does the actual task of parsing the message(both header as well as the body).
	This method recursively parses the multipart messages.For parsed content of this
	method to be used one must have knowledge of the MIME standards as in rfc822.*/
	private String showObject(Object data,String partName)
	{

		String retVal = "";
		MIMEMessage mimeMsg = null;
		RandomAccessFile outFileSB = null;
		// A null object gives "0", and so does a basic part that has no body stream.
		if(data == null)
			return "0";
		if(data instanceof MIMEMessage)
		{
			mimeMsg = (MIMEMessage)data;
			try{
				String fromVal = mimeMsg.getHeader("From");
				if( fromVal == null )
				{
					// The From tag starts a new sXMLHeaders string, which discards the tags of any
					// earlier message. An absent From becomes "Not Specified".
					sXMLHeaders = "<From>Not Specified</From>"; 
					fromVal = "Not Specified";
				}
				else
					sXMLHeaders ="<From>"+ fromVal + "</From>";
				// Only the outermost message fills msgHdrs, because topHeadersRead becomes true
				// further down.
				if(msgHdrs != null && !topHeadersRead)
				{
					msgHdrs.setFromFieldValue(fromVal);
				}
				String toVal = mimeMsg.getHeader("To");
				if( toVal == null )
				{
					sXMLHeaders =sXMLHeaders+ "<To>Not Specified</To>";
					toVal = "Not Specified";
				}
				else
					sXMLHeaders =sXMLHeaders +"<To>"+ toVal + "</To>";
				if(msgHdrs != null && !topHeadersRead)
				{
					msgHdrs.setToFieldValue(toVal);
				}
				String subVal = mimeMsg.getHeader("Subject");
				// A Subject that is empty or only whitespace becomes "Not Specified", and any
				// other Subject is trimmed; From and To are kept untrimmed.
				if( subVal == null || subVal.equals(""))
				{
					sXMLHeaders =sXMLHeaders + "<Subject>Not Specified</Subject>";
					subVal = "Not Specified";
				}
				else
				{
					subVal = subVal.trim();
					if(subVal.equals(""))
					{
						sXMLHeaders =sXMLHeaders + "<Subject>Not Specified</Subject>";
						subVal = "Not Specified";
					}
					else
					{
						sXMLHeaders =sXMLHeaders + "<Subject>"+ subVal + "</Subject>";
					}
				}
				if(msgHdrs != null && !topHeadersRead)
				{
					msgHdrs.setSubjectFieldValue(subVal);
				}
				String dateVal = mimeMsg.getHeader("Date");
				if(dateVal == null)
				{
					sXMLHeaders = sXMLHeaders + "<Date>Not Specified</Date>";
					dateVal = "Not Specified";
				}
				else
					sXMLHeaders =sXMLHeaders +"<Date>"+ dateVal + "</Date>";
				// msgHdrs gets its date from Received, not from Date. The text after the last ';'
				// is reformatted by getConvertedDate, and the current local time is used when
				// Received is absent or has no ';'.
				if(msgHdrs != null && !topHeadersRead)
				{
					String receivedDate = mimeMsg.getHeader("Received");

					if(receivedDate == null)
					{
						Calendar cal = Calendar.getInstance();
						// The month gets +1 because Calendar months count from zero. No field is
						// zero-padded, so 7 January at 09:05:03 prints as "7/1/<year> 9:5:3".
						receivedDate = Integer.toString(cal.get(Calendar.DATE)) + "/" +
												Integer.toString(cal.get(Calendar.MONTH)+1) + "/" +
												Integer.toString(cal.get(Calendar.YEAR)) + " " +
												Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
												Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
												Integer.toString(cal.get(Calendar.SECOND));
					}
					else
					{
						int jinx = receivedDate.lastIndexOf(";");
						if(jinx == -1)
						{
							Calendar cal = Calendar.getInstance();
							receivedDate = Integer.toString(cal.get(Calendar.DATE)) + "/" +
													Integer.toString(cal.get(Calendar.MONTH)+1) + "/" +
													Integer.toString(cal.get(Calendar.YEAR))+ " " +
													Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
													Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
													Integer.toString(cal.get(Calendar.SECOND));
						}
						else
						{
							receivedDate = receivedDate.substring(jinx+1).trim();
							receivedDate = getConvertedDate(receivedDate);
						}
					}
					msgHdrs.setDateFieldValue(receivedDate);
				}
				String cc = mimeMsg.getHeader("Cc");
				if( cc == null )
				{
					// A missing Cc gives a tag holding one space, while msgHdrs gets an empty
					// string.
					sXMLHeaders = sXMLHeaders + "<Cc>"+ " " + "</Cc>";
					cc = "";
				}
				else
					sXMLHeaders =sXMLHeaders + "<Cc>"+ cc + "</Cc>";
				if(msgHdrs != null && !topHeadersRead)
				{
					msgHdrs.setCcFieldValue(cc);
				}
				// Set before recursing, so any nested message leaves msgHdrs alone.
				topHeadersRead = true;
				data = mimeMsg.getBody(false);
				String strBuffer = "";
				// A single-part body gets ".0" added, so a plain message's text is named "1.0". A
				// multipart keeps the path, and its children add their own suffix.
				if(data instanceof MIMEBasicPart)
					retVal =  showObject(data,partName + ".0");
				else
					retVal =  showObject(data,partName);
				return retVal;
			}
			catch(MIMEException mimeEx)
			{
				return "0::" + mimeEx.getMessage();
			}
		}
		if(data instanceof MIMEBasicPart)
		{
			try{
				MIMEBasicPart mbp = (MIMEBasicPart) data;
				InputStream istream = mbp.getBodyData();
					if(istream == null)
						return "0";
				int jj = 0;
				// Each copy loop below stops when the number of bytes read equals this length.
				int messageDataLength = mbp.getMessageDataLen();
				// The first basic part of the current message becomes its Main file: the header
				// tags, then the body inside <Message> tags.
				if(!msgHeaderRead)
				{
					try{
						msgHeaderRead = true;
						// Main file created whose name is Main_<main file name>.nmsg
						outFileSB = new RandomAccessFile(sOutDir + partName + "_" + "Main_"+mainFile+".nmsg","rw");
						outFileSB.writeBytes(sXMLHeaders);
						outFileSB.writeBytes("<Message>");
						int valRead = 0;
						// The body is read in chunks of up to 10240 bytes. A 25000-byte body takes
						// reads of 10240, 10240 and 4520 bytes when each read fills the buffer.
						while(valRead != messageDataLength)
						{
							int ii = 0;
							jj = istream.read(bytData);
							outFileSB.write(bytData,ii,jj);
							valRead = valRead + jj;
						}
						outFileSB.writeBytes("</Message>");
						outFileSB.close();
					}
					catch(IllegalArgumentException iae)
					{}
					catch(IOException ioEx)
					{
						return writeFailed(outFileSB, istream, ioEx);
					}
				}
				else if(boolAltenative)
				{
					// A later alternative child was given the same partName as the first child, so
					// this opens that same Main file name.
					try{
					outFileSB = new RandomAccessFile(sOutDir + partName + "_" + "Main_"+mainFile+".nmsg","rw");
					// A newly opened RandomAccessFile starts at position 0, so this moves to the
					// end of the file and the tags are appended after the content already there.
					outFileSB.seek(outFileSB.getFilePointer() + outFileSB.length());
					outFileSB.writeBytes("<Htmlcontent>");
					int valRead=0;
					while(valRead != messageDataLength)
					{
						int ii = 0;
						jj = istream.read(bytData);
						outFileSB.write(bytData,ii,jj);
						valRead = valRead + jj;
					}
					outFileSB.writeBytes("</Htmlcontent>");
					outFileSB.close();
					// Only one basic part is appended per flag; the alternative loop sets the flag
					// again before each later child.
					boolAltenative = false;
					}
					catch(IOException ioEx)
					{
						return writeFailed(outFileSB, istream, ioEx);
					}
				}
				else
				{
					String fileName = "";
					String fileVal = "";
					boolean fileExists = false;
					// The file name is taken from the content-type "name" parameter first, and
					// otherwise from the content-disposition "filename" parameter.
					String ctype = mbp.getContentTypeParams();
					if(ctype == null)
					{
						String fileNameVal = mbp.getContentDispParams();
						if(fileNameVal != null)
						{
							int inx = fileNameVal.indexOf("filename");
							if(inx != -1)
							{
								// inx+9 skips the nine characters of "filename=". For example,
								// attachment; filename="a.pdf" gives "a.pdf", and dropping the
								// first and last character leaves a.pdf.
								fileVal=fileNameVal.substring(inx+9,fileNameVal.length());
								if(fileVal.startsWith("\""))
								{
									fileVal=fileVal.substring(1,fileVal.length()-1);
								}
								fileName = fileVal;
								fileExists = true;
							}
						}
					}
					else if(ctype.indexOf("name") == -1)
					{
						// This is the same disposition lookup as above, used when the type
						// parameters contain no "name".
						String fileNameVal = mbp.getContentDispParams();
						if(fileNameVal != null)
						{
							int inx = fileNameVal.indexOf("filename");
							if(inx != -1)
							{
								fileVal=fileNameVal.substring(inx+9,fileNameVal.length());
								if(fileVal.startsWith("\""))
								{
									fileVal=fileVal.substring(1,fileVal.length()-1);
								}
								fileName = fileVal;
								fileExists = true;
							}
						}
					}
					else
					{
						int inx = ctype.indexOf("name");
						// inx+5 skips "name=" at its first occurrence. For example, charset=x;
						// name="r.doc" gives "r.doc" and then r.doc.
						fileVal = ctype.substring(inx+5,ctype.length());
						if(fileVal.startsWith("\""))
						{
							fileVal=fileVal.substring(1,fileVal.length()-1);
						}
						fileName = fileVal;
						fileExists = true;
					}
					// When no name was found, this picks "Untitled1", "Untitled2" and so on,
					// taking the first one with no file of exactly that name directly in sOutDir.
					// It then adds the extension from the content-type lookup when that lookup
					// returns non-null.
					if(!fileExists)
					{
						int inst = 1;
						while(true)
						{
							String tFile = "Untitled" + inst;
							fileName = tFile;
							File lfile = new File(sOutDir + tFile);
							if(!lfile.exists())
							{
								break;
							}
							inst = inst + 1;
						}
						String typeStr = mbp.getContentType();
						String subType = mbp.getContentSubType();
						String newVal = UtilityFunctions.getDocExtForContentType(typeStr + "/"+ subType);
						if(newVal != null)
						{
							fileName = fileName + "." +  newVal;
						}
					}
					try{
						// getBaseFileName drops any directory part of the supplied name, so the
						// file is created directly in sOutDir as "<partPath>_<name>".
						outFileSB = new RandomAccessFile(sOutDir + partName +  "_" + getBaseFileName(fileName),"rw");
						int valRead = 0;
						while(valRead != messageDataLength)
						{
							int ii=0;
							jj = istream.read(bytData);
							outFileSB.write(bytData,ii,jj);
							valRead = valRead + jj;
						}
						outFileSB.close();
						outFileSB = null;
					}
					catch(IllegalArgumentException iae)
					{}
					catch(IOException ioEx)
					{
						return writeFailed(outFileSB, istream, ioEx);
					}
				}
				// All three write branches that finish normally reach this close of the body
				// stream.
				istream.close();
			}
			catch(MIMEException mimeEx)
			{
				// If the body cannot be read before the Main file exists, a Main file is still
				// written with the headers and an empty Message element. Its own I/O errors are
				// ignored, and the MIME error is returned.
				if(!msgHeaderRead)
				{
					try{
						msgHeaderRead = true;
						// Main file created whose name is Main_<main file name>.nmsg
						outFileSB = new RandomAccessFile(sOutDir + partName + "_" + "Main_"+mainFile+".nmsg","rw");
						outFileSB.writeBytes(sXMLHeaders);
						outFileSB.writeBytes("<Message>");
						outFileSB.writeBytes("</Message>");
						outFileSB.close();
					}
					catch(IllegalArgumentException iae)
					{}
					catch(IOException ioEx)
					{}
				}
				return "0::" + mimeEx.getMessage();
			}
			catch(IOException ioEx){return "0::" + ioEx.getMessage();}
		}
		if(data instanceof MIMEMultiPart)
		{
			MIMEMultiPart mpt = (MIMEMultiPart) data;
			int cnt = mpt.getBodyPartCount();
			Object mbp = null;
			if(cnt > 0)
			{
				// Every alternative child gets the same path partName + ".0", so later children
				// target the Main file named after the first child.
				if (mpt.getContentSubType().equalsIgnoreCase("alternative"))
				{
					boolAltenative=false;
					for (int i = 0; i < cnt; i++)
					{
						// From the second child on, the flag is set again before each recursive
						// call.
						if (i > 0)
							boolAltenative=true;
						try
						{
							mbp = mpt.getBodyPart(i,false);
							retVal = showObject(mbp,partName+ ".0");
						}
						catch(MIMEException mimeEx)
                        {
							// The error text is kept in the field and "FAILURE" is returned. Child
							// results in retVal are not passed up; a completed loop returns "1". A
							// part that could not be written is reported by parseEntireMessageFile.
							errStatus = mimeEx.getMessage();
							return "FAILURE";
						}
					}
					return "1";
				}
				else
				{
					// In an ordinary multipart the children are numbered by index, for example
					// "1.0", "1.1" and "1.2" under the root "1".
					boolAltenative=false;
					for(int i=0;i< cnt;i++)
					{
						try
						{
							mbp = mpt.getBodyPart(i,false);
							retVal = showObject(mbp,partName+ "." + i);
						}
						catch(MIMEException mimeEx)
						{
							errStatus = mimeEx.getMessage();
							return "FAILURE";
						}
					}
					return "1";
				}
			}
			else
			{
				mbp = null;
				// An empty multipart still produces a Main file: the headers followed by an empty
				// Message element. msgHeaderRead is set, and sXMLHeaders keeps the added element.
				sXMLHeaders = sXMLHeaders + "<Message> </Message>";
				msgHeaderRead = true;
				try{
					// Main file created whose name is Main_<main file name>.nmsg
					RandomAccessFile fSB = new RandomAccessFile(sOutDir + partName + "_" + "Main_"+mainFile+".nmsg","rw");
					fSB.writeBytes(sXMLHeaders);
					fSB.close();
					return "1";
				}
				catch(IOException ioEx){return "0::" + ioEx.getMessage();}
			}
		}
		if(data instanceof MIMEMessagePart)
		{
			MIMEMessagePart mmp = (MIMEMessagePart) data;
			try
			{
				String preStr = mmp.getContentType();
				String postStr = mmp.getContentSubType();
				String msgName = preStr +"/"+ postStr;
				// Message parts of any other subtype are skipped with "1" and write nothing.
				if(!msgName.equalsIgnoreCase("message/rfc822"))
					return "1";
				mimeMsg = mmp.getMessage(false);
				// Cleared so the embedded message's first text part writes its own Main file under
				// this part path. topHeadersRead stays true, so msgHdrs keeps the outer message's
				// values.
				msgHeaderRead = false;
				retVal = showObject(mimeMsg,partName);
			}
			catch(MIMEException mimeEx)
			{
				return "0::" + mimeEx.getMessage();
			}
			return retVal;
		}
		// Objects of any other type are ignored and count as success.
		return "1";
	}

	/**
	 * Reads header lines up to the first blank line into a table, then copies every byte after
	 * that line into "1.1_Message-Partial.dat". It then has saveMainMessageFile write
	 * "1.0_Main_<name>.nmsg" from the collected headers.
	 */
	private String handlePartialSubType()
	{
		Hashtable headers = new Hashtable();
		RandomAccessFile rFile = null, msgPartFile = null;
		try{
			// open input message file in read mode
			rFile = new RandomAccessFile(sMsgFile,"r");
			long msgLength = rFile.length();
			if(msgLength == 0)
			{
				rFile.close();
				return "0::Empty File";
			}
			long start=0, end=0;
			int ival;
			String lineVal = rFile.readLine();
			// The file pointer after each readLine marks where the next line starts, so when the
			// loop ends, end points just past the blank line.
			end = rFile.getFilePointer();
			while(!lineVal.equals("") && end<= msgLength)
			{
				// Reaching the end of the file while still inside the headers means no blank line
				// separates headers from body.
				if (end == msgLength)
				{
					rFile.close();
					return "0::corruptMessageFile"; // file contains only headers
				}
				// A line without a colon, such as a folded continuation line, returns -1 and is
				// skipped without being joined to the header before it.
				ival = storeHeader(lineVal, headers);
				if(ival < 0)
				{
				    lineVal = rFile.readLine();
				    end = rFile.getFilePointer();
					continue;
				}
				else
				{
					lineVal = rFile.readLine();
					end = rFile.getFilePointer();
				}
			}
			// A blank line that is the last line of the file leaves no body.
			if(end == msgLength)
			{
			    rFile.close();
			    return "0::Mising Message body";
            }
			String msgPartFileName = sOutDir + "1.1_" + "Message-Partial.dat";
			msgPartFile = new RandomAccessFile(msgPartFileName, "rw");
			long lengthLeft = msgLength - end;
			// The body is copied in 32368-byte chunks, with the remainder last. For example, 70000
			// bytes are copied as 32368, 32368 and 5264.
			while(lengthLeft != 0)
			{
				if(lengthLeft < 32368L)
				{
					byte[] byt = new byte[(int)lengthLeft];
					rFile.readFully(byt);
					msgPartFile.write(byt);
					lengthLeft = 0;
				}
				else
				{
					byte[] byt = new byte[32368];
					rFile.readFully(byt);
					msgPartFile.write(byt);
					lengthLeft = lengthLeft - 32368L;
				}
			}
			rFile.close();
			msgPartFile.close();
			String retVal =  saveMainMessageFile(headers);
			if(!retVal.equals("1"))
	 		{
	 			return retVal;
			}
			return "1";
		}
		catch(IOException ioEx)
		{
			// Either file may still be null here, and closeQuietly accepts that.
			closeQuietly(rFile);
			closeQuietly(msgPartFile);
			return "0::" + ioEx.getMessage();
		}
	}

	/** Closes the part's streams and keeps the error, which then fails the whole parse. */
	private String writeFailed(Closeable out, Closeable in, IOException ioEx)
	{
		closeQuietly(out);
		closeQuietly(in);
		writeError = "0::" + ioEx.getMessage();
		return writeError;
	}

	/**
	 * A null argument is ignored, and any error from close is swallowed.
	 */
	private void closeQuietly(Closeable c)
	{
		try{
			if(c != null)
				c.close();
		}
		catch(IOException ioEx){}
	}

	/**
	 * "C:\docs\a.txt" gives "a.txt" and "../x/b.pdf" gives "b.pdf". With neither separator present
	 * the index is -1 and the whole name is kept.
	 */
	private String getBaseFileName(String name)
	{
		int inx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(inx + 1);
	}

	/**
	 * The line is split at the first colon: "Subject: Hi: there" gives the key "subject" and the
	 * value " Hi: there", leading space kept. A repeated header replaces the earlier value in the
	 * table.
	 */
	private int storeHeader(String lineVal, Hashtable headers)
	{
		int ival = 0;
		ival = lineVal.indexOf(":");
		if (ival == -1)
			return -1;
		String header = lineVal.substring(0,ival).toLowerCase().trim();
		String value = lineVal.substring(ival+1);
		try
		{
			headers.put(header, value);
			return 0;
		}
		catch(NullPointerException npe){return -2;}
	}

	/**
	 * Builds the same tag layout as showObject from the lowercase keys that storeHeader stored,
	 * with values left untrimmed. Unlike showObject, it sets msgHdrs whatever topHeadersRead
	 * holds. An empty table returns "0::Empty Headers" and writes nothing.
	 */
	private String saveMainMessageFile(Hashtable headers)
	{
		String val = "";
		String xmlHeader = "";
		if(headers.isEmpty())
			return "0::Empty Headers";
		if(headers.containsKey("from"))
		{
			val = (String)headers.get("from");
			xmlHeader = xmlHeader + "<From>"+val+"</From>";
			if(msgHdrs != null)
			{
				msgHdrs.setFromFieldValue(val);
			}
		}
		else
		{
			xmlHeader = xmlHeader + "<From>Not Specified</From>";
			if(msgHdrs != null)
			{
				msgHdrs.setFromFieldValue("Not Specified");
			}
		}
		if(headers.containsKey("to"))
		{
			val = (String)headers.get("to");
			xmlHeader = xmlHeader+ "<To>"+val+"</To>";
			if(msgHdrs != null)
			{
				msgHdrs.setToFieldValue(val);
			}
		}
		else
		{
			xmlHeader = xmlHeader + "<To>Not Specified</To>";
			if(msgHdrs != null)
			{
				msgHdrs.setToFieldValue("Not Specified");
			}
		}
		if(headers.containsKey("subject"))
		{
			val = (String)headers.get("subject");
			xmlHeader = xmlHeader+ "<Subject>"+val+"</Subject>";
			if(msgHdrs != null)
			{
				msgHdrs.setSubjectFieldValue(val);
			}
		}
		else
		{
			xmlHeader = xmlHeader + "<Subject>Not Specified</Subject>";
			if(msgHdrs != null)
			{
				msgHdrs.setSubjectFieldValue("Not Specified");
			}

		}
		if(headers.containsKey("date"))
		{
			val = (String)headers.get("date");
			xmlHeader = xmlHeader+ "<Date>"+val+"</Date>";
			if(msgHdrs != null)
			{
				// The Date tag shows the Date header, but msgHdrs gets its date from Received, by
				// the same rule showObject uses.
				String recVal = (String)headers.get("received");
				if(recVal == null)
				{
					Calendar cal = Calendar.getInstance();
					recVal = Integer.toString(cal.get(Calendar.DATE)) + "/" + Integer.toString(cal.get(Calendar.MONTH)+1) + "/"+
										Integer.toString(cal.get(Calendar.YEAR))+ " " +
										Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
										Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
										Integer.toString(cal.get(Calendar.SECOND));
				}
				else
				{
					int jinx = recVal.lastIndexOf(";");
					if(jinx == -1)
					{
						Calendar cal = Calendar.getInstance();
						recVal = Integer.toString(cal.get(Calendar.DATE)) + "/" + Integer.toString(cal.get(Calendar.MONTH)+1) + "/"+
										Integer.toString(cal.get(Calendar.YEAR))+ " " +
										Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
										Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
										Integer.toString(cal.get(Calendar.SECOND));
					}
					else
					{
						recVal = recVal.substring(jinx+1).trim();
						recVal = getConvertedDate(recVal);
					}
				}
				msgHdrs.setDateFieldValue(recVal);
			}
		}
		else
		{
			xmlHeader = xmlHeader + "<Date>Not Specified</Date>";
			if(msgHdrs != null)
			{
				// Even without a Date header, the Received-based date is still worked out for
				// msgHdrs.
				String recVal = (String)headers.get("received");
				if(recVal == null)
				{
					Calendar cal = Calendar.getInstance();
					recVal = Integer.toString(cal.get(Calendar.DATE)) + "/" + Integer.toString(cal.get(Calendar.MONTH)+1) + "/"+
										Integer.toString(cal.get(Calendar.YEAR))+ " " +
										Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
										Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
										Integer.toString(cal.get(Calendar.SECOND));
				}
				else
				{
					int jinx = recVal.lastIndexOf(";");
					if(jinx == -1)
					{
						Calendar cal = Calendar.getInstance();
						recVal = Integer.toString(cal.get(Calendar.DATE)) + "/" + Integer.toString(cal.get(Calendar.MONTH)+1) + "/"+
										Integer.toString(cal.get(Calendar.YEAR))+ " " +
										Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
										Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
										Integer.toString(cal.get(Calendar.SECOND));
					}
					else
					{
						recVal = recVal.substring(jinx+1).trim();
						recVal = getConvertedDate(recVal);
					}
				}
				msgHdrs.setDateFieldValue(recVal);
			}
		}
		if(headers.containsKey("cc"))
		{
			val = (String)headers.get("cc");
			xmlHeader = xmlHeader + "<Cc>" + val + "</Cc>";
			if(msgHdrs != null)
			{
				msgHdrs.setCcFieldValue(val);
			}
		}
		else
		{
			xmlHeader = xmlHeader + "<Cc> </Cc>";
			if(msgHdrs != null)
			{
				msgHdrs.setCcFieldValue("");
			}
		}
		// The Message element is left empty because the body was saved separately in
		// Message-Partial.dat.
		xmlHeader = xmlHeader + "<Message> </Message>";
		try{
			// Main file created whose name is Main_<main file name>.nmsg
			RandomAccessFile fSB = new RandomAccessFile(sOutDir + "1.0_" + "Main_"+mainFile+".nmsg","rw");
			fSB.writeBytes(xmlHeader);
			fSB.close();
			return "1";
		}
		catch(IOException ioEx){return "0::" + ioEx.getMessage();}
	}

	/**
	 * Drops everything up to the first comma, such as a weekday, then expects a day, a month
	 * abbreviation, a year, H:M:S and an optional zone. The result has the form day/month/year
	 * h:m:s without padding.
	 */
	private String getConvertedDate(String recDate)
	{
		if(recDate.equals("") || recDate == null)
		{
			Calendar cal = Calendar.getInstance();
			return Integer.toString(cal.get(Calendar.DATE)) + "/" + Integer.toString(cal.get(Calendar.MONTH)+1) + "/"+
										Integer.toString(cal.get(Calendar.YEAR))+ " " +
										Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
										Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
										Integer.toString(cal.get(Calendar.SECOND));
		}
		String val = "";
		int inx = recDate.indexOf(",");
		if (inx !=  -1)
			val = recDate.substring(inx+1).trim();
		else
			val = recDate;
		if(val.equals(""))
		{
			Calendar cal = Calendar.getInstance();
			return Integer.toString(cal.get(Calendar.DATE)) + "/" + Integer.toString(cal.get(Calendar.MONTH)+1) + "/"+
										Integer.toString(cal.get(Calendar.YEAR))+ " " +
										Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
										Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
										Integer.toString(cal.get(Calendar.SECOND));
		}
		StringTokenizer strToken = new StringTokenizer(val," ");
		int count = strToken.countTokens();
		// Fewer than four tokens means no time field is present; "10:15:20" alone is a single
		// token and gives the current time.
		if(count < 4)
		{
			Calendar cal = Calendar.getInstance();
			return Integer.toString(cal.get(Calendar.DATE)) + "/" + Integer.toString(cal.get(Calendar.MONTH)+1) + "/"+
										Integer.toString(cal.get(Calendar.YEAR))+ " " +
										Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
										Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
										Integer.toString(cal.get(Calendar.SECOND));
		}
		int date, month, year;
		try{
			date = Integer.parseInt(strToken.nextToken());
			// Month names are compared in full after lowercasing, so "Mar" matches but "March"
			// gives 0.
			month = getIntMonth(strToken.nextToken());
			year = Integer.parseInt(strToken.nextToken());
		}
		catch(NumberFormatException nfe)
		{
			// the current time, as for an empty date
			return getConvertedDate("");
		}
		String hourVal = strToken.nextToken();
		StringTokenizer strToken1 = new StringTokenizer(hourVal,":");
		int token = 0;
		int hour = 0,min=0,hsec=0;
		// Only the first three colon-separated fields are used, and missing ones stay 0, so
		// "10:15" sets the seconds to 0.
		while(strToken1.hasMoreTokens())
		{
			if(token == 0)
			{
				hour = Integer.parseInt(strToken1.nextToken());
				token = token +1;
			}
			else if(token == 1)
			{
				min = Integer.parseInt(strToken1.nextToken());
				token = token + 1;
			}
			else if(token == 2)
			{
				hsec = Integer.parseInt(strToken1.nextToken());
				token = token + 1;
			}
		}
		GregorianCalendar gcal = new GregorianCalendar(year,month,date,hour,min,hsec);
		// When a zone token is present, its offset from getTimeInSeconds is added and then a fixed
		// 19800 seconds. For example, 10:15:20 with -0500 becomes 15:15:20 after adding 18000, and
		// 20:45:20 after adding 19800. With exactly four tokens the time is not shifted.
		if (count > 4)
		{
			String timeZone = strToken.nextToken();
			int timeInSec = getTimeInSeconds(timeZone);
			if(timeInSec != 0)
				gcal.add(Calendar.SECOND,timeInSec);
			gcal.add(Calendar.SECOND,19800);
			return Integer.toString(gcal.get(Calendar.DATE)) + "/" +
												Integer.toString(gcal.get(Calendar.MONTH)+1) + "/"+
												Integer.toString(gcal.get(Calendar.YEAR))+ " " +
												Integer.toString(gcal.get(Calendar.HOUR_OF_DAY)) + ":" +
												Integer.toString(gcal.get(Calendar.MINUTE)) + ":" +
												Integer.toString(gcal.get(Calendar.SECOND));
		}
		return Integer.toString(gcal.get(Calendar.DATE)) + "/" +
											Integer.toString(gcal.get(Calendar.MONTH)+1) + "/"+
											Integer.toString(gcal.get(Calendar.YEAR))+ " " +
											Integer.toString(gcal.get(Calendar.HOUR_OF_DAY)) + ":" +
											Integer.toString(gcal.get(Calendar.MINUTE)) + ":" +
											Integer.toString(gcal.get(Calendar.SECOND));

	}

	/**
	 * The result is the number of seconds to add to reach UTC. "+0130" gives -(3600 + 1800) =
	 * -5400, and "-0400" gives 14400. A zone name is first mapped to its numeric form, and GMT, UT
	 * or an unknown name gives 0.
	 */
	private int getTimeInSeconds(String timeZone)
	{
		int sign=0,diff=0;
		if(timeZone.startsWith("+") || timeZone.startsWith("-"))
		{
			int timeInSec = Integer.parseInt(timeZone.substring(1,3));
			int timeInSec1 = Integer.parseInt(timeZone.substring(3));
			timeInSec = timeInSec *60* 60;
			timeInSec1 = timeInSec1 * 60;
			diff = timeInSec + timeInSec1;
			if(timeZone.startsWith("+"))
				return -1 *diff;
			else
				return diff;
		}
		String val = getTimeZoneOffset(timeZone);
		if(val == null)
			return 0;
		int timeInSec = getTimeInSeconds(val);
		return timeInSec;
	}

	/**
	 * Only exact, case-sensitive matches of the listed abbreviations are mapped; any other text
	 * gives null.
	 */
	private String getTimeZoneOffset(String fromTimeZone)
	{
		if(fromTimeZone.equals("GMT") || fromTimeZone.equals("UT"))
		{
			return null;
		}
		else if(fromTimeZone.equals("EDT"))
		{
			return "-0400";
		}
		else if(fromTimeZone.equals("EST") || fromTimeZone.equals("CDT"))
		{
			return "-0500";
		}
		else if(fromTimeZone.equals("CST") || fromTimeZone.equals("MDT"))
		{
			return "-0600";
		}
		else if(fromTimeZone.equals("MST") || fromTimeZone.equals("PDT"))
		{
			return "-0700";
		}
		else if(fromTimeZone.equals("PST"))
		{
			return "-0800";
		}
		else
		{
			return null;
		}
	}

	/**
	 * Matches three-letter abbreviations regardless of case. Any other text gives 0, which is the
	 * same value as Calendar.JANUARY.
	 */
	private int getIntMonth(String month)
	{
		month = month.toLowerCase();
		if(month.equals("jan"))
			return Calendar.JANUARY;
		else if(month.equals("feb"))
			return Calendar.FEBRUARY;
		else if(month.equals("mar"))
			return Calendar.MARCH;
		else if(month.equals("apr"))
			return Calendar.APRIL;
		else if(month.equals("may"))
			return Calendar.MAY;
		else if(month.equals("jun"))
			return Calendar.JUNE;
		else if(month.equals("jul"))
			return Calendar.JULY;
		else if(month.equals("aug"))
			return Calendar.AUGUST;
		else if(month.equals("sep"))
			return Calendar.SEPTEMBER;
		else if(month.equals("oct"))
			return Calendar.OCTOBER;
		else if(month.equals("nov"))
			return Calendar.NOVEMBER;
		else if(month.equals("dec"))
			return Calendar.DECEMBER;
		else
			return 0;
	}
}
