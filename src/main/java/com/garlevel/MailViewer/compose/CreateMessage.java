package com.garlevel.MailViewer.compose;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import netscape.messaging.mime.MIMEBasicPart;
import netscape.messaging.mime.MIMEHelper;
import netscape.messaging.mime.MIMEMessage;
import netscape.messaging.mime.MIMEMultiPart;
import netscape.messaging.mime.fileMIMEType;

/**
 * Builds a multipart/mixed MIME message from a text body and attachment files, and writes it to
 * outDir+outFile.
 */
public class CreateMessage {

	/**
	 * These fields belong to each instance, so every CreateMessage writes to its own output
	 * path.
	 */
	private String outDir,outFile;

        public CreateMessage(String dir,String file){
           outDir=dir;
           String file_separator = System.getProperty("file.separator");

           // Appends the platform separator so the directory and file name join into one path;
           // "/tmp" and "a.eml" give "/tmp/a.eml".
           if (!outDir.endsWith(file_separator))
              outDir = outDir + file_separator;
           outFile=file;
        }

	/**
	 * Returns null on any failure, and the caller then leaves the text part out.
	 */
	public MIMEBasicPart createTextPart(String msg) {
	   try {
		MIMEBasicPart txtPart;
		txtPart = new MIMEBasicPart(0);
		txtPart.setContentSubType("plain");
		txtPart.setContentTypeParams("charset=us-ascii");
		txtPart.setBodyData(msg);
		return(txtPart);
	   }catch(Exception e){
		return(null);
	   }
	}

	/**
	 * Returns null if the file's MIME type can't be found or reading fails; the caller then skips
	 * that attachment.
	 */
	public MIMEBasicPart createFilePart(String filename,int encoding) {
	   try {
		fileMIMEType mtype = MIMEHelper.getFileMIMEType(filename);
		if (mtype == null) return(null);

		MIMEBasicPart filePart = new MIMEBasicPart(mtype.content_type);
		filePart.setContentSubType(mtype.content_subtype);
		filePart.setContentTypeParams(new String("name=\"" + mtype.file_shortname + "\""));
                // -1 means use the encoding suggested for the file type
                if(encoding==-1)
		    filePart.setContentEncoding(mtype.mime_encoding);
                else
                    filePart.setContentEncoding(encoding);
		filePart.setContentDescription(mtype.file_shortname);
		filePart.setContentDispParams(new String(
		"filename=\"" + mtype.file_shortname + "\""));

		// use this stream to read in the data and pass it to setBodyData()
		FileInputStream fis = new FileInputStream(filename);

		try {
		filePart.setBodyData(fis);
		} finally {
		// Make sure you close the stream
		fis.close();
		}

		return(filePart);
	   }catch(Exception e){
		return(null);
	   }
	}

	public String createMIMEMsgFile(String fr,String to,String cc,String bcc,String sub,String msg,String files[]) {

		// "1" means the file was written; otherwise this holds the exception message.
		String ret="1";
		MIMEMultiPart mmp = null;
		MIMEBasicPart mbp = null;
                int encoding=-1;        //for new File Part
		try {
			// Create a top-level MIME multi part
			mmp = new MIMEMultiPart();
			mmp.setContentSubType("mixed");

			// Create a new MIMEText part and add it to the MIME multi part
			mbp = createTextPart(msg);
			if ( mbp != null )
				mmp.addBodyPart(mbp,false);

			// add attachments
			if(files!=null ){
				for(int i=0;i<files.length;i++){
					mbp = createFilePart(files[i],encoding);
					if ( mbp != null )
						mmp.addBodyPart(mbp,true);
				}
			};

			// Create a new MIMEMessage part and add it to a MIME multi part
			MIMEMessage mm = new MIMEMessage();
			mm.setBody(mmp,false);
			mm.setHeader("From",fr);
                        // To and CC headers are written only when given.
                        if(to!=null)
			    mm.setHeader("To",to);
			if(cc!=null)
			    mm.setHeader("CC",cc);
			mm.setHeader("Subject",sub);


			// Write the full MIME message to a file (headers + body)
			FileOutputStream fos = new FileOutputStream(outDir+outFile);
			try {
			mm.putByteStream(fos);
			} finally {
			fos.close();
			}

		}catch(Exception e){
			ret="error creating MIME message:"+e.getMessage();
		}

		return(ret);
	}

}
